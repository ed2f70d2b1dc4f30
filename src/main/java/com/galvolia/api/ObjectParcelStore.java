package com.galvolia.api;

import android.content.Intent;

import java.util.HashMap;

/**
 * Holds objects by a (hash, index) pair: a profile's images under their index, the profile itself
 * under index 0xFFFFFF, and objects handed over with an Intent, which carries only their hash.
 */
public class ObjectParcelStore {
    private static final String INTENT_KEY = "com.galvolia.api.object";

    private HashMap<Long, HashMap<Integer, Object>> objects = new HashMap<>();
    private long lastHashCode = 0;

    /**
     * Hash codes start at 1 and are never reused, so 0 never names a stored object.
     */
    public synchronized long newHashCode() {
        return ++lastHashCode;
    }

    /**
     * A null object removes the entry.
     */
    public synchronized void put(long hash, int index, Object obj) {
        HashMap<Integer, Object> slots = objects.get(hash);
        if(null == obj) {
            if(null == slots) return;
            slots.remove(index);
            // An inner map is dropped once empty, so the store never holds empty entries.
            if(slots.isEmpty()) objects.remove(hash);
            return;
        }

        if(null == slots) {
            slots = new HashMap<>();
            objects.put(hash, slots);
        }
        slots.put(index, obj);
    }

    public synchronized Object get(long hash, int index) {
        HashMap<Integer, Object> slots = objects.get(hash);
        if(null == slots) return null;
        return slots.get(index);
    }

    /**
     * Stores the object under a new hash and puts that hash into the Intent's extras.
     */
    public void attach(Intent intent, Object obj) {
        // Not synchronized itself, but each hash comes from newHashCode() and is unique, so
        // concurrent attaches never share a slot.
        long hash = newHashCode();
        put(hash, 0, obj);
        intent.putExtra(INTENT_KEY, hash);
    }

    /**
     * Returns null when the Intent carries no object or the object is not of the given class;
     * unless keep is set, the object is dropped from the store.
     */
    public synchronized Object extract(Intent intent, Class cls, boolean keep) {
        if(null == intent) return null;
        // 0 is both the default for a missing extra and a hash never handed out.
        long hash = intent.getLongExtra(INTENT_KEY, 0);
        if(0 == hash) return null;

        Object obj = get(hash, 0);
        // The object is removed before the class check, so an object of the wrong class is still
        // dropped unless keep is set.
        if(!keep) put(hash, 0, null);

        if(null != cls && !cls.isInstance(obj)) return null;
        return obj;
    }
}
