/*
 * Checks thin wrappers around framework, androidx, media and WebRTC types under Robolectric, so
 * Intent, WindowInsets, KeyGenParameterSpec and ViewConfiguration behave as real objects. Each
 * test builds a real input, calls the wrapper, and reads the result back from the framework object
 * it returned or changed. Wrappers that call listeners are given Recorder proxies, and those tests
 * assert on recorder.calls in the order the calls were made. JUnit makes a new test object for
 * each method, so that list starts empty in every test.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.RoundedCorner;
import android.view.ViewConfiguration;
import android.view.WindowInsets;

import androidx.activity.FullyDrawnReporter;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.media3.common.Player;
import androidx.media3.common.util.ConditionVariable;
import androidx.window.layout.WindowLayoutInfo;

import app.dispatch.CallbackRunner;
import app.platform.compat.AccessibilityCompat;
import app.platform.compat.ApiCompat;
import app.platform.compat.FlutterCompat;
import app.platform.compat.MediaCompat;
import app.platform.dispatch.CallbackRunnable;
import app.platform.dispatch.SdkHelper;
import app.platform.dispatch.WindowHelper;
import app.reflect.ConstructorListenerEvent;

import builders.media.FlingVelocitySupplier;
import builders.media.MediaEventBuilders;
import builders.security.SecurityBuilders;

import com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Framework and androidx wrappers, and the WebRTC runnables that run without the native library. */
@RunWith(RobolectricTestRunner.class)
public class GlueFrameworkTest {
    private final Recorder recorder = new Recorder();

