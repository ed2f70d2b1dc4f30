package app.diagnostics.handlers;

import net.nfet.flutter.printing.PrintingJob;

/**
 * Runs a printing job step with a text argument. Kind 0 calls onHtmlError; every other kind calls onHtmlRendered.
 */
public final class PrintingJobRunnable implements Runnable {
  public final int kind;
  public final PrintingJob job;
  public final String text;

  public PrintingJobRunnable(PrintingJob job, String text, int kind) {
    this.kind = kind;
    this.job = job;
    this.text = text;
  }

  @Override
  public final void run() {
    switch (this.kind) {
    case 0: PrintingJob.onHtmlError(this.job, this.text);
    return;
    default: PrintingJob.onHtmlRendered(this.job, this.text);
    }
  }
}
