package tts.callbacks;

import android.speech.tts.TextToSpeech;

import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

/**
 * Forwards the TTS init status to one of two plugin callbacks; {@code kind} picks which.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final FlutterTtsPlugin plugin;

    public final int kind;

    public TtsInitListener(FlutterTtsPlugin plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                FlutterTtsPlugin.onInit(this.plugin, status);
                break;
            default:
                FlutterTtsPlugin.onSetEngineInit(this.plugin, status);
                break;
        }
    }
}
