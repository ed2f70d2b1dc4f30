/*
 * Static helpers for HTTP traffic: URL-encoded form posts, multipart uploads from a byte array or
 * from a file streamed in chunks with progress, resumable downloads with retries, and URL checks.
 * Multipart bodies are assembled from the shared boundary constants, and the same boundary value
 * is written into each request's Content-Type header. The file upload and the download loop share
 * the chunk-size bounds and the static throttle delay. Downloads go through downloadWithRetry,
 * which calls downloadResume repeatedly and passes it a tracker whose last byte count becomes the
 * Range offset for the next attempt.
 */
package com.galvolia.api;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpUtils {
    public static String TAG = "HttpUtils";
    static final String CRLF = "\r\n";
    static final String TWO_DASHES = "--";
    /**
     * Boundary value placed in the Content-Type header; each part opens with "--" + this + CRLF
     * and the body ends with "--" + this + "--".
     */
    static final String BOUNDARY_MARKER = "*****";
    static boolean sslTrustInstalled = false;
    static int defaultConnectTimeoutMs = 10000;
    static int defaultReadTimeoutMs = 30000;

    /**
     * Delegates to GalvoliaHttp.urlEncode; postForm sends the result as the request body only when
     * it is non-empty.
     */
    private static String encodeParams(Bundle params) {
        return GalvoliaHttp.urlEncode(params);
    }

    /**
     * Builds one form-data part per bundle key: the boundary line, a name header, a blank line,
     * the URL-encoded UTF-8 value and CRLF. It adds no closing boundary, because uploadFile writes
     * the file part and the closing boundary after it. A null bundle yields "". uploadFile adds
     * this string's length() to Content-Length, and writeBytes emits one byte per char, so the two
     * counts match.
     */
    private static String buildMultipartParams(Bundle params) {
        String s = "";
        if (null == params) return "";

        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object ob = params.get(key);
            s += TWO_DASHES + BOUNDARY_MARKER + CRLF;
            s += "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF;
            // A null value makes ob.toString() throw; the empty catch swallows it, and that part
            // is written with an empty body.
            try {
                s += URLEncoder.encode(ob.toString(), "UTF-8");
            } catch (Exception e) {
            }
            s += CRLF;
        }

        return s;
    }

    private static void installTrustAllSsl(HttpsURLConnection connection) {
        if (sslTrustInstalled && null == connection) return;
        final TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                    }
                }
        };

        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            public boolean verify(String urlHostName, SSLSession session) {
                return true;
            }
        };

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());

            if (null != connection) {
                connection.setSSLSocketFactory(sc.getSocketFactory());
                connection.setHostnameVerifier(hostnameVerifier);
            } else {
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
                sslTrustInstalled = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the response body with its lines joined by "\n" and no trailing newline, or null on
     * any exception. HttpURLConnection's getInputStream throws for 4xx/5xx status codes, so those
     * responses also come back as null.
     */
    public static String postForm(String url, Bundle params) {
        // append params if any
        String strParams = "";
        strParams = encodeParams(params);

        BufferedReader reader = null;

        try {
            String httpMethod = "POST";

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // With no parameters, the method and doOutput are left at their defaults and no body
            // is written.
            if (!TextUtils.isEmpty(strParams)) {
                connection.setRequestMethod(httpMethod);
                connection.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(strParams);
                writer.flush();
            }

            // read response
            int responseCode = connection.getResponseCode();

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0)
                    sb.append("\n");

                sb.append(line);
            }

            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // When the try fails before the reader exists, close() throws here and null is
            // returned. A return inside finally replaces the try's result, so a failing close also
            // turns a response that was read into null.
            try {
                reader.close();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Joins lines with "\n" and returns null on a read error. Closing the reader also closes the
     * stream that was passed in.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            String line;
            r = new BufferedReader(new InputStreamReader(is));
            while ((line = r.readLine()) != null) {
                if (sb.length() > 0)
                    sb.append("\n");

                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Sends one in-memory file part, then one part per bundle entry, then the closing boundary.
     * Returns the body from readStream, or null on any exception.
     */
    public static String postMultipart(String url, Bundle params, String name,
                                       String fileName, byte[] data) {
        String response = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setUseCaches(false);
            connection.setReadTimeout(30000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty(
                    "Content-Type", "multipart/form-data;boundary=" + BOUNDARY_MARKER);

            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes(TWO_DASHES + BOUNDARY_MARKER + CRLF);
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + fileName + "\"" + CRLF);
            request.writeBytes(CRLF);
            // The bytes are written unmodified and followed by CRLF before the next boundary. A
            // null array throws, and the method then returns null.
            request.write(data);
            request.writeBytes(CRLF);

            if (null != params) {
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    Object ob = params.get(key);
                    request.writeBytes(TWO_DASHES + BOUNDARY_MARKER + CRLF);
                    request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF);
                    // Unlike buildMultipartParams, a null bundle value throws here and causes the
                    // whole call to return null.
                    request.writeBytes(URLEncoder.encode(ob.toString(), "UTF-8"));

                    request.writeBytes(CRLF);
                }
            }
            request.writeBytes(TWO_DASHES + BOUNDARY_MARKER + TWO_DASHES + CRLF);

            request.flush();
            // The request stream is closed before the response is requested.
            request.close();

            InputStream responseStream = new
                    BufferedInputStream(connection.getInputStream());
            response = readStream(responseStream);
            responseStream.close();
            connection.disconnect();
        } catch (Exception e) {
            return null;
        }

        return response;
    }

    /**
     * Builds the header block for the file part. Example: ("file", "a.bin", true, 5) gives the
     * boundary line, the Content-Disposition line, the octet-stream and binary lines,
     * "Content-length: 5", and a blank line. The file bytes follow directly after that blank line.
     */
    private static String buildPartHeader(String name, String fileName, boolean binaryEncoding, int totalLength) {
        String s = "";

        s = TWO_DASHES + BOUNDARY_MARKER + CRLF;
        s += "Content-Disposition: form-data; name=\"" + name + "\";filename=\"" + fileName + "\"" + CRLF;
        if (binaryEncoding) {
            s += "Content-Type: application/octet-stream" + CRLF;
            s += "Content-Transfer-Encoding: binary" + CRLF;
        }

        if (totalLength > 0)
            s += "Content-length: " + totalLength + CRLF;

        s += CRLF;

        return s;
    }

    /**
     * The leading CRLF ends the file bytes, which uploadFile writes with no line break of their
     * own.
     */
    private static String closingBoundary() {
        return CRLF + TWO_DASHES + BOUNDARY_MARKER + TWO_DASHES + CRLF;
    }

    // Notify progress callback; returns false if the callback fails or asks to stop
    private static boolean notifyProgress(ProgressListener progressListener, Object object, int percent, String serverResponse) {
        ProgressListener callback = progressListener;
        // With no callback the result is true, so an upload without a listener is never stopped
        // here.
        if (null != callback) {
            try {
                return callback.on_http_progress(object, percent, serverResponse);
            } catch (Exception e) {
                return false;
            }

        }
        return true;
    }
    /**
     * Delay in ms after every chunk in uploadFile and downloadResume; zero or less means no delay.
     * The field is static, so one setting affects every transfer in the process.
     */
    private static int throttleMs = 0;
    public static void setThrottleMs(int ms) { throttleMs = ms; }

    /**
     * Chunk buffers use about 1% of the size within these bounds. A 2,097,152-byte file gives
     * 20,971; a 100 KB file gives 1,024, which is raised to 8,192; a 100 MB file is capped at
     * 65,536.
     */
    private static final int MIN_CHUNK_SIZE = 8 * 1024; // 8KB
    private static final int MAX_CHUNK_SIZE = 64 * 1024; // 64KB

    /**
     * Streams a file as multipart/form-data with a declared length. Order on the wire: parameter
     * parts, file header, file bytes, closing boundary. Progress percentages go to the callback,
     * and 100 is sent together with the response. Returns the response lines concatenated without
     * separators, or null after reporting -1 when the transfer fails or is stopped.
     */
    public static String uploadFile(Object ctx, String fileToUpload, String urlToUpload, Bundle params, String fileParamName, ProgressListener progressCallback) {
        DataOutputStream stream = null;
        String serverResponse = "";
        // stays false when nothing was read from the file, which is treated as a failure
        boolean success = false;

        File file = new File(fileToUpload);
        String fileName = file.getName();

        // A missing file gives length 0. The length is cast to int and is used both for
        // Content-Length and as the progress divisor.
        int byteAvailable = (int)file.length();

        HttpURLConnection connection = null;
        BufferedInputStream fileInput = null;
        try {
            URL url = new URL(urlToUpload);
            connection = (HttpURLConnection) url.openConnection();
            if (connection instanceof HttpsURLConnection)
                installTrustAllSsl((HttpsURLConnection) connection);
            connection.setInstanceFollowRedirects(false);

            connection.setRequestMethod("POST");

            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY_MARKER);

            connection.setDoOutput(true);
            String fixedHead = buildPartHeader(fileParamName, fileName, true, byteAvailable);
            String fixedTail = closingBoundary();

            // The declared length must equal the bytes actually written, since fixed-length
            // streaming mode rejects a body longer than declared. Example: a 1,000-byte file with
            // a 120-char header, a 12-char tail and no params gives 1,132.
            int totalContentLength = fixedHead.length() + fixedTail.length();
            String multipartParams = null;
            if (null != params) {
                multipartParams = buildMultipartParams(params);
                totalContentLength += multipartParams.length();
            }

            totalContentLength += byteAvailable; // real file size
            String sLen = "";
            sLen += totalContentLength;
            connection.setRequestProperty("Content-length", sLen);
            connection.setFixedLengthStreamingMode(totalContentLength);
            connection.connect();

            stream = new DataOutputStream(connection.getOutputStream());

            // Parameter parts come first. fixedHead begins with a boundary line, which also ends
            // the last parameter part.
            if (null != multipartParams)
                stream.writeBytes(multipartParams);

            stream.writeBytes(fixedHead);

            stream.flush();

            // Chunk buffer size: about 1% of the file, bounded to 8KB..64KB
            int baseByPercent = byteAvailable / 100;
            int bufferSize = Math.min(MAX_CHUNK_SIZE, Math.max(MIN_CHUNK_SIZE, baseByPercent));

            byte[] buffer = new byte[bufferSize];
            fileInput = new BufferedInputStream(
                    new FileInputStream(file));
            int bytesRead = -1;
            int totalBytesWritten = 0;
            int lastReported = 0; // last percentage value reported

            while ((bytesRead = fileInput.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
                stream.flush();

                totalBytesWritten += bytesRead;

                // The long cast avoids int overflow: 30,000,000 bytes × 100 exceeds
                // Integer.MAX_VALUE. Example: 5,000 of 20,000 bytes gives 25.
                int progress = (int) ((long) totalBytesWritten * 100 / byteAvailable);

                // Report each new percentage below 100; 100 is reported with the server response
                if (100 != progress && progress != lastReported && null != progressCallback) {
                    success = notifyProgress(progressCallback, ctx, progress, null);
                    // A callback that returns false ends the loop early; the tail is still written
                    // before the check below.
                    if (!success) break;
                    lastReported = progress;
                } else {
                    success = true;
                }

                if (throttleMs > 0) {
                    Thread.sleep(throttleMs);
                }
            }

            stream.writeBytes(fixedTail);

            stream.flush();
            stream.close();
            fileInput.close();

            // A stopped or empty upload skips the response read and returns null after a -1
            // report.
            if (!success) {
                connection.disconnect();
                notifyProgress(progressCallback, ctx, -1, null);
                return null;
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            // Lines are appended without newlines, unlike readStream and postForm.
            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                serverResponse += line;
            }

            notifyProgress(progressCallback, ctx, 100, serverResponse);
            connection.disconnect();
        } catch (Exception e) {
            notifyProgress(progressCallback, ctx, -1, null);
            return null;
        } finally {
            // Runs on every exit, including the early return, so the connection and the file
            // stream are released on every path.
            if (null != connection)
                connection.disconnect();
            try {
                if (null != fileInput)
                    fileInput.close();
            } catch (IOException e) {
            }
        }

       return serverResponse;
    }

    /**
     * Downloads into filePath + ".inprogress", asking for a byte Range from offset when offset >
     * 0, and renames the file to filePath at the end. Returns the full byte count of the file on
     * disk, or -1. The partial file is kept after a failure so a later call can resume from it.
     */
    private static int downloadResume(
            Object ctx, String urlToDownload, String filePath, int offset,
            ProgressTracker progressListener) {

        HttpURLConnection c = null;
        FileOutputStream fos = null;
        try {
            c = (HttpURLConnection) new URL(urlToDownload).openConnection();
            if (c instanceof HttpsURLConnection)
                installTrustAllSsl((HttpsURLConnection) c);
            c.setUseCaches(false);
            c.setReadTimeout(30000 /* milliseconds */);
            c.setConnectTimeout(15000 /* milliseconds */);

            if (offset > 0) {
                c.setRequestProperty("Range", "bytes=" + offset + "-");
            }

            int resp = c.getResponseCode();

            if (resp != 200 && resp != 206) {
                c.disconnect();
                return -1;
            }

            if (offset > 0 && resp == 200) { // server does not support resume. start from scratch
                offset = 0;
            }

            // For a 206 response this is the remaining length, so offset is added below. Example:
            // offset 4,000 and 6,000 remaining gives totalLen 10,000.
            int totalLen = c.getContentLength();
            String serverFileName = "";

            // With no path given, the name comes from the text after "filename=" with quotes
            // removed and any directories dropped. Example: attachment; filename="report.pdf"
            // gives report.pdf. Without that header, the last URL segment is used. A header
            // lacking "filename=" leaves the path empty.
            if (TextUtils.isEmpty(filePath)) {
                serverFileName = c.getHeaderField("Content-Disposition");
                String mimeType = c.getContentType();
                if (serverFileName != null) {
                    int index = serverFileName.indexOf("filename=");
                    if (index > 0) {
                        filePath = new File(serverFileName.substring(index + 9)
                                .replace("\"", "")).getName();
                    }
                } else {
                    filePath = urlToDownload.substring(urlToDownload.lastIndexOf("/") + 1,
                            urlToDownload.length());
                }
            }

            InputStream is = c.getInputStream();

            boolean append = true;
            String inProgressFile = filePath + ".inprogress";
            File inProgress = new File(inProgressFile);

            // Stays 0 when no partial file exists yet.
            int curSize = 0;
            try {
                curSize = (int) inProgress.length();
            } catch (Exception e) {
            }

            // The server resumed from an offset that does not match the partial file. Reporting
            // curSize lets downloadWithRetry's tracker store it, so the next attempt requests from
            // the real on-disk size.
            if (resp == 206 && offset != curSize) {
                progressListener.onProgress(ctx, curSize, 0, filePath);
                return -1;
            }

            // A 200 response means the full body follows, so counting restarts at 0 and the
            // partial file is overwritten instead of appended to.
            if (resp == 206)
                totalLen += offset;
            else
                curSize = 0;

            if (curSize <= 0)
                append = false;

            fos = new FileOutputStream(inProgressFile, append);

            // Chunk buffer size: about 1% of the content, bounded to 8KB..64KB
            int baseByPercent = totalLen / 100;
            int bufferSize = Math.min(MAX_CHUNK_SIZE, Math.max(MIN_CHUNK_SIZE, baseByPercent));
            byte[] buffer = new byte[bufferSize];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) > 0) {
                fos.write(buffer, 0, bytesRead);
                curSize += bytesRead;

                // Intermediate reports happen only below the total. When the length is unknown
                // (-1), none are sent, and the single report after the rename carries curSize as
                // both values.
                if (curSize < totalLen)
                    progressListener.onProgress(ctx, curSize, totalLen, filePath);

                if (throttleMs > 0) {
                    Thread.sleep(throttleMs);
                }
            }
            fos.close();
            is.close();
            c.disconnect();

            File dst = new File(filePath);
            inProgress = new File(inProgressFile);
            // Any existing destination file is deleted first, then the partial file is renamed
            // over it.
            if (dst.exists())
                dst.delete();
            inProgress.renameTo(dst);
            progressListener.onProgress(ctx, curSize, curSize, filePath);

            return curSize;
        } catch (Exception e) {
            String s = e.toString();
            return -1;
        } finally {
            if (null != c)
                c.disconnect();
            try {
                if (null != fos)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Receives a percentage during uploads, 100 with the response message, and -1 on failure. Only
     * uploadFile reads the return value, and false stops the upload.
     */
    public interface ProgressListener {
        public boolean on_http_progress(Object ctx, int progress, String message);
    }

    /**
     * downloadResume reports byte counts through onProgress. getProgress supplies the offset for
     * the next resume attempt.
     */
    public interface ProgressTracker {
        public int getProgress();

        public boolean onProgress(Object ctx, int progress, int total, String message);

        public String getMessage();
    }

    /**
     * Makes up to retries attempts, 1 s apart. Each attempt resumes from the last byte count the
     * tracker recorded. With retries ≤ 0, nothing runs and 0 is returned without any callback.
     */
    public static int downloadWithRetry(
            final Object ctx, String urlToDownload, String filePath,
            int retries, final ProgressListener progressListener) {
        int size = 0;

        ProgressTracker progressTracker = new ProgressTracker() {
            public int progress = 0;
            public String message = null;

            @Override
            public boolean onProgress(Object ctx, int progress, int total, String message) {
                // Only a positive count replaces the stored offset, so a report of 0 keeps the
                // previous resume point.
                if (progress > 0)
                    this.progress = progress;

                this.message = message;
                if (null != progressListener && progress > 0 && total > 0) {
                    // Converts bytes to a percentage through long arithmetic. Example: 5,000 of
                    // 20,000 gives 25. Reports with total 0, such as a mismatch report, are not
                    // forwarded.
                    progress = (int) ((long) progress * 100 / total);
                    progressListener.on_http_progress(ctx, progress, message);
                }
                return true;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public int getProgress() {
                return progress;
            }
        };

        // The post-decrement makes retries = 3 mean exactly three attempts.
        while (retries-- > 0) {
            try {
                size = downloadResume(ctx, urlToDownload, filePath, progressTracker.getProgress(), progressTracker);
                // A result of 0 counts as not done and is retried, like -1, unless the
                // connectivity check ends the loop.
                if (size > 0 || Galvolia.getNetworkConnectivity() == 255)
                    break;
                Thread.sleep(1000);
            } catch (Exception e) {
                size = -1;
            }
        }

        // Only a negative final size triggers the -1 callback. A final size of 0 is returned
        // without any notice.
        if (size < 0 && null != progressListener) {
            progressListener.on_http_progress(ctx, -1, null);
            return -1;
        }

        return size;
    }


    public static boolean isValidUrl(String url){
        return URLUtil.isValidUrl(url);
    }

    /**
     * Null or empty text is rejected. A full match of Patterns.WEB_URL is accepted at once.
     * Otherwise the text must pass URLUtil.isNetworkUrl and also parse as java.net.URL.
     */
    public static boolean isWebUrl(CharSequence text) {
        if (TextUtils.isEmpty(text) || null == text)
            return false;

        boolean valid =  false;

        if (Patterns.WEB_URL.matcher(text).matches())
            valid =  true;

        if(valid)
            return true;

        String s = "" + text;
        if(URLUtil.isNetworkUrl(s)) {
            try{
                new URL(text + "");
                valid = true;
            }catch(Exception e){}
        }

        return valid;
    }

}
