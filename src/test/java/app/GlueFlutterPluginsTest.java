/*
 * Robolectric tests that drive the glue classes for several Flutter plugins and check what reaches
 * the objects they wrap. A shared Recorder supplies implementations of interfaces and logs each
 * call as a string such as seekTo(1500). The replies list collects message replies, and sent
 * collects outgoing channel traffic. The tests cover Pigeon message handlers, text to speech
 * startup order, print job callbacks, engine callbacks, the Sentry plugin and the video player's
 * ExoPlayer provider.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.location.Location;
import android.os.CancellationSignal;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.analytics.events.EventDispatchCallback;
import app.analytics.events.TransactionTrackHandler;
import app.audio.CancelOnClickListener;
import app.diagnostics.handlers.DeferredTaskRunnable;
import app.diagnostics.handlers.PrintingJobRunnable;
import app.diagnostics.handlers.UncaughtExceptionDispatcher;
import app.dispatch.CallbackRunner;
import app.imaging.ImageHeaderListener;
import app.platform.compat.BackInvokedAdapter;
import app.platform.compat.KeyEmbedderTask;
import app.platform.compat.MultiCallbackAdapter;
import app.platform.dispatch.DispatchRunnable;
import app.videoplayer.channels.AndroidVideoPlayerApiHandler;
import app.videoplayer.channels.VideoPlayerInstanceApiHandler;
import app.videoplayer.providers.VideoPlayerExoPlayerProvider;

import androidx.media3.exoplayer.ExoPlayer;

import com.baseflow.geolocator.location.PositionChangedCallback;
import com.eyedeadevelopment.fluttertts.FlutterTtsPlugin;

import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver;
import dev.fluttercommunity.plus.wakelock.WakelockPlusApi;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.KeyEmbedderResponder;
import io.flutter.embedding.android.KeyboardMap;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewsController;
import io.flutter.plugins.videoplayer.AndroidVideoPlayerApi;
import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayerInstanceApi;
import io.sentry.Scope;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.replay.ScreenshotRecorderConfig;
import io.sentry.flutter.SentryFlutterPlugin;
import io.sentry.flutter.SentryFlutterReplayRecorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.nfet.flutter.printing.PrintingJob;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.WakelockMessageHandler;

/** The Flutter plugins' callbacks, through the glue, into their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GlueFlutterPluginsTest {
    /**
     * JUnit creates a new test instance for each test, so the recorder, replies and sent start
     * empty in every test.
     */
    private final Recorder recorder = new Recorder();
    private final List<Object> replies = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    @Test
    public void pigeonHandlersDecodeAndReply() {
        // The second constructor argument chooses the API method: here 5 gives seekTo and 1 gives
        // isPlaying, as the assertion below records, and the message list holds that method's
        // arguments in order.
        new VideoPlayerInstanceApiHandler(recorder.of(VideoPlayerInstanceApi.class), 5).onMessage(List.of(1500L), replies::add);
        new VideoPlayerInstanceApiHandler(recorder.of(VideoPlayerInstanceApi.class), 1).onMessage(List.of(), replies::add);
        new AndroidVideoPlayerApiHandler(recorder.of(AndroidVideoPlayerApi.class), 4).onMessage(List.of(2L), replies::add);
        // create is recorded, yet its reply's first element is the name NullPointerException, so
        // the failure comes back as an error reply instead of being thrown out of onMessage.
        new AndroidVideoPlayerApiHandler(recorder.of(AndroidVideoPlayerApi.class), 9).onMessage(List.of("file:///v.mp4"), replies::add);
        new WakelockMessageHandler(recorder.of(WakelockPlusApi.class), 0).onMessage(List.of(true), replies::add);
        assertEquals(List.of("seekTo(1500)", "isPlaying()", "dispose(2)", "create(file:///v.mp4)", "toggle(true)"), recorder.calls);
        // Each reply is a list: the void methods reply with null in the first slot, and
        // isPlaying's reply holds false.
        assertEquals(Arrays.asList(null, false, null), Arrays.asList(((List) replies.get(0)).get(0), ((List) replies.get(1)).get(0), ((List) replies.get(2)).get(0)));
        assertEquals("NullPointerException", ((List) replies.get(3)).get(0));
    }

    @Test
    public void ttsCallsWaitForTheEngine() {
        // The plugin's outgoing channel is a lambda that logs each message into sent as
        // method:arguments.
        FlutterTtsPlugin plugin = new FlutterTtsPlugin((method, arguments) -> sent.add(method + ":" + arguments));
        MethodChannel.Result result = recorder.of(MethodChannel.Result.class);
        // speak before the engine is initialised sends nothing yet; once initialisation completes,
        // speak.onStart:hi is the first message sent.
        new tts.callbacks.PluginCallRunnable(plugin, new MethodCall("speak", "hi"), result, 1).run();
        assertTrue(sent.isEmpty());
        // After this success report and the runnable below, sent holds speak.onStart:hi followed
        // by tts.init:true.
        new tts.callbacks.TtsInitListener(plugin, 0).onInit(TextToSpeech.SUCCESS);
        new tts.callbacks.PluginRunnable(plugin, 1, 0).run();
        // The shared result records success(1) and then notImplemented(); the latter follows this
        // getVoices call.
        new tts.callbacks.PluginCallRunnable(plugin, new MethodCall("getVoices", null), result, 0).run();
        new DispatchRunnable(plugin, "speak.onComplete", true, 6).run();
        // The focus change value -1 is stored in the static FlutterTtsPlugin.audioFocusChange and
        // checked at the end of the test.
        new tts.callbacks.AudioFocusListener().onAudioFocusChange(-1);
        assertEquals(List.of("speak.onStart:hi", "tts.init:true", "speak.onComplete:true"), sent);
        assertEquals(List.of("success(1)", "notImplemented()"), recorder.calls);
        assertEquals(-1, FlutterTtsPlugin.audioFocusChange);
    }

    @Test
    public void printingJobReportsToDart() {
        // Arguments are copied into a TreeMap so their keys print in sorted order and the expected
        // strings stay stable; every message carries the job number 3 as job=3.
        PrintingJob job = new PrintingJob((method, arguments) -> sent.add(method + ":" + new java.util.TreeMap<>((Map) arguments)), 3);
        new PrintingJobRunnable(job, "/doc.pdf", 1).run();
        // Five bytes, page 0 and scale 1.5 become onPageRasterized with size=5, page=0 and
        // scale=1.5.
        new DeferredTaskRunnable(job, new byte[5], new ArrayList<>(List.of(0)), 1.5, 0).run();
        new app.media.codec.DispatchRunnable(job, new boolean[] {true}, 6).run();
        new CallbackRunner(job, 4).run();
        // The exception's message becomes the error field of the last onPageRasterEnd, giving
        // error=oom.
        new UncaughtExceptionDispatcher(job, 0).uncaughtException(Thread.currentThread(), new RuntimeException("oom"));
        assertEquals(List.of("onHtmlRendered:{doc=/doc.pdf, job=3}", "onPageRasterized:{job=3, page=0, scale=1.5, size=5}",
                "onPageRasterEnd:{error=null, job=3}", "onCompleted:{completed=true, job=3}", "onCompleted:{completed=false, job=3}",
                "onPageRasterEnd:{error=oom, job=3}"), sent);
    }

    @Test
    public void engineStandIns() throws Exception {
        CancellationSignal signal = new CancellationSignal();
        // Clicking the negative button cancels the CancellationSignal.
        new CancelOnClickListener(signal, 0).onClick(recorder.of(DialogInterface.class), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(signal.isCanceled());

        // The width and height are stored in FlutterJNI.imageHeaders as a pair under key 77.
        new ImageHeaderListener(77).onImageHeader(10, 20);
        assertArrayEquals(new int[] {10, 20}, FlutterJNI.imageHeaders.get(77L));

        KeyEmbedderResponder responder = new KeyEmbedderResponder();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        // A key down records the key pair's second value under its first in the responder's
        // pressed state; the task with kind 0 below removes it and leaves the state empty.
        new KeyEmbedderTask(responder, new KeyboardMap.KeyPair(0x70004, 0x61), 1, event, 1).run();
        assertEquals(Long.valueOf(0x61), responder.getPressedState().get(0x70004L));
        new KeyEmbedderTask(responder, new KeyboardMap.KeyPair(0x70004, 0x61), 2, event, 0).run();
        assertTrue(responder.getPressedState().isEmpty());

        // Each adapter forwards to the callback type it wraps. The indexes checked below start at
        // 1 because the dialog already logged one call.
        new MultiCallbackAdapter(recorder.of(KeyEventChannel.EventResponseHandler.class), 0).reply(new JSONObject().put("handled", true));
        new MultiCallbackAdapter(recorder.of(PositionChangedCallback.class), 0).onSuccess(new Location("gps"));
        new CallbackRunner(recorder.of(MethodChannel.Result.class), 15).run();
        assertEquals("onFrameworkResponse(true)", recorder.calls.get(1));
        assertTrue(recorder.calls.get(2).startsWith("onPositionChanged(Location(gps"));
        assertEquals("notImplemented()", recorder.calls.get(3));

        TextView text = new TextView(RuntimeEnvironment.getApplication());
        // Given an array of classes, the adapter reports whether the view is an instance of any
        // listed class: TextView matches, and FrameLayout alone does not.
        assertTrue(new MultiCallbackAdapter(new Class[] {FrameLayout.class, TextView.class}, 0).run(text));
        assertFalse(new MultiCallbackAdapter(new Class[] {FrameLayout.class}, 0).run(text));

        PlatformViewsController controller = new PlatformViewsController();
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(text);
        controller.platformViews.put(1, text);
        // Running the task on the controller removes the registered view from its parent, leaving
        // the FrameLayout with no children.
        new CallbackRunner(controller, 10).run();
        assertEquals(0, parent.getChildCount());

        List<List<String>> events = new ArrayList<>();
        // The receiver reports the current connectivity once, and the list it sends is not empty.
        new CallbackRunner(new ConnectivityBroadcastReceiver(RuntimeEnvironment.getApplication(), events::add), 99).run();
        assertEquals(1, events.size());
        assertFalse(events.get(0).isEmpty());

        BackActivity activity = Robolectric.buildActivity(BackActivity.class).setup().get();
        // The back callback reaches the activity's onBackPressed, which BackActivity overrides to
        // set its flag.
        new BackInvokedAdapter(activity, 0).onBackInvoked();
        assertTrue(activity.backPressed);
    }

    /**
     * Records back presses so the test can see that onBackInvoked reached the activity.
     */
    public static class BackActivity extends FlutterActivity {
        boolean backPressed;

        @Override
        public void onBackPressed() {
            backPressed = true;
        }
    }

    @Test
    public void sentryFlutterPlugin() {
        SentryFlutterPlugin plugin = new SentryFlutterPlugin();
        SentryAndroidOptions options = new SentryAndroidOptions();
        // The map configures the options passed in, and the plugin keeps that same options object,
        // as the assertion on plugin.options shows.
        new EventDispatchCallback(plugin, Map.of("dsn", "https://key@sentry.example/1", "environment", "qa"), 0).configure(options);
        assertEquals("qa", options.getEnvironment());
        assertEquals(options, plugin.options);

        Scope scope = new Scope(new SentryOptions());
        MethodChannel.Result result = recorder.of(MethodChannel.Result.class);
        // Sets the device context to phone on the scope and replies success(); the call below with
        // the same key removes it and also replies success().
        new TransactionTrackHandler("device", "phone", result).run(scope);
        assertEquals("phone", scope.getContexts().get("device"));
        new EventDispatchCallback("device", result, 0).run(scope);
        assertFalse(scope.getContexts().containsKey("device"));
        assertEquals(List.of("success()", "success()"), recorder.calls);

        // The replay start message carries the directory, frame rate, width and height; the other
        // config values are not part of the message.
        new DispatchRunnable(new SentryFlutterReplayRecorder((method, arguments) -> sent.add(method + ":" + new java.util.TreeMap<>((Map) arguments))),
                "/replay", new ScreenshotRecorderConfig(320, 640, 1f, 1f, 2, 100_000), 5).run();
        assertEquals(List.of("ReplayRecorder.start:{directory=/replay, frameRate=2, height=640, width=320}"), sent);
    }

    @Test
    public void videoPlayerProvidersBuildPlayersForTheAsset() {
        ExoPlayer player = new VideoPlayerExoPlayerProvider(RuntimeEnvironment.getApplication(), new VideoAsset("file:///clip.mp4"), 1).get();
        // The provider builds a player whose current media item points at the asset URI, and the
        // player is released afterwards.
        assertEquals("file:///clip.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        player.release();
    }
}
