/*
 * Checks glue callbacks against real Sentry objects: the Scope transaction and propagation-context
 * setters, hint fallbacks, logging from an uncaught-exception handler, the ANR marker in the
 * envelope cache, and a screenshot draw. Each callback is called directly, and the test then reads
 * the state back from the Sentry object it changed. The fields are rebuilt for every test, so each
 * test starts with fresh options and a fresh scope.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.analytics.events.EventDispatchCallback;
import app.analytics.events.TransactionTrackHandler;
import app.diagnostics.handlers.DeferredTaskRunnable;
import app.diagnostics.handlers.UncaughtExceptionDispatcher;
import app.platform.compat.MultiCallbackAdapter;

import io.sentry.ILogger;
import io.sentry.ITransaction;
import io.sentry.NoOpLogger;
import io.sentry.NoOpTransaction;
import io.sentry.PropagationContext;
import io.sentry.Scope;
import io.sentry.SentryOptions;
import io.sentry.android.core.AnrV2Integration;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.cache.AndroidEnvelopeCache;
import io.sentry.protocol.SentryId;
import io.sentry.util.HintUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sentry scope callbacks and the diagnostics handlers. */
@RunWith(RobolectricTestRunner.class)
public class GlueSentryTest {
    private final SentryOptions options = new SentryOptions();
    private final Scope scope = new Scope(options);
    /**
     * The singleton no-op transaction, so assertSame can check that this exact instance was set on
     * the scope.
     */
    private final ITransaction transaction = NoOpTransaction.getInstance();
    private final Recorder recorder = new Recorder();

    @Test
    public void transactionCallbacks() {
        // With selector 4 the callback sets the transaction on the scope passed to run.
        new EventDispatchCallback(null, transaction, 4).run(scope);
        assertSame(transaction, scope.getTransaction());
        // With no transaction held by the handler (third argument null), accepting one leaves the
        // scope holding the same transaction as before.
        new TransactionTrackHandler(null, scope, null).accept(transaction);
        assertSame(transaction, scope.getTransaction());
        // Selector 0 here clears the scope's transaction, since getTransaction returns null
        // afterwards.
        new EventDispatchCallback(null, scope, 0).accept(transaction);
        assertNull(scope.getTransaction());
        // Given a current transaction of null, the handler sets the transaction it holds.
        new TransactionTrackHandler(null, scope, transaction).accept((ITransaction) null);
        assertSame(transaction, scope.getTransaction());
    }

    @Test
    public void propagationContextCallbacks() {
        // A DSN and a release are set so that the baggage filled from these options carries the
        // release checked below.
        options.setDsn("https://key@sentry.example/1");
        options.setRelease("1.2.3");
        PropagationContext context = new PropagationContext();
        new EventDispatchCallback(options, scope, 0).accept(context);
        // The baggage is frozen once it has been filled, which shows the callback finished it
        // rather than leaving it open for more values.
        assertFalse(context.getBaggage().isMutable());
        assertEquals("1.2.3", context.getBaggage().getRelease());

        // The trace id is taken before the call to show that the adapter replaced the scope's
        // propagation context with one that has a different id.
        SentryId before = scope.getPropagationContext().getTraceId();
        new MultiCallbackAdapter(scope, 0).accept(context);
        assertNotEquals(before, scope.getPropagationContext().getTraceId());
    }

    @Test
    public void hintFallbacksAndLogging() {
        // Selector 16 logs instead of consuming. The recorded log call names the hint's class and
        // the expected class, String and Integer.
        new MultiCallbackAdapter(recorder.of(ILogger.class), 16).accept("hint", Integer.class);
        List<Object> consumed = new ArrayList<>();
        // Selector 17 hands the hint to the consumer even though it is not an Integer.
        new MultiCallbackAdapter((HintUtils.SentryNullableConsumer<Object>) consumed::add, 17).accept("hint", Integer.class);
        RuntimeException failure = new RuntimeException("boom");
        // The handler with selector 1 logs the failure at ERROR with a fixed message and the
        // throwable.
        new UncaughtExceptionDispatcher(recorder.of(ILogger.class), 1).uncaughtException(Thread.currentThread(), failure);
        assertTrue(recorder.calls.get(0).contains("java.lang.String, java.lang.Integer"));
        assertEquals(List.of("hint"), consumed);
        assertEquals("log(ERROR, Error during frames measurements., " + failure + ")", recorder.calls.get(1));
    }

    @Test
    public void anrMarkerIsWritten() throws Exception {
        SentryAndroidOptions android = new SentryAndroidOptions();
        // A temporary cache directory is needed, because the last reported ANR is stored under it
        // and read back from there.
        android.setCacheDirPath(Files.createTempDirectory("sentry").toString());
        // The hint's timestamp, 1234, is what the callback records as the last reported ANR.
        new EventDispatchCallback(null, android, 1).accept((Object) new AnrV2Integration.AnrV2Hint(0, NoOpLogger.getInstance(), 1234, false, false));
        assertEquals(Long.valueOf(1234), AndroidEnvelopeCache.lastReportedAnr(android));
    }

    @Test
    public void screenshotDrawCountsTheLatchDown() {
        View view = new View(RuntimeEnvironment.getApplication());
        // layout gives the view a 4x4 size. Without it the view has zero size and drawing would
        // paint no pixels.
        view.layout(0, 0, 4, 4);
        view.setBackgroundColor(0xffff0000);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CountDownLatch latch = new CountDownLatch(1);
        // Draws the view into the bitmap's canvas and counts the latch down. The pixel check then
        // reads the background colour set above.
        new DeferredTaskRunnable(view, new Canvas(bitmap), NoOpLogger.getInstance(), latch, 3).run();
        assertEquals(0, latch.getCount());
        assertEquals(0xffff0000, bitmap.getPixel(1, 1));
    }
}
