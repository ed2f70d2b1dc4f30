/*
 * Static helpers for strings and bytes, file paths and file I/O, bitmaps, view intents and device
 * checks. File-name parsing, writing and copying partly go to the native API, and bitmap loading
 * goes to BitmapScaler. GalvoliaDataCursor reads three parallel arrays one element at a time.
 */
package com.galvolia.api;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GalvoliaUtils {
	
	public static final String TAG = "GalvoliaUtils";
	
	/**
	 * Decodes as UTF-8, returning null for null input or when decoding throws.
	 */
	public static String byteToString(byte [] data) {
		if(null == data)
			return null;
		try {
			return new String(data, "UTF-8");

		} catch(Exception e) {
			return null;
		}
	}
	
	
	public static int bytesToInt(byte [] data ) {
	  int ret = 0;
	  if(null == data) return ret;
	  
	  for(int i=0; i<data.length; i++) {
		  ret += (data[i]<<i);
	  }
	  
	  return ret;
	}
	
	public static int getFileType(String filePath) {
		return FileTypeDetector.getFileType(filePath);
	}

    /**
     * Returns null for a null bitmap instead of a drawable with no image.
     */
    public static Drawable getRoundImageDrawable(Bitmap srcBitmap) {
        if(null == srcBitmap) return null;
        return new RoundImageDrawable(srcBitmap);
    }

    /**
     * rounded picks CROP, otherwise FIT; the size comes from the half dimensions and targetSize is
     * passed as 0.
     */
    public static Bitmap loadBitmapFromFile(String filePath, int halfWidth, int halfHeight, boolean rounded) {
        return BitmapScaler.decodeFileScaled(filePath, halfWidth, halfHeight, 0,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }

    public static Bitmap loadBitmapFromResource(Resources resource, int resId, int halfWidth, int halfHeight, boolean rounded) {
        return BitmapScaler.decodeResourceScaled(resource, resId, halfWidth, halfHeight, rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT);
    }

    /**
     * Sizes by targetSize alone, passing 0 for both half dimensions.
     */
    public static Bitmap loadBitmapFromFile(String filePath, int targetSize, boolean rounded) {
        return BitmapScaler.decodeFileScaled(filePath, 0, 0, targetSize,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetSize, boolean rounded) {

        return BitmapScaler.scaleBitmap(bitmap, targetSize,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }


    /**
     * Null and empty count as equal. For example (null, "") gives false, ("a", null) gives true,
     * and ("A", "a", true) gives false.
     */
    public static boolean stringChanged(String a, String b, boolean ignoreCase) {
        boolean en = TextUtils.isEmpty(a);
        boolean em = TextUtils.isEmpty(b);
        if(en != em)
            return true;

        if(en && em)
            return false; // both are empty

        if(en)
            a = "";

        if(em)
            b = "";

        if(ignoreCase)
            return !a.equalsIgnoreCase(b);

        return !a.equals(b);
    }

	/**
	 * Holds a separate read position for each array. Each next call returns the current element
	 * and advances; a null array or the end of one gives null, or the caller's unset value for
	 * longs. There is no way to rewind.
	 */
	public static class GalvoliaDataCursor {
        private String[] strings = null;
        private byte[][] bytes = null;
        private long[] longs = null;
        private int n64=0;
        private int nb=0;
        private int ns=0;

        public GalvoliaDataCursor(String[] strings, byte[][] bytes, long[] longs) {
            this.strings = strings;
            this.bytes = bytes;
            this.longs = longs;
        }

        public byte [] nextBytes() {
            if(null == bytes || nb >= bytes.length)
                return null;

            return bytes[nb++];
        }

        public String nextString() {
            if(null == strings || ns >= strings.length)
                return null;

            return strings[ns++];
        }

        public String[] getStrings() {
            return strings;
        }

        public long nextLong(long unset) {
            if(null == longs || n64 >= longs.length)
                return unset;

            return longs[n64++];
        }

    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Tests > 0 rather than != 0, so a mask that matches only bit 63 makes the result negative and
     * reports false.
     */
    public static boolean hasFlag(long flags, long value) {
        return ((flags & value) > 0);
    }

    /**
     * Errors and the result of delete() are ignored, so the caller can't tell whether anything was
     * removed.
     */
    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            ;
        }
    }

    public static boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * FileProvider throws IllegalArgumentException if the path lies outside the roots configured
     * for that authority.
     */
    public static Uri getFileUri(Context ctx, String filePath) {
        File file = new File(filePath);
        return FileProvider.getUriForFile(ctx, GalvoliaFileProvider.getProviderAuthority(ctx), file);
    }

    public static String getFileExtension(String file) {
        return Galvolia.getNativeApi().file_extension(file);
    }

    /**
     * Strips a fragment, then a query, and takes the text after the last dot: "a/b.tar.gz?x=1#top"
     * becomes "a/b.tar.gz" and gives "gz". A '#' or '?' at index 0 is not stripped, and a dot in a
     * directory name counts too, so "dir.d/file" gives "d/file".
     */
    public static String getExtension(String filename) {
        if (TextUtils.isEmpty(filename))
            return "";

        int si = filename.lastIndexOf('#');
        if (si > 0) {
            filename = filename.substring(0,si);
        }
        si = filename.lastIndexOf('?');
        if (si > 0) {
            filename = filename.substring(0,si);
        }

        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        // The extension starts after the last dot.
        int ei = filename.lastIndexOf('.');
        if (ei >= 0) {
            return filename.substring(ei + 1);
        }

        return "";

    }

    public static String getBaseName(String file) {
        return Galvolia.getNativeApi().file_basename(file, 0);
    }

    public static String getBaseNameOnly(String file) {
        return Galvolia.getNativeApi().file_basename(file, 1);
    }

    /**
     * Lower-cases with Locale.US so the result doesn't depend on the device locale's case rules;
     * an unknown extension gives null, and a null extension throws.
     */
    public static String getMimeType(String extension) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = extension.toLowerCase(Locale.US);
        return mime.getMimeTypeFromExtension(ext);
    }

    /**
     * Class.forName also initializes the class when it is found.
     */
    public boolean isClassAvailable(String className) {
        try
        {
            Class.forName(className);
            return true;
        } catch( ClassNotFoundException e ) {
            return false;
        }
    }

    /**
     * When noCreateOverRite is false an existing file is left alone and false is returned; when
     * true it is truncated and rewritten. Null data still creates an empty file and returns true,
     * and any exception gives false.
     */
    public static boolean writeFile(String dir, String fileName, byte [] data, boolean noCreateOverRite) {
        String path = fileName;
        if(null != dir) {
            path = dir + File.separator + fileName;
        }

        File f = new File(path);
        /* write only if file doesn't exist */
        if(false == noCreateOverRite) {
            if (f.exists()) {
                return false;
            }
        }

        try {
            f.createNewFile();
            if (f.exists() && null != data) {
                try (OutputStream output = new FileOutputStream(f, false)) {
                    output.write(data);
                    output.flush();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * An existing target is deleted only when overWrite is set. renameTo can fail, for example
     * across file systems, and then false is returned.
     */
    public static boolean moveFile(String oldPath, String newPath, boolean overWrite) {
        File f = new File(newPath);
        if(f.exists()) {
            if(!overWrite)
                return false;
            deleteFile(newPath);
        }

        f = new File(oldPath);
        if(f.exists() && f.renameTo(new File(newPath))) {
            return true;
        }

        return false;
    }

    /**
     * Only http and https URLs are opened; null context, empty URL or any other scheme does
     * nothing.
     */
    public static void openUrl(Context context, String url) {
        if(context == null) return;
        if(TextUtils.isEmpty(url))
            return;
        if(!url.startsWith("http://") && !url.startsWith("https://"))
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static String getExtensionForMime(String mime) {
        MimeTypeMap mTypeMap= MimeTypeMap.getSingleton();
        return mTypeMap.getExtensionFromMimeType(mime.toLowerCase(Locale.US));
    }

    /**
     * If the destination is strictly newer, the source is deleted and false returned. With equal
     * timestamps or no destination, the source is renamed onto the path.
     */
    public static boolean moveFileIfNewer(String oldPath, String newPath) {
        File f = new File(oldPath);

        if(!f.exists())
            return false;

        File f2 = new File(newPath);
        if(f2.exists() && f2.lastModified() > f.lastModified()) {
            deleteFile(oldPath);
            return false;
        }

        return f.renameTo(new File(newPath));
    }

    public static void launchFile(Context context, String dspath) {
        if(null == context || TextUtils.isEmpty(dspath))
            return;

        File myFile = new File(dspath);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        String fileExtension = getExtension(myFile.getName());;
        if (TextUtils.isEmpty(fileExtension))
            fileExtension = "";

        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

        if (mimeType == null)
            mimeType = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri=null;

        try {
            uri = FileProvider.getUriForFile(context, GalvoliaFileProvider.getProviderAuthority(context), myFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (Exception e) {
            Galvolia.log("launchFile Exception: " + e);
            return;
        }

        if (uri == null)
            return;

        try {

            intent.setDataAndType(uri, mimeType);
            context.startActivity(intent);

        } catch (Exception e) {
            Galvolia.log("launchFile Exception: " + e);
            ;
        }

    }

    /**
     * A negative length from native code means failure; a length of 0 still counts as success.
     */
    public static boolean saveBytes(String path, byte [] data) {
        long len = Galvolia.getNativeApi().file_write(path, data);
        if(len < 0)
            return false;

        return true;
    }

    /**
     * Returns true whenever the path exists, even if it is a plain file.
     */
    public static boolean makeDirectory(String path) {
        File dir = new File(path);

        if(dir.exists())
            return true;

        try {
            if(dir.mkdirs())
                return true;
        } catch (Exception e) {
            ;
        }

        return false;
    }

    /**
     * Adds a trailing slash to root and to a non-empty subPath. With addDate, a yyyyMM/ folder is
     * created and the time stamp is ddHHmmss; without it, the stamp is yyyyMMddHHmmss. The plain
     * name is tried first, then "-i" suffixes counting up from a random start between 0 and 99:
     * img/IMG_<stamp>.jpg, then perhaps img/IMG_<stamp>-37.jpg, -38 and so on. The returned path
     * is relative to root unless rootPathReq is set.
     */
    public static String createUniqueFileName(String root, String subPath, String prefix, String extension, boolean addDate, boolean rootPathReq) {

        Date date = new Date();
        DateFormat df;
        String dpath = "";

        if(!root.endsWith("/"))
            root += "/";

        if(subPath.isEmpty())
            subPath = "";
        else
            subPath = subPath.endsWith("/") ? subPath : subPath + "/";

        if(addDate) {
            SimpleDateFormat dy = new SimpleDateFormat("yyyyMM/");
            dpath = dy.format(date);
            GalvoliaUtils.makeDirectory(root + subPath + dpath);
            df = new SimpleDateFormat("ddHHmmss");
        } else {
            df = new SimpleDateFormat("yyyyMMddHHmmss");
        }

        String path = subPath + dpath + prefix + df.format(date);
        String suffix = "";
        int i= (int) (Math.random() * 100);
        while (true) {
            if(!(new File(root + path + suffix + "." + extension).exists()))
                break;
            suffix = "-" + String.valueOf(i);
            i++;
        }

        if(rootPathReq)
            path = root + path + suffix + "." + extension;
        else
            path = path + suffix + "." + extension;

        return path;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    /**
     * Both bounds are included: for min 1 and max 6, floor(r * 6 + 1) falls between 1 and 6.
     */
    public static long randomLong(long min, long max) {
        return (long) Math.floor(Math.random() * (max - min + 1L) + min);
    }

    /**
     * Unlike createUniqueFileName, nothing is probed: the native base name of name goes under
     * subPath and, with addDate, under a newly created yyyyMM/ folder.
     */
    public static String createFileName(String root, String subPath, String name, boolean addDate, boolean rootPathReq) {
        String path = "";
        Date date = new Date();
        DateFormat df;
        String dpath = "";

        if(!root.endsWith("/"))
            root += "/";

        if(subPath.isEmpty())
            subPath = "";
        else
            subPath = subPath.endsWith("/") ? subPath : subPath + "/";

        if(addDate) {
            SimpleDateFormat dy = new SimpleDateFormat("yyyyMM/");
            dpath = dy.format(date);
            GalvoliaUtils.makeDirectory(root + subPath + dpath);
            df = new SimpleDateFormat("ddHHmmss");
        } else {
            df = new SimpleDateFormat("yyyyMMddHHmmss");
        }

        name = getBaseName(name);

        path = subPath + dpath + name;

        if(rootPathReq)
            path = root + path;

        return path;
    }

    /**
     * File.length() is 0 both for an empty file and a missing one, so both give null, as does any
     * read error. The file is deleted only after a complete read.
     */
    public static byte[] readFile(String path, boolean remove) {
        File f = new File(path);
        byte[] bytes = new byte[(int) f.length()];
        if(0 == bytes.length)
            return null;
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
            // A single read call may fill fewer than bytes.length bytes, so readFully reads until
            // the array is full; a file that ends sooner throws.
            new DataInputStream(buf).readFully(bytes);
        } catch (Exception e) {
            e.getMessage();
            return null;

        }

        if(remove) {
            try {
                f.delete();
            } catch (Exception e) {
            }
        }

        return bytes;
    }

    /**
     * Native code returns 0 on success; any other value means failure.
     */
    public static boolean copyFile(String src, String dst) {
        long rc = Galvolia.getNativeApi().file_copy(src,dst);
        if(0 != rc)
            return false;

        return true;
    }

    /**
     * Despite the name this moves: each copied source file is deleted afterwards; a copy that
     * fails throws and keeps it. copyOver is not consulted.
     */
    public static void copyRecursive(File src, File dst, boolean copyOver) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists() && !dst.mkdirs()) {
                throw new IOException("Cannot create dir " + dst.getAbsolutePath());
            }

            // list() gives null on an I/O error, and the directory is then skipped without error.
            // Source directories themselves are never deleted.
            String children[] = src.list();
            if (null == children)
                return;

            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(src, children[i]),
                        new File(dst, children[i]), copyOver);
            }
        } else {
            File dstParent = dst.getParentFile();
            if ((null != dstParent) && !(dstParent.exists()) && !(dstParent.mkdirs())) {
                throw new IOException("Cannot create dir " + dstParent.getAbsolutePath());
            }

            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {

                byte[] buf = new byte[1024];
                int len;
                // Stops at end of stream, where read returns -1.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                throw new IOException("Cannot copy " + src.getAbsolutePath(), e);
            }

            // Reached only after the copy succeeded, since a failed copy has already thrown.
            try {
                src.delete();
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Any failure returns false, but files moved before it stay moved.
     */
    public static boolean copyPath(String oldPath, String newPath, boolean copyOver) {

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        try {
            GalvoliaUtils.copyRecursive(oldFile, newFile, copyOver);
        } catch (Exception e) {
            e.toString();
            return false;
        }
        return true;
    }

    /**
     * Builds geo:lat,lng?q=<encoded>&z=15. For latitude 1.5, longitude 2.5 and title "Home" this
     * is geo:1.5,2.5?q=1.5%2C2.5(Home)&z=15, since Uri.encode escapes the comma but keeps the
     * parentheses.
     */
    static public void openLocation(Context context, GalvoliaMessage message) {
        if(null == context)
            return;

        if(!message.hasLocation())
            return;

        String uri = "geo:" + message.latitude + "," + message.longitude;
        String gpos = message.latitude + "," + message.longitude;
        if(null != message.title)
            gpos += "(" + message.title + ")";

        uri += "?q=" + Uri.encode(gpos) + "&z=15";


        Uri locationurl = Uri.parse(uri);
        Intent mapintent = new Intent(Intent.ACTION_VIEW, locationurl);
        context.startActivity(mapintent);

    }


    /**
     * Null-safe: a missing reference and a collected referent both give null.
     */
    static public Object getReferent(WeakReference<?> weakref) {
        if(null == weakref)
            return null;

        return weakref.get();
    }

    /**
     * Masking with 0xFF avoids sign extension, so byte -1 becomes 0xFF and gives "FF"; each byte
     * yields two upper-case digits.
     */
    public static String toHexString(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The toast is always made with LENGTH_LONG; the caller's duration goes to ToastCountdown with
     * a 2000 ms interval and the Galvolia handler.
     */
    public static void showToast(Context context, String text, int duration) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // Set the countdown to display the toast
        CountDownTimer toastCountDown;
        toastCountDown = new ToastCountdown(duration, 2000, Galvolia.getHandler(), toast, context, text);
        toast.show();
        toastCountDown.start();
    }

    /**
     * Passes no MIME type and no callback; any exception is swallowed.
     */
    public static void scanMediaFile(Context context, String path) {
        try {
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    null);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Only grows the list, padding with nulls; a list already that long or longer is left as it
     * is.
     */
    static public void ensureListSize(ArrayList<?> list, int size)
    {
        // Prevent excessive copying while we're adding
        if(size > list.size()) {
            list.ensureCapacity(size);
            while (list.size() < size) {
                list.add(null);
            }
        }
    }

    /**
     * Returns true at the first match among markers in the fingerprint, model, hardware, board,
     * product, manufacturer, and brand plus device; if none match, the result is false.
     */
    public boolean isEmulator() {
        String FINGERPRINT = Build.FINGERPRINT;
        if (FINGERPRINT.toLowerCase().contains("emulator") || FINGERPRINT.toLowerCase().contains("x86")) {
            return true;
        } else {

            String phoneModel = Build.MODEL;
            String Manufacturer = Build.MANUFACTURER;
            String Brand = Build.BRAND;
            String hardware = Build.HARDWARE;

            if(phoneModel.toLowerCase().contains("x86") || phoneModel.toLowerCase().contains("emulator"))
                return true;

            if (hardware.toLowerCase().contains("goldfish") || hardware.toLowerCase().contains("ranchu") || hardware.toLowerCase().contains("nox")){
                return true;
            }

            String board = Build.BOARD;
            if(board.toLowerCase().contains("x86") || board.toLowerCase().contains("nox")) {
                return true;
            }

            String product = Build.PRODUCT;

            if(product.toLowerCase().contains("x86")|| product.toLowerCase().contains("nox")) {
                return true;
            }

            if (Manufacturer.toLowerCase().contains("genymotion")) {
                return true;
            }
            if ((Brand).startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                return true;
            }

            return false;
        }
    }
}
