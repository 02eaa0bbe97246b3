package com.ellevex.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ad.analytics.AdManager;
import ad.player.controls.BasePlayerLayout;
import ad.player.controls.FeedbackOverlay;
import ad.player.controls.PlayerControlsLayout;
import ad.util.AdUtils;
import ad.config.AdNetworkInfo;
import ad.fragment.AdFragment;
import ad.interstitial.HtmlCardView;
import ad.interstitial.ImageCardView;
import ad.interstitial.PlayerCallback;
import ad.model.AdCampaign;
import ad.model.VideoAd;
import ad.util.ApiConfig;
import ad.util.DeviceInfo;
import app.video.VideoPlayerView;

/**
 * Full-screen video ads run from the example app against the ad server stand-in: playback, controls, reward, cards,
 * icons, close and a media file that cannot play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExampleLauncher.PlayerShadow.class, ExampleLauncher.PageShadow.class})
public class VideoAdJobsTest {

    private ExampleActivity app;

    @Before
    public void startServerAndApp() throws Exception {
        ApiConfig.setServer(SdkJobsTest.startStandIn());
        // Cleared before the app starts, so no networks built with an earlier test's app start
        // activities here.
        forgetNetworks();
        app = ExampleLauncher.startExample();
        ExampleLauncher.runJob(app, "init", "", "example-app");
    }

    /** A fresh app process holds no networks made with another test's app (they start its activities). */
    @After
    public void forgetNetworks() {
        AdManager.getInstance().adNetworks = null;
    }

    private void run(String screen, String... jobs) throws Exception {
        for (String job : jobs) {
            ExampleLauncher.runJob(app, job, screen, "example-app");
        }
    }

    private void assertPrinted(String line) {
        assertTrue(app.output.toString(), app.output.indexOf(line) >= 0);
    }

    private static void assertSent(String... paths) throws Exception {
        String requests = SdkJobsTest.requests();
        for (String path : paths) {
            assertTrue(path, requests.contains("GET " + path));
        }
    }

    @Test
    public void playingFiresTheTrackersWithTheirMacrosAndShowsTheCountdown() throws Exception {
        // The countdown is found by its tag in the ad screen's window.
        run("rewarded", "cache", "open");
        View countdown = ExampleLauncher.adScreen.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_incent_text");
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertTrue(((android.widget.TextView) countdown).getText().toString().endsWith("seconds for your reward !"));
        run("rewarded", "pause");
        VideoPlayerView player = (VideoPlayerView) ExampleLauncher.views(ExampleLauncher.adScreen.get().getWindow().getDecorView())
                .stream().filter(v -> v instanceof VideoPlayerView).findFirst().get();
        // While paused, the player still observes the system volume setting.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).contains(player.volumeObserver));
        run("rewarded", "end");
        // played to its end, the player no longer follows the volume
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).contains(player.volumeObserver));
        run("rewarded", "close");
        assertSent("/t/impression", "/t/creativeView", "/t/start", "/t/firstQuartile", "/t/midpoint", "/t/thirdQuartile", "/t/complete");
        // The trackers for this ad carry macros filled with the asset URL and the fullscreen
        // state.
        run("cards", "cache", "open", "end", "close");
        assertTrue(SdkJobsTest.requests().contains("asset=http://127.0.0.1:"));
        assertTrue(SdkJobsTest.requests().contains("state=fullscreen"));
    }

    @Test
    public void controlsMuteClickAndSkip_aRewardedSkipAsksFirst() throws Exception {
        run("video", "cache", "open", "mute", "unmute", "pause", "click", "watch", "skip");
        assertSent("/t/mute", "/t/unmute", "/t/pause", "/t/click", "/t/skip", "/t/close");
        assertPrinted("adClicked(video)");
        assertPrinted("started: android.intent.action.VIEW " + SdkJobsTest.startStandIn().replaceAll("/$", "") + "/landing");
        assertPrinted("adClosed(video, false)");
        // A skip on a video that is not rewarded closes it without asking.
        assertFalse(app.output.toString().contains("dialog:"));
        run("rewarded", "cache", "open", "watch", "skip");
        assertPrinted("dialog: Skipping this ad will earn you NO rewards");
        assertPrinted("adClosed(rewarded, false)");
    }

    @Test
    public void aRewardedAdPlayedToTheEndIsGratifiedWithItsAmount_skippedItIsNot() throws Exception {
        run("cards", "cache");
        // Caching reports the reward amount, 5.0, with an empty message.
        assertPrinted("adCachingResult(cards, true, 5.0, )");
        run("cards", "open", "end", "end", "close");
        assertPrinted("adGratified(cards, 5.0)");
        assertPrinted("adClosed(cards, true)");
        assertSent("/t/gratification");
        // Cleared so the absence of adGratified below applies only to the skipped run.
        app.output.setLength(0);
        run("cards", "cache", "open", "watch", "watch", "skip");
        assertPrinted("adClosed(cards, false)");
        assertFalse(app.output.toString().contains("adGratified"));
    }

    @Test
    public void startAndEndCardsShowWithTheirTrackersAndTheEndCardReplays() throws Exception {
        run("cards", "cache", "open", "card");
        assertSent("/t/startcard_view", "/t/startcard_click");
        assertPrinted("started: android.intent.action.VIEW " + SdkJobsTest.startStandIn().replaceAll("/$", "") + "/landing?ad=standin-cards&from=startcard");
        // The urls job reads its end-card click URL from this property. It is cleared afterwards
        // so later tests do not see it.
        System.setProperty("urls", SdkJobsTest.startStandIn() + "landing?ad=standin-cards&from=endcard");
        run("cards", "end", "urls", "replay");
        System.clearProperty("urls");
        assertSent("/t/endcard_view", "/t/endcard_click", "/t/replay");
        // Replay brings the player container back after the end card.
        assertNotNull(ExampleLauncher.adScreen.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_player_container_ad"));
        run("cards", "end", "close");
    }

    @Test
    public void playerControlsKeepTheirTextSizeRowPlaceAndInfoTap_atDensity2() {
        // xhdpi has density 2, so 8 sp is about 16 px at font scale 1. The asserts allow 0.5 px.
        RuntimeEnvironment.setQualifiers("xhdpi");
        Context context = RuntimeEnvironment.getApplication();
        PlayerControlsLayout controls = new PlayerControlsLayout(context);
        assertEquals(AdUtils.spToPx(context, 8), controls.getTellalinSkipText().getTextSize(), 0.5f);
        assertEquals(AdUtils.spToPx(context, 8), controls.getTellalinClickThroughView().getTextSize(), 0.5f);
        RelativeLayout.LayoutParams row = (RelativeLayout.LayoutParams) controls.getTellalinVideoAction().getLayoutParams();
        // Resolving the layout direction as left to right makes getRule answer for RIGHT_OF and
        // LEFT_OF as set.
        row.resolveLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        assertEquals(controls.getTellalinBrandingButton().getId(), row.getRule(RelativeLayout.RIGHT_OF));
        assertEquals(controls.getTellalinClickThroughView().getId(), row.getRule(RelativeLayout.LEFT_OF));
        // The info button tapped with no feedback view added shows nothing.
        boolean[] shown = {true};
        controls.feedbackOverlay.setupFeedbackListener(new FeedbackOverlay.FeedbackListener() {
            public void onReportSubmitted(String gender, String age, String reason) { }
            public void onFeedbackReset() { }
            public void onInfoVisibilityChanged(boolean visible) { shown[0] = visible; }
        });
        controls.feedbackOverlay.infoButton.performClick();
        assertFalse(shown[0]);
    }

    @Test
    public void playerSlidesOutAgainAfterASlideOutEnds_andSetScaleKeepsItsHeight() {
        Context context = RuntimeEnvironment.getApplication();
        BasePlayerLayout player = new BasePlayerLayout(context);
        View first = new View(context), second = new View(context);
        player.hideWithSlideOut(first);
        Animation slide = first.getAnimation();
        // Driving the animation from 0 to 1000 ms runs it to its end, which sets the view to GONE.
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(1000, new Transformation());
        assertEquals(View.GONE, first.getVisibility());
        // A second slide-out must still start after the first one ended.
        player.hideWithSlideOut(second);
        assertNotNull(second.getAnimation());
        player.setScale(1.5f, true);
        // The player height is the smaller screen side divided by the scale, e.g. 480 × 800 at 1.5
        // gives 320.
        String[] screen = DeviceInfo.getScreenResolution().split("X");
        int smaller = Math.min(Integer.parseInt(screen[0]), Integer.parseInt(screen[1]));
        assertEquals((int) (smaller / 1.5f), player.playerView.getLayoutParams().height);
    }

    @Test
    public void cardViewsKeepTheirOwnCard_andACardTheCampaignLacksClosesItsView() throws Exception {
        run("video", "cache", "open");
        Activity ad = ExampleLauncher.adScreen.get();
        // The ad screen's intent extras give the campaign, config and network info that the cards
        // are built from.
        AdCampaign campaign = (AdCampaign) ad.getIntent().getSerializableExtra("AD_CAMPAIGN");
        AdConfig config = (AdConfig) ad.getIntent().getSerializableExtra("AD_CONFIG");
        AdNetworkInfo info = (AdNetworkInfo) ad.getIntent().getSerializableExtra("AD_NETWORK_INFO");
        int[] closed = new int[1];
        PlayerCallback listener = new PlayerCallback() {
            public void onAdShown() { }
            public void onPlaybackFailed() { }
            public void onPlaybackState(boolean error, boolean endCard) { closed[0]++; }
        };
        // Position 2 is the end card and position 1 the start card. loadCard must keep the card of
        // its own position.
        HtmlCardView endCard = new HtmlCardView(ad, 2, listener, campaign, info, config);
        HtmlCardView startCard = new HtmlCardView(ad, 1, listener, campaign, info, config);
        endCard.loadCard();
        assertEquals(2, endCard.currentCard.getPosition());
        // This campaign has no HTML start card, so showing one closes its view through
        // onPlaybackState.
        startCard.createView();
        startCard.showCard();
        assertTrue(closed[0] > 0);
        closed[0] = 0;
        ImageCardView imageStartCard = new ImageCardView(ad, true, listener, campaign, info, config);
        imageStartCard.createView();
        imageStartCard.showCard();
        // A missing image start card closes its view exactly once.
        assertEquals(1, closed[0]);
        // Ends the ad, so the next test starts with no ad screen open.
        run("video", "watch", "close");
    }

    @Test
    public void anAdWhoseCampaignHasNoOverlayListCloses() throws Exception {
        run("video", "cache", "open");
        // With its resources set to null, the ad has no overlay list and must still close.
        AdFragment fragment = (AdFragment) ((TellalinAdActivity) ExampleLauncher.adScreen.get()).fragment;
        ((VideoAd) fragment.adPresenter.adModel).setResources(null);
        run("video", "watch", "close");
        assertPrinted("adClosed(video, false)");
    }

    @Test
    public void iconsShowAtTheirOffsetWithTheirViewTrackerAndTheOverlayIsLaidOverThePlayer() throws Exception {
        run("icons", "cache", "open", "watch");
        assertSent("/t/icon_view");
        // The overlay is looked up by its fixed view id and must be visible over the player.
        View overlay = ExampleLauncher.adScreen.get().findViewById(ApiConfig.OVERLAY_VIEW_ID);
        assertNotNull(overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        run("icons", "close");
    }

    @Test
    public void aJsonVideoOfferPlaysInThePlayerWithItsTrackersAndClick() throws Exception {
        run("json_video", "cache", "open", "click", "watch", "end", "close");
        assertPrinted("adDisplayedResult(json_video, true, )");
        assertPrinted("adClicked(json_video)");
        // Here the server URL keeps its trailing slash, so "landing" is appended directly.
        assertPrinted("started: android.intent.action.VIEW " + SdkJobsTest.startStandIn() + "landing?ad=standin-json-1");
        assertPrinted("adClosed(json_video, true)");
        for (String tracker : new String[]{"impression", "start", "firstQuartile", "complete", "click", "endcard_view"}) {
            assertSent("/t/" + tracker + "\nquery: ad=standin-json-1");
        }
    }

    @Test
    public void aMediaFileThatCannotPlayEndsInAdFailedToShow() throws Exception {
        run("badmedia", "cache", "open");
        // A media file that cannot play fails the display, never reports a close, and fires the
        // error tracker.
        assertPrinted("adDisplayedResult(badmedia, false, error showing ad");
        assertFalse(app.output.toString().contains("adClosed(badmedia"));
        assertSent("/t/error");
    }
}
