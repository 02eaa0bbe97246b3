/*
 * Swaps the base layout's VideoPlayerView for a GLSurfaceView with the same player ID and exposes
 * that view's SurfaceHolder.
 */
package ad.player.controls;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import ad.util.ApiConfig;

/**
 * Player layout that uses a GLSurfaceView as its player view
 */
public class GlPlayerLayout extends BasePlayerLayout {

    public SurfaceHolder surfaceHolder;

    public GlPlayerLayout(Context context) {
        super(context);
    }

    @Override
    public View getTellalinPlayerView() {
        GLSurfaceView glSurfaceView = new GLSurfaceView(context);
        // This runs from the base constructor before this class's body; surfaceHolder has no field
        // initializer, so the value stored here is kept. playerView is set by addPlayerContainer
        // from the return value.
        surfaceHolder = glSurfaceView.getHolder();
        glSurfaceView.setId(ApiConfig.PLAYER_VIEW_ID);
        return glSurfaceView;
    }

    /**
     * Null until getTellalinPlayerView has run.
     */
    @Override
    public SurfaceHolder getTellalinSurfaceholder() {
        return surfaceHolder;
    }

}
