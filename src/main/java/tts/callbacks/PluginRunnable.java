package tts.callbacks;

import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

/**
 * Runs one of two plugin callbacks with an int argument; {@code kind} picks which.
 */
public final class PluginRunnable implements Runnable {
    public final FlutterTtsPlugin plugin;

    public final int argument;

    public final int kind;

    public PluginRunnable(FlutterTtsPlugin plugin, int argument, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FlutterTtsPlugin.completeSpeak(this.plugin, this.argument);
                break;
            default:
                FlutterTtsPlugin.completeSynthesize(this.plugin, this.argument);
                break;
        }
    }
}
