package sinklistener;

import androidx.media3.exoplayer.audio.AudioOutputProvider;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

/**
 * The listener a DefaultAudioSink gives its audio output provider: a change in the formats the
 * output supports is news for the sink's own listener.
 */
public final class OutputProviderListener implements AudioOutputProvider.Listener {
    public final DefaultAudioSink audioSink;
    public final AudioSink.Listener sinkListener;

    public OutputProviderListener(DefaultAudioSink audioSink, AudioSink.Listener sinkListener) {
        this.audioSink = audioSink;
        this.sinkListener = sinkListener;
    }

    @Override
    public void onFormatSupportChanged() {
        // Forwarded with no arguments. sinkListener must not be null, or every format support
        // change throws NullPointerException.
        sinkListener.onAudioCapabilitiesChanged();
    }
}
