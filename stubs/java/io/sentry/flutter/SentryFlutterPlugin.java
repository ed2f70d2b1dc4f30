// Stand-in for the sentry_flutter plugin's SentryFlutterPlugin (not served by any registry): only the members the glue calls.
package io.sentry.flutter;

import io.flutter.plugin.common.MethodChannel;
import io.sentry.IScope;
import io.sentry.android.core.SentryAndroidOptions;

import java.util.Map;

public final class SentryFlutterPlugin {
    /** The options the last init call configured. */
    public SentryAndroidOptions options;

    /** Puts a context on the scope and answers the call. */
    public static void setContexts(String key, Object value, MethodChannel.Result result, IScope scope) {
        scope.setContexts(key, value);
        result.success("");
    }

    /** Fills the Android options from the arguments of Dart's init call. */
    public static void configureOptions(SentryFlutterPlugin plugin, Map arguments, SentryAndroidOptions options) {
        options.setDsn((String) arguments.get("dsn"));
        options.setEnvironment((String) arguments.get("environment"));
        options.setRelease((String) arguments.get("release"));
        options.setDebug(Boolean.TRUE.equals(arguments.get("debug")));
        plugin.options = options;
    }

    /** Removes a context from the scope and answers the call. */
    public static void removeContexts(String key, MethodChannel.Result result, IScope scope) {
        scope.removeContexts(key);
        result.success("");
    }
}
