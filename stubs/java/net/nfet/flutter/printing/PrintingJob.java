// Stand-in for the printing plugin's PrintingJob (not served by any registry): only the members the glue calls.
// Its channel to Dart is a BiConsumer (method, arguments); every message names the job by its index.
package net.nfet.flutter.printing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class PrintingJob {
    public final BiConsumer<String, Object> channel;
    public final int index;

    public PrintingJob(BiConsumer<String, Object> channel, int index) {
        this.channel = channel;
        this.index = index;
    }

    /** Rasterizing failed. */
    public static void onRasterError(PrintingJob job, Exception error) {
        job.send("onPageRasterEnd", "error", error.getMessage());
    }

    /** The HTML could not be turned into a document. */
    public static void onHtmlError(PrintingJob job, String error) {
        job.send("onHtmlError", "error", error);
    }

    /** The print dialog was left without printing. */
    public static void onDialogLeft(PrintingJob job) {
        job.send("onCompleted", "completed", false);
    }

    /**
     * Rasterizes nothing: sends one onPageRasterized message a page, giving its page number, the
     * scale and the document's size in bytes, then the end.
     */
    public static void rasterPages(PrintingJob job, byte[] document, ArrayList pages, Double scale) {
        for (Object page : pages) {
            Map<String, Object> raster = new HashMap<>();
            raster.put("job", job.index);
            raster.put("page", page);
            raster.put("scale", scale);
            raster.put("size", document.length);
            job.channel.accept("onPageRasterized", raster);
        }
        job.send("onPageRasterEnd", "error", null);
    }

    /** The HTML has been turned into the document at this path. */
    public static void onHtmlRendered(PrintingJob job, String path) {
        job.send("onHtmlRendered", "doc", path);
    }

    /** Printing ended; the flag says whether the document was printed. */
    public static void onCompleted(PrintingJob job, boolean[] printed) {
        job.send("onCompleted", "completed", printed[0]);
    }

    /** The rasterizing thread died. */
    public static void onRasterThreadDied(PrintingJob job, Thread thread, Throwable error) {
        job.send("onPageRasterEnd", "error", error.getMessage());
    }

    private void send(String method, String key, Object value) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("job", index);
        arguments.put(key, value);
        channel.accept(method, arguments);
    }
}
