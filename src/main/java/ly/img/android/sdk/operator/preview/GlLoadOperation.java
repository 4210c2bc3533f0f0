/*
 * Loads the editor's source image and turns it into the first GL texture of the preview chain,
 * plus a square preview bitmap. bindStateHandler starts a decode on a worker thread, which fills
 * the shared fields under the object lock and marks the operation dirty. The next doOperation call
 * on the GL thread uploads that bitmap, draws it with an orientation correction into a frame
 * buffer sized to the image rect, and reads back a preview bitmap that it stores in
 * EditorLoadSettings. doOperation returns the frame buffer texture, or the raw image texture
 * before the first dirty pass.
 */
package ly.img.android.sdk.operator.preview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;

public class GlLoadOperation extends GlOperation {
    private GlImageTexture imageTexture;
    /**
     * Stays null until the first dirty pass with an image rect, and from then on it is the texture
     * doOperation returns.
     */
    private GlFrameBufferTexture imageAlphaCorrectedTexture;

    private GlShape rotatedFullDrawShape;
    private GlProgramShapeDraw rotationAndAlphaCorrection;

    /**
     * Source angle in degrees, written by the load task. Only 0, 90, 180 and 270 pick vertex data;
     * any other value keeps the previous vertices.
     */
    private int exifCorrectionFix = 0;
    private boolean imageLoaded = false;
    private boolean imageUploaded = false;
    private Bitmap previewBitmap = BitmapFactoryUtils.NOTING_BITMAP;
    /**
     * Stays null until a load finishes, so no dirty pass draws before an image rect is known.
     */
    private Rect imageRect = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void glSetup() {
        // Called before any doOperation, because the upload and the draw both use these objects.
        imageTexture = new GlImageTexture();
        imageTexture.setBehave(GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        rotatedFullDrawShape = new GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false);
        rotationAndAlphaCorrection = new GlProgramShapeDraw();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("SwitchIntDef")
    @Override
    @Nullable
    public GlTexture doOperation(GlTexture draw) {
        // The decoded bitmap is uploaded here on the GL thread, not in onSetBitmap, which runs on
        // a worker thread; the CPU copy is dropped once uploaded and the dirty flag forces the
        // redraw below. The lock keeps a load that finishes meanwhile from being marked uploaded.
        synchronized (this) {
            if (!imageUploaded && imageLoaded) {
                imageTexture.setBitmap(previewBitmap);
                imageUploaded = true;
                previewBitmap = null;
                flagAsDirty();
            }
        }

        if (isDirty() && imageRect != null) {
            // The vertex data turns the image against its stored angle: a source angle of 90
            // selects the 270-degree correction, and 270 selects the 90-degree one.
            switch (exifCorrectionFix) {
                case 0:
                    rotatedFullDrawShape.updateVerticesData(GlShape.FILL_VIEWPORT_VERTICES_DATA);
                    break;
                case 90:
                    rotatedFullDrawShape.updateVerticesData(GlShape.FILL_VIEWPORT_VERTICES_DATA_270_DEG_CORRECTION);
                    break;
                case 180:
                    rotatedFullDrawShape.updateVerticesData(GlShape.FILL_VIEWPORT_VERTICES_DATA_180_DEG_CORRECTION);
                    break;
                case 270:
                    rotatedFullDrawShape.updateVerticesData(GlShape.FILL_VIEWPORT_VERTICES_DATA_90_DEG_CORRECTION);
                    break;
            }

            // The draw into the frame buffer blends with straight source alpha.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            // A new frame buffer is created on every dirty pass, sized to the image rect, e.g.
            // 1200x800 gives a 1200x800 texture; the previous one is released.
            if (imageAlphaCorrectedTexture != null) {
                imageAlphaCorrectedTexture.release();
            }
            imageAlphaCorrectedTexture = new GlFrameBufferTexture(imageRect.width(), imageRect.height());
            imageAlphaCorrectedTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
            // Between startRecord and stopRecord the four-vertex strip renders the uploaded image
            // into the frame buffer through the shape program.
            imageAlphaCorrectedTexture.startRecord();
            {
                rotatedFullDrawShape.enable(rotationAndAlphaCorrection);
                rotationAndAlphaCorrection.setUniformImage(imageTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                rotatedFullDrawShape.disable();
            }
            imageAlphaCorrectedTexture.stopRecord();

            // The read-back needs the frame buffer to be finished, so it comes after stopRecord.
            updatePreviewImage();

            // Blending stays enabled with a source weight of one for the operations that run after
            // this one.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            removeDirtyFlag();
        }

        return imageAlphaCorrectedTexture == null ? imageTexture : imageAlphaCorrectedTexture;
    }

    /**
     * Reads back a region of the frame buffer built by MultiRect.generateCenteredRect. Both size
     * arguments are the shorter texture side, so a 1200x800 texture gives 800 and 800 within
     * 1200x800. The pixels are copied to a bitmap, mirrored, and published as the preview.
     */
    private void updatePreviewImage() {
        try {
            MultiRect tmpRect = MultiRect.generateCenteredRect(
                    Math.min(imageAlphaCorrectedTexture.getTextureWidth(), imageAlphaCorrectedTexture.getTextureHeight()),
                    Math.min(imageAlphaCorrectedTexture.getTextureWidth(), imageAlphaCorrectedTexture.getTextureHeight()),
                    imageAlphaCorrectedTexture.getTextureWidth(), imageAlphaCorrectedTexture.getTextureHeight()
            );
            Rect previewRegionRect = tmpRect.getRounded();
            // The MultiRect and the rounded Rect go back to their recyclers once their values are
            // read.
            tmpRect.recycle();

            Bitmap imageResult = imageAlphaCorrectedTexture.copyToBitmap(previewRegionRect.left, previewRegionRect.top, previewRegionRect.width(), previewRegionRect.height());
            RectRecycler.recycle(previewRegionRect);

            Matrix mat = new Matrix();
            // A y scale of -1 mirrors the copied rows vertically, and createBitmap builds the
            // mirrored copy, so the unmirrored copy can be recycled.
            mat.setScale(1f, -1f, imageResult.getHeight(), imageResult.getWidth());
            Bitmap refImg = Bitmap.createBitmap(imageResult, 0, 0, imageResult.getWidth(), imageResult.getHeight(), mat, true);
            imageResult.recycle();

            EditorLoadSettings.setPreviewImage(refImg);
        } catch (Exception e) {
            // Any failure is only printed, so the image draw still goes ahead and only the stored
            // preview stays unchanged.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindStateHandler(StateHandler stateHandler) {
        // Binding the state handler is what starts loading the image.
        onSetBitmap(stateHandler.getStateModel(EditorLoadSettings.class), stateHandler.getStateModel(EditorShowState.class));
    }

    @AnyThread
    protected void onSetBitmap(final EditorLoadSettings loadSettings, final EditorShowState showState) {
        // As a replace task in a fixed group, a newer load queued before an older one has started
        // drops the older one.
        ThreadUtils.getWorker().addTask(new ThreadUtils.ReplaceThreadRunnable("GlLoadOperationLoadPreview") {

            @Override
            public void run() {
                Bitmap bitmap;
                if (!loadSettings.isImageIsBroken()) {
                    String imagePath = loadSettings.getImageSourcePath();
                    exifCorrectionFix = loadSettings.getImageSourceAngle();
                    Rect rect = showState.getImageRect();
                    // The longer side of the image rect is passed as the size argument, e.g. 4000
                    // for a 4000x3000 rect.
                    bitmap = BitmapFactoryUtils.decodeFile(imagePath, Math.max(rect.width(), rect.height()), false, false);
                } else {
                    bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                }
                // A failed decode falls back to the broken-file drawable, so the bitmap handed to
                // the GL thread is never null from this path.
                if (bitmap == null) {
                    bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
                }
                // The fields are set under the lock that the upload holds, and the flags last, so
                // the GL thread only sees imageLoaded once the bitmap and rect are assigned.
                synchronized (GlLoadOperation.this) {
                    previewBitmap = bitmap;
                    imageRect = showState.getImageRect();
                    imageUploaded = false;
                    imageLoaded = true;
                    flagAsDirty();
                }
            }
        });
    }
}
