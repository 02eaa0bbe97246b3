// The full-screen Activity that shows one ad: its start card, the ad itself, then its end card.
package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.fragment.AdFragment;
import ad.fragment.CardFragment;
import ad.fragment.ImaFragment;
import ad.fragment.MediaFragment;
import ad.fragment.MraidFragment;
import ad.fragment.VpaidFragment;
import ad.model.AdCampaign;
import ad.model.DirectCampaign;
import ad.model.MraidCampaign;
import ad.types.AdType;
import ad.util.AdUtils;
import ad.util.CardProcessor;
import app.moat.AdSessionManager;
import logging.Logger;

/**
 * Started by TellalinAdNetwork (and relaunched for a replay) with the extras AD_CAMPAIGN,
 * AD_CONFIG and AD_NETWORK_INFO. Shows one fragment at a time and moves on when the fragment
 * reports its outcome through onShown(type), onEnded(type, flag, completed) and onFailed(type).
 */
public class TellalinAdActivity extends Activity {

    /**
     * Host flags read by the views: isHybridWall marks a hybrid wall host (HTML cards keyed per
     * card, offline start); with showPlayImage too, the controls move down and the play image shows.
     * This Activity leaves both false.
     */
    public boolean isHybridWall, showPlayImage;

    /**
     * Read from the intent extras by start and replaced on each replay.
     */
    public AdCampaign campaign;
    public AdConfig adConfig;
    public AdNetworkInfo networkInfo;

