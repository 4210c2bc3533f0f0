package ly.img.android.sdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmaps from resources and files.
 */
public class BitmapFactoryUtils {
    public static final Bitmap NOTING_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the larger side at least
     * minSize; exactSize then scales the larger side to minSize. Null when the file can't be
     * decoded.
     */
    public static Bitmap decodeFile(String path, int minSize, boolean exactSize, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only reads the size and does not allocate pixels.
        BitmapFactory.decodeFile(path, options);
        int largerSide = Math.max(options.outWidth, options.outHeight);
        // outWidth and outHeight are -1 when the file can't be decoded.
        if (largerSide <= 0) {
            return null;
        }

        int sampleSize = 1;
        // E.g. 1200 with minSize 500: 600 is at least 500, so the sample size becomes 2. 300 is
        // not, so it stops there. With a minSize of 0 or less the image keeps full size.
        while (minSize > 0 && largerSide / (sampleSize * 2) >= minSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap != null && exactSize) {
            // E.g. 600 x 400 with minSize 500 gives scale 0.833 and 500 x 333. This step needs
            // minSize > 0.
            float scale = minSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            // createScaledBitmap can return the source when the size is unchanged, so only a
            // distinct source is recycled.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }
}
