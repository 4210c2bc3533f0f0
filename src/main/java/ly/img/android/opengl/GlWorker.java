/*
 * init and kill queue their work instead of acting at once, because an EGL context is current only
 * on the thread that calls eglMakeCurrent. init's task creates the shared context and a 1x1
 * pbuffer and makes them current on the pool thread, and kill's task unbinds and destroys them.
 * Work queued between the two runs with that context, and work queued before init runs without it.
 * shutdown after the teardown task still lets the tasks already queued finish.
 */
package ly.img.android.opengl;

import android.opengl.EGL14;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Runs GL tasks in order on one thread that holds an EGL context shared with the app's; tasks
 * given after kill are dropped.
 */
public class GlWorker extends ThreadPoolExecutor {
    private EGL10 egl;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public GlWorker() {
        // A core and maximum size of one with an unbounded queue give a single thread that takes
        // tasks in order; once shutdown has begun, DiscardPolicy drops any further task without an
        // exception.
        super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
    }

    public void init(final EGL10 egl10, final EGLContext sharedContext, final EGLDisplay display, final EGLConfig config, final int version) {
        execute(new Runnable() {
            @Override
            public void run() {
                egl = egl10;
                GlWorker.this.display = display;
                context = egl10.eglCreateContext(display, config, sharedContext, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE});
                surface = egl10.eglCreatePbufferSurface(display, config, new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
                egl10.eglMakeCurrent(display, surface, surface, context);
            }
        });
    }

    public void kill() {
        execute(new Runnable() {
            @Override
            public void run() {
                if (egl != null) {
                    egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    egl.eglDestroySurface(display, surface);
                    egl.eglDestroyContext(display, context);
                }
            }
        });
        shutdown();
    }
}
