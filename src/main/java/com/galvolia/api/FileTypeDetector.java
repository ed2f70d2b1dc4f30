package com.galvolia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File types by name, bitmap encoding and decoding, and thumbnails of images, videos, audio
 * covers and PDF files. File types are the GalvoliaMessage TYPE_ values.
 */
public class FileTypeDetector {
    /**
     * Used when a caller passes a quality of 0 or less, and for all file thumbnails.
     */
    private static final int DEFAULT_QUALITY = 70;

    /**
     * JPEG when jpg is set, else PNG (which ignores quality). Returns null for a null bitmap or a
     * failed encode.
     */
    public static byte[] encodeBitmap(Bitmap bitmap, boolean jpg, int quality) {
        if(null == bitmap) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if(!bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, quality, out))
            return null;
        return out.toByteArray();
    }

    public static Bitmap decodeBitmap(byte[] buffer) {
        if(null == buffer || 0 == buffer.length) return null;
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }

    /**
     * A JPEG thumbnail that fits width x height. type TYPE_AUTO takes the type from the file name;
     * seekTime is the video position in milliseconds. Returns null for types other than image,
     * video and audio, and for audio files without a cover picture.
     */
    public static byte[] createThumbnail(String path, int width, int height, int type, int seekTime) {
        // A name with no known media extension gives TYPE_OTHER, and so a null thumbnail.
        if(GalvoliaMessage.TYPE_AUTO == type) type = getFileType(path);

        // Milliseconds to microseconds as a long: 90000 ms gives 90000000 us. An int product would
        // overflow past about 2147483 ms (about 35.8 minutes). A negative seekTime stays negative
        // and lets the platform pick the frame.
        Bitmap bitmap = mediaThumbnail(type, path, width, height, seekTime * 1000L);
        return encodeBitmap(bitmap, true, DEFAULT_QUALITY);
    }

    /**
     * Scales the bitmap down so its longer side is at most maxSide, but not so far that its shorter
     * side drops below minSide (0 for no bound), then encodes it as JPEG at quality (0 or less for
     * 70). With maxBytes above 0, the quality is lowered in steps of 10, down to 10, until the JPEG
     * fits.
     */
    public static byte[] createThumbnail(Bitmap bitmap, int maxSide, int minSide, int quality, int maxBytes) {
        if(null == bitmap) return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = 1;
        // Example: 4000x3000 with maxSide 1000 gives scale 0.25 (1000x750). With minSide 900 as
        // well, 750 is too small, so scale becomes 0.3 (1200x900): minSide wins over maxSide.
        if(maxSide > 0) scale = (float) maxSide / Math.max(width, height);
        if(minSide > 0 && Math.min(width, height) * scale < minSide)
            scale = (float) minSide / Math.min(width, height);

        // A scale of 1 or more leaves the bitmap as it is, so images are never enlarged.
        if(scale < 1) {
            // At least 1 pixel per side, so a very thin image never scales to a zero width or
            // height.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }

        if(quality <= 0) quality = DEFAULT_QUALITY;
        byte[] data = encodeBitmap(bitmap, true, quality);
        // From 70 this tries 60, 50, ... 10, at most six more encodes. The last result is returned
        // even if it is still over maxBytes, and a failed encode ends the loop with null.
        while(maxBytes > 0 && null != data && data.length > maxBytes && quality > 10) {
            quality -= 10;
            data = encodeBitmap(bitmap, true, quality);
        }
        return data;
    }

    /**
     * type is TYPE_IMAGE, TYPE_VIDEO (a frame the platform picks) or TYPE_AUDIO (the cover
     * picture); the result fits width x height.
     */
    public static Bitmap createMediaThumbnail(int type, String path, int width, int height) {
        // -1 lets the platform pick the video frame.
        return mediaThumbnail(type, path, width, height, -1);
    }

    /**
     * The first page at its size in points (1/72 inch), on white; null if the file can't be read.
     */
    public static Bitmap createPdfThumbnail(String path) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            // Checked before openPage(0), which needs at least one page.
            if(renderer.getPageCount() < 1) return null;

            try (PdfRenderer.Page page = renderer.openPage(0)) {
                // One pixel per point at 4 bytes per pixel: an A4 page of 595x842 points takes
                // 2003960 bytes.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // render() only draws the page content, so without this fill the unpainted areas
                // stay transparent and turn black when encoded as JPEG.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PNG when the path ends in .png, else JPEG.
     */
    public static boolean compressBitmapToFile(Bitmap bitmap, String path, int quality) {
        if(null == bitmap || TextUtils.isEmpty(path)) return false;

        // Locale.ROOT keeps the lowercasing free of locale rules, so ".PNG" also selects PNG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.ROOT).endsWith(".png") ?
                Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Opening the stream truncates any existing file at path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, quality, out);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * TYPE_IMAGE, TYPE_VIDEO or TYPE_AUDIO from the MIME type of the file's extension, else
     * TYPE_OTHER.
     */
    public static int getFileType(String path) {
        if(TextUtils.isEmpty(path)) return GalvoliaMessage.TYPE_OTHER;

        // Only the file name is searched for a dot, so a dot in a directory name is never taken as
        // an extension.
        String name = new File(path).getName();
        String mime = null;
        int dot = name.lastIndexOf('.');
        // MimeTypeMap is given a lowercase extension, so "photo.JPG" is looked up as "jpg".
        if(dot >= 0)
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        // Fallback for names without a dot or with an extension MimeTypeMap doesn't know.
        if(null == mime)
            mime = URLConnection.guessContentTypeFromName(name);
        if(null == mime) return GalvoliaMessage.TYPE_OTHER;

        if(mime.startsWith("image/")) return GalvoliaMessage.TYPE_IMAGE;
        if(mime.startsWith("video/")) return GalvoliaMessage.TYPE_VIDEO;
        if(mime.startsWith("audio/")) return GalvoliaMessage.TYPE_AUDIO;
        return GalvoliaMessage.TYPE_OTHER;
    }

    /**
     * A negative timeUs lets the platform pick the video frame.
     */
    private static Bitmap mediaThumbnail(int type, String path, int width, int height, long timeUs) {
        if(TextUtils.isEmpty(path)) return null;

        if(GalvoliaMessage.TYPE_IMAGE == type)
            return BitmapScaler.decodeScaled(path, width, height, BitmapScaler.ScaleMode.FIT, null);

        if(GalvoliaMessage.TYPE_VIDEO != type && GalvoliaMessage.TYPE_AUDIO != type)
            return null;

        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            if(GalvoliaMessage.TYPE_VIDEO == type) {
                // CLOSEST_SYNC picks the nearest sync frame, which may lie before or after timeUs.
                bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } else {
                byte[] picture = retriever.getEmbeddedPicture();
                if(null != picture) bitmap = decodeBitmap(picture);
            }
        } catch (Exception e) {
            bitmap = null;
        } finally {
            try {
                // Released whether or not extraction worked; errors from release are ignored.
                retriever.release();
            } catch (Exception e) {}
        }

        return BitmapScaler.scaleBitmapTo(bitmap, width, height, BitmapScaler.ScaleMode.FIT, null);
    }
}
