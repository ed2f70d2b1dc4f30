/*
 * Checks media3 glue classes under Robolectric. These are event callbacks that forward to
 * analytics, media source, DRM and audio listeners, plus metadata filters, mapping functions,
 * comparators, extractor factories and thread and component suppliers. Listener targets are
 * Recorder proxies, so each test asserts on recorder.calls by position, in the order the calls
 * were made. name(i) cuts an entry down to the method name when the arguments are too long to
 * spell out. The shared fixtures give the events fixed inputs, so expected strings can be built
 * from their toString values.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Label;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.util.BackgroundThreadStateHandler;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.container.MdtaMetadataEntry;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioOutput;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.dash.manifest.BaseUrl;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.hls.playlist.HlsMediaPlaylist;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.extractor.metadata.id3.CommentFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.mp4.SlowMotionData;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.wav.WavExtractor;

import org.robolectric.RuntimeEnvironment;

import app.analytics.events.EventDispatchCallback;
import app.analytics.events.LoadErrorConsumer;
import app.analytics.events.LoadEventConsumer;
import app.analytics.events.MappingFunction;
import app.analytics.events.MediaLoadConsumer;
import app.concurrent.BackgroundStateTask;
import app.concurrent.NamedThreadFactory;
import app.dispatch.CallbackRunner;
import app.dispatch.MetadataFilter;
import app.media.codec.CodecAdapterSupplier;
import app.media.compare.SortingComparator;
import app.media.extractors.MediaExtractorsFactory;
import app.platform.dispatch.DrmDispatchRunnable;
import app.platform.dispatch.MultiRoleDispatcher;
import app.player.ExoComponentSupplier;
import app.reflect.ConstructorListenerEvent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import sinklistener.OutputProviderListener;

@RunWith(RobolectricTestRunner.class)
public class GlueMediaTest {
    private final Recorder recorder = new Recorder();
    /**
     * An EventTime with realtime 1, empty timelines and no period. The expected strings embed its
     * toString, so its contents matter only as text.
     */
    private final AnalyticsListener.EventTime time =
            new AnalyticsListener.EventTime(1, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0);
    /**
     * A period id built from a plain uid. The DRM and media source dispatchers pass it, with their
     * window index, into every call.
     */
    private final MediaSource.MediaPeriodId period = new MediaSource.MediaPeriodId("period");
    /**
     * Load task id 7 over an empty URI. It is used only as an argument that must reach the
     * listener unchanged.
     */
    private final LoadEventInfo info = new LoadEventInfo(7, new DataSpec(android.net.Uri.EMPTY), 0);
    private final MediaLoadData data = new MediaLoadData(C.DATA_TYPE_MEDIA);

    @Test
    public void analyticsEventsReachTheListener() {
        AnalyticsListener listener = recorder.of(AnalyticsListener.class);
        // The selector tells each callback which AnalyticsListener method to call. The checked
        // indices skip 1 and 5, so some of these events record more than one call, and the
        // positions checked depend on the count and order of all calls made here.
        new EventDispatchCallback(time, AudioAttributes.DEFAULT, 9).invoke(listener);
        new EventDispatchCallback(time, new VideoSize(640, 480), 17).invoke(listener);
        new EventDispatchCallback(time, Player.Commands.EMPTY, 99).invoke(listener);
        new LoadErrorConsumer(time, info, data, new IOException("lost"), true).invoke(listener);
        new LoadEventConsumer(time, info, data, 2, 0).invoke(listener);
        assertEquals("onAudioAttributesChanged", name(0));
        // Width and height pass through. The 0 and 1.0 after them come from a VideoSize built from
        // width and height alone.
        assertEquals("onVideoSizeChanged(" + time + ", 640, 480, 0, 1.0)", recorder.calls.get(2));
        assertEquals("onAvailableCommandsChanged", name(3));
        // Only the two ends of the string are checked, because the middle holds the toString of
        // the shared fixtures. The end shows the IOException and the true passed to the consumer.
        assertTrue(recorder.calls.get(4).startsWith("onLoadError") && recorder.calls.get(4).endsWith("java.io.IOException: lost, true)"));
        // The trailing 2 is the int passed to LoadEventConsumer, and it appears as the last
        // argument of onLoadStarted.
        assertEquals("onLoadStarted(" + time + ", " + info + ", " + data + ", 2)", recorder.calls.get(6));
    }

    @Test
    public void mediaSourceAndDrmEventsCarryTheDispatchersWindow() {
        MediaSourceEventListener listener = recorder.of(MediaSourceEventListener.class);
        // withParameters fixes window index 3 and the period. Each consumer below passes them as
        // the first two arguments of the listener call.
        MediaSourceEventListener.EventDispatcher dispatcher = new MediaSourceEventListener.EventDispatcher().withParameters(3, period);
        // The cast to Object selects the accept overload that takes an Object.
        new EventDispatchCallback(dispatcher, data, 0).accept((Object) listener);
        new MediaLoadConsumer(dispatcher, info, data, 0).accept(listener);
        new MediaLoadConsumer(dispatcher, info, data, 1).accept(listener);
        new LoadEventConsumer(dispatcher, info, data, 4, 0).accept(listener);
        assertEquals("onDownstreamFormatChanged(3, " + period + ", " + data + ")", recorder.calls.get(0));
        assertEquals("onLoadCanceled", name(1));
        assertEquals("onLoadCompleted", name(2));
        // Here the 4 appears after the data, in the same position the 2 took in the analytics
        // test.
        assertEquals("onLoadStarted(3, " + period + ", " + info + ", " + data + ", 4)", recorder.calls.get(3));

        DrmSessionEventListener drm = recorder.of(DrmSessionEventListener.class);
        // Window index 5 this time, so the DRM calls can be told apart from the media source calls
        // in the expected strings.
        DrmSessionEventListener.EventDispatcher drmDispatcher = new DrmSessionEventListener.EventDispatcher().withParameters(5, period);
        // One runnable per selector, recorded in order at positions 4, 5 and 6, after the four
        // media source calls.
        new DrmDispatchRunnable(drmDispatcher, drm, 0).run();
        new DrmDispatchRunnable(drmDispatcher, drm, 1).run();
        new DrmDispatchRunnable(drmDispatcher, drm, 2).run();
        assertEquals("onDrmSessionReleased(5, " + period + ")", recorder.calls.get(4));
        assertEquals("onDrmKeysRemoved", name(5));
        assertEquals("onDrmKeysRestored", name(6));
    }

    @Test
    public void audioOutputEvents() {
        AudioOutput.Listener output = recorder.of(AudioOutput.Listener.class);
        // Called directly on the proxy, without a ListenerSet, so it is recorded first.
        new ConstructorListenerEvent(10).invoke(output);
        // A ListenerSet on the main looper with a no-op iteration-finished callback. The assertion
        // runs without idling the looper, so the runner's event has to reach the proxy during
        // run().
        ListenerSet<AudioOutput.Listener> listeners = new ListenerSet<>(Looper.getMainLooper(), Clock.DEFAULT, (l, flags) -> {});
        listeners.add(output);
        new CallbackRunner(listeners, 17).run();
        AudioSink.Listener sinkListener = recorder.of(AudioSink.Listener.class);
        // A real DefaultAudioSink built with the Robolectric application. OutputProviderListener
        // pairs it with the sink listener proxy, which records onAudioCapabilitiesChanged.
        DefaultAudioSink sink = new DefaultAudioSink.Builder(RuntimeEnvironment.getApplication()).build();
        new ConstructorListenerEvent(14).invoke(new OutputProviderListener(sink, sinkListener));
        assertEquals("onUnderrun", name(0));
        assertEquals("onReleased", name(1));
        assertEquals("onAudioCapabilitiesChanged", name(2));
    }

    @Test
    public void metadataFiltersMappingsAndComparators() {
        // Each filter selector is a predicate over one kind of metadata. For selector 3 the frame
        // id decides: TLEN passes and TIT2 with the same value fails.
        assertTrue(new MetadataFilter(1).apply(new CommentFrame("eng", "iTunSMPB", "x")));
        assertTrue(new MetadataFilter(3).apply(new TextInformationFrame("TLEN", null, "1000")));
        assertFalse(new MetadataFilter(3).apply(new TextInformationFrame("TIT2", null, "1000")));
        // A one-byte entry under the interleaved auxiliary tracks key. Selector 5 accepts it and
        // selector 6 rejects it.
        MdtaMetadataEntry interleaved = new MdtaMetadataEntry(MdtaMetadataEntry.KEY_AUXILIARY_TRACKS_INTERLEAVED, new byte[1],
                MdtaMetadataEntry.TYPE_INDICATOR_8_BIT_UNSIGNED_INT);
        assertTrue(new MetadataFilter(5).apply(interleaved));
        assertFalse(new MetadataFilter(6).apply(interleaved));

        // The track group's only format has an audio MIME type, and mapping it gives
        // TRACK_TYPE_AUDIO.
        assertEquals(C.TRACK_TYPE_AUDIO, new MappingFunction(1).apply(new TrackGroup(new Format.Builder().setSampleMimeType("audio/mp4a-latm").build())));
        assertEquals("en: Hello", new MappingFunction(5).apply(new Label("en", "Hello")));
        // Selector 6 quotes only values that need it: the string with a space gains double quotes,
        // and one without a space comes back unchanged.
        assertEquals("\"a b\"", new MappingFunction(6).apply("a b"));
        assertEquals("utf-8", new MappingFunction(6).apply("utf-8"));
        // Selector 8 reads the cue's z-index, set to 3 here.
        assertEquals(3, new MappingFunction(8).apply(new Cue.Builder().setText("c").setZIndex(3).build()));

        // Attributes compare by name, so A sorts before B.
        assertTrue(new SortingComparator(0).compare(new HlsMediaPlaylist.ClientDefinedAttribute("A", 1), new HlsMediaPlaylist.ClientDefinedAttribute("B", 1)) < 0);
        // Higher average bitrate comes first: comparing 100 with 200 gives a positive result.
        assertTrue(new SortingComparator(1).compare(new Format.Builder().setAverageBitrate(100).build(), new Format.Builder().setAverageBitrate(200).build()) > 0);
        // Format.NO_VALUE compares below a real value and gives exactly -1, not just any negative
        // number.
        assertEquals(-1, new SortingComparator(2).compare(Format.NO_VALUE, 5));
        // Segments with the same end and speed are ordered by start time, 0 before 5.
        assertTrue(new SortingComparator(3).compare(new SlowMotionData.Segment(0, 10, 2), new SlowMotionData.Segment(5, 10, 2)) < 0);
        // The two BaseUrls match in URL, priority and weight and differ only in service location,
        // where b sorts after a.
        assertTrue(new SortingComparator(4).compare(new BaseUrl("u", "b", 1, 1), new BaseUrl("u", "a", 1, 1)) > 0);
    }

    @Test
    public void extractorsAndFramePredicates() {
        // Selector 0 yields an empty extractor array, 5 yields an array starting with an
        // Mp3Extractor, and 99 yields one starting with a WavExtractor.
        assertEquals(0, new MediaExtractorsFactory(0).createExtractors().length);
        assertTrue(new MediaExtractorsFactory(5).createExtractors()[0] instanceof Mp3Extractor);
        assertTrue(new MediaExtractorsFactory(99).createExtractors()[0] instanceof WavExtractor);
        // evaluate takes a version number and then the frame id characters. Selector 11 rejects
        // COMM, while selector 0 accepts COMM and MLL with a trailing 0 and rejects TIT2.
        assertFalse(new MultiRoleDispatcher(11).evaluate(3, 'C', 'O', 'M', 'M'));
        assertTrue(new MultiRoleDispatcher(0).evaluate(3, 'C', 'O', 'M', 'M'));
        assertTrue(new MultiRoleDispatcher(0).evaluate(2, 'M', 'L', 'L', 0));
        assertFalse(new MultiRoleDispatcher(0).evaluate(3, 'T', 'I', 'T', '2'));
    }

    @Test
    public void threadsStateAndPlayerComponents() {
        // The factory gives each thread it makes the name it was given.
        assertEquals("worker", new NamedThreadFactory("worker", 1).newThread(() -> {}).getName());
        // The thread name joins a fixed prefix, the role chosen by the second argument and a label
        // for the track type. Type 9 has no label and prints as Unknown(9).
        assertEquals("ExoPlayer:MediaCodecAsyncAdapter:Video", ((HandlerThread) new CodecAdapterSupplier(C.TRACK_TYPE_VIDEO, 0).get()).getName());
        assertEquals("ExoPlayer:MediaCodecQueueingThread:Unknown(9)", ((HandlerThread) new CodecAdapterSupplier(9, 1).get()).getName());

        // Both loopers are the main looper, so the background update and its delivery run on the
        // thread the test can idle.
        BackgroundThreadStateHandler<Object> handler = new BackgroundThreadStateHandler<>("old", Looper.getMainLooper(), Looper.getMainLooper(), Clock.DEFAULT, (o, n) -> {});
        new BackgroundStateTask(handler, "new", 0).run();
        // Idling runs whatever the task posted, so get() sees the new state.
        ShadowLooper.idleMainLooper();
        assertEquals("new", handler.get());

        // The components are checked by simple class name only.
        assertEquals("DefaultRenderersFactory", new ExoComponentSupplier(RuntimeEnvironment.getApplication(), 1).get().getClass().getSimpleName());
        assertEquals("DefaultBandwidthMeter", new ExoComponentSupplier(RuntimeEnvironment.getApplication(), 4).get().getClass().getSimpleName());
    }

    /**
     * Cuts a recorded call at its first '(', so "onLoadCanceled(3, …)" becomes "onLoadCanceled".
     * Every Recorder entry contains '(', so indexOf never returns -1 here.
     */
    private String name(int index) {
        String call = recorder.calls.get(index);
        return call.substring(0, call.indexOf('('));
    }
}
