/*
 * Handles uncaught thread exceptions in one of two ways chosen by kind. Kind 0 passes the thread
 * and error to a printing job's raster-thread handler. Any other kind logs the error at ERROR
 * level through a Sentry logger.
 */
package app.diagnostics.handlers;

import io.sentry.ILogger;
import io.sentry.SentryLevel;

import net.nfet.flutter.printing.PrintingJob;

public final class UncaughtExceptionDispatcher
        implements Thread.UncaughtExceptionHandler {
  public final int kind;
  public final Object target; // PrintingJob | ILogger

  public UncaughtExceptionDispatcher(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable error) {
    switch (this.kind) {
      case 0:
        PrintingJob.onRasterThreadDied((PrintingJob) this.target, thread, error);
        return;
      default:
        ((ILogger) this.target).log(SentryLevel.ERROR, "Error during frames measurements.", error);
    }
  }
}
