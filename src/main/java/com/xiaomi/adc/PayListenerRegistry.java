/*
 * Keeps payment result listeners in a static synchronized map keyed by ids from a shared counter,
 * so a listener can be found later by its request id alone. Entries stay until unregister removes
 * them, and get and contains leave them in place.
 */
package com.xiaomi.adc;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class PayListenerRegistry implements Serializable {
    private final static AtomicLong idCounter = new AtomicLong();

    // <requestId, MiAdcPayResultListener>
    private static Map<Long, MiAdcPayResultListener> listeners
            = Collections.synchronizedMap(new HashMap<Long, MiAdcPayResultListener>());

    public static long register(MiAdcPayResultListener miAdcPayResultListener) {
        if (miAdcPayResultListener == null) {
            // 0 marks a null listener and never collides with a real id, because incrementAndGet
            // makes the first id 1.
            return 0;
        }
        long id = idCounter.incrementAndGet();
        listeners.put(id, miAdcPayResultListener);
        return id;
    }

    public static MiAdcPayResultListener get(long requestId) {
        return listeners.get(requestId);
    }

    public static MiAdcPayResultListener unregister(long requestId) {
        return listeners.remove(requestId);
    }

    public static boolean contains(long requestId) {
        return listeners.containsKey(requestId);
    }
}
