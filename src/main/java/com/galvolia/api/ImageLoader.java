/*
 * Returns 0 from loadImage without using any argument or loading anything.
 */
package com.galvolia.api;

import android.widget.ImageView;

public class ImageLoader {
    public int loadImage(String url, ImageView view, int tw, int th, int ph, boolean testIgnoresThumbnails, boolean b, GalvoliaHttp.Queue queue) {
        return 0;
    }
}
