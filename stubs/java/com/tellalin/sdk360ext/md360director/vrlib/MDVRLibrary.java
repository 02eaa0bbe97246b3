// Stand-in for the 360 VR library's MDVRLibrary (outside code, not served here): only what this project calls.
// The GL view shows a plain dark placeholder. The video is decoded into an off-screen texture that is
// never drawn; its Surface is handed to the asVideo callback as soon as the GL surface exists.
package com.tellalin.sdk360ext.md360director.vrlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDRay;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.IMDHotspot;
import com.tellalin.sdk360ext.md360director.vrlib.plugins.MDHotspotPlugin;
import com.tellalin.sdk360ext.md360director.vrlib.texture.MD360BitmapTexture;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MDVRLibrary {

    public static final int INTERACTIVE_MODE_MOTION = 1;
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 3;
    public static final int DISPLAY_MODE_NORMAL = 101;

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IBitmapProvider {
        void onProvideBitmap(MD360BitmapTexture.Callback callback);
    }

    public interface ITouchPickListener {
        void onHotspotHit(IMDHotspot hotspot, MDRay ray);
    }

    private final GLSurfaceView glSurfaceView;
    private final List<MDHotspotPlugin> plugins = new ArrayList<>();
    private volatile SurfaceTexture surfaceTexture;
    private volatile Surface surface;

    private MDVRLibrary(GLSurfaceView view, final IOnSurfaceReadyCallback surfaceReadyCallback) {
        this.glSurfaceView = view;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        view.setEGLContextClientVersion(2);
        view.setPreserveEGLContextOnPause(true);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // The video surface is made once; the callback runs on the main thread.
                if (surfaceTexture != null || surfaceReadyCallback == null) {
                    return;
                }
                int[] texture = new int[1];
                GLES20.glGenTextures(1, texture, 0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
                surfaceTexture = new SurfaceTexture(texture[0]);
                final Surface ready = new Surface(surfaceTexture);
                surface = ready;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceReadyCallback.onSurfaceReady(ready);
                    }
                });
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Takes each decoded frame so the player never waits on a full queue.
                SurfaceTexture texture = surfaceTexture;
                if (texture != null) {
                    try {
                        texture.updateTexImage();
                    } catch (RuntimeException e) {
                        // Released or from a lost GL context: the placeholder is drawn anyway.
                    }
                }
                GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    public static Builder with(Activity activity) {
        return new Builder();
    }

    public void addPlugin(MDHotspotPlugin plugin) {
        plugins.add(plugin);
    }

    public void onResume(Context context) {
        glSurfaceView.onResume();
    }

    public void onPause(Context context) {
        glSurfaceView.onPause();
    }

    public void onDestroy() {
        plugins.clear();
        Surface oldSurface = surface;
        SurfaceTexture oldTexture = surfaceTexture;
        surface = null;
        surfaceTexture = null;
        if (oldSurface != null) {
            oldSurface.release();
        }
        if (oldTexture != null) {
            oldTexture.release();
        }
    }

    /** The placeholder does not depend on orientation. */
    public void onOrientationChanged(Activity activity) {
    }

    /** The placeholder does not depend on the player. */
    public void notifyPlayerChanged() {
    }

    /** The placeholder does not depend on the video size. */
    public void onTextureResize(float width, float height) {
    }

    /** The placeholder has no view direction to pan; a tap (touch up) hits the first hotspot. */
    public boolean forceTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || plugins.isEmpty()) {
            return false;
        }
        plugins.get(0).hit();
        return true;
    }

    public static class Builder {

        private IOnSurfaceReadyCallback surfaceReadyCallback;

        public Builder displayMode(int displayMode) {
            return this;
        }

        public Builder interactiveMode(int interactiveMode) {
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            this.surfaceReadyCallback = callback;
            return this;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            return this;
        }

        public Builder directorFactory(MD360DirectorFactory directorFactory) {
            return this;
        }

        public MDVRLibrary build(GLSurfaceView glSurfaceView) {
            return new MDVRLibrary(glSurfaceView, surfaceReadyCallback);
        }
    }
}
