/*
 * Maps objects to numeric ids drawn from Galvolia.getRandom and holds each object only through a
 * weak reference. getOrCreateId reuses the id of an equal live object, and getObject turns an id
 * back into its object.
 */
package com.galvolia.api;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ObjectIdRegistry {

    private HashMap<Long, WeakReference<Object>> idToObject = new HashMap<>();

    public long getOrCreateId(Object ref) {
        if (ref == null) return 0;
        // Linear scan by equals; entries whose object was collected are skipped but stay in the
        // map.
        for (Map.Entry<Long, WeakReference<Object>> entry : idToObject.entrySet()) {
            WeakReference<Object> val = entry.getValue();
            if(null == val) continue;
            Object obj = val.get();
            if (obj == null) continue;
            if (ref.equals(obj)) return entry.getKey();
        }

        long id = 0;
        do {
            id = Galvolia.getRandom();
        } while (null != idToObject.get(id));

        idToObject.put(id, new WeakReference<>(ref));
        return id;
    }

    public Object getObject(long id) {
        if (0 == id) return null;
        WeakReference<Object> ref = idToObject.get(id);
        if (ref == null) return null;
        return ref.get();
    }
}
