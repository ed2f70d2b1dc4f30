/*
 * Local user's profile: adds visibility and sync-type constants and a searchable toggle, and makes
 * the inherited access-level, field and image setters callable from outside.
 */
package com.galvolia.api;

import android.graphics.Bitmap;

/**
 * Profile of the local user; setters pass straight to GalvoliaProfile, giving public access to those
 * levels and image setters.
 */
public class GalvoliaSelfProfile extends GalvoliaProfile {

    /**
     * Some levels are public and others protected, so outside callers can only pass NONE, PUBLIC
     * or SEARCHABLE by name.
     */
    public static final int VISIBILITY_NONE = 0x00;
    public static final int VISIBILITY_PUBLIC = 0x01;
    protected static final int VISIBILITY_CONTACT = 0x02;
    public static final int VISIBILITY_SEARCHABLE = 0x03;
    protected static final int VISIBILITY_CUSTOM = 0x04;
    protected static final int VISIBILITY_LOCAL = 0x08;

    /**
     * Values meant for setSyncType.
     */
    public static final int SYNCTYPE_REALTIME = 0x00;
    public static final int SYNCTYPE_LAZY = 0x01;
    public static final int SYNCTYPE_ONLINEONLY = 0x02;
    public static final int SYNCTYPE_RECENTONLY = 0x03;

	@Override
    public void resetAccessLevels() {
      super.resetAccessLevels();
    }

	/**
	 * Stores accessLevel as the visibility of the named profile field.
	 */
	public void setAccessLevel(String key, int accessLevel) {
      super.setProfileFieldVisibility(key, accessLevel);
    }

    @Override
    public void setBoolean(String key, boolean value, int accessLevel) {
      super.setBoolean(key, value, accessLevel);
    }

	@Override
    public void setDouble(String key, double value, int accessLevel) {
      super.setDouble(key, value, accessLevel);
    }
    @Override
    public boolean setImage(Bitmap bitmap, int index, int accessLevel) {
        return super.setImage(bitmap, index, accessLevel);
    }
    @Override
    public boolean setImageFromFile(String filePath, int index, int accessLevel) {
        return super.setImageFromFile(filePath, index, accessLevel);
    }
    @Override
    public boolean setImageUrl(String url, int index, int accessLevel) {
        return super.setImageUrl(url, index, accessLevel);
    }
	@Override
    public void setInt(String key, int value, int accessLevel) {
      super.setInt(key, value, accessLevel);
    }
	@Override
    public void setLong(String key, long value, int accessLevel) {
      super.setLong(key, value, accessLevel);
    }
	/**
	 * Turning searchable off drops the level to PUBLIC, not NONE, so the profile stays visible.
	 */
	public void setSearchable(boolean enabled) {
		setVisibility(enabled?VISIBILITY_SEARCHABLE:VISIBILITY_PUBLIC);
	}

	@Override
    public void setString(String key, String value, int accessLevel) {
      super.setString(key, value, accessLevel);
    }

	@Override
	public void setSyncType(int syncType) {
		super.setSyncType(syncType);
	}

    @Override
    public void setVisibility(int level) {
        super.setVisibility(level);
    }
}
