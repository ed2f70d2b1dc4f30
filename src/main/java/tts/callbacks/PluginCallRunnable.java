package tts.callbacks;

import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Runs one of two plugin method-call handlers; {@code kind} picks which.
 */
public final class PluginCallRunnable implements Runnable {
    public final MethodCall call;

    public final MethodChannel.Result result;

    public final FlutterTtsPlugin plugin;

    public final int kind;

    public PluginCallRunnable(FlutterTtsPlugin plugin, MethodCall call, MethodChannel.Result result,
                              int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FlutterTtsPlugin.runMethodCall(this.plugin, this.call, this.result);
                break;
            default:
                FlutterTtsPlugin.runOrQueueMethodCall(this.plugin, this.call, this.result);
                break;
        }
    }
}
