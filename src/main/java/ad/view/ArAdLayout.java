// Layout an AR ad is shown in by the AR director; it keeps the slot, campaign and network of the ad and reports it displayed and closed.
package ad.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.tellalin.sdk.AdConfig;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;

public class ArAdLayout extends FrameLayout {

    public AdConfig adConfig;
    public AdCampaign adCampaign;
    public AdNetworkInfo networkInfo;

    public ArAdLayout(Context context, AdConfig adConfig, AdCampaign adCampaign, AdNetworkInfo networkInfo) {
        super(context);
        this.adConfig = adConfig;
        this.adCampaign = adCampaign;
        this.networkInfo = networkInfo;
        // The layout fills its parent.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The director attaching the layout means the ad is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attach and detach can happen more than once if the view is re-parented, and each time
        // the ad is reported again.
        AdManager.getInstance().getDelegateHelperField().adDisplayed(adConfig, networkInfo);
    }

    /**
     * Taking the layout off the screen closes the ad.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // super runs first, then the close is reported for the same config and network that were
        // reported as displayed.
        AdManager.getInstance().onAdClosed(adConfig, networkInfo, false);
    }
}
