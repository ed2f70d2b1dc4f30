/*
 * Forwards an offloaded-playback flag to the AudioTrack builder the caller passes in, and returns
 * nothing.
 */
package app.audio;

import android.media.AudioTrack;

public abstract class AudioTrackBuilders {
    public static void setOffloadPlayback(AudioTrack.Builder builder, boolean offloaded) {
        builder.setOffloadedPlayback(offloaded);
    }
}
