/*
 * Gives the texture uninitialised RGBA storage of the given size and attaches it as colour
 * attachment 0 of a new frame buffer, then leaves the default frame buffer bound. startRecord
 * binds that frame buffer and sets the viewport to its size so draws land in the texture.
 * stopRecord rebinds the default frame buffer but leaves the viewport as it is, so callers set
 * their own afterwards. release deletes the frame buffer before the texture.
 */
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An RGBA texture of a fixed size attached to a frame buffer, drawn into between startRecord and
 * stopRecord.
 */
public class GlFrameBufferTexture extends GlTexture {
    private final int width;
    private final int height;
    private final int frameBufferHandle;

    public GlFrameBufferTexture(int width, int height) {
        this.width = width;
        this.height = height;
        int textureHandle = bindTexture();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        int[] handles = new int[1];
        GLES20.glGenFramebuffers(1, handles, 0);
        frameBufferHandle = handles[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void startRecord() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);
        GLES20.glViewport(0, 0, width, height);
    }

    public void stopRecord() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void release() {
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferHandle}, 0);
        super.release();
    }

    public int getTextureWidth() {
        return width;
    }

    public int getTextureHeight() {
        return height;
    }

    public Bitmap copyToBitmap(int x, int y, int width, int height) {
        // Four bytes a pixel, so 100 x 50 needs 20000 bytes; x, y is the lower-left corner in GL
        // coordinates, and the first bitmap row is the frame buffer row at y.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle);
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }
}
