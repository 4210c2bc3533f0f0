/*
 * Keeps a copy of the rect it is given, so changes to the caller's Rect don't affect it.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Rect;

/**
 * Where the image is shown.
 */
public class EditorShowState {
    private Rect imageRect = null;

    public void setImageRect(Rect imageRect) {
        this.imageRect = new Rect(imageRect);
    }

    public Rect getImageRect() {
        return imageRect;
    }
}
