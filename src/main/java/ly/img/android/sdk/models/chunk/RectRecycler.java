/*
 * Pools Rect objects in a thread-safe queue: obtain reuses one or makes a new one, and recycle
 * adds without checking, so recycle each Rect once.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A small pool of Rect instances.
 */
public class RectRecycler {
    private static final ConcurrentLinkedQueue<Rect> pool = new ConcurrentLinkedQueue<>();

    public static Rect obtain() {
        Rect rect = pool.poll();
        return rect != null ? rect : new Rect();
    }

    public static void recycle(Rect rect) {
        pool.add(rect);
    }
}
