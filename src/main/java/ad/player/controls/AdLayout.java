/*
 * Builds the full-screen VPAID ad screen: a black RelativeLayout with a full-size BaseWebView
 * configured from the campaign, a centered progress spinner, a skip button at the top right, info
 * and feedback views from FeedbackOverlay, and a branding icon at the bottom left. The constructor
 * adds them in that order, and RelativeLayout draws later children over earlier ones, so every
 * control sits above the WebView. Each control drawn over the WebView is put into subViews with
 * its Open Measurement obstruction purpose, and FeedbackOverlay is handed the same map.
 */
package ad.player.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import ad.assets.IconBitmaps;
import ad.model.AdCampaign;
import ad.util.AdUtils;
import ad.util.Labels;
import ad.webview.BaseWebView;

import java.util.HashMap;

/**
 * View that contains WebView(vpaid) and various views which belongs to WebView
 */
public class AdLayout extends RelativeLayout
{
    public final Context context;

    /**
     * Holds only the views drawn over the WebView, not the WebView itself; the add methods fill it
     * and getSubViews returns this same map.
     */
    public HashMap<View, FriendlyObstructionPurpose> subViews = new HashMap<>();

    public ImageView skipButton;

    //indeterminate progress indicator centered over the WebView
    public ProgressBar progressBar;

    public ImageView brandingButton;

    public FeedbackOverlay feedbackLayout;

    public BaseWebView webViewVPAID;

    public AdLayout(Context context, AdCampaign adCampaign) {
        super(context);
        this.context = context;
        setBackgroundColor(getResources().getColor(android.R.color.black));

        addWebView(adCampaign);
        addProgressBar();
        addSkipButton();

        // Field initializers have already run, so the map handed over here is the same one the add
        // methods fill.
        feedbackLayout = new FeedbackOverlay(context, subViews);
        feedbackLayout.addInfoButton(this, context, 3);
        feedbackLayout.addFeedbackView(this, context, 3);
        addBrandingButton(this);
    }


    /**
     * A 30 dp square pinned to the top-right corner; it is the only view this class registers as
     * CLOSE_AD.
     */
    public final void addSkipButton() {
        skipButton = new ImageView(context);
        skipButton.setTag("tellalin_tag_skip_button");
        skipButton.setId(1008);
        skipButton.setContentDescription(Labels.SKIP_BUTTON_DESCRIPTION);
        skipButton.setImageBitmap(IconBitmaps.getIconOne());
        RelativeLayout.LayoutParams  layoutParams=  new RelativeLayout.LayoutParams(AdUtils.dpToPx(context,30),AdUtils.dpToPx(context,30));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        skipButton.setLayoutParams(layoutParams);
        addView(skipButton);

        //close ad
        subViews.put(skipButton, FriendlyObstructionPurpose.CLOSE_AD);
    }

    /**
     * The parent arrives as a View and is cast to ViewGroup, so it must be one or a
     * ClassCastException follows; the constructor passes this layout. The 50 dp icon sits in the
     * bottom-left corner and is registered as OTHER.
     */
    public final void addBrandingButton(View layoutParent) {
        brandingButton = new ImageView(context);
        brandingButton.setTag("tellalin_tag_branding_button");
        brandingButton.setId(1002);
        brandingButton.setImageBitmap(IconBitmaps.getIconFour());
        brandingButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 50), AdUtils.dpToPx(context, 50));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(AdUtils.dpToPx(context, 5), AdUtils.dpToPx(context, 30), 0, 0);
        brandingButton.setLayoutParams(layoutParams);
        ((ViewGroup) layoutParent).addView(brandingButton);

        subViews.put(brandingButton, FriendlyObstructionPurpose.OTHER);

    }

    /**
     * applySettings runs before the view is attached, so the campaign configuration is in place
     * when it joins the hierarchy.
     */
    public final void addWebView(AdCampaign adCampaign)
    {
        //create WebView instance
        webViewVPAID = new BaseWebView(context);

        //configure WebView
        webViewVPAID.applySettings(context, adCampaign);

        //set layout params to WebView
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewVPAID.setLayoutParams(params);

        //add Web View to Relative Layout
        addView(webViewVPAID);

    }

    /**
     * A 48 dp spinner that is visible from creation, registered as OTHER and exposed through
     * getProgressBar.
     */
    public final void addProgressBar() {
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 48), AdUtils.dpToPx(context, 48));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);
        addView(progressBar);

        //progressbar
        subViews.put(progressBar, FriendlyObstructionPurpose.OTHER);
    }

    public ImageView getTellalinSkipButton() {
        return skipButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public HashMap<View, FriendlyObstructionPurpose> getSubViews() {
        return subViews;
    }

    public BaseWebView getWebViewVPAID() {
        return webViewVPAID;
    }
}
