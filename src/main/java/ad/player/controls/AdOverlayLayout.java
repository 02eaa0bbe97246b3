/*
 * Builds the shared controls drawn over an ad: a full-size ad image, a centred progress bar, a
 * top-right close button, a top-left replay button and a bottom-left branding button. All of them
 * are created hidden in the constructor, and callers reach them through the getters and show them
 * as needed. Only the branding button is recorded in the friendly-obstruction map, which
 * getSubViews returns as the same instance.
 */
package ad.player.controls;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import ad.assets.IconBitmaps;
import ad.util.AdUtils;
import ad.util.Labels;

import java.util.HashMap;

/**
 * Ad overlay layout to hold the common UI components for the ad
 */
public class AdOverlayLayout extends RelativeLayout {

    /**
     * Kept because every builder below runs from the constructor and needs it to create and size
     * views.
     */
    public final Context context;

    public ProgressBar progressBar;
    public ImageView adImageView;

    public ImageView brandingButton;
    public ImageView closeButton;
    public ImageView replayButton;

    /**
     * Maps each registered overlay view to the purpose it is reported with. getSubViews hands out
     * this same map, so callers can add to it.
     */
    public HashMap<View, FriendlyObstructionPurpose> subViews = new HashMap<>();
    public AdOverlayLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ImageView getImgViewReplay() {
        return replayButton;
    }

    public ImageView getTellalinBrandingView() {
        return brandingButton;
    }

    public ImageView getTellalinImgBtnClose() {
        return closeButton;
    }

    public ImageView getTellalinImgViewAd() {
        return adImageView;
    }

    public ProgressBar getTellalinProgressBar() {
        return progressBar;
    }

    public HashMap<View, FriendlyObstructionPurpose> getSubViews() {
        return subViews;
    }

    public final void addBrandingButton(){
        brandingButton = new ImageView(context);
        brandingButton.setTag("tellalin_tag_branding_button");
        brandingButton.setId(1002);
        brandingButton.setImageBitmap(IconBitmaps.getIconFour());
        // Set to GONE, so it takes no space until shown. It is sized 50 by 50 through
        // AdUtils.dpToPx and pinned bottom-left with a left margin of 5.
        brandingButton.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( AdUtils.dpToPx(context,50), AdUtils.dpToPx(context,50));
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.setMargins(AdUtils.dpToPx(context,5),0,0,0);
        brandingButton.setLayoutParams(lp);
        addView(brandingButton);
        subViews.put(brandingButton, FriendlyObstructionPurpose.OTHER);
    }

    public final void addCloseButton(){
        closeButton = new ImageView(context);
        closeButton.setTag( "tellalin_tag_img_btn_close" );
        closeButton.setContentDescription(Labels.CLOSE_DESCRIPTION);
        closeButton.setImageBitmap(IconBitmaps.getIconOne());
        // Set to INVISIBLE rather than GONE, so the 30 by 30 button keeps its top-right slot while
        // hidden and can be shown without a relayout.
        closeButton.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( AdUtils.dpToPx(context,30) , AdUtils.dpToPx(context,30));
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(AdUtils.dpToPx(context,5),0, AdUtils.dpToPx(context,5),0);
        closeButton.setLayoutParams(lp);
        addView(closeButton);
    }

    public final void addAdImageView(){
        adImageView = new ImageView(context);
        adImageView.setTag( "tellalin_tag_img_view_ad" );
        adImageView.setScaleType( ImageView.ScaleType.FIT_CENTER );
        // Fills the layout and scales the image to fit inside it while keeping its aspect ratio.
        adImageView.setVisibility(GONE);
        LayoutParams lp = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) ;
        lp.addRule( RelativeLayout.CENTER_IN_PARENT );
        adImageView.setLayoutParams(lp);
        addView(adImageView);
    }
    public final void addProgressBar(){
        progressBar = new ProgressBar(context);
        progressBar.setTag("tellalin_tag_progress_bar");
        progressBar.setVisibility(GONE);

        LayoutParams lp = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) ;
        lp.addRule( RelativeLayout.CENTER_IN_PARENT );
        progressBar.setLayoutParams(lp);
        addView(progressBar);
    }

    public final void addReplayButton(){
        replayButton = new ImageView(context);
        replayButton.setImageBitmap(IconBitmaps.getIconNine());
        replayButton.setContentDescription(Labels.REPLAY_DESCRIPTION);
        replayButton.setTag("tellalin_tag_replay_image_view");
        replayButton.setId(1015);
        replayButton.setImageBitmap(IconBitmaps.getIconNine());
        // Hidden but still holding its 30 by 30 top-left slot, 5 in from the left and top edges.
        replayButton.setVisibility(INVISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( AdUtils.dpToPx(context,30) , AdUtils.dpToPx(context,30));
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.setMargins(AdUtils.dpToPx(context,5), AdUtils.dpToPx(context,5), 0, 0);
        replayButton.setLayoutParams(lp);
        addView(replayButton);
    }

    /**
     * Later children draw over earlier ones, so the full-size ad image goes first and stays
     * beneath the buttons and the progress bar.
     */
    public final void initViews(){

        addAdImageView();
        addProgressBar();
        addCloseButton();
        addReplayButton();
        addBrandingButton();
    }
}
