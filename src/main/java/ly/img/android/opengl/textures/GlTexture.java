/*
 * Base for textures whose GL name is made on the first bindTexture, which setBehave and subclasses
 * call before touching the texture; release deletes the name, and a later bind creates a fresh
 * one.
 */
package ly.img.android.opengl.textures;

import android.opengl.GLES20;

/**
 * A GL texture; its name is generated on first bind.
 */
public abstract class GlTexture {
    /**
     * Zero means no name yet, since GL never generates name 0.
     */
    private int textureHandle = 0;

    public int bindTexture() {
        if (textureHandle == 0) {
            int[] handles = new int[1];
            GLES20.glGenTextures(1, handles, 0);
            textureHandle = handles[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
        return textureHandle;
    }

    public void setBehave(int minFilter, int magFilter, int wrap) {
        // glTexParameteri applies to the bound texture, so this one is bound first.
        bindTexture();
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
    }

    public void setBehave(int filter, int wrap) {
        setBehave(filter, filter, wrap);
    }

    /** Deletes the texture name, if one was generated. */
    public void release() {
        if (textureHandle != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureHandle}, 0);
            textureHandle = 0;
        }
    }
}
