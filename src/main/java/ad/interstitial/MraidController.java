/*
 * Drives one interstitial ad view and relays its events to an AdEventListener. getView lazily
 * builds either a plain web view, for creatives typed "NON_MRAID" in any letter case, or an MRAID
 * layout; startAd then loads HTML into it and registers a connectivity receiver. When an MRAID
 * view reports loaded, onLoaded fires its ready event and starts the shake detector and location
 * updates, whose callbacks push heading, shake, tilt, location and network changes into that
 * layout. getView must run before startAd, or nothing is loaded; unregisterSensors, also reached
 * through onClosed, stops the sensors and the receiver.
 */
package ad.interstitial;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

import ad.html.AdCallback;
import ad.html.AdEventListener;
import ad.html.InterstitialView;
import ad.model.AdCampaign;
import ad.player.controls.WebAdView;
import ad.util.DeviceInfo;
import app.shake.ConnectivityReceiver;
import app.shake.ShakeDetector;
import app.shake.WebViewCallback;
import app.task.HtmlTask;
import logging.Logger;

public class MraidController implements AdCallback {

    /**
     * Built lazily by getView and read by every callback; it stays null while viewDetached is
     * true, and onClosed clears it when a listener is set.
     */
    public InterstitialView view;
    public ShakeDetector sensorHelper = new ShakeDetector();
    public boolean viewDetached;
    public final boolean closeEnabled;
    public int placementType;
    public AdCampaign adModel;
    public AbstractAdView adView;
    public Context context;
    /**
     * Created and registered once by startAd; unregisterSensors always sets it back to null, so a
     * later startAd registers a fresh receiver.
     */
    public ConnectivityReceiver connectivityReceiver;
    public AdEventListener eventListener;

    public MraidController(AdCampaign adModel, Context context, boolean showCloseButton, int placementType) {
        this.context = context;
        this.placementType = placementType;
        this.adModel = adModel;
        this.closeEnabled = showCloseButton;
    }

    /**
     * Setting isViewDetached to true makes getView return null, so startAd loads nothing.
     */
    public MraidController(AdCampaign adModel, Context context, boolean showCloseButton, boolean isViewDetached, String tag, int placementType) {
        this.context = context;
        this.placementType = placementType;
        this.adModel = adModel;
        this.closeEnabled = showCloseButton;
        this.viewDetached = isViewDetached;
    }

    /**
     * Stops what registerSensors and startAd may have started: the shake detector if it runs,
     * location updates only when location is usable and active, and the connectivity receiver.
     * Android throws when a receiver that is not registered is unregistered; that is caught and
     * logged, and the finally block nulls the field either way.
     */
    public void unregisterSensors() {
        if (sensorHelper.isRunning())
            sensorHelper.stop();

        if (DeviceInfo.canUseLocation(context.getApplicationContext()) && DeviceInfo.hasActiveLocation()) {
            DeviceInfo.stopLocationUpdates(context.getApplicationContext());
        }
        try {
            if (connectivityReceiver != null) {
                // unregister broadcast
                context.unregisterReceiver(connectivityReceiver);
            }
        } catch (Throwable t) {
            Logger.error("Local Broadcast not available");
        } finally {
            connectivityReceiver = null;
        }
    }

    public View getView() {
        // Repeated calls return the same instance. Example: creative type "non_mraid" builds a
        // WebAdView whose JsBridge forwards its callbacks here, while "MRAID" or a null type
        // builds the MRAID layout, which takes this controller directly.
        if (view == null && !viewDetached) {
            if ("NON_MRAID".equalsIgnoreCase(adModel.getCreativeType())) {
                view = new WebAdView(context, this.closeEnabled, placementType, new JsBridge());
            } else {
                view = new TellalinMRAIDViewLayout(context, this.closeEnabled, placementType, this);
            }
        }
        return view;
    }

