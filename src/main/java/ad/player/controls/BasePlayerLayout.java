/*
 * Builds the video ad screen: a black RelativeLayout holding a full-size container, into which the
 * player view is placed first and a PlayerControlsLayout second, with an ad content overlay from
 * AdContentController added later. The constructor runs setupLayout, so getTellalinPlayerView is
 * called during construction and a subclass can supply another player view. initOverlay must run
 * before layoutOverlay, which positions the overlay for the current orientation and animates it
 * in; applyOrientation later re-anchors player, controls and overlay when the orientation changes.
 * Controls and overlay are collected in subViews with an Open Measurement obstruction purpose, and
 * the slide helpers share the cached slideOutAnimation field as a marker that a slide-out is
 * running.
 */
package ad.player.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import ad.interstitial.AbstractAdView;
import ad.interstitial.VideoAdPresenter;
import ad.util.AdUtils;
import ad.util.ApiConfig;
import ad.util.DeviceInfo;
import app.video.VideoPlayerView;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import java.util.HashMap;

/**
 * Base layout for the video player. Places the player view into a RelativeLayout
 * container; subclasses may supply a different player view (e.g. a GLSurfaceView).
 */

public class BasePlayerLayout extends RelativeLayout {

    public final Context context;
    /**
     * A Configuration.ORIENTATION_* value; resizePlayer, slideUpView and the layout methods branch
     * on it.
     */
    public int orientation;

    /**
     * Width-to-height factor for applyScale and divisor for the player height in setScale; at 1.0
     * applyScale makes the width equal to the height.
     */
    public float scale = 1.0f;
    public View playerView;
    public RelativeLayout playerContainer;

    public PlayerControlsLayout screenLayout;

    public View overlayView;
    public AdContentController overlayFactory;

    /**
     * slideInAnimation is created once and reused; slideOutAnimation is tested by the guards in
     * replaceWithSlide and hideWithSlideOut, which skip work while it is non-null.
     */
    public Animation slideInAnimation = null, slideOutAnimation = null, fadeInAnimation = null;

    /**
     * Maps each view drawn over the player to its Open Measurement friendly obstruction purpose;
     * filled by addScreenLayout and layoutOverlay.
     */
    public HashMap<View, FriendlyObstructionPurpose> subViews = new HashMap<>();


    /**
     * context is assigned before setupLayout, so an overriding getTellalinPlayerView can use it
     * even though it runs before any subclass constructor body.
     */
    public BasePlayerLayout(Context context) {
        super(context);
        this.context = context;

        setOrientation(getResources().getConfiguration().orientation);
        setupLayout();
    }

    /**
     * With applyScaleNow, the resolution string is split on "X" into width and height; for
     * "1080X1920" and scale 1.5 the short side is 1080, so resizePlayer gets width 1080 and height
     * 720. When false only the field changes, for a later applyScale.
     */
    public void setScale(float scale, boolean applyScaleNow) {
        this.scale = scale;

        if(applyScaleNow) {

            String[] resolutions = DeviceInfo.getScreenResolution().split("X");
            int screenWidth = Integer.valueOf(resolutions[0]);
            int screenHeight = Integer.valueOf(resolutions[1]);

            // height is derived from the smaller screen dimension
            int shortSide = screenWidth;
            if (screenWidth > screenHeight) {
                shortSide = screenHeight;
            }

            resizePlayer(screenWidth, (int) ((float) shortSide / scale));
            // resizePlayer edits the params object in place; setting it back makes the view
            // request a new layout.
            playerView.setLayoutParams(playerView.getLayoutParams());
        }

    }

