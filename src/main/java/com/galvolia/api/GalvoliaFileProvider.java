package com.galvolia.api;

import android.content.Context;

import androidx.core.content.FileProvider;

public class GalvoliaFileProvider extends FileProvider {
    /**
     * The authority is built from the application context held by Galvolia, not the argument, and is
     * null when none is set.
     */
    public static String getProviderAuthority(Context context) {
        try {
            Context c = Galvolia.getContext();
            if(null == c) return null;
            return c.getPackageName() + ".galvoliafileprovider";
        } catch (Exception e) {
        }
        return null;
    }
};
