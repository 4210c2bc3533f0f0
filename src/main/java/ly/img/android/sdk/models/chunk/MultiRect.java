package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A RectF taken from and given back to a small pool.
 */
public class MultiRect extends RectF {
    private static final ConcurrentLinkedQueue<MultiRect> pool = new ConcurrentLinkedQueue<>();

    /**
     * A width x height rect centred in an area of areaWidth x areaHeight at the origin.
     */
    public static MultiRect generateCenteredRect(float width, float height, float areaWidth, float areaHeight) {
        // Reuses a recycled rect when the pool has one. The concurrent queue lets any thread take
        // and return rects.
        MultiRect rect = pool.poll();
        if (rect == null) {
            rect = new MultiRect();
        }
        // E.g. 800 x 800 in 1200 x 800 gives 200, 0, 1000, 800. A rect larger than the area gets a
        // negative left or top.
        float left = (areaWidth - width) / 2f;
        float top = (areaHeight - height) / 2f;
        rect.set(left, top, left + width, top + height);
        return rect;
    }

    public Rect getRounded() {
        // Taken from RectRecycler, so give it back there when done.
        Rect rect = RectRecycler.obtain();
        round(rect);
        return rect;
    }

    public void recycle() {
        // Do not use the rect after this, as the next generateCenteredRect may hand it out.
        // Recycling it twice queues it twice.
        pool.add(this);
    }
}