    @Test
    public void platformWrappers() {
        Notification notification = new Notification();
        ForegroundServiceStartParameter parameter = new ForegroundServiceStartParameter();
        // The two extras are stored under the keys the ApiCompat getters read back. The assertions
        // check only the type of what comes back, not whether it is the same object.
        Intent intent = new Intent().putExtra("notification", notification)
                .putExtra("com.dexterous.flutterlocalnotifications.ForegroundServiceStartParameter", parameter);
        assertTrue(ApiCompat.getNotificationExtra(intent) instanceof Notification);
        assertTrue(ApiCompat.getForegroundServiceStartParameter(intent) instanceof ForegroundServiceStartParameter);
        // Pins the flags value to 4096, so any change to the flags ApiCompat builds makes this
        // line fail.
        assertEquals(4096L, ApiCompat.packageInfoFlags().getValue());
        assertEquals(5, AccessibilityCompat.horizontalCollectionInfo(5).getColumnCount());
        assertEquals(3, AccessibilityCompat.verticalCollectionItemInfo(3, true).getRowIndex());
        // assertEquals relies on PerformancePoint.equals, so the default must match a point built
        // from 1280, 720 and 60.
        assertEquals(new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60), MediaCompat.defaultPerformancePoint());
        // Only the label is read back; the colour argument is not checked.
        assertEquals("title", SdkHelper.createTaskDescription("title", 0xff00ff00).getLabel());
        // Only the top-left corner is set, with radius 8, so getTopLeftCorner has to pick that
        // corner for the radius to come back as 8.
        WindowInsets insets = new WindowInsets.Builder()
                .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, new RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 8, 8, 8)).build();
        assertEquals(8, WindowHelper.getTopLeftCorner(insets).getRadius());
        // The range comes back lower-cased: the mixed-case tag goes in and the all-lower-case form
        // comes out.
        assertEquals("en-us", FlutterCompat.newLanguageRange("en-US").getRange());
        assertEquals(2, com.google.android.libraries.places.internal.zzacx.zzA(300));
    }

    @Test
    public void builders() {
        // The helpers change the builder passed to them, and their return values are ignored.
        // build() afterwards has to show both the MIME type and the on state.
        TrackChangeEvent.Builder track = MediaEventBuilders.newTrackChangeEventBuilder(TrackChangeEvent.TRACK_TYPE_AUDIO);
        MediaEventBuilders.setSampleMimeType(track, "audio/opus");
        MediaEventBuilders.setTrackStateOn(track);
        TrackChangeEvent event = track.build();
        assertEquals("audio/opus", event.getSampleMimeType());
        assertEquals(TrackChangeEvent.TRACK_STATE_ON, event.getTrackState());
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder("k", KeyProperties.PURPOSE_ENCRYPT);
        // setStrongBoxBacked is called only for its effect on spec. The value returned by
        // unlockedDeviceRequired is what gets built, so it must be a builder that carries both
        // flags.
        SecurityBuilders.setStrongBoxBacked(spec);
        KeyGenParameterSpec built = SecurityBuilders.unlockedDeviceRequired(spec).build();
        assertTrue(built.isStrongBoxBacked() && built.isUnlockedDeviceRequired());
        // ViewConfiguration.get needs a Context, and the Robolectric application provides one.
        ViewConfiguration configuration = ViewConfiguration.get(RuntimeEnvironment.getApplication());
        // The second argument chooses which velocity the supplier reads: 0 gives the maximum fling
        // velocity and 1 gives the minimum.
        assertEquals(configuration.getScaledMaximumFlingVelocity(), new FlingVelocitySupplier(configuration, 0).get());
        assertEquals(configuration.getScaledMinimumFlingVelocity(), new FlingVelocitySupplier(configuration, 1).get());
    }

    @Test
    public void androidxCallbacks() {
        // Collects the results of two callbacks in order: index 0 is the window layout and index 1
        // is the activity result. The later asserts depend on that order.
        List<Object> seen = new ArrayList<>();
        // The executor runs each task inline and the report lambda does nothing, so any report
        // happens synchronously inside the runner's run().
        FullyDrawnReporter reporter = new FullyDrawnReporter(Runnable::run, () -> Unit.INSTANCE);
        // While one reporter is held, the report stays pending, so isFullyDrawnReported becoming
        // true shows that the runner released it.
        reporter.addReporter();
        new CallbackRunner(reporter, 6).run();
        assertTrue(reporter.isFullyDrawnReported());
        // The cast picks the androidx Consumer overload. The runner hands it a WindowLayoutInfo,
        // which seen::add stores at index 0.
        new CallbackRunner((androidx.core.util.Consumer<WindowLayoutInfo>) seen::add, 8).run();
        assertTrue(((WindowLayoutInfo) seen.get(0)).getDisplayFeatures().isEmpty());

        // A one-element array, because the anonymous registry below cannot assign to a local int.
        int[] launched = new int[1];
        // onLaunch starts nothing. It only keeps the request code that register() generated, which
        // the runnable needs in order to route a result to the right callback.
        ActivityResultRegistry registry = new ActivityResultRegistry() {
            @Override
            public <I, O> void onLaunch(int requestCode, ActivityResultContract<I, O> contract, I input, ActivityOptionsCompat options) {
                launched[0] = requestCode;
            }
        };
        // launch() calls onLaunch directly, so launched[0] already holds the code when the next
        // line reads it.
        registry.register("pick", new ActivityResultContracts.GetContent(), seen::add).launch("image/*");
        // Passes the captured code with a SynchronousResult that holds a URI. The registry routes
        // it to the GetContent callback, which appends it to seen at index 1.
        new CallbackRunnable(registry, launched[0], 3, new ActivityResultContract.SynchronousResult<>(Uri.parse("content://x"))).run();
        assertEquals(Uri.parse("content://x"), seen.get(1));

        // A copy-on-write set holding one Player.Listener proxy, used as the listener collection
        // for this runnable.
        CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>(List.of(recorder.of(Player.Listener.class)));
        // Together with the next two lines this must leave exactly two recorded calls. This event
        // produces a single onRenderedFirstFrame on the proxy in the set.
        new CallbackRunnable(listeners, 0, 9, new ConstructorListenerEvent(9)).run();
        // Argument 1 and the string data end up as onResultReceived(1, data) on the diagnostics
        // proxy.
        new CallbackRunnable(recorder.of(androidx.profileinstaller.ProfileInstaller.DiagnosticsCallback.class), 1, 2, "data").run();
        ConditionVariable condition = new ConditionVariable();
        // No proxy is involved here; the test expects the runnable to open the condition variable.
        new app.media.codec.DispatchRunnable(RuntimeEnvironment.getApplication(), condition, 22).run();
        assertEquals(List.of("onRenderedFirstFrame()", "onResultReceived(1, data)"), recorder.calls);
        assertTrue(condition.isOpen());
    }

    @Test
    public void webrtcRunnablesWithoutNative() {
        // A count of one, so a single countDown from the runnable brings it to zero.
        CountDownLatch latch = new CountDownLatch(1);
        new org.webrtc.ReleaseRunnable(latch, 6).run();
        // The same runnable class with another selector calls release() on an EglConnection proxy,
        // and that is the only call recorded in this test.
        new org.webrtc.ReleaseRunnable(recorder.of(org.webrtc.EglBase.EglConnection.class), 3).run();
        assertEquals(0, latch.getCount());
        assertEquals(List.of("release()"), recorder.calls);
    }
}
