// Stand-in for the sentry_flutter plugin's SentryFlutterReplayRecorder (not served by any registry): only the members
// the glue calls. Its channel to Dart is a BiConsumer (method, arguments).
package io.sentry.flutter;

import io.sentry.android.replay.ScreenshotRecorderConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class SentryFlutterReplayRecorder {
    public final BiConsumer<String, Object> channel;

    public SentryFlutterReplayRecorder(BiConsumer<String, Object> channel) {
        this.channel = channel;
    }

    /** Asks Dart to start recording the replay into the directory, with the config's size and frame rate. */
    public static void startRecording(SentryFlutterReplayRecorder recorder, String directory, ScreenshotRecorderConfig config) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("directory", directory);
        arguments.put("width", config.getRecordingWidth());
        arguments.put("height", config.getRecordingHeight());
        arguments.put("frameRate", config.getFrameRate());
        recorder.channel.accept("ReplayRecorder.start", arguments);
    }
}
