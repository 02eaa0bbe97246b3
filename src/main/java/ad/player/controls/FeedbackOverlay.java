/*
 * Manages an info button and a feedback pop-up built on FeedbackWebView, adding both to a card
 * holder view that the caller supplies. Each view is recorded in a friendly-obstruction map shared
 * with the caller. addInfoButton creates the button, and setupFeedbackListener must follow it to
 * attach the click handler; each click toggles the pop-up and reports the new visibility.
 * showFeedback creates the pop-up only for type 3. Submissions and closes in the web view are
 * passed to the FeedbackListener, and reset tears the pop-up down, after which the visibility
 * methods do nothing.
 */
package ad.player.controls;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;

import ad.assets.IconBitmaps;
import ad.util.AdUtils;
import ad.util.Labels;
import ad.webview.FeedbackWebView;
import logging.Logger;

import java.util.HashMap;

/**
 * Feedback overlay view
 * Holds the info button and the feedback pop-up
 */
public class FeedbackOverlay extends RelativeLayout  implements FeedbackWebView.OnReportSubmitListener{


    /**
     * Callbacks to the owner: a submitted report with its three fields, a closed pop-up, and each
     * change of pop-up visibility after a button click.
     */
    public interface FeedbackListener{
        void onReportSubmitted(String gender, String age, String reason);
        void onFeedbackReset();
        void onInfoVisibilityChanged(boolean isFeedbackVisible);
    }

    public ImageView infoButton;
    public HashMap<View,FriendlyObstructionPurpose> subViews = new HashMap<>();
    public FeedbackWebView feedbackView;
    public RelativeLayout feedbackContainer;
    public FeedbackListener listener;

    /**
     * Keeps the caller's map itself, so every view registered here also appears in the caller's
     * map.
     */
    public FeedbackOverlay(Context context, HashMap<View,FriendlyObstructionPurpose> subViews) {
        super(context);
        this.subViews = subViews;
    }

    public void setElementVisibility(String tag,int visibility) {
        // Both tags are ignored while there is no pop-up or it has been closed, and that includes
        // the info button's own visibility.
        if(feedbackView == null || feedbackView.closed)
            return;
        switch (tag) {
            case  "tellalin_tag_info_pop_up":

                // VISIBLE tints the info button with semi-transparent white and GONE clears the
                // tint. Any other value, such as INVISIBLE, breaks out and leaves the pop-up as it
                // is. Tags other than the two below are ignored.
                if( visibility == View.VISIBLE ) {
                    int color = Color.parseColor("#50ffffff");
                    infoButton.setColorFilter(color);
                }
                else if( visibility != View.GONE )
                    break;
                else
                    infoButton.setColorFilter(0);
                feedbackView.setVisibility(visibility);
                break;
            case  "tellalin_tag_trigger_info_button":
                infoButton.setVisibility( visibility );
                break;
        }
    }

    /**
     * A closed pop-up counts as hidden even if its view is still VISIBLE.
     */
    public boolean isFeedbackVisible(){
        if(feedbackView !=null && feedbackView.closed)
            return false;
    	return feedbackView != null && feedbackView.getVisibility() == View.VISIBLE;

    }

