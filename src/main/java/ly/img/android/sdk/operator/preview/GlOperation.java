package ly.img.android.sdk.operator.preview;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.state.manager.StateHandler;

/**
 * A step of the GL preview; the app's GL thread calls render each frame.
 */
public abstract class GlOperation {
    // Set on the worker and read on the GL thread.
    private volatile boolean isDirty = true;
    /**
     * Only read and written in render.
     */
    private boolean isSetup = false;

    protected abstract void glSetup();

    public abstract GlTexture doOperation(GlTexture draw);

    public abstract void bindStateHandler(StateHandler stateHandler);

    public GlTexture render(GlTexture draw) {
        // glSetup runs once, on the first render, and so on the rendering thread.
        if (!isSetup) {
            glSetup();
            isSetup = true;
        }
        return doOperation(draw);
    }

    public void flagAsDirty() {
        isDirty = true;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void removeDirtyFlag() {
        isDirty = false;
    }
}
