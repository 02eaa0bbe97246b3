/*
 * Wraps the OM SDK lifecycle for one ad. It activates the SDK, creates a partner, builds an ad
 * session for an HTML web view or a native view, and forwards load, impression and video playback
 * events to that session. Each setup path builds a configuration and a context, turns them into a
 * session stored in adSession, then registers the view, adds friendly obstructions and creates
 * adEvents from the stored session; native video setup also creates mediaEvents.
 * trackPlaybackProgress needs all of these objects to be set. destroySession finishes the session
 * and resets the one-shot event flags. The shared script in AdAssetLoader.omJs gates activation,
 * setup and native contexts.
 */
package ads.om;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.pokkt.Omid;
import com.iab.omid.library.pokkt.ScriptInjector;
import com.iab.omid.library.pokkt.adsession.AdEvents;
import com.iab.omid.library.pokkt.adsession.AdSession;
import com.iab.omid.library.pokkt.adsession.AdSessionConfiguration;
import com.iab.omid.library.pokkt.adsession.AdSessionContext;
import com.iab.omid.library.pokkt.adsession.CreativeType;
import com.iab.omid.library.pokkt.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.pokkt.adsession.ImpressionType;
import com.iab.omid.library.pokkt.adsession.Owner;
import com.iab.omid.library.pokkt.adsession.Partner;
import com.iab.omid.library.pokkt.adsession.VerificationScriptResource;
import com.iab.omid.library.pokkt.adsession.media.InteractionType;
import com.iab.omid.library.pokkt.adsession.media.MediaEvents;
import com.iab.omid.library.pokkt.adsession.media.PlayerState;
import com.iab.omid.library.pokkt.adsession.media.Position;
import com.iab.omid.library.pokkt.adsession.media.VastProperties;

