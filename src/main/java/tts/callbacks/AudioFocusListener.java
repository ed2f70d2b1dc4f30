package tts.callbacks;

import android.media.AudioManager;

import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

/**
 * Forwards audio focus changes to the plugin.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
        FlutterTtsPlugin.onAudioFocusChange(focusChange);
    }
}
