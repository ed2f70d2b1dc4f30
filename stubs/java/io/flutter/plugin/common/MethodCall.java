// Stand-in for the Flutter engine's Java side (io.flutter), which no registry serves: only the
// members this project calls.
package io.flutter.plugin.common;

/** A method name with its arguments, as decoded from a MethodChannel message. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