    private void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Mutates the player's existing layout params without calling setLayoutParams, so callers must
     * reapply them for the change to show; outside portrait the height is left as it was.
     */
    public void resizePlayer(int newWidth, int newHeight) {
        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            playerParams.height = newHeight;
        }
        playerParams.width = newWidth;
    }

    /**
     * Re-anchors views that layoutOverlay placed for the previous orientation and, if refreshScale
     * is set, reapplies the aspect ratio through applyScale.
     */
    public void applyOrientation(int orientation, boolean refreshScale) {

        setOrientation(orientation);

        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        RelativeLayout.LayoutParams screenLayoutParams = (RelativeLayout.LayoutParams) screenLayout.getLayoutParams();


        // setupLayout leaves playerView and screenLayout in the container; a third child appears
        // once layoutOverlay adds overlayView, so the overlay rules run only after the overlay is
        // shown.
        if(playerContainer.getChildCount()>2) {
            RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();

            if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (overlayParams != null) {
                    overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    overlayParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    overlayParams.addRule(RelativeLayout.BELOW, playerView.getId());
                    overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    screenLayoutParams.addRule(RelativeLayout.ABOVE, overlayView.getId());
                    screenLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                }

                // removeRule exists only from API 17; on older versions addRule with anchor 0
                // clears the rule instead. Portrait drops the centering that landscape and
                // applyScale set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    playerParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                }

                // These run after the overlay block and override its ABOVE rule, so in portrait
                // the controls end at the player's bottom edge rather than above the overlay.
                screenLayoutParams.addRule(ABOVE, 0);
                screenLayoutParams.addRule(ALIGN_BOTTOM, playerView.getId());
            } else if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (overlayParams != null) {
                    overlayParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    overlayParams.height = AdUtils.dpToPx(context, 60);
                    overlayParams.addRule(RelativeLayout.BELOW, 0);
                    overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    screenLayoutParams.addRule(RelativeLayout.ABOVE, overlayView.getId());
                    screenLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
                }

                // Landscape undoes the top alignment layoutOverlay sets in portrait and centers
                // the player again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    playerParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    playerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                }
                playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            }

        }

        playerView.setLayoutParams(playerParams);

        if(refreshScale) applyScale();

    }

    /**
     * Wires the same presenter into the video view and the controls' play button.
     */
    public void setPresenter(VideoAdPresenter presenter)
    {
        getTellalinVideoView().setPresenter(presenter);
        getScreenLayout().getOSPlayButton().setPresenter(presenter);

    }

    public void showWithSlideIn(View v)
    {
        animateSlideIn(v);
    }

    /**
     * Builds a 300 px right-to-left slide on first use and reuses it later; the view is made
     * visible as the 500 ms slide starts and returns to its layout position when it ends.
     */
    public final void animateSlideIn(View v) {
        if (slideInAnimation == null) {
            slideInAnimation = new TranslateAnimation(300, 0, 0, 0);
        }
        slideInAnimation.setDuration(500);
        slideInAnimation.setFillAfter(false);

        v.startAnimation(slideInAnimation);
        v.setVisibility(VISIBLE);
    }

    /**
     * In portrait the view starts lower by the player's current Y offset and moves to its place;
     * in landscape it starts 200 px lower. Each call builds a new 500 ms animation and fill-after
     * keeps the end position.
     */
    public void slideUpView(final View view) {
        Animation animation;
        if (orientation== Configuration.ORIENTATION_PORTRAIT) {
            animation = new TranslateAnimation(0, 0, playerView.getY(), 0);
        } else {
            animation = new TranslateAnimation(0, 0, 200, 0);
        }
        animation.setDuration(500);
        animation.setFillAfter(true);
        view.startAnimation(animation);
        view.setVisibility(VISIBLE);

    }

    /**
     * A new fade is built on each call and replaces any earlier one in fadeInAnimation;
     * startOffset delays the 250 ms fade, fill-after keeps the view opaque, and the field is
     * cleared when it ends.
     */
    public void fadeInView(final View view, int startOffset) {
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setStartOffset(startOffset);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(250);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInAnimation = null;
            }
        });

        view.startAnimation(fadeInAnimation);
    }
    /**
     * Reuses slideOutAnimation when one is cached, keeping the distance and listener set by
     * replaceWithSlide or hideWithSlideOut; otherwise it creates and caches a 500 px slide to the
     * right. With fill-after off, the view returns to place when the slide ends unless a listener
     * hides it.
     */
    public final void animateSlideOut(View v) {
        if (slideOutAnimation == null) {
            slideOutAnimation = new TranslateAnimation(0, 500, 0, 0);
        }
        slideOutAnimation.setDuration(500);
        slideOutAnimation.setFillAfter(false);

        v.startAnimation(slideOutAnimation);
        v.setVisibility(VISIBLE);
    }

    // slides hideView out, then slides showView in once hideView is gone
    public void replaceWithSlide(final View hideView, final View showView) {
        // A non-null field means a slide-out is already running, so this call is dropped instead
        // of stacking animations.
        if (slideOutAnimation != null) {
            return;
        }
        // Cached before animateSlideOut runs, so that method reuses this instance and the hide
        // slide covers 300 px instead of its default 500.
        slideOutAnimation = new TranslateAnimation(0, 300, 0, 0);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                showView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the field here lets later slides start; showView, hidden at the start,
                // then slides in.
                hideView.setVisibility(GONE);
                slideOutAnimation = null;
                animateSlideIn(showView);
            }
        });

        animateSlideOut(hideView);
    }
    /**
     * Uses the same guard as replaceWithSlide; the view is set to GONE only when its 500 px slide
     * finishes.
     */
    public void hideWithSlideOut(final View view) {
        if (slideOutAnimation != null) {
            return;
        }
        // Set back to null when the slide ends, so later replaceWithSlide and hideWithSlideOut
        // calls can run.
        slideOutAnimation = new TranslateAnimation(0, 500, 0, 0);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(GONE);
                slideOutAnimation = null;
            }
        });

        animateSlideOut(view);
    }
    public View get360TellalinVideoView() {
        return playerView;
    }

    public View getOverlayView() {
        return overlayView;
    }
    public FeedbackOverlay getTellalinFeedbackLayout() {
        return screenLayout.feedbackOverlay;
    }

    public RelativeLayout getTellalinPlayerContainer() {
        return playerContainer;
    }

    /**
     * Builds a fresh VideoPlayerView on each call and also stores it in playerView;
     * addPlayerContainer calls it once during construction. The fixed ID is what BELOW and
     * ALIGN_BOTTOM rules anchor to.
     */
    public View getTellalinPlayerView() {
        VideoPlayerView videoView = new VideoPlayerView(context);
        playerView = videoView;
        videoView.setId(ApiConfig.PLAYER_VIEW_ID);
        videoView.setTag("tellalin_tag_player_container_ad");
        return videoView;
    }

    /**
     * Returns null for the base player view; GlPlayerLayout overrides it with its GLSurfaceView's
     * holder.
     */
    public SurfaceHolder getTellalinSurfaceholder() {
        return null;
    }


    public VideoPlayerView getTellalinVideoView() {
        return (VideoPlayerView) playerView;
    }

    public PlayerControlsLayout getScreenLayout() {
        return screenLayout;
    }

    public HashMap<View, FriendlyObstructionPurpose> getSubViews() {
        return subViews;
    }

    /**
     * Needs overlayView from initOverlay. Rereads the orientation; in portrait the player is
     * pinned to the top and the overlay fills the space below it, in landscape the overlay is a 60
     * dp strip along the bottom.
     */
    public void layoutOverlay() {

        setOrientation(getResources().getConfiguration().orientation);

        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        RelativeLayout.LayoutParams screenLayoutParams = (RelativeLayout.LayoutParams) screenLayout.getLayoutParams();
        RelativeLayout.LayoutParams overlayParams = null;

        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            overlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                playerParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            } else {
                playerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            }
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            overlayParams.addRule(BELOW, playerView.getId());

        } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            overlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdUtils.dpToPx(context, 60));
            overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // Default anchor for the controls; the orientation branch below sets the final ABOVE and
        // ALIGN_BOTTOM pair.
        screenLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, playerView.getId());
        overlayView.setLayoutParams(overlayParams);
        // A null parent means the overlay was never attached, so repeated calls lay it out again
        // without adding it twice or registering it again in subViews.
        if (overlayView.getParent() == null) {
            playerContainer.addView(overlayView);
            //add to subviews
            subViews.put(overlayView, FriendlyObstructionPurpose.OTHER);
        }

        // The overlay slides up in both orientations; in portrait the player, just moved to the
        // top, slides up as well.
        slideUpView(overlayView);
        if (orientation== Configuration.ORIENTATION_PORTRAIT) {
            slideUpView(playerView);
            screenLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            screenLayoutParams.addRule(ALIGN_BOTTOM, playerView.getId());
        } else {
            screenLayoutParams.addRule(RelativeLayout.ABOVE, overlayView.getId());
            screenLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        }

        getTellalinFeedbackLayout().showFeedback(overlayView, screenLayout, context, 3, getTellalinFeedbackLayout().isFeedbackVisible());
    }

    /**
     * The player is centered and full size inside a full-size container; being the first child,
     * later children such as the controls draw over it.
     */
    public final void addPlayerContainer() {
        setOrientation(getResources().getConfiguration().orientation);
        playerContainer = new RelativeLayout(context);
        playerContainer.setTag("tellalin_tag_player_container_ad");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerContainer.setLayoutParams(params);

        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView = getTellalinPlayerView();
        playerView.setLayoutParams(vParams);
        playerContainer.addView(playerView);

        addView(playerContainer);
    }


    /**
     * Only the first call builds the overlay; later calls keep the existing view even with a
     * different adSource or adClick. The fixed ID is what the controls anchor to with ABOVE.
     */
    public void initOverlay(final String adSource, final String adClick, AbstractAdView abstractAdView) {
        if (null == overlayFactory) {
            overlayFactory = new AdContentController();
            overlayView = overlayFactory.createView(this, context, adSource, adClick, abstractAdView);
            overlayView.setId(ApiConfig.OVERLAY_VIEW_ID);

        }
    }

    /**
     * Requires playerContainer from addPlayerContainer. The controls layout is registered as
     * NOT_VISIBLE and its own child views are merged in with their purposes.
     */
    public final void addScreenLayout() {
        screenLayout = new PlayerControlsLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerContainer.addView(screenLayout, params);

        subViews.put(screenLayout, FriendlyObstructionPurpose.NOT_VISIBLE);
        subViews.putAll(screenLayout.getSubViews());
    }


    /**
     * Order matters: the container must exist before addScreenLayout adds the controls into it.
     */
    public final void setupLayout() {
        setBackgroundColor(getResources().getColor(android.R.color.black));
        addPlayerContainer();
        addScreenLayout();
    }

    public void releaseOverlay() {
        if (overlayFactory != null) {
            overlayFactory.destroyView();
        }
    }

    /**
     * Sets the width to scale times the current laid-out height and centers the player; a 600 px
     * tall player with scale 1.5 becomes 900 px wide. getHeight is 0 before the first layout pass,
     * so the result only holds once the player has been laid out.
     */
    public final void applyScale() {
        float newScaledWidth = (float) playerView.getHeight() * scale;
        RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        playerParams.width = (int) newScaledWidth;
        playerParams.height = playerView.getHeight();
        playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        playerView.setLayoutParams(playerParams);
    }


}
