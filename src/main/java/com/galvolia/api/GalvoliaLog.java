/*
 * Static logging facade whose public methods join the shared tag and the caller's type with a
 * hyphen, then pass the text and a numeric level to write. Every call funnels through write, which
 * is the single place where any output decision is made. logsEnabled and debugLogsEnabled are
 * shared static flags that both start false.
 */
package com.galvolia.api;

import android.text.format.DateFormat;

public class GalvoliaLog {

    private static boolean logsEnabled = false;
    private static boolean debugLogsEnabled = false;
    /**
     * With type "Net", the composed tag becomes "Galvolia-Net".
     */
    private static String tag = "Galvolia";


    /**
     * Levels run from 0 for error to 4 for verbose, with lower numbers being more severe.
     */
    private static final int LEVEL_ERROR = 0;
    private static final int LEVEL_WARNING = 1;
    private static final int LEVEL_INFO = 2;
    private static final int LEVEL_DEBUG = 3;
    private static final int LEVEL_VERBOSE = 4;

    public static void verbose(String type, String text) {
        write(tag + "-" + type, text, LEVEL_VERBOSE);
    }

    public static void debug(String type, String text) {
        write(tag + "-" + type, text, LEVEL_DEBUG);
    }

    public static void warning(String type, String text) {
        write(tag + "-" + type, text, LEVEL_WARNING);
    }

    public static void error(String type, String text) {
        write(tag + "-" + type, text, LEVEL_ERROR);
    }

    public static void info(String type, String text) {
        write(tag + "-" + type, text, LEVEL_INFO);
    }

    // Nothing is printed; only the elapsed-time stamp for debug entries is computed.
    private static void write(String tag, String text, int level) {
        // Only level 3 entries are considered, and a composed tag starting with "NOLOGS" excludes
        // them.
        if((LEVEL_DEBUG == level) && (!tag.startsWith("NOLOGS"))) {

            if(!logsEnabled) return;

            // Milliseconds since a fixed offset from the epoch, as a decimal string.
            Long.toString(System.currentTimeMillis() - 1420000000000L);
        }
    }

    private static String currentTimestamp() {
        // Pattern gives month/day/two-digit year and a 12-hour clock with no AM/PM marker.
        return DateFormat.format("MM/dd/yy h:mm:ss", System.currentTimeMillis()).toString();
    }
}