    public final void registerSensors() {
        // Reached from onLoaded only for MRAID creatives, as the view is cast to the MRAID layout.
        // The layout gets the detector's current heading at once, and the last known location, if
        // any, before any update arrives.
        Context appContext = context.getApplicationContext();
        if (sensorHelper.isAccelerometerAvailable(appContext)) {
            sensorHelper.start(appContext, this);
            ((TellalinMRAIDViewLayout) view).fireHeadingEvent(sensorHelper.orientation[0]);
        }
        if (DeviceInfo.canUseLocation(appContext)) {
            DeviceInfo.startLocationUpdates(appContext, this);
            Location location = DeviceInfo.fetchLastLocation(appContext);
            if (location != null && view != null) {
                ((TellalinMRAIDViewLayout) view).setCurrentLocation(location);
            }
        }
    }

    public void startAd(String html, String baseUrl, AbstractAdView adView) {
        // adView is stored before loading so that onLoaded and onFeedbackSubmitted can read it
        // once the view reports back.
        this.adView = adView;
        if (this.view != null)
            view.loadContent(baseUrl, html, adView);

        // Registers for connectivity and Wi-Fi state broadcasts on the first call only; if
        // registration throws, the error is logged and the receiver object is kept.
        if (connectivityReceiver == null) {

            connectivityReceiver = new ConnectivityReceiver(this);

            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                context.registerReceiver(connectivityReceiver, intentFilter);
            } catch (Throwable t) {
                Logger.error("Local Broadcast not available");
            }
        }
    }

    @Override
    public void onCollapsed() {

    }

    @Override
    public void onExpanded() {

    }

    /**
     * Reached directly, through JsBridge, and after an accepted feedback report. The view is
     * released first; the reference is dropped and onCardClosed reported only when a listener is
     * set.
     */
    @Override
    public void onClosed() {
        Logger.debug("mraidViewClose");
        unregisterSensors();
        if (view != null)
            view.release();
        if (view != null && eventListener != null) {
            view = null;
            eventListener.onCardClosed();
        }
    }

    @Override
    public void onLoaded() {
        Logger.debug("InterstitialLoaded");
        // Plain web-view creatives skip the ready event and the sensors.
        if (!"NON_MRAID".equalsIgnoreCase(adModel.getCreativeType())) {
            ((TellalinMRAIDViewLayout) view).fireReadyEvent();
            registerSensors();
        }

        // For placement types 2 and 3 the info button is shown, with feedback set up, only when
        // adView allows the feedback icon; with no adView, or when it declines, the button is
        // hidden.
        if (placementType == 2 || placementType == 3) {
            int visibility = View.GONE;
            if (adView != null && adView.shouldShowFeedbackIcon()) {
                view.setupFeedback();
                visibility = View.VISIBLE;
            }
            setViewProperty("tellalin_tag_trigger_info_button", visibility);
        }
        if (eventListener != null) {
            eventListener.onCardShown();
        }
    }

    @Override
    public void onLoadFailed(String error) {
    }

    // fetches the html and starts the ad with it
    public void fetchContent(final String url, final String baseUrl, final AbstractAdView adView) {
        // A fetch failure is logged and reported to the listener as onCardClosed; any throwable
        // from startAd is logged, not rethrown.
        HtmlTask asyncTask = new HtmlTask(context.getApplicationContext(), url, new HtmlTask.HtmlResultListener() {
            @Override
            public void onFailure(String error) {
                Logger.info(error);
                if (eventListener != null) {
                    eventListener.onCardClosed();
                }
            }

            @Override
            public void onSuccess(String html) {
                try {
                    startAd(html, baseUrl, adView);
                } catch (Throwable t) {
                    Logger.printStackTrace(t);
                }
            }
        });
        asyncTask.runSerial();
    }

    public static AdEventListener getEventListener(MraidController controller){
        return controller.eventListener;
    }

    /**
     * Only dismisses the view; sensors and the receiver keep running until unregisterSensors.
     */
    public void pauseAd() {
        if (view != null) {
            view.dismiss();
        }
    }

    @Override
    public void onNetworkChanged() {
        // Only the MRAID layout receives the connection type; the plain web view gets no network
        // updates.
        if (view instanceof TellalinMRAIDViewLayout) {
            String networkInfo = DeviceInfo.getConnectionType(context.getApplicationContext());
            ((TellalinMRAIDViewLayout) view).setCurrentNetwork(networkInfo);
        }
    }

    @Override
    public boolean onResize(int offsetX, int offsetY, int width, int height) {
        return true;
    }

    @Override
    public void setHeadingProperties(String interval, String intensity) {
        try {
            // do heading properties
            if (sensorHelper.isRunning()) {
                sensorHelper.setRotationIntervalMs(interval);
            }
        } catch (Exception e) {
            Logger.error("setHeadingProperties Failed", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Updates reach the layout only while DeviceInfo reports an active location.
        if (view != null && location != null && DeviceInfo.hasActiveLocation()) {
            ((TellalinMRAIDViewLayout) view).setCurrentLocation(location);
        }
    }

    @Override
    public void onHeadingChanged(float heading) {
        // Heading events also need a magnetometer, beyond the accelerometer that registerSensors
        // checks.
        if (view != null && sensorHelper.isMagnetometerAvailable(context.getApplicationContext()) && sensorHelper.isRunning()) {
            ((TellalinMRAIDViewLayout) view).fireHeadingEvent(heading);
        }
    }

    @Override
    public void onShake(float force) {
        // Shake and tilt events reach the view only while the detector runs, so none arrive after
        // unregisterSensors.
        if (view != null && sensorHelper.isRunning()) {
            Logger.debug("shake detected" + force);
            ((TellalinMRAIDViewLayout) view).fireShakeEvent();
        }
    }

    @Override
    public void onTilt(String direction, float x, float y, float z) {
        if (view != null && sensorHelper.isRunning()) {
            Logger.debug("tilt detected x: " + x + " y: " + y + "z: " + z);
            ((TellalinMRAIDViewLayout) view).fireTiltEvent(x, y, z);
        }
    }

    @Override
    public void onFeedbackSubmitted(String gender, String age, String reason) {
        // Submits through the view's feedback form with adView's model and ad id "0"; the ad
        // closes only when submission returns true, and any throwable is logged.
        try {
            if (view.feedbackView.feedbackView.submitFeedback(context, gender, age, reason, adView.getAdModel(), "0")) {
                onClosed();
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
    }

    @Override
    public void setTiltProperties(String interval, String intensity) {
        try {
            // do tilt properties
            if (sensorHelper.isRunning()) {
                sensorHelper.setDirectionIntervalMs(interval);
            }
        } catch (Exception e) {
            Logger.error("setTiltProperties Failed", e);
        }
    }

    /**
     * The only one of the three property setters that also passes intensity to the detector.
     */
    @Override
    public void setShakeProperties(String interval, String intensity) {
        try {
            // do shake properties
            if (sensorHelper.isRunning()) {
                sensorHelper.setForceAndShakeInterval(intensity, interval);
            }
        } catch (Exception e) {
            Logger.error("setShakeProperties Failed", e);
        }
    }

    /**
     * Changes the visibility of the element with the given tag.
     *
     * @param id         tag of the element
     * @param visibility new visibility of the element
     */
    public void setViewProperty(String id, int visibility) {
        // Requires a non-null view.
        view.feedbackView.setElementVisibility(id, visibility);
    }

    public void setViewBackground(int color) {
        view.setBackgroundColor(color);
    }

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Adapts the plain web view's WebViewCallback to this controller, so both view kinds end in
     * the same load, close, click and feedback handlers.
     */
    public class JsBridge implements WebViewCallback {

        @Override
        public void onViewClicked(View view) {
            MraidController.this.onViewClicked(view);
        }

        @Override
        public void onFeedbackSubmitted(String gender, String age, String reason) {
            MraidController.this.onFeedbackSubmitted(gender, age, reason);
        }

        @Override
        public void onLoadFailed(String error) {
            MraidController.this.onLoadFailed(error);
        }

        @Override
        public void onClosed() {
            MraidController.this.onClosed();
        }

        @Override
        public void onLoaded() {
            MraidController.this.onLoaded();
        }
    }

    @Override
    public void onViewClicked(View child) {
        // Dispatches on the clicked view's string tag: either web-view tag is an ad click reported
        // to the listener, the info-button tag opens the feedback panel, and other tags are
        // ignored.
        switch ((String) child.getTag()) {
            case "tellalin_tag_non_mraid_web_view":
            case "tellalin_tag_mraid_web_view":
                if (eventListener != null) {
                    eventListener.onCardClicked();
                }
                break;
            case "tellalin_tag_trigger_info_button":
                view.feedbackView.onInfoButtonClick(child);
                break;

        }
    }
}
