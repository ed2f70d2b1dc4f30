/*
 * Holds profile values as JSON, optionally layered over another ProfileData set with setLocalData.
 * Reads look in that parent first and fall back to this object's own values, while the
 * put...IfChanged methods compare the new value with what target() holds and write only on a
 * difference. Each write sets a dirty flag that isChanged combines with the parent's and
 * setChanged sets or clears on both, so a caller can write a batch, test isChanged and then reset
 * it.
 */
package com.galvolia.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When local data (the parent) is set, writes and change checks go to the parent instead of this
 * object; keys starting with m_ are left out of key lists.
 */
public class ProfileData extends JSONObject {
    /**
     * Picks where writes, change checks, serialization and cloning act: the parent when set, else
     * this object.
     */
    private JSONObject target() {
        if(null != parent)
            return parent;

        return this;
    }

    public void setLocalData(ProfileData p) {
        parent = p;
    }

    public ProfileData getLocalData() {return parent;}

    /**
     * Removes one matching key per pass until none is left, restarting the iteration each time; an
     * empty prefix matches every key.
     */
    public void removeKeysWithPrefix(String prefix) {
        while(removeFirstWithPrefix(prefix));
    }

    public void removeValue(String key) {
        try {
            // The object is marked changed only when a key was actually removed.
            if (target().has(key)) {
                target().remove(key);
                changed = true;
            }
        } catch (Exception e) {}
    }

    /**
     * Own values go in first and parent values overwrite them, so the parent wins for a key
     * present in both.
     */
    public  Map<String, Object> getValues() {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> iter = keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith("m_")) continue;

