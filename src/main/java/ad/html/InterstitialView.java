/*
 * Base layout for interstitial ads. It builds overlay controls (spinner, branding, replay, skip
 * text, close image, feedback) and an optional nine-patch frame drawn from files that
 * AdAssetLoader caches. It routes opened URLs by scheme to ActionHandler and tears itself down on
 * dismiss. Teardown runs in a fixed order: dismiss calls close and then release, and release
 * removes every child and then passes the old content to destroyContent. Several add methods
 * record their view in friendlyViews, and the same map is handed to FeedbackOverlay. adType
 * selects the close icon source, the branding size and whether the ad session is released.
 */
package ad.html;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.assets.IconBitmaps;
import ad.interstitial.AdViewBase;
import ad.model.AdCampaign;
import ad.player.controls.FeedbackOverlay;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import ad.util.Labels;
import ad.util.Validator;
import ad.webview.BaseWebView;
import app.actions.ActionHandler;
import app.model.PreferenceStore;
import app.moat.AdSessionManager;
import app.shake.WebViewCallback;
import graphics.NinePatchHelper;
import logging.Logger;

import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Base view for interstitial ads. Subclasses override destroyContent, close, onBackKey and
 * getSubViews. Every overlay added here is also recorded in friendlyViews as an OM friendly
 * obstruction.
 */
public class InterstitialView extends RelativeLayout {

    public AdCampaign campaign;
    public BaseWebView adContent;
    public ActionHandler actionHandler = null;
    public RelativeLayout backgroundLayout;
    /**
     * Defaults to 2. updateCloseButton uses the cached custom icon only for 2, release skips the
     * session release for 1 and 4, and addBrandingButton uses a smaller size for 5.
     */
    public int adType= 2;
    public boolean isClosed;
    public boolean pendingClose;
    public TextView skipText;
    public ImageView closeButton;
    public ProgressBar progressBar;
    public ImageView replayImage;
    public String interstitialUrl;
    public String imageUrl;
    public Context context;
    public AdViewBase adData;
    public FeedbackOverlay feedbackView;
    public HashMap<View, FriendlyObstructionPurpose> friendlyViews= new HashMap<>();
    public WebViewCallback listener;
    /**
     * isFeatureSupported matches whole entries by equals, so the check is case-sensitive; openUrl
     * applies this list only to sms and tel links.
     */
    public final List<String> supportedFeatures = Arrays.asList(
            "calendar", "inlineVideo", "storePicture", "sms", "tel", "location", "playAudio", "camera",
            "network", "shake", "tilt", "heading", "orientation", "map"
    );