    /**
     * Id of the container that every fragment is put into; it is generated in onCreate.
     */
    public int containerId;
    public Fragment fragment;
    /**
     * The step being shown: start card, ad or end card. Callbacks for any other step are stale and
     * ignored.
     */
    public AdType current;
    /**
     * finished is set by closed or failed and blocks further fragment callbacks until start runs
     * again.
     */
    public boolean finished, prematurelyClosed, displayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout container = new FrameLayout(this);
        // The container is built in code rather than from a layout, so a generated id lets the
        // fragment transactions find it.
        containerId = View.generateViewId();
        container.setId(containerId);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);
        start(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A replay relaunches this Activity with the same campaign.
        super.onNewIntent(intent);
        // setIntent makes getIntent return the replay intent from now on.
        setIntent(intent);
        start(intent);
    }

    public final void start(Intent intent) {
        // Reset so that a replay starts with fresh outcome flags.
        finished = false;
        prematurelyClosed = false;
        campaign = (AdCampaign) intent.getSerializableExtra("AD_CAMPAIGN");
        adConfig = (AdConfig) intent.getSerializableExtra("AD_CONFIG");
        networkInfo = (AdNetworkInfo) intent.getSerializableExtra("AD_NETWORK_INFO");
        // Missing extras end the activity at once; with no AdConfig, no delegate is told.
        if (campaign == null || adConfig == null) {
            failed("no campaign to show");
            return;
        }
        // A replay (hasEndCard) goes straight to the ad.
        if (!campaign.hasEndCard && CardProcessor.hasCardAt(campaign, 1)) {
            showCard(true);
        } else {
            showAd();
        }
    }

    /**
     * Picks the fragment that fits the campaign: VPAID, HTML interstitial, IMA, 360 video or video.
     */
    public final void showAd() {
        // current is set before the fragment exists, so its first callback already matches.
        current = AdType.AD_TYPE_TELLALIN;
        // One viewability session (OMID and Moat) per ad shown.
        AdSessionManager.getInstance().onAdState(campaign, this, 3);
        Fragment f;
        Bundle args = arguments();
        if (campaign instanceof DirectCampaign) {
            f = new VpaidFragment();
        } else if (isHtmlAd()) {
            args.putBoolean("is_mraid_ad_type_card", false);
            f = new MraidFragment();
        } else if (campaign.isEndCardEnabled()) {
            // isEndCardEnabled is the IMA flag
            f = new ImaFragment();
        } else if (campaign.isRewardable()) {
            // isRewardable is the 360 video flag
            f = new MediaFragment();
        } else {
            f = new AdFragment();
        }
        show(f, args);
    }

    /**
     * Shows the card at position 1 (start) or 2 (end): type 1 is an image card, any other an HTML card.
     */
    public final void showCard(boolean start) {
        current = start ? AdType.AD_TYPE_START_CARD : AdType.AD_TYPE_END_CARD;
        Bundle args = arguments();
        args.putBoolean("is_card_type_start", start);
        Fragment f;
        if (1 == campaign.getAssetAt(start ? 1 : 2).getType()) {
            f = new CardFragment();
        } else {
            args.putBoolean("is_mraid_ad_type_card", true);
            f = new MraidFragment();
        }
        show(f, args);
    }

    /**
     * An MRAID campaign with interstitial markup; a JSON offer without it is a video.
     */
    public final boolean isHtmlAd() {
        return campaign instanceof MraidCampaign && AdUtils.isValidString(campaign.getHeadline(this));
    }

    public final Bundle arguments() {
        Bundle args = new Bundle();
        // Every fragment gets the same three objects under the same keys as the intent extras.
        args.putSerializable("AD_CAMPAIGN", campaign);
        args.putSerializable("AD_CONFIG", adConfig);
        args.putSerializable("AD_NETWORK_INFO", networkInfo);
        return args;
    }

    public final void show(Fragment f, Bundle args) {
        try {
            f.setArguments(args);
            fragment = f;
            // commitAllowingStateLoss lets the swap happen even after the state was saved, when
            // commit would throw; the change may then be lost if the activity is restored.
            getFragmentManager().beginTransaction()
                    .replace(containerId, f)
                    .commitAllowingStateLoss();
        } catch (Throwable t) {
            // Any failure while swapping ends the ad as failed to show.
            Logger.logException(t);
            failed(t.getMessage());
        }
    }

    /**
     * The ad or a card is shown. The HTML interstitial reports its display itself.
     */
    public void onShown(AdType type) {
        // Ignored once the activity has finished, and when a replaced fragment reports late.
        if (finished || type != current) return;
        // Cards do not count as the ad being displayed.
        if (type == AdType.AD_TYPE_TELLALIN && !isHtmlAd()) {
            displayed = true;
            AdManager.getInstance().getDelegateHelperField().adDisplayed(adConfig, networkInfo);
        }
    }

    /**
     * The ad or a card ended. The second flag tells that the ad ran to its end; then the end card
     * follows if there is one. The first flag is the fragment's own and does not change the order.
     */
    public void onEnded(AdType type, boolean flag, boolean completed) {
        if (finished || type != current) return;
        if (type == AdType.AD_TYPE_START_CARD) {
            showAd();
        } else if (type == AdType.AD_TYPE_TELLALIN) {
            // Set from the ad only; cards leave it unchanged, so closing an end card reports the
            // ad's own outcome.
            prematurelyClosed = !completed;
            // A video that ends before it was displayed (its media could not play) failed to show.
            if (!displayed && fragment instanceof AdFragment && !completed) {
                failed("error showing ad: " + adConfig.toStringForLog());
            } else if (completed && CardProcessor.hasCardAt(campaign, 2)) {
                showCard(false);
            } else {
                closed();
            }
        } else {
            // Only the end card reaches here, so the activity closes.
            closed();
        }
    }

    /**
     * The ad failed to play.
     */
    public void onFailed(AdType type) {
        if (finished || type != current) return;
        failed("error showing ad: " + adConfig.toStringForLog());
    }

    public final void closed() {
        // Set before the delegate call, so any fragment callback arriving during it is ignored.
        finished = true;
        // The delegates and mediation adapters read this flag as "the ad ran to its end".
        AdManager.getInstance().onAdClosed(adConfig, networkInfo, !prematurelyClosed);
        finish();
    }

    public final void failed(String error) {
        finished = true;
        // With no AdConfig there is no delegate key to report to.
        if (adConfig != null) {
            AdManager.getInstance().onAdFailedToShow(adConfig, error, networkInfo);
        }
        finish();
    }

    /**
     * super is not called, so back never finishes the activity directly; it ends through closed or
     * failed once the fragment reports.
     */
    @Override
    public void onBackPressed() {
        // The fragment decides: the video applies its skip rules, the others close.
        if (fragment instanceof AdFragment) {
            ((AdFragment) fragment).adPresenter.onBackPressed();
        } else if (fragment instanceof MediaFragment) {
            ((MediaFragment) fragment).release();
        } else if (fragment instanceof VpaidFragment) {
            ((VpaidFragment) fragment).release();
        } else if (fragment instanceof CardFragment) {
            ((CardFragment) fragment).release();
        } else if (fragment instanceof MraidFragment) {
            ((MraidFragment) fragment).release();
        } else if (fragment instanceof ImaFragment) {
            ((ImaFragment) fragment).closeAd(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first, then the MRAID fragment gets the result; other fragments are not told.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragment instanceof MraidFragment) {
            ((MraidFragment) fragment).onPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