            try {
                map.put(key, get(key));
            } catch (Exception e) {}
        }


        if(null != parent) {
            iter = parent.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.startsWith("m_")) continue;

                try {
                    map.put(key, parent.get(key));
                } catch (Exception e) {}
            }

        }


        return map;
    }

    /**
     * Dirty when this object or any parent in its chain is.
     */
    public boolean isChanged() {
        boolean r = changed;
        if(!r && null != parent)
            r = parent.isChanged();
        return r;
    }

    public void setChanged(boolean r) {
        changed = r;

        if(null != parent)
            parent.setChanged(r);
    }

    /**
     * Once changed is set, every check returns true, so later puts write without comparing until
     * setChanged(false); a missing key or unreadable value also counts as changed.
     */
    public boolean isStringChanged(String key, String value) {
        if(changed)
            return true;

        boolean r;
        try {
            String v = target().getString(key);
            r = GalvoliaUtils.stringChanged(v, value, false);
        }
        catch (Exception e) {
            return true;
        }

        return r;
    }

    public boolean isLongChanged(String key, long value) {
        if(changed)
            return true;

        long r;
        try {
            r = target().getLong(key);
        }
        catch (Exception e) {
            return true;
        }

        return (r != value);
    }

    public boolean isIntChanged(String key, int value) {
        if(changed)
            return true;

        int r;
        try {
            r = target().getInt(key);
        }
        catch (Exception e) {
            return true;
        }

        return (r != value);
    }

    public boolean isBoolChanged(String key, boolean value) {
        if(changed)
            return true;

        boolean r;
        try {
            r = target().getBoolean(key);
        }
        catch (Exception e) {
            return true;
        }

        return (r != value);
    }

    public boolean isDoubleChanged(String key, double value) {
        if(changed)
            return true;

        double r;
        try {
            // Differences of 0.0001 or less count as unchanged.
            double t = target().getDouble(key);
            r = Math.abs(t - value);
        }
        catch (Exception e) {
            return true;
        }

        // For example, 1.0 against 1.00005 differs by 0.00005 and counts as unchanged.
        return (r > 0.0001);
    }

    public void putStringIfChanged(String key, String value) {
        if(!isStringChanged(key, value))
            return;

        try {
            // A null or empty string removes the key instead of storing it.
            if(TextUtils.isEmpty(value))
                target().remove(key);
            else
                target().put(key, value);
            // The flag is set on this object even when the value went to the parent.
            changed = true;
        }
        catch (Exception e) {}
    }

    public void putLongIfChanged(String key, long value) {
        if(!isLongChanged(key, value))
            return;

        try {
            target().put(key, value);
            changed = true;
        }
        catch (Exception e) {}

    }

    public void putIntIfChanged(String key, int value) {
        if(!isIntChanged(key, value))
            return;

        try {
            target().put(key, value);
            changed = true;
        }
        catch (Exception e) {}
    }

    public void putBoolIfChanged(String key, boolean value) {
        if(!isBoolChanged(key, value))
            return;

        try {
            target().put(key, value);
            changed = true;
        }
        catch (Exception e) {}
    }

    public void putDoubleIfChanged(String key, double value) {
        if(!isDoubleChanged(key, value))
            return;

        try {
            target().put(key, value);
            changed = true;
        }
        catch (Exception e) {}

    }

    /**
     * With a parent set, only the parent's values are serialized.
     */
    public String toJson() {
        return target().toString();
    }

    public ProfileData() {
        super();
        changed = false;
        parent = null;
    }

    /**
     * Invalid JSON text throws JSONException from the parent constructor.
     */
    public ProfileData(String str) throws JSONException {
        super(str);
        changed = false;
        parent = null;
    }

    private boolean removeFirstWithPrefix(String prefix) {
        JSONObject t = target();

        Iterator<String> iter = t.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.startsWith(prefix)) continue;

            try {
                t.remove(key);
                changed = true;
                // Returns right after one removal so the iterator is not advanced over the changed
                // key set; a failed removal returns false, which ends the caller's loop.
                return true;
            } catch (Exception e) {
                return false;
            }

        }

        return false;
    }




    /**
     * Union of parent and own keys without m_ entries; the set drops duplicates, and the order of
     * the returned list is not defined.
     */
    public ArrayList<String> getAllKeys() {
        HashSet<String> keys = new HashSet<String>();

        JSONObject t = parent;
        if(null != t) {
            Iterator<String> iter = t.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.startsWith("m_")) continue;
                keys.add(key);
            }
        }

        t = this;
        Iterator<String> iter = t.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (key.startsWith("m_")) continue;
            keys.add(key);
        }

        ArrayList<String> finalKeys = new ArrayList<>(keys);
        return finalKeys;
    }
    /**
     * Parent value when the parent has the key, else the own value, else null.
     */
    public Object getValue(String key) {
        Object value = null;
        try {
            if(null != parent && parent.has(key))
                value = parent.get(key);
            else if(has(key))
                value = super.get(key);
        }
        catch (Exception e) {}

        return value;
    }


    /**
     * A non-empty parent string wins; otherwise the own string is used, and def when that is
     * missing, empty or unreadable. A parent "" with an own "x" gives "x".
     */
    public String getString(String key, String def) {
        String v = "";
        try {
            if(null != parent && parent.has(key))
                v = parent.getString(key);

            if(TextUtils.isEmpty(v)) {
                v = def;
                if (has(key)) {
                    v = super.getString(key);
                    if(TextUtils.isEmpty(v)) return def;
                }
            }
        }
        catch (Exception e) {
            v = def;
        }

        return v;
    }

    public long getLong(String key, long def) {
        long r = def;
        try {
            // If the parent holds the key but its value cannot be read as a long, the exception
            // yields def without checking the own value.
            if(null != parent && parent.has(key))
                r = parent.getLong(key);
            else if(has(key))
                r = super.getLong(key);
        }
        catch (Exception e) {}

        return r;
    }

    public int getInt(String key, int def) {
        int r = def;
        try {
            if(null != parent && parent.has(key))
                r = parent.getInt(key);
            else if(has(key))
                r = super.getInt(key);
        }
        catch (Exception e) {}

        return r;
    }

    public boolean getBoolean(String key, boolean def) {
        boolean r = def;
        try {
            if(null != parent && parent.has(key))
                r = parent.getBoolean(key);
            else if(has(key))
                r = super.getBoolean(key);
        }
        catch (Exception e) {}

        return r;
    }

    public double getDouble(String key, double def) {
        double r = def;
        try {
            if(null != parent && parent.has(key))
                r = parent.getDouble(key);
            else if(has(key))
                r = super.getDouble(key);
        }
        catch (Exception e) {}

        return r;
    }

    /**
     * 0 for m_ keys or keys found nowhere, 2 when the parent has the key, 1 when only this object
     * does.
     */
    public int getValueType(String key) {
        if (key.startsWith("m_")) return 0;

        try {
            if(null != parent && parent.has(key))
                return 2;

            if(has(key)) return 1;
        }
        catch (Exception e) {}

        return 0;
    }



    /**
     * Copies target()'s keys into a new object with no parent and a clear flag, so with a parent
     * set the copy holds the parent's values, not this object's.
     */
    public ProfileData clone() {
        ProfileData copy = new ProfileData();
        JSONObject t = target();
        Iterator<String> iter = t.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                copy.put(key, t.get(key));
            } catch (Exception e) {}
        }

        return copy;
    }

    /**
     * Dirty flag set by every write and cleared only through setChanged.
     */
    private boolean changed = false;
    private ProfileData parent = null;
}
