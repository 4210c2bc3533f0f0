/*
 * Uploads a bitmap into the texture, binding first because GLUtils.texImage2D writes to whichever
 * texture is bound.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A texture holding an uploaded bitmap.
 */
public class GlImageTexture extends GlTexture {

    public void setBitmap(Bitmap bitmap) {
        bindTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
