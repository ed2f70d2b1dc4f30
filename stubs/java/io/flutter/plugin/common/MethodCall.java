// Stand-in for the Flutter engine's MethodCall (not served by any registry): only the members the glue's stand-ins call.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
