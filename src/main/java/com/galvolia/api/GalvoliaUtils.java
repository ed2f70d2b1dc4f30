package com.galvolia.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class GalvoliaUtils {
	
	public static final String TAG = "GalvoliaUtils";
	
	public static String byteToString(byte [] data) {
		if(null == data)
			return null;
		try {
			return new String(data, "UTF-8");

		} catch(Exception e) {
			return null;
		}
	}
	
	
	/**
	 * Each byte is shifted by its index and summed, not by 8 bits per byte; bytes are
	 * sign-extended. Example {1,1} gives 1 + 2 = 3.
	 */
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

    public static Drawable getRoundImageDrawable(Bitmap srcBitmap) {
        if(null == srcBitmap) return null;
        return new RoundImageDrawable(srcBitmap);
    }

    public static Bitmap loadBitmapFromFile(String filePath, int halfWidth, int halfHeight, boolean rounded) {
        return BitmapScaler.decodeFileScaled(filePath, halfWidth, halfHeight, 0,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }

    public static Bitmap loadBitmapFromResource(Resources resource, int resId, int halfWidth, int halfHeight, boolean rounded) {
        return BitmapScaler.decodeResourceScaled(resource, resId, halfWidth, halfHeight, rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT);
    }

    public static Bitmap loadBitmapFromFile(String filePath, int targetSize, boolean rounded) {
        return BitmapScaler.decodeFileScaled(filePath, 0, 0, targetSize,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int targetSize, boolean rounded) {

        return BitmapScaler.scaleBitmap(bitmap, targetSize,
                rounded? BitmapScaler.ScaleMode.CROP : BitmapScaler.ScaleMode.FIT, null);
    }


    /**
     * Null and "" count as equal; one empty and one not is a change.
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
	 * Walks three parallel arrays with separate positions; each next call moves only its own
	 * position.
	 */
	public static class GalvoliaDataCursor {
        private String[] strings = null;
        private byte[][] bytes = null;
        private long[] longs = null;
        private int n64=0;
        private int nb=0;
        private int ns=0;

        public GalvoliaDataCursor(String[] s, byte[][] bytes, long[] l) {
            this.strings = s;
            this.bytes = bytes;
            this.longs = l;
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

        /**
         * Returns the given unset value once the array is missing or used up.
         */
        public long nextLong(long unset) {
            if(null == longs || n64 >= longs.length)
                return unset;

            return longs[n64++];
        }

    }
}