import ad.html.AdAssetLoader;
import ad.util.AdUtils;
import ad.util.Validator;
import logging.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OmidSessionManager {

    /**
     * Kept per instance, so one-shot media events are deduplicated within this manager's session
     * until destroySession clears it. Keys are the event names used in trackPlaybackProgress.
     */
    public HashMap<String, Boolean> firedEvents = new HashMap<>();

    /**
     * Assigned only by the runnable that initialize posts, so it stays null until that runnable
     * has run on the main thread. createAdSessionContext reads whatever it holds at the moment
     * setup is called.
     */
    public Partner partner;
    /**
     * Holds at most one session. Both setup paths return early while it is non-null, and only
     * destroySession sets it back to null.
     */
    public AdSession adSession;
    /**
     * Created only by setUpNative for native video. Web view and native display sessions leave it
     * null, so isStateValid, and with it trackPlaybackProgress, rejects them.
     */
    public MediaEvents mediaEvents;
    /**
     * Set by both setup paths once the session exists. Load and impression events go through it,
     * including the ones sent from trackPlaybackProgress.
     */
    public AdEvents adEvents;

    /**
     * False by default and never assigned in this class. While it is false, the four setUp display
     * and video wrappers, injectScript, startSession, registerAdView, addFriendlyObstruction and
     * trackPlaybackProgress return without effect. initialize and destroySession do not check it.
     */
    public boolean enabled = false;

    // Util Methods ------------------------------------------------------------------------------

    public static boolean isOmAvailable() {
        // omidClass can only end up null through the catch, so any Throwable raised while touching
        // Omid yields false and a log entry. A linkage error when the library is absent is one
        // such case. This check runs again for every tracked playback event.
        Class<Omid> omidClass = null;
        try {
            omidClass = Omid.class;
            // touching a static member forces the OM SDK class to load
            int v = Omid.a;
        }catch (Throwable e) {
            omidClass = null;
            Logger.error("TELLALIN_OM_MANAGER " + e.toString());
        }
        if (omidClass == null) {
            Logger.error("TELLALIN_OM_MANAGER " + "OM_SDK not available");
            return false;
        }
        return true;
    }

    // Setup Methods -----------------------------------------------------------------------------

    public void initialize(final Context context, final String name, final String version) {
        // Both checks run on the calling thread. Activation is posted to the main looper, so this
        // method returns before the SDK is active and before partner is assigned.
        if (!isOmAvailable()) {
            return;
        }
        if (!AdUtils.isValidString(AdAssetLoader.omJs)) {
            Logger.error("TELLALIN_OM_MANAGER " + "OM cannot be initialized as omidJSServiceContent is invalid  at [initializeOM]");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Omid.activate(context);
                    // If the SDK is not active after activation, or activation throws, the static
                    // script content is reset. That reset affects every manager reading
                    // AdAssetLoader.omJs, not only this one.
                    if (Omid.isActive()) {
                        Logger.debug("TELLALIN_OM_MANAGER " + "OM initialized at [initializeOM]");
                        // createPartner returns the existing partner when one is set, so a second
                        // successful initialize keeps the first name and version.
                        partner = createPartner(name, version);
                    } else {
                        AdAssetLoader.omJs = "";
                        Logger.error("TELLALIN_OM_MANAGER " + "OM initialization failed at [initializeOM] with message: ");
                    }
                }catch (Throwable e) {
                    AdAssetLoader.omJs = "";
                    Logger.error("TELLALIN_OM_MANAGER " + "OM initialization failed at [initializeOM] with message: " + e.toString());
                }
            }
        });
    }

    /**
     * Returns the cached partner without building a new one when it is set. Otherwise it builds a
     * partner and returns it without storing it, so the caller must assign the result. Any
     * Throwable from Partner.createPartner is logged and gives null.
     */
    public final Partner createPartner(String name, String version) {
        if (partner != null) {
            return partner;
        }

        Partner created = null;
        try {
            created = Partner.createPartner(name, version);
            Logger.debug("TELLALIN_OM_MANAGER " + "Partner created successfully in [createPartner]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [createPartner] with message: " + e.toString());
        }
        return created;
    }

    /**
     * Maps the requested media event owner to a full configuration. Owner.NONE gives a display
     * creative, native or HTML depending on isNative, with a native begin-to-render impression.
     * Owner.JAVASCRIPT hands creative type and impression to the script. Any other owner gives a
     * native video. For example, native video setup passes Owner.NATIVE and true, which reaches
     * the last branch: VIDEO, BEGIN_TO_RENDER, impression owner NATIVE, media owner NATIVE. Any
     * library failure returns null.
     */
    public final AdSessionConfiguration createAdSessionConfiguration(Owner owner, boolean isNative) {
        AdSessionConfiguration configuration = null;
        try {
            CreativeType creativeType;
            ImpressionType impressionType;
            Owner impressionOwner;
            Owner mediaEventOwner;

            // isNative matters only in this branch; the other two branches ignore it.
            if (owner == Owner.NONE) {
                creativeType = (isNative) ? CreativeType.NATIVE_DISPLAY : CreativeType.HTML_DISPLAY;
                impressionType = ImpressionType.BEGIN_TO_RENDER;
                impressionOwner = Owner.NATIVE;
                mediaEventOwner = owner;
            } else if (owner == Owner.JAVASCRIPT) {
                creativeType = CreativeType.DEFINED_BY_JAVASCRIPT;
                impressionType = ImpressionType.DEFINED_BY_JAVASCRIPT;
                impressionOwner = Owner.JAVASCRIPT;
                mediaEventOwner = owner;
            } else {
                creativeType = CreativeType.VIDEO;
                impressionType = ImpressionType.BEGIN_TO_RENDER;
                impressionOwner = Owner.NATIVE;
                mediaEventOwner = owner;
            }
            configuration = AdSessionConfiguration.createAdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventOwner, false);
            Logger.debug("TELLALIN_OM_MANAGER " + "AdSessionConfiguration created in [createAdSessionConfiguration]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [createAdSessionConfiguration] for [createAdSessionConfiguration] with message: " + e.toString());
        }
        return configuration;
    }

    /**
     * A non-null web view selects an HTML context bound to that view, and the verification list is
     * then ignored. Otherwise a native context carries the shared OM script and the verification
     * resources. Both branches read the partner field, so they depend on the posted initialize
     * runnable having run. Errors are logged and give null, which createAdSession turns into a
     * null session.
     */
    public final AdSessionContext createAdSessionContext(WebView webView, List<VerificationScriptResource> verificationScriptResources) {
        AdSessionContext context = null;
        try {
            if(webView!=null){
                context = AdSessionContext.createHtmlAdSessionContext(partner,webView,"",null);
            }else {
                context = AdSessionContext.createNativeAdSessionContext(partner, AdAssetLoader.omJs, verificationScriptResources, "", null);
            }
            Logger.debug("TELLALIN_OM_MANAGER " + "AdSessionContext created at [createAdSessionContext]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [createAdSessionContext] for [createAdSessionContext] with message: " + e.toString());
        }
        return context;
    }

    /**
     * Returns null without calling the library when either input is null. A failed context or
     * configuration therefore shows up only as a null session, and both setup methods stop on that
     * null.
     */
    public final AdSession createAdSession(AdSessionConfiguration config, AdSessionContext context) {
        AdSession session = null;
        if (context == null) {
            return session;
        }
        if (config == null) {
            return session;
        }
        try {
            session = AdSession.createAdSession(config, context);
            Logger.debug("TELLALIN_OM_MANAGER " + "Session created successfully in [tryInitSession]");
        }catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [tryInitSession] for [createAdSession] with message: " + e.toString());
        }
        return session;
    }

    /**
     * Reads the adSession field rather than taking a parameter, so it must run after the session
     * has been stored. Any Throwable from the library is logged and gives null.
     */
    public final AdEvents createAdEvents() {
        AdEvents events = null;
        try {
            events = AdEvents.createAdEvents(adSession);
            Logger.debug("TELLALIN_OM_MANAGER " + "AdEvents created successfully in [tryInitAdEvents]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [tryInitAdEvents] for [createAdEvents] with message: " + e.toString());
        }
        return events;
    }

    /**
     * Like createAdEvents, it reads the adSession field. Only the native video setup calls it, and
     * it does so before the session is started.
     */
    public final MediaEvents createMediaEvents() {
        MediaEvents events = null;
        try {
            events = MediaEvents.createMediaEvents(adSession);
            Logger.debug("TELLALIN_OM_MANAGER " + "MediaEvents created successfully in [tryInitMediaEvents]");
        } catch (Throwable e) {
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [tryInitMediaEvents] for [createMediaEvents] with message: " + e.toString());
        }
        return events;
    }

    /**
     * Entry point for HTML display. Owner.NONE makes setUpWebView build an HTML_DISPLAY
     * configuration with a native impression owner, so load and impression fire during setup.
     */
    public void setUpWebViewDisplay(WebView webView, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        setUpWebView(webView, Owner.NONE, friendlyObstructions);
    }

    /**
     * Entry point for video rendered inside the web view. Owner.JAVASCRIPT leaves impression and
     * media events to the script, so setUpWebView does not start the session or fire load or
     * impression.
     */
    public void setUpWebViewVideo(WebView webView, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        setUpWebView(webView, Owner.JAVASCRIPT, friendlyObstructions);
    }

    /**
     * Entry point for native display. setUpNative builds a NATIVE_DISPLAY session, starts it, and
     * fires load and impression at once.
     */
    public void setUpNativeDisplay(View view, List<VerificationVendor> vendors, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        setUpNative(view, vendors, friendlyObstructions, false);
    }

    /**
     * Entry point for native video. setUpNative also creates mediaEvents and starts the session,
     * but load and impression wait for the "loaded" event in trackPlaybackProgress.
     */
    public void setUpNativeVideo(View view, List<VerificationVendor> vendors, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        setUpNative(view, vendors, friendlyObstructions, true);
    }

    /**
     * Checks neither isOmAvailable nor enabled itself; registerAdView, addFriendlyObstruction and
     * startSession do. Calling this method directly while disabled therefore creates a session
     * without registering the view, adding obstructions or starting it.
     */
    public final void setUpWebView(WebView webView, Owner owner, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (!AdUtils.isValidString(AdAssetLoader.omJs)) {
            Logger.error("TELLALIN_OM_MANAGER " + "omidJSServiceContent is not valid in [setUpWebView]");
           return;
        }
        if (adSession != null) {
            Logger.debug("TELLALIN_OM_MANAGER " + "adSession already created in [setUpWebView]");
            return;
        }
        // No verification list is passed, since the web view branch of createAdSessionContext
        // ignores it.
        AdSessionContext adSessionContext = createAdSessionContext(webView, null);

        AdSessionConfiguration adSessionConfig = createAdSessionConfiguration(owner, false);
        adSession = createAdSession(adSessionConfig, adSessionContext);
        if (adSession == null) {
            return;
        }
        registerAdView(webView);

        setFriendlyObstructions(adSession, friendlyObstructions);

        adEvents = createAdEvents();
        if (adEvents == null) {
            return;
        }

        // adSessionConfig cannot be null here, because createAdSession returned null for a null
        // configuration. Only the Owner.NONE path has a native impression owner, so only HTML
        // display starts the session and reports load and impression at this point. Each call is
        // guarded separately, so a failed loaded call still lets the impression be tried.
        if (adSessionConfig.isNativeImpressionOwner()) {
            startSession();
            try {
                adEvents.loaded();
                Logger.debug("TELLALIN_OM_MANAGER " + "[loaded] occurred in [setUpWebView]");
            }catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [setUpWebView] for [loaded] with message: " + e.toString());
            }

            try {
                adEvents.impressionOccurred();
                Logger.debug("TELLALIN_OM_MANAGER " + "[impressionOccurred] occurred in [setUpWebView]");
            }catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [setUpWebView] for [impressionOccurred] with message: " + e.toString());
            }
        }
    }

    /**
     * Turns the vendor list into verification resources, builds a native session from them and the
     * shared OM script, and wires it up in the same order as setUpWebView. A null or empty list,
     * or one where no entry yields a resource, ends setup without creating a session, so a later
     * call can try again.
     */
    public final void setUpNative(View adView, List<VerificationVendor> measurementProviderModelList, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions, boolean isNativeVideo) {
        if (!AdUtils.isValidString(AdAssetLoader.omJs)) {
            Logger.error("TELLALIN_OM_MANAGER " + "omidJSServiceContent is not valid in [setUpNative]");
            return;
        }
        if (adSession != null) {
            Logger.debug("TELLALIN_OM_MANAGER " + "adSession already created in [setUpNative]");
            return;
        }
        if (measurementProviderModelList == null || measurementProviderModelList.size() == 0) {
            Logger.error("TELLALIN_OM_MANAGER " + "measurementProviderModelList is not valid in [setUpNative]");
            return;
        }

        List<VerificationScriptResource> verificationScriptResources = new ArrayList<>();
        for (VerificationVendor model : measurementProviderModelList) {
            try {
                // A vendor is skipped only when neither its vendor key nor its URL passes
                // Validator.isUsable. If either one passes, processing continues; a malformed or
                // null URL then throws from the URL constructor, and the catch below drops only
                // that vendor.
                if (!Validator.isUsable(model.getVendor()) && !Validator.isUsable(model.getResourceUrl())) {
                    continue;
                }
                VerificationScriptResource verificationScriptResource;
                // The presence of verification parameters picks the factory. With parameters, the
                // vendor key, URL and parameters are all passed. Without them only the URL is
                // passed, and the vendor key appears only in the log line.
                if (Validator.isUsable(model.getVerificationParameters())) {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(
                            model.getVendor(),
                            new URL(model.getResourceUrl()),
                            model.getVerificationParameters()
                    );
                    Logger.debug("TELLALIN_OM_MANAGER " + "VerificationScriptResource created with [vendorKey = " + model.getVendor() + "], [url = " + model.getResourceUrl() + "], [params = " + model.getVerificationParameters() + "] in [setUpNative]");
                } else {
                    verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(model.getResourceUrl()));
                    Logger.debug("TELLALIN_OM_MANAGER " + "VerificationScriptResource created with [vendorKey = " + model.getVendor() + "], [url = " + model.getResourceUrl() + "] in [setUpNative]");
                }
                verificationScriptResources.add(verificationScriptResource);
            }catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in creating [createVerificationScriptResource] in [setUpNative] with message: " + e.toString());
            }
        }
        if (verificationScriptResources.size() == 0) {
            Logger.error("TELLALIN_OM_MANAGER " + "verificationScriptResources is not valid in [setUpNative]");
            return;
        }

        AdSessionContext adSessionContext = createAdSessionContext(null, verificationScriptResources);

        // Native video passes Owner.NATIVE, which falls into the VIDEO branch of
        // createAdSessionConfiguration. Display passes Owner.NONE with isNative true, which gives
        // NATIVE_DISPLAY.
        Owner mediaEventsOwner = isNativeVideo ? Owner.NATIVE : Owner.NONE;
        AdSessionConfiguration adSessionConfig = createAdSessionConfiguration(mediaEventsOwner, true);

        adSession = createAdSession(adSessionConfig, adSessionContext);
        if (adSession == null) {
            return;
        }
        registerAdView(adView);
        setFriendlyObstructions(adSession, friendlyObstructions);

        adEvents = createAdEvents();
        if (adEvents == null) {
            return;
        }

        // mediaEvents is created before startSession and stays null for display sessions.
        if (isNativeVideo) {
            mediaEvents = createMediaEvents();
        }

        // Unlike the web view path, the native session starts for both display and video. The two
        // if blocks skip load and impression only for video, which reports them from
        // trackPlaybackProgress together with VAST properties.
        startSession();
        if(!isNativeVideo) {
            try {
                adEvents.loaded();
                Logger.debug("TELLALIN_OM_MANAGER " + "[loaded] occurred in [setUpWebView]");
            } catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [setUpWebView] for [loaded] with message: " + e.toString());
            }
        }

        if(!isNativeVideo) {
            try {
                adEvents.impressionOccurred();
                Logger.debug("TELLALIN_OM_MANAGER " + "Impression occurred in [setUpNative] for AdEvents");
            } catch (Throwable e) {
                Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [setUpNative] for [impressionOccurred] with message: " + e.toString());
            }
        }
    }

    /**
     * isAutoPlay true yields skippable properties using skipOffset; false yields non-skippable
     * properties and ignores skipOffset. Both variants set autoplay to true and position to
     * STANDALONE. For example, (true, 5.0f) describes media that is skippable at an offset of 5.0.
     */
    public final VastProperties createVastProperties(boolean isAutoPlay, float skipOffset) {
        VastProperties properties;
        if (isAutoPlay) {
            properties = VastProperties.createVastPropertiesForSkippableMedia(skipOffset, true, Position.STANDALONE);
        } else {
            properties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE);
        }
        Logger.debug("TELLALIN_OM_MANAGER " + "created Vast Properties at [createVastPropertiesNativeVideo]");
        return properties;
    }

    // JS Injection Methods ----------------------------------------------------------------------

    public String injectScript(String html) {
        // Returns html unchanged when OM is unavailable, when disabled, or when the injector
        // throws. Otherwise it returns the markup with the shared OM script added by
        // ScriptInjector.
        String result = html;
        if (!isOmAvailable()) {
            return result;
        }
        if (!enabled) {
            return result;
        }
        try {
            result = ScriptInjector.injectScriptContentIntoHtml(AdAssetLoader.omJs, html);
            Logger.debug("TELLALIN_OM_MANAGER " + "Script injected at [getOMInjectedServiceScript]");
        }catch (Throwable e) {
            result = html;
            Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [getOMInjectedServiceScript] for [injectScriptContent] with message: " + e.toString());
        }
        return result;
    }

    /**
     * Requires the script content, both event objects and the session. Because mediaEvents is
     * created only for native video, this returns true only for a native video session whose media
     * events were created.
     */
    public final boolean isStateValid() {
        if ((!AdUtils.isValidString(AdAssetLoader.omJs)) || (mediaEvents == null) || (adEvents == null) || (adSession == null)) {
            Logger.error("TELLALIN_OM_MANAGER " + "mediaEvents = " + mediaEvents + ", adEvents = " + adEvents + ", adSession = " + adSession + " [OM is in invalid State]");
            return false;
        }
        return true;
    }

    // Playback Events methods -------------------------------------------------------------------

    public void startSession() {
        // With no session this does nothing. The library start call is not wrapped in try, so any
        // exception it throws propagates to the setup method that called it.
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (adSession != null) {
            adSession.start();
            Logger.debug("TELLALIN_OM_MANAGER " + "Session started in [startSession]");
        }
    }

    /**
     * Has the same guards as startSession; without a session the view is not registered and no
     * error is logged.
     */
    public final void registerAdView(View adView) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (adSession != null) {
            adSession.registerAdView(adView);
            Logger.debug("TELLALIN_OM_MANAGER " + "AdView registered at [registerAdView]");
        }
    }

    /**
     * Adds nothing while disabled or without a session. It uses the adSession field, and library
     * exceptions are not caught here.
     */
    public void addFriendlyObstruction(FriendlyObstructionPurpose friendlyObstructionPurpose, View view) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (adSession == null) {
            return;
        }
        adSession.addFriendlyObstruction(view, friendlyObstructionPurpose, null);
    }

    /**
     * The adSession argument is only checked for null; each entry goes through
     * addFriendlyObstruction, which uses the adSession field and re-checks availability and
     * enabled. A null map or session only logs an error. An empty map adds nothing but still logs
     * the success message.
     */
    public final void setFriendlyObstructions(AdSession adSession, HashMap<View, FriendlyObstructionPurpose> friendlyObstructions) {
        if (adSession != null && friendlyObstructions != null) {
            for (Map.Entry<View, FriendlyObstructionPurpose> entry : friendlyObstructions.entrySet()) {
                addFriendlyObstruction(entry.getValue(), entry.getKey());
            }
            Logger.debug("TELLALIN_OM_MANAGER " + "Setting friendly obstructions at [setFriendlyObstructions]");
        } else {
            Logger.error("TELLALIN_OM_MANAGER " + "Friendly obstructions [null] at [setFriendlyObstructions]");
        }
    }

    /**
     * Dispatches a named playback event to adEvents or mediaEvents. One-shot events (loaded,
     * start, firstQuartile, midpoint, thirdQuartile, complete, skipped) are recorded in
     * firedEvents and ignored when repeated. Pause, resume, buffering, interaction, player state
     * and volume events are forwarded every time. Unknown names do nothing, but a null eventName
     * throws from the string switch.
     */
    public void trackPlaybackProgress(String eventName, final HashMap<String, Object> data) {
        if (!isOmAvailable()) {
            return;
        }
        if (!enabled) {
            return;
        }
        // Fails for web view and native display sessions because mediaEvents is null there, so
        // only native video sessions get past this point.
        if (!isStateValid()) {
            return;
        }

        switch (eventName) {
            case "loaded" : {
                if (data != null && firedEvents.get("loaded") == null) {
                    // Needs is_skippable as a Boolean and skip_offset as any value whose toString
                    // parses as a float. A missing key or a bad number throws out of this method
                    // before the flag is set, so a corrected call can still fire the event later.
                    // For example, is_skippable true with skip_offset "5" gives skippable VAST
                    // properties with offset 5.0. The impression is sent right after load, in its
                    // own try block.
                    boolean isSkippable = (boolean) data.get("is_skippable");
                    float skipOffset = Float.parseFloat(data.get("skip_offset").toString());
                    adEvents.loaded(createVastProperties(isSkippable, skipOffset));
                    firedEvents.put("loaded", true);
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [LOADED]");

                    try {
                        adEvents.impressionOccurred();
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [LOADED]" + " " + "impression occurred  for AdEvents");
                    } catch (Throwable e) {
                        Logger.error("TELLALIN_OM_MANAGER " + "Error occurred in [playbackProgressEventsNativeVideo] for [impressionOccurredWithError] with message: " + e.toString());
                    }
                }
            }
            break;

            case "start": {
                if (data != null && firedEvents.get("start") == null) {
                    // Both values are parsed from their string form. A duration of zero or less
                    // neither calls start nor sets the flag: "0" is ignored, and a later start
                    // with "15.0" still fires once.
                    float duration = Float.parseFloat(data.get("duration").toString());
                    float volume = Float.parseFloat(data.get("volume").toString());
                    if (duration > 0) {
                        mediaEvents.start(duration, volume);
                        firedEvents.put("start", true);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [START]");
                    }
                }
            }
            break;

            case "thirdQuartile": {
                // Here the flag is set before the media call, so if the call throws, the event
                // still counts as fired. The same holds for complete, midpoint, skipped and
                // firstQuartile.
                if (firedEvents.get("thirdQuartile") == null) {
                    firedEvents.put("thirdQuartile", true);
                    mediaEvents.thirdQuartile();
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [THIRD_QUARTILE]");
                }
            }
            break;

            case "complete": {
                if (firedEvents.get("complete") == null) {
                    firedEvents.put("complete", true);
                    mediaEvents.complete();
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [COMPLETE]");
                }
            }
            break;

            case "pause": {
                // Not deduplicated: every pause, resume, bufferStart and bufferFinish call reaches
                // the library.
                mediaEvents.pause();
                Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PAUSE]");
            }
            break;

            case "midpoint": {
                if (firedEvents.get("midpoint") == null) {
                    firedEvents.put("midpoint", true);
                    mediaEvents.midpoint();
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [MID_POINT]");
                }
            }
            break;

            case "bufferStart": {
                mediaEvents.bufferStart();
                Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [BUFFER_START]");
            }
            break;

            case "bufferFinish": {
                mediaEvents.bufferFinish();
                Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [BUFFER_FINISH]");
            }
            break;

            case "skipped": {
                if (firedEvents.get("skipped") == null) {
                    firedEvents.put("skipped", true);
                    mediaEvents.skipped();
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [SKIPPED]");
                }
            }
            break;

            case "firstQuartile": {
                if (firedEvents.get("firstQuartile") == null) {
                    firedEvents.put("firstQuartile", true);
                    mediaEvents.firstQuartile();
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [FIRST_QUARTILE]");
                }
            }
            break;

            case "resume": {
                mediaEvents.resume();
                Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [RESUME]");
            }
            break;

            case "adUserInteraction": {
                if (data != null) {
                    // The value is cast to String. Only the two known strings map to an
                    // interaction type; any other value, including a missing key, is ignored.
                    String interactionType = (String) data.get("adUserInteraction");
                    if ("interaction_type_click".equals(interactionType)) {
                        mediaEvents.adUserInteraction(InteractionType.CLICK);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [AD_USER_INTERACTION] interactionType [InteractionTypeClick]");

                    } else if ("interaction_type_invitation_accepted".equals(interactionType)) {
                        mediaEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [" + "INTERACTION_TYPE_INVITATION_ACCEPTED" + "] interactionType [" + "INTERACTION_TYPE_INVITATION_ACCEPTED" + "]");
                    }
                }
            }
            break;

            case "playerStateChange": {
                if (data != null) {
                    // Five known strings map to player states; any other value, or a missing key,
                    // is ignored.
                    String playerState = (String) data.get("playerStateChange");
                    if ("player_state_minimized".equals(playerState)) {
                        mediaEvents.playerStateChange(PlayerState.MINIMIZED);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [" + "PLAYER_STATE_MINIMIZED" + "]");

                    } else if ("player_state_collapsed".equals(playerState)) {
                        mediaEvents.playerStateChange(PlayerState.COLLAPSED);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [" + "PLAYER_STATE_COLLAPSED" + "]");

                    } else if ("player_state_normal".equals(playerState)) {
                        mediaEvents.playerStateChange(PlayerState.NORMAL);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [" + "PLAYER_STATE_NORMAL" + "]");

                    } else if ("player_state_expanded".equals(playerState)) {
                        mediaEvents.playerStateChange(PlayerState.EXPANDED);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [" + "PLAYER_STATE_EXPANDED" + "]");

                    } else if ("player_state_fullscreen".equals(playerState)) {
                        mediaEvents.playerStateChange(PlayerState.FULLSCREEN);
                        Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [PLAYER_STATE_CHANGE]" + " state [" + "PLAYER_STATE_FULLSCREEN" + "]");

                    }
                }
            }
            break;

            case "volumeChange": {
                if (data != null) {
                    // Not deduplicated. A missing volume key throws a NullPointerException from
                    // toString.
                    float volume = Float.parseFloat(data.get("volume").toString());
                    mediaEvents.volumeChange(volume);
                    Logger.debug("TELLALIN_OM_MANAGER " + "[playbackProgressEventsNativeVideo] event [VOLUME_CHANGE]");
                }
            }
        }
    }

    /**
     * Ends the session in the library and drops the reference, so either setup path can build a
     * new session. It also clears the one-shot flags so the next session can report those events
     * again. adEvents and mediaEvents keep their old objects; a later setup replaces adEvents, and
     * native video setup replaces mediaEvents.
     */
    public void destroySession() {
        // Called with no session, this returns before firedEvents is cleared, so its flags
        // survive.
        if (adSession == null) {
            return;
        }
        if (!isOmAvailable()) {
            return;
        }
        adSession.finish();
        adSession = null;
        firedEvents.clear();
        Logger.debug("TELLALIN_OM_MANAGER " + "Session destroyed at [destroySession]");
    }
}