    /**
     * cardHolderView must be a ViewGroup. The pop-up starts GONE at the bottom of its own
     * container, and both are registered in subViews.
     */
    public void addFeedbackView(View cardHolderView, Context context, int type) {
        feedbackContainer = new RelativeLayout(context);
        feedbackView = new FeedbackWebView(context);
        feedbackView.applySettings(context, null);
        feedbackView.setOnReportSubmitListener(this);
        feedbackView.setTag("tellalin_tag_info_pop_up");
        feedbackView.setVisibility(GONE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        feedbackView.setLayoutParams(lp);
        feedbackContainer.addView(feedbackView);
        subViews.put(feedbackView,FriendlyObstructionPurpose.OTHER);
        ((ViewGroup) cardHolderView).addView(feedbackContainer);
        subViews.put(feedbackContainer, FriendlyObstructionPurpose.OTHER);
    }

    public void onInfoButtonClick(View view){
        // Starts as GONE, so a click while the pop-up is showing hides it; only a hidden pop-up is
        // switched to VISIBLE. Views without the trigger tag are ignored.
        int visibility = View.GONE;
        if(feedbackView == null || feedbackView.closed)
            return;
        String tag = (String)view.getTag();
        if ("tellalin_tag_trigger_info_button".equals(tag)) {
            if (!isFeedbackVisible()) {
                // Brings the container above its siblings. Below API 19 this overlay also requests
                // a layout and a redraw, and a failure there is only logged.
                feedbackContainer.bringToFront();
                try {
                    int currentapiVersion = Build.VERSION.SDK_INT;
                    if (currentapiVersion < Build.VERSION_CODES.KITKAT){
                        requestLayout();
                        invalidate();
                    }
                }catch (Throwable e){
                    Logger.logWarning( "Could not bring feedback to front");
                }
                visibility = View.VISIBLE;
            }
            setElementVisibility("tellalin_tag_info_pop_up", visibility);

        }
    }

    public void reset(Context context){
        // The container is dropped first, then all children, and then the web view is destroyed
        // and nulled so that later calls return early.
        removeFeedback(context);
        removeAllViews();
        if(feedbackView!=null){
            Logger.log("Feedabck:destroyWebview");
            feedbackView.destroyWebView();
            feedbackView = null;
        }

    }
    public void removeFeedback(Context context){
        try{
            if(feedbackContainer!=null){
                removeView(feedbackContainer);
                feedbackContainer = null;
            }
        }catch (Throwable e){
            Logger.logException(e);
        }
    }
    /**
     * Also gives this overlay its own top-left layout params, with margins of 5, 5, 0 and 5.
     */
    public void addInfoButton(View cardHolderView, Context context, int type){

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(AdUtils.dpToPx(context, 5),  AdUtils.dpToPx(context,5), 0, AdUtils.dpToPx(context,5));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        setLayoutParams(lp);

        infoButton = new ImageView(context);
        infoButton.setId( 1006 );
        infoButton.setTag( "tellalin_tag_trigger_info_button" );
        infoButton.setContentDescription( Labels.INFO_DESCRIPTION );
        infoButton.setImageBitmap( IconBitmaps.getIconFive() );
        infoButton.setVisibility( GONE );

        lp = new RelativeLayout.LayoutParams( AdUtils.dpToPx(context,30) , AdUtils.dpToPx(context,30));
        // Type 5 on a holder at most 50 tall gets a 15 by 15 button instead of 30 by 30; for
        // example, a 40-tall holder gets the small button. getHeight returns 0 before layout, so a
        // type 5 holder that has not been laid out also gets the small button.
        if( type == 5 && cardHolderView.getHeight() <= AdUtils.dpToPx(context,50))
            lp = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context,15), AdUtils.dpToPx(context,15));

        lp.setMargins(AdUtils.dpToPx(context, 5),  AdUtils.dpToPx(context,5), 0, AdUtils.dpToPx(context,5));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoButton.setLayoutParams( lp );

        ((ViewGroup) cardHolderView).addView( infoButton );
        subViews.put(infoButton,FriendlyObstructionPurpose.OTHER);
    }

    public void showFeedback(View adView, View cardHolderView, Context context, int type, boolean startPopup){

        // Only type 3 shows feedback. Any earlier container is removed from where it was added and
        // its web view destroyed, and a new one is added to adView instead.
        if(type == 3) {
            if(feedbackContainer !=null) {
                ((ViewGroup) feedbackContainer.getParent()).removeView( feedbackContainer );
                feedbackView.destroyWebView();
            }
            addFeedbackView( adView, context,type );
            // startPopup opens the new pop-up at once instead of waiting for an info button click.
            if(startPopup)
                setElementVisibility("tellalin_tag_info_pop_up",View.VISIBLE );
        }
    }

    public void setupFeedbackListener(final FeedbackListener listener){
        this.listener = listener;
        // With no info button yet, the listener is stored but no click handler is attached.
        if(infoButton!=null)
            infoButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInfoButtonClick(infoButton);
                    // Reported after the toggle, so the listener receives the state that the click
                    // produced.
                    if(listener!=null)
                        listener.onInfoVisibilityChanged( isFeedbackVisible() );
                }
            } );
    }

    @Override
    public void onSubmit(String gender, String age, String reason) {
        if(listener!=null)
            listener.onReportSubmitted(gender, age, reason );
    }

    @Override
    public void onClose() {
        if(listener!=null)
            listener.onFeedbackReset( );
    }
}
