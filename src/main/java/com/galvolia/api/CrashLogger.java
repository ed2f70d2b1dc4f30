/*
 * Captures uncaught exceptions into a text log and uploads that log plus any dump files from a
 * configured directory. install stores the app id, directory, package prefix and listener in
 * static fields and puts CrashHandler in front of the existing default handler; until it runs, the
 * directory is null and every operation returns early. On a crash, writeCrashLog adds a header and
 * stack trace to crashlog.txt. initialize records device details and starts a background thread
 * that uploads the crash log, then the newest dump, and deletes them only when every upload
 * succeeded.
 */
package com.galvolia.api;

import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class CrashLogger {
    private static final String crashLogDir = "CrashLogs";
    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000. Older logs and dumps are deleted
     * instead of uploaded.
     */
    private static long maxLogAge = 7 * 86400000L;
    /**
     * The default handler that was in place before install, kept so that crashes still reach it.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler = null;
    private static CrashHandler crashHandler = null;
    private static CrashLogListener crashListener = null;
    private static int androidVersion = 0;
    /**
     * Byte length of the header that buildLogHeader builds and sendLogFile puts in front of dump
     * data.
     */
    private static final int signatureSize = 256;
    private static final String crashLogFileName = "crashlog.txt";
    private static final String dumpExtension = "dmp";
    private static String deviceModel = "";
    private static String logDir;
    private static String appId;
    private static String appPackagePrefix;

    public static class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            CrashLogger.logCrash(t, e);
            if (CrashLogger.getPreviousHandler() != null) {
                CrashLogger.getPreviousHandler().uncaughtException(t, e);
            }

            CrashLogger.CrashLogListener listener = CrashLogger.getCrashListener();
            if (listener != null)
                listener.onCrashLogsCompleted();
        }
    }

    public static Thread.UncaughtExceptionHandler getPreviousHandler() {
        return defaultHandler;
    }

    public static CrashLogger.CrashLogListener getCrashListener() {
        return crashListener;
    }

    /**
     * Deletes crashlog.txt and every dump in the log directory without uploading them; the upload
     * thread calls it only after every upload returned true.
     */
    public static void sendPendingLogs() {
        try {
            String dir = getLogDir();

            if (null != dir) {
                File crashLog = new File(dir, CrashLogger.crashLogFileName);
                if (crashLog.exists())
                    crashLog.delete();

                File[] files = CrashLogger.listLogFiles(CrashLogger.dumpExtension);
                CrashLogger.deleteFiles(files);
            }
        } catch (Exception ignored) { }
    }

    public static String getLogDir() {
        return logDir;
    }

    /**
     * Returns the newest .dmp file, or null. Because listLogFiles sorts newest first, only
     * files[0] is checked; when it is empty or older than maxLogAge, all dumps are deleted, not
     * just that one. Any exception also gives null.
     */
    public static File getLatestDump() {
        try {
            if (null == getLogDir())
                return null;

            File[] files = CrashLogger.listLogFiles(CrashLogger.dumpExtension);
            if (null == files || 0 == files.length)
                return null;

            File file = files[0];
            if (null == file)
                return null;

            if (!file.exists() || 0 == file.length()) {
                CrashLogger.deleteFiles(files);
                return null;
            }

            if (file.lastModified() < CrashLogger.now() - CrashLogger.maxLogAge) {
                CrashLogger.deleteFiles(files);
                return null;
            }

            return file;
        } catch (Exception ignored) {

        }

        return null;
    }

    public static File getLatestCrashLog() {
        try {
            String dir = getLogDir();
            if (null == dir)
                return null;

            File file = new File(dir, CrashLogger.crashLogFileName);
            if (!file.exists() || 0 == file.length())
                return null;

            // The age check applies only while maxLogAge is positive; a stale log is deleted and
            // treated as absent.
            if (CrashLogger.maxLogAge > 0 && file.lastModified() < CrashLogger.now() - CrashLogger.maxLogAge) {
                file.delete();
                return null;
            }


            return file;
        } catch (Exception ignored) {

        }

        return null;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Must follow install: device details are cached here for the log and dump headers, and then
     * logs left from a previous run are sent.
     */
    public static void initialize() {
        CrashLogger.androidVersion = DeviceInfo.getAndroidVersion();
        CrashLogger.deviceModel = DeviceInfo.getDeviceModel();

        CrashLogger.sendPendingLogsAsync();
    }

    /**
     * Looks for files on the calling thread and uploads them on a new thread, so it returns at
     * once.
     */
    public static void sendPendingLogsAsync() {
        long time = CrashLogger.now();

        final File crashLog = CrashLogger.getLatestCrashLog();
        final File dump = CrashLogger.getLatestDump();
        if (null == crashLog && null == dump)
            return;

        try {
            Thread t = new Thread() {
                public void run() {
                    try {
                        // The dump is tried only when the crash log is absent or was uploaded, and
                        // cleanup runs only when both steps returned true; a failure leaves every
                        // file for the next run.
                        boolean status = true;
                        if (null != crashLog)
                            status = uploadLogFile(crashLog, false);

                        if (status) {
                            if (null != dump)
                                status = uploadLogFile(dump, true);
                        }

                        if (status)
                            sendPendingLogs();
                    } catch (Exception ignored) {

                    }
                }
            };

            t.start();
        }
        catch (Exception ignored) {

        }
    }

    public static boolean uploadLogFile(File file, boolean withHeader) {
        return CrashLogger.sendLogFile(file, withHeader);
    }

    /**
     * Lists files in the log directory whose names end with the extension and orders them by
     * modification time, newest first, because the comparator compares f2 to f1. The directory
     * must be set, and one that cannot be listed makes listFiles return null, which throws in the
     * sort; callers catch that.
     */
    private static File[] listLogFiles(String extension) {
        File file = new File(getLogDir());

        File[] files = file.listFiles(new LogFileFilter(extension));

        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        return files;
    }

    /**
     * Stores the configuration, saves the current default handler for chaining, then replaces it
     * process-wide with a new CrashHandler.
     */
    public static void install(String token, String appDir, String packagePrefix, CrashLogger.CrashLogListener listener) {
        CrashLogger.appId = token;
        CrashLogger.logDir = appDir;
        CrashLogger.crashListener = listener;
        CrashLogger.appPackagePrefix = packagePrefix;
        CrashLogger.crashHandler = new CrashHandler();
        CrashLogger.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashLogger.crashHandler);
    }


    /**
     * Reads the whole file into one byte array, optionally after a 256-byte header, and posts it;
     * the file is deleted only when the post returns a non-null response. Returns false when the
     * file cannot be opened, nothing was read, or anything throws.
     */
    private static boolean sendLogFile(File logFile, boolean withHeader) {
        boolean status = true;
        if (null == logFile)
            return false;

        DataInputStream in;
        try {
            in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(logFile)));
        } catch (Exception e) {
            return false;
        }

        try {
            int result = 0;
            // The length is cast to int, so the whole file must fit in one array.
            int datasize = (int) logFile.length();
            int file_size = (withHeader ? CrashLogger.signatureSize : 0) + datasize;
            byte[] data = new byte[file_size];

            if (withHeader) {
                byte[] sign = buildLogHeader(logFile.getName());
                System.arraycopy(sign, 0, data, 0, CrashLogger.signatureSize);
            }

            // With a header, data is read in after it, so the buffer is signatureSize +
            // datasize bytes, e.g. 256 + 1000 = 1256.
            result = in.read(data, (withHeader ? CrashLogger.signatureSize : 0), datasize);
            in.close();
            in = null;

            // A read of zero bytes or end of stream counts as failure, so an empty file is never
            // posted.
            if (result <= 0)
                return false;

            String res = null;
            Bundle params = new Bundle();
            params.putLong("none", 1);

            res = HttpUtils.postMultipart(CrashLogger.appId, params, CrashLogger.crashLogDir, logFile.getName(), data);
            if (null == res)
                status = false;
            else
                logFile.delete();
        } catch (Exception e) {
            e.getMessage();
            if (null != in) {
                try {
                    in.close();
                } catch (Exception ignored) {

                }

                in = null;
            }

            return false;
        }

        return status;
    }

    /**
     * Appends, using the platform default charset.
     */
    public static void logCrash(Thread t, Throwable e) {
        CrashLogger.writeCrashLog(t, e, null, true);
    }


    public static void logCrashWithCharset(Thread t, Throwable e, Charset charset) {
        CrashLogger.writeCrashLog(t, e, charset, true);
    }

    /**
     * Returns without writing when install has not set a directory. A crash signature is computed
     * only for crashes in the app's own code, and the listener can veto the write; otherwise a
     * header and the full stack trace go to crashlog.txt, overwriting it when append is false.
     * Exceptions are swallowed so that logging does not throw into the crash handler.
     */
    public static void writeCrashLog(Thread t, Throwable exception, Charset charset, boolean append) {
        try {
            String dir = getLogDir();
            if (null == dir)
                return;

            StackTraceElement[] frames =exception.getStackTrace();
            int len = frames.length;
            // An empty stack trace gives an empty first frame.
            String topFrame = (len > 0) ? frames[0].toString() : "";
            // A null message becomes the text "null\n" through string concatenation.
            String message = exception.getMessage()+"\n";

            String sig = null;
            boolean isOurStack = false;
            // the first frame outside system and webrtc packages decides whether the crash is ours
            for(int i=0; i<len; i++) {
                if(frames[i].getClassName().startsWith("android")
                        || frames[i].getClassName().startsWith("java")
                        || frames[i].getClassName().startsWith("com.android")
                        || frames[i].getClassName().startsWith("org.webrtc")) continue;
                // Example: with prefix "com.app", frames java.lang.Thread.run then
                // com.app.Worker.run give true at the second frame; a first non-skipped frame from
                // another library gives false. If every frame is skipped, the flag stays false.
                isOurStack = frames[i].getClassName().startsWith(appPackagePrefix);
                break;
            }

            if(isOurStack) {
                // Hashes the top frame text plus the message, so the same throw site and message
                // give the same value; for other crashes sig stays null and the header prints
                // "null".
                sig = HashUtils.md5Hex(topFrame + message);
            }
            // When the listener returns false, nothing is written and the completion callback
            // fires here, so on the CrashHandler path it fires a second time after chaining.
            if(crashListener != null && !crashListener.onCrashLogs(sig, message)) {
                crashListener.onCrashLogsCompleted();
                return;
            }

            File file = new File(dir, CrashLogger.crashLogFileName);

            OutputStreamWriter ow = null;
            if (null != charset) {
                // With append set the log is appended to; otherwise it is overwritten.
                FileOutputStream out = new FileOutputStream(file, append);
                ow = new OutputStreamWriter(out, charset);


            } else { /* New file using platform default */
                ow = new FileWriter(file, append);
            }

            // Autoflush is on, and closing the PrintWriter after the trace also closes the
            // underlying writer and file.
            PrintWriter ps = new PrintWriter(ow, true);
			ps.write("========================== GalvoliaCrashLog ==========================\n" 
                    + "Galvolia Version: " + com.galvolia.api.Galvolia.version() 
                    + ", Device: " + CrashLogger.deviceModel 
                    + ", Android: " + CrashLogger.androidVersion
                    + "\nAddress: " + com.galvolia.api.Galvolia.getAddress()
					+ "\nTime: " + new Date().toString() 
					+ "\nCrashSignature:" + sig + "\n===================================================================="
                    + "\n");

            exception.printStackTrace(ps);
            ps.write("\n");
            ps.flush();
            ps.close();
        } catch (Exception ignored) { }
    }

    /**
     * Builds a fixed 256-byte, zero-filled block holding a line with Android version, device model
     * and current time, followed by the given name on its own line. Longer text is cut: a
     * 300-character header keeps its first 256, and a 60-character one leaves bytes 60 to 255 as
     * zero.
     */
    public static byte[] buildLogHeader(String crashAppInfo) {
        byte[] galvolia_sign = new byte[CrashLogger.signatureSize];
        Arrays.fill(galvolia_sign, (byte) 0);

        String signature = "";

        signature = "=TMJNICrashLog=:" +
                CrashLogger.androidVersion + ":" +
                CrashLogger.deviceModel + ":" +
                new Date().toString() + ":";
        signature += "\n" + crashAppInfo + "\n";
        if (signature.length() > CrashLogger.signatureSize)
            signature = signature.substring(0, CrashLogger.signatureSize);

        System.arraycopy(signature.getBytes(), 0, galvolia_sign, 0, signature.length());
        return galvolia_sign;
    }

    /**
     * Deletes each file and ignores individual failures; a null array does nothing.
     */
    private static void deleteFiles(File[] files) {
        if (null == files)
            return;

        int i = 0;
        for (i = 0; i < files.length; i++)
            files[i].delete();
    }

    /**
     * Matches by name suffix only, case-insensitively, since both the extension and the name are
     * lowercased.
     */
    public static class LogFileFilter implements FilenameFilter {
        private String extension = null;

        public LogFileFilter(String ext) {
            this.extension = ext.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().endsWith(extension))
                return true;

            return false;
        }
    }

    /**
     * onCrashLogs receives the signature (null for crashes outside the app's code) and the
     * message, and returning false stops the log from being written; onCrashLogsCompleted is
     * called after each handled crash.
     */
    public interface CrashLogListener {
        boolean onCrashLogs(String signature, String exceptionStack);
        void onCrashLogsCompleted();
    }
}
