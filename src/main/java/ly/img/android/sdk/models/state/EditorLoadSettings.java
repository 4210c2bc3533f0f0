/*
 * The source path, EXIF angle and broken flag belong to each instance and are all set together by
 * setImageSourcePath; the preview bitmap is a single static shared by every instance.
 */
package ly.img.android.sdk.models.state;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * The source image, its EXIF angle, and the square preview made from it.
 */
public class EditorLoadSettings {
    /**
     * Volatile so a preview set on one thread is seen by reads on another.
     */
    private static volatile Bitmap previewImage;

    private String imageSourcePath;
    private int imageSourceAngle = 0;
    private boolean imageIsBroken = false;

    /**
     * Stores the path and reads its EXIF orientation; a file that can't be opened is broken.
     */
    public void setImageSourcePath(String imageSourcePath) {
        this.imageSourcePath = imageSourcePath;
        try {
            ExifInterface exif = new ExifInterface(imageSourcePath);
            // A missing tag reads as ORIENTATION_NORMAL and lands in default, as do flipped and
            // transposed orientations, giving angle 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imageSourceAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imageSourceAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imageSourceAngle = 270;
                    break;
                default:
                    imageSourceAngle = 0;
            }
            // Cleared on success, so an instance reused for a readable path no longer reports
            // broken.
            imageIsBroken = false;
        } catch (IOException e) {
            // Resets the angle so a previous path's angle does not linger.
            imageSourceAngle = 0;
            imageIsBroken = true;
        }
    }

    public String getImageSourcePath() {
        return imageSourcePath;
    }

    public int getImageSourceAngle() {
        return imageSourceAngle;
    }

    public boolean isImageIsBroken() {
        return imageIsBroken;
    }

    public static void setPreviewImage(Bitmap previewImage) {
        EditorLoadSettings.previewImage = previewImage;
    }

    public static Bitmap getPreviewImage() {
        return previewImage;
    }
}
