// Stand-in for the native GIS engine's object handles (stubs/engine): the registry that hands out a
// long handle for an engine object and gives the object back, as JNI would.
package com.torrerio.data;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Handles {
    private static final Map<Object, Long> HANDLES = new IdentityHashMap<>();
    private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
    private static long next = 1;

    private Handles() {
    }

    /** The handle of the object, 0 for null; the same object always gets the same handle. */
    public static synchronized long of(Object object) {
        if (object == null) {
            return 0;
        }
        Long handle = HANDLES.get(object);
        if (handle == null) {
            handle = next++;
            HANDLES.put(object, handle);
            OBJECTS.put(handle, object);
        }
        return handle;
    }

    /** The object of the handle, or null. */
    public static Object get(long handle) {
        return OBJECTS.get(handle);
    }
}