    /**
     * Making the view focusable and requesting focus lets it receive key events, which
     * dispatchKeyEventPreIme needs in order to catch the back key.
     */
    public InterstitialView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        requestFocus();
    }

    /**
     * Each call adds a new centered spinner and replaces the progressBar reference.
     */
    public void showProgress(){
        progressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(p);
        addView(progressBar);
        friendlyViews.put(progressBar, FriendlyObstructionPurpose.OTHER);
    }

    /**
     * Adds the branding icon at the bottom left, 40dp square when adType is 5 and 50dp otherwise,
     * to the given layout, which must be a ViewGroup.
     */
    public void addBrandingButton(View layout) {
        ImageView brandingButton= new ImageView(context);
        brandingButton.setTag("tellalin_tag_branding_button");
        brandingButton.setId(1002);
        brandingButton.setImageBitmap(IconBitmaps.getIconFour());
        brandingButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams;
        if(adType == 5){
            layoutParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context,40),AdUtils.dpToPx(context,40));
        }else{
            layoutParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context,50),AdUtils.dpToPx(context,50));
        }
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.setMargins(AdUtils.dpToPx(context,5),AdUtils.dpToPx(context,30),0,0);
        brandingButton.setLayoutParams(layoutParams);
        ((ViewGroup)layout).addView(brandingButton);
        friendlyViews.put(brandingButton,FriendlyObstructionPurpose.OTHER);
    }

    public void destroyContent(BaseWebView adContent) {

    }

    public void loadContent(String baseUrl, String htmlContent, AdViewBase adData) {

    }

    /**
     * Returns false for native-format ads, for a missing or undecodable cached border image, for
     * unusable slice params, or for any exception. It returns true once the framed background has
     * been added.
     */
    public boolean addInterstitialFrame(RelativeLayout layout){
        try{
            if(adData != null && adData.getConfig() != null && AdFormat.NATIVE == adData.getConfig().adFormat){
                return false;
            }

            backgroundLayout = new RelativeLayout(context);
            backgroundLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            Bitmap frameImage = BitmapFactory.decodeFile(CacheFiles.getCachedFilePath(context,PreferenceStore.getInstance().getBorderImageUrl(), "TELLALIN",CacheFiles.getPiFolder()));
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // which covers the case where the border image was never downloaded.
            if(frameImage == null || !Validator.isUsable(PreferenceStore.getInstance().getFrame9SliceParams())){
                Logger.warn("Could not add Interstitial Frame");
                return false;
            }

            // nine-patch stretch insets come from the slice config as JSON
            String data = PreferenceStore.getInstance().getFrame9SliceParams();
            JSONObject json = new JSONObject(data);
            int top = json.optInt("top");
            // The JSON gives insets from each edge, and bottom and right are turned into
            // coordinates by subtracting from the image size. For a 300x200 image with top 20,
            // bottom 20, left 30 and right 30, the values become top 20, bottom 180, left 30 and
            // right 270. A missing key reads as 0.
            int bottom = frameImage.getHeight() - json.optInt("bottom");
            int left = json.optInt("left");
            int right = frameImage.getWidth() - json.optInt("right");
            NinePatchDrawable frameDrawable =  NinePatchHelper.createNinePatch(getResources(),frameImage,top,left,bottom,right,null);
            // setBackground exists only from API 16; older releases use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                backgroundLayout.setBackground(frameDrawable);
            }else {
                backgroundLayout.setBackgroundDrawable(frameDrawable);
            }
            // A bad colour string fails only this inner block, so the frame is still added.
            try {
                layout.setBackgroundColor(AdUtils.parseHexColor(PreferenceStore.getInstance().getBackgroundColor()));
                // Colours the activity content root as well, so the area outside this layout
                // matches.
                getRootView().findViewById(android.R.id.content).setBackgroundColor(AdUtils.parseHexColor(PreferenceStore.getInstance().getBackgroundColor()));
            }catch (Throwable e){
                Logger.warn("Could not parse interstitial background color" + PreferenceStore.getInstance().getBackgroundColor(),e);
            }
            // The frame is added after any existing children, so it draws above them.
            layout.addView(backgroundLayout);
            return true;
        }catch (Throwable e){
            Logger.warn("Could not add Interstitial Frame",e);
        }
        return false;
    }

    public void close(){
    };

    public HashMap<View, FriendlyObstructionPurpose> getSubViews() {
        return null;
    };

    /**
     * Applies margins from the padding JSON, in dp. A missing key gives a margin of 0, and a parse
     * failure leaves the params unchanged because setMargins runs last.
     */
    public void setFrameLayoutParams(FrameLayout.LayoutParams layoutParams){
        if(Validator.isUsable(PreferenceStore.getInstance().getPadding())){
            try {
                String data = PreferenceStore.getInstance().getPadding();
                JSONObject json = new JSONObject(data);
                int top = json.optInt("top");
                int bottom = json.optInt("bottom");
                int left = json.optInt("left");
                int right = json.optInt("right");
                layoutParams.setMargins(AdUtils.dpToPx(context, left), AdUtils.dpToPx(context, top), AdUtils.dpToPx(context, right), AdUtils.dpToPx(context, bottom));
            }catch (Throwable e){
                Logger.warn("Interstitial Margin parsing failed",e);
            }
        }
    }

    /**
     * Same logic as the FrameLayout overload, for RelativeLayout params.
     */
    public void setFrameLayoutParams(RelativeLayout.LayoutParams layoutParams){
        if(Validator.isUsable(PreferenceStore.getInstance().getPadding())){
            try {
                String data = PreferenceStore.getInstance().getPadding();
                JSONObject json = new JSONObject(data);
                int top = json.optInt("top");
                int bottom = json.optInt("bottom");
                int left = json.optInt("left");
                int right = json.optInt("right");
                layoutParams.setMargins(AdUtils.dpToPx(context, left), AdUtils.dpToPx(context, top), AdUtils.dpToPx(context, right), AdUtils.dpToPx(context, bottom));
            }catch (Throwable e){
                Logger.warn("Interstitial Margin parsing failed",e);
            }
        }
    }

    public boolean isFeatureSupported(String feature) {
        boolean support=supportedFeatures.contains(feature);
        Logger.debug("isFeatureSupported :"+feature+" "+support);
        return support;
    }

    /**
     * Builds the feedback overlay only once; release does not clear feedbackView, so later calls
     * add nothing.
     */
    public void addFeedbackLayout(View parent) {
        if (feedbackView == null) {
            Logger.debug("Add feedback layout");
            feedbackView = new FeedbackOverlay(context,friendlyViews);
            feedbackView.addInfoButton(parent,context,adType);
            feedbackView.addFeedbackView(parent,context,adType);
        }
    }

    /**
     * Decodes the URL and dispatches on its prefix. For example, "tel%3A123" decodes to "tel:123"
     * and goes to the dialer. Links with the sms or tel prefix are dropped silently when that
     * feature is unsupported and do not fall through to the browser. The browser receives the URL
     * as passed in, not the decoded one.
     */
    public void openUrl(String url) {
        try {
            String decodeUrl = URLDecoder.decode(url, "UTF-8");
            Logger.debug("JS callback open " + decodeUrl);
            if (decodeUrl.startsWith("sms") || decodeUrl.startsWith("smsto")) {
                if(isFeatureSupported("sms")){
                    actionHandler.sendSms(decodeUrl);
                }

            } else if (decodeUrl.startsWith("tel")) {
                if(isFeatureSupported("tel")){
                    actionHandler.startDialer(decodeUrl);
                }

            } else if (decodeUrl.startsWith("mailto")) {
                actionHandler.sendMail(decodeUrl);
            } else if (decodeUrl.startsWith("intent")) {
                actionHandler.handleHtmlCardAction(decodeUrl,"");
            } else if (decodeUrl.startsWith("whatsapp")) {
                actionHandler.shareWhatsApp(decodeUrl);
            } else if (decodeUrl.startsWith("share")) {
                actionHandler.shareAppChooser(decodeUrl);
            } else {
                actionHandler.openBrowser(url);
            }
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

    /**
     * The value returned here becomes the result for back-key release events in
     * dispatchKeyEventPreIme.
     */
    public boolean onBackKey() {
        return false;
    };

    /**
     * close runs first, while content and children still exist; release then clears them.
     */
    public void dismiss() {
        close();
        release();
    }

    /**
     * The replay button starts invisible, as a 30dp square at the top left.
     */
    public void addReplayButton(View layout){
        replayImage = new ImageView(context);
        replayImage.setImageBitmap(IconBitmaps.getIconNine());
        replayImage.setTag("tellalin_tag_replay_image_view");
        replayImage.setContentDescription(Labels.replayLabel);
        replayImage.setId(1015);
        replayImage.setImageBitmap(IconBitmaps.getIconNine());
        replayImage.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context,30),AdUtils.dpToPx(context,30));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.setMargins(AdUtils.dpToPx(context,5),AdUtils.dpToPx(context,5),0,0);
        replayImage.setLayoutParams(layoutParams);
        ((ViewGroup)layout).addView(replayImage);
        friendlyViews.put(replayImage,FriendlyObstructionPurpose.OTHER);
    }

    /**
     * The skip label starts invisible as a single-line label with ellipsis, 30dp tall, at the top
     * right, on a rounded overlay background.
     */
    public void addSkipText(View layout){
        skipText = new TextView(context);
        skipText.setText("Skip Message");
        skipText.setTag("tellalin_tag_skip_text");
        skipText.setEllipsize(TextUtils.TruncateAt.END);
        skipText.setSelected(true);
        skipText.setSingleLine(true);
        // The size is converted to pixels here, so the pixel unit must be passed to setTextSize.
        skipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdUtils.spToPx(context,5));
        skipText.setGravity(Gravity.CENTER);
        skipText.setVisibility(INVISIBLE);
        skipText.setTextColor(Color.parseColor("#ffffff"));
        skipText.setPadding(AdUtils.dpToPx(context,8),0,AdUtils.dpToPx(context,8),0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            skipText.setBackground(IconBitmaps.createRoundedOverlay());
        } else {
            skipText.setBackgroundDrawable(IconBitmaps.createRoundedOverlay());
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,AdUtils.dpToPx(context,30));
        layoutParams.setMargins(0,AdUtils.dpToPx(context,5),AdUtils.dpToPx(context,5),0);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipText.setLayoutParams(layoutParams);
        ((ViewGroup)layout).addView(skipText);
        friendlyViews.put(skipText,FriendlyObstructionPurpose.OTHER);

    }

    /**
     * Runs only while adContent is set and clears it at the end, so a second call does nothing.
     * The session release is skipped when adType is 1 or 4. After that, the feedback panel is
     * hidden, all children are removed and feedback is reset, and then destroyContent receives the
     * old content.
     */
    public void release(){
        if(adContent != null){
            if(1 != adType) {
                if(4 != adType) {
                    AdSessionManager.getInstance().release(campaign, adType);
                }
            }
            if(feedbackView != null && feedbackView.isFeedbackVisible()){
                feedbackView.feedbackView.setVisibility(GONE);
            }
            removeAllViews();
            if (feedbackView!=null){
                feedbackView.reset(context);
            }
            destroyContent(adContent);
            adContent = null;
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the release of the back key is intercepted; key presses and all other keys go to
        // the default dispatch.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            return onBackKey();
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void setViewable(int action){
        setVisibility(action);
    }

    /**
     * Requires feedbackView to exist already, so addFeedbackLayout must run first.
     */
    public void setupFeedback() {
        feedbackView.setupFeedbackListener(new FeedbackOverlay.FeedbackListener() {
            @Override
            public void onReportSubmitted(String gender, String age, String reason) {
                // Forwards the report to listener and then hides the feedback panel if it is still
                // present.
                listener.onFeedbackSubmitted(gender,age,reason);
                if (feedbackView!=null && feedbackView.feedbackView!=null)
                    feedbackView.feedbackView.setVisibility(GONE);
            }

            @Override
            public void onFeedbackReset() {
                // A feedback reset is reported to listener as a click on the info button.
                if (feedbackView!=null)
                    listener.onViewClicked(feedbackView.infoButton);
            }

            @Override
            public void onInfoVisibilityChanged(boolean visible) {

            }
        });
    }

    /**
     * Uses the cached custom icon, set as the background, only when adType is 2, both URLs are
     * usable, and the file exists and decodes. In every other case it sets the built-in icon as
     * the image bitmap. The early returns skip setScaleType.
     */
    public void updateCloseButton(){
        if(closeButton!=null){
            // The border URL is also required because downloadInterstitialFrames fetches the close
            // icon only after the border URL is usable.
            if (adType == 2 && Validator.isUsable(PreferenceStore.getInstance().getCloseButtonUrl()) && Validator.isUsable(PreferenceStore.getInstance().getBorderImageUrl())) {
                String filePath = CacheFiles.getCachedFilePath(context,PreferenceStore.getInstance().getCloseButtonUrl(),"TELLALIN",CacheFiles.getPiFolder());
                if(!Validator.isUsable(filePath) || !new File(filePath).exists()){
                    closeButton.setImageBitmap(IconBitmaps.getIconOne());
                    return;
                }
                Drawable drawable = Drawable.createFromPath(filePath);
                if(drawable == null){
                    closeButton.setImageBitmap(IconBitmaps.getIconOne());
                    return;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    closeButton.setBackgroundDrawable(drawable);
                }else{
                    closeButton.setBackground(drawable);
                }
            }else {
                closeButton.setImageBitmap(IconBitmaps.getIconOne());
            }
            closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

}
