package app.diagnostics.handlers;

import android.graphics.Canvas;
import android.view.View;
import android.view.Window;

import io.sentry.IHub;
import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.EnvelopeFileObserverIntegration;
import io.sentry.android.core.internal.util.FirstDrawDoneListener;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import net.nfet.flutter.printing.PrintingJob;

/**
 * Deferred task holding up to three arguments for one of four jobs; the field types must match the
 * kind, as noted beside each field.
 */
public final class DeferredTaskRunnable implements Runnable {
  public final int kind;
  public final Object target; // PrintingJob | EnvelopeFileObserverIntegration | Window | View
  public final Object first; // byte[] | IHub | Window.Callback | Canvas
  public final Object second; // ArrayList | SentryOptions | Runnable | ILogger
  public final Object third; // Double | String | BuildInfoProvider | CountDownLatch

  /**
   * Parameter names suit the default kind only; for other kinds the same slots hold the types
   * listed on the fields.
   */
  public DeferredTaskRunnable(Object view, Object canvas, Object logger, Object latch, int kind) {
    this.kind = kind;
    this.target = view;
    this.first = canvas;
    this.second = logger;
    this.third = latch;
  }

  @Override
  public final void run() {
    // Kind 0 prints, 1 handles the envelope observer, 2 handles first-draw on a window, and any
    // other value takes the screenshot path.
    switch (this.kind) {
      case 0:
        PrintingJob.rasterPages((PrintingJob) this.target, (byte[]) this.first, (ArrayList) this.second, (Double) this.third);
        return;
      case 1:
        ((EnvelopeFileObserverIntegration) this.target).register((IHub) this.first, (SentryOptions) this.second);
        return;
      case 2:
        // The window gets its callback back, and the runnable waits for the next draw of its decor
        // view.
        ((Window) this.target).setCallback((Window.Callback) this.first);
        FirstDrawDoneListener.registerForNextDraw(((Window) this.target).peekDecorView(), (Runnable) this.second, (BuildInfoProvider) this.third);
        return;
      default:
        // The view draws into the canvas, and the CountDownLatch is counted down either way.
        try {
          ((View) this.target).draw((Canvas) this.first);
        } catch (Throwable e) {
          ((ILogger) this.second).log(SentryLevel.ERROR, "Taking screenshot failed (view.draw).", e);
        } finally {
          ((CountDownLatch) this.third).countDown();
        }
        return;
    }
  }
}
