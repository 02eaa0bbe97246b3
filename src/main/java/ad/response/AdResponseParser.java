/*
 * Turns ad-server JSON and VAST responses into campaign objects, and stores server-sent settings
 * in the PreferenceStore singleton. parseAdMarkup checks an outer envelope, writes the ad format,
 * response format and reward flag into the AdConfig, and returns the markup string. parseVideoAd,
 * parseNativeAd and parseVastResponse each build an MRAID, native or VAST-based campaign, using
 * parseTrackers, parseCard, parseExtraTrackers and setNativeAssetField for nested parts. The two
 * JSON parsers that call applyGlobalSettings do so before checking status or content, so stored
 * settings change even when the ad is then rejected. Expired offer ids go into the static
 * AdManager.cachedAdIds collection, and most failures are thrown as AdException carrying an
 * ErrorCode string.
 */
package ad.response;

import android.content.Context;

import ad.analytics.AdManager;
import ad.config.AdNetworkInfo;
import ad.model.AdCampaign;
import ad.model.AdCampaignFactory;
import ad.model.AdCreative;
import ad.model.DirectCampaign;
import ad.model.ImageHtmlCreative;
import ad.model.MraidCampaign;
import ad.model.NativeCampaign;
import ad.model.VideoAd;
import ad.tracking.Tracker;
import ad.tracking.VastParser;
import ad.tracking.VastParser2;
import ad.util.AdIconManager;
import ad.util.AdUtils;
import ad.util.CardProcessor;
import ad.util.DurationParser;
import ad.util.Validator;
import ads.om.VerificationVendor;
import app.model.AdContent;
import app.model.CalendarEvent;
import app.model.PreferenceStore;
import app.moat.MoatDataParser;
import app.moat.MoatTrackingInfo;
import app.session.SessionManager;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.pokktnativead.TellalinNativeAdImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import logging.Logger;
import constants.ErrorCode;
import ad.event.VideoEvent;
import exceptions.AdException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no instance state. The shared state it reads or writes is the
 * caller's AdConfig, the static AdManager.cachedAdIds collection and the PreferenceStore
 * singleton.
 */
public final class AdResponseParser {

    /**
     * Reads the envelope, validates "others" against the format requested in config, and returns
     * its "adm" string. config must be non-null with a non-null adFormat, and it is changed in
     * place: adFormat, responseFormat and isRewarded are overwritten on the way to a result.
     */
    public static String parseAdMarkup(final String response, final AdConfig config) throws Exception {
        try {
            String adMarkup = "";
            // A response that fails isValidString is not an error here: nothing is parsed and the
            // empty markup is returned with config left untouched.
            if (AdUtils.isValidString(response)) {
                JSONObject jsonObject = new JSONObject(response);
                String status = jsonObject.optString("status");
                String message = jsonObject.optString("message");
                String others = jsonObject.optString("others");
                // Only a status of "1", compared case-insensitively, counts as success. Any other
                // value, including a missing key (optString gives ""), throws the server's message
                // as the AdException text.
                if (!"1".equalsIgnoreCase(status)) {
                    throw new AdException(message);
                }
                JSONObject adObject;
                // "others" must hold an object serialized as a string. If it cannot be parsed, the
                // error is logged with the raw text and rethrown as ERROR_INVALID_DATA plus the
                // message.
                try {
                    adObject = new JSONObject(others);
                } catch (Exception e) {
                    Logger.error("Invalid Ad Response." + message + " details " + others, e);
                    throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString() + message);
                }
                // A missing "ad_format" yields -1. That value matches no requested format's value
                // here, and the mapping below turns it into NONE.
                int adFormatValue = adObject.optInt("ad_format", -1);
                AdFormat requestedFormat = config.adFormat;
                // When a specific format was requested, the response must report the same numeric
                // value. Example: a BANNER request gets "ad_format":0 and throws "Wrong
                // ScreenId.". Only a NONE (full screen) request skips this check, and the next two
                // checks then keep banner and native values out of it.
                if (requestedFormat != AdFormat.NONE && requestedFormat.getValue() != adFormatValue) {
                    throw new AdException("Wrong ScreenId.");
                }
                if (config.adFormat == AdFormat.NONE && adFormatValue == AdFormat.BANNER.getValue()) {
                    throw new AdException("Banner screenId called for full screen ad.");
                }
                if (config.adFormat == AdFormat.NONE && adFormatValue == AdFormat.NATIVE.getValue()) {
                    throw new AdException("Native screenId called for full screen ad.");
                }
                AdFormat responseAdFormat;
                // Maps the numeric code to the enum: 0 VIDEO, 1 BANNER, 3 INTERSTITIAL, 4
                // BRANDING, 5 NATIVE. Any other value, including 2 and the missing-key -1, becomes
                // NONE.
                if (adFormatValue == 0) {
                    responseAdFormat = AdFormat.VIDEO;
                } else if (adFormatValue == 1) {
                    responseAdFormat = AdFormat.BANNER;
                } else if (adFormatValue == 3) {
                    responseAdFormat = AdFormat.INTERSTITIAL;
                } else if (adFormatValue == 4) {
                    responseAdFormat = AdFormat.BRANDING;
                } else if (adFormatValue == 5) {
                    responseAdFormat = AdFormat.NATIVE;
                } else {
                    responseAdFormat = AdFormat.NONE;
                }
                // config.adFormat is written before the NONE check below, so a rejected response
                // still leaves NONE stored in the caller's config.
                config.adFormat = responseAdFormat;
                if (responseAdFormat == AdFormat.NONE) {
                    throw new AdException("Wrong AdFormat.");
                }
                // A missing "response_format" gives -1 and rejects the response. Any other integer
                // is stored as is, without a range check here.
                config.responseFormat = adObject.optInt("response_format", -1);
                if (config.responseFormat == -1) {
                    throw new AdException("Wrong ResponseFormat.");
                }
                // The reward flag defaults to false. parseVideoAd later reads config.isRewarded to
                // decide volume settings.
                config.isRewarded = adObject.optBoolean("incent", false);
                adMarkup = adObject.optString("adm", "");
            }
            return adMarkup;
        } catch (Throwable t) {
            if (t instanceof AdException) {
                throw t;
            }
            Logger.printStackTrace(t);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
        }
    }

    /**
     * Builds a map from event name to Tracker list out of the "trackers" field. That field holds a
     * JSON object, serialized as a string, whose values are URL arrays. Example: {"start":["a"," b
     * "]} becomes start -> [Tracker("a"), Tracker("b")], with each URL trimmed. A missing or empty
     * field gives an empty map; a field that is not a valid object makes the JSONObject
     * constructor throw JSONException to the caller.
     */
    public static Map<String, List<Tracker>> parseTrackers(final JSONObject inputObject) throws Exception {
        Map<String, List<Tracker>> trackers = new HashMap<>();
        String trackersJson = inputObject.optString("trackers").trim();
        if (!AdUtils.isValidString(trackersJson)) return trackers;
        JSONObject trackersObject = new JSONObject(trackersJson);
        Logger.debug("Trackers:Begin");
        Iterator<String> keys = trackersObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys whose value is not an array are skipped rather than failing. A key with an
            // empty array still gets an empty list in the map.
            JSONArray urls = trackersObject.optJSONArray(key);
            if (null != urls) {
                List<Tracker> values = new ArrayList<>();
                for (int i = 0; i < urls.length(); i++) {
                    values.add(new Tracker(urls.optString(i).trim()));
                    Logger.debug("Trackers:" + key + ":" + urls.optString(i).trim());
                }
                trackers.put(key, values);
            }

        }
        Logger.debug("Trackers:End");
        return trackers;
    }

    /**
     * Parses VAST XML and, when the parser reports error code 0, records expired offer ids and
     * hands the parser to createAdFromCampaign. Any non-zero code throws ERROR_NO_CAMPAIGN with
     * that code appended.
     */
    public static AdCampaign parseVastResponse(final String response, final Context context, final AdNetworkInfo info, final AdConfig config) throws Exception {

        VastParser vastParser = new VastParser();
        vastParser.parseVast(response, context);
        if (vastParser.getErrorCode() == 0) {
            try {
                // The parser's comma-separated list of invalid cached offer ids is added to the
                // shared cache set. Example: "a,b" adds "a" and "b". Trailing empty entries are
                // dropped by split, and other pieces are kept only if Validator accepts them.
                if (Validator.isUsable(vastParser.invalidCachedOfferIds)) {
                    String[] offerIds = vastParser.invalidCachedOfferIds.split("\\,");
                    for (String offerId : offerIds) {
                        if (Validator.isUsable(offerId)) {
                            AdManager.cachedAdIds.add(offerId);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while recording expired ids is only logged, so it never stops the
                // campaign from being built.
                Logger.error("Could not handle expired offers", e);
            }
            // All further checks happen in createAdFromCampaign: media file, offer id, native and
            // 360 support.
            return createAdFromCampaign(vastParser, context, config);
        } else {
            throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString() + " Vast Error " + vastParser.getErrorCode());
        }
    }

    /**
     * Builds a NativeCampaign from a JSON envelope whose "content" holds a native object (as a
     * string) and whose "others" array carries offer data. It returns null, not an exception, when
     * content is empty or a required main image is missing. Malformed JSON throws
     * ERROR_INVALID_DATA, and other unexpected failures throw ERROR_UNKNOWN.
     */
    public static AdCampaign parseNativeAd(final String response, final Context context, final AdNetworkInfo info, final AdConfig config) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only branding, HTTP timeout and the OM script path are stored. The video-settings
            // flag is false, so the border flag passed here has no effect on this call.
            applyGlobalSettings(jsonObject, true, false);
            String responseString = jsonObject.optString("content");
            // Empty content falls through to the log call below and the method returns null.
            if (AdUtils.isValidString(responseString)) {
                JSONObject inputObject = new JSONObject(responseString);
                JSONObject nativeObject = inputObject.optJSONObject("native");
                if (null == nativeObject) {
                    throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
                } else {
                    JSONArray assets = nativeObject.optJSONArray("assets");
                    // A native object with no "assets" array, or an empty one, is treated as
                    // invalid data and throws.
                    if (null == assets || assets.length() == 0) {
                        throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
                    } else {

                        // 3: native campaign
                        NativeCampaign nativeCampaign = (NativeCampaign) AdCampaignFactory.createCampaign(3);
                        // Only the first offer in "others" is read. A missing array, or a first
                        // element that is not an object, leaves the offer fields unset without
                        // failing the ad.
                        JSONArray offers = jsonObject.optJSONArray("others");
                        if (offers != null && offers.length() > 0) {
                            JSONObject offer = offers.optJSONObject(0);
                            if (offer != null) {
                                // The trimmed offer id goes to setBannerUrl only when valid; the
                                // offer title is logged whether or not it is present.
                                String smartId = offer.optString("offer_id").trim();
                                Logger.info("Current offer id: " + smartId);
                                if (AdUtils.isValidString(smartId)) {
                                    nativeCampaign.setBannerUrl(smartId);

                                }
                                nativeCampaign.logMessage(offer.optString("offer_title", "").trim());
                                // The CPI filter, rules and bundle fields share one catch. A
                                // malformed "cpiFilter_urls" array is logged, and the fields after
                                // it in this block are then not read.
                                try {
                                    String cpiFilterUrls = offer.optString("cpiFilter_urls", "");
                                    if (AdUtils.isValidString(cpiFilterUrls)) {
                                        JSONArray trackers = new JSONArray(cpiFilterUrls);
                                        List<Tracker> listTrackers = new ArrayList<>();
                                        for (int i = 0; i < trackers.length(); i++) {
                                            listTrackers.add(new Tracker(trackers.optString(i).trim()));
                                        }
                                        nativeCampaign.getTrackingEvents().put(VideoEvent.CPI_FILTER.getValue(), listTrackers);
                                    }

                                    String cpiRuleUrl = offer.optString("cpi_rules", "");
                                    if (AdUtils.isValidString((cpiRuleUrl))) {
                                        nativeCampaign.setCompanionUrl(cpiRuleUrl.trim());
                                    }

                                    String bundleUrl = offer.optString("bundle_name", "");
                                    if (AdUtils.isValidString(bundleUrl)) {
                                        nativeCampaign.setVideoUrl(bundleUrl.trim());
                                    }
                                } catch (Throwable t) {
                                    Logger.printStackTrace(t);
                                }
                            }
                        }

                        JSONObject video = null;
                        // Assets are scanned in order, and each kind overwrites the value from
                        // earlier assets. The last video, the last title and the last image of
                        // each kind (icon or main) win, and one asset may carry several kinds at
                        // once.
                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject asset = assets.optJSONObject(i);
                            if (asset != null) {
                                if (asset.has("video") && null != asset.optJSONObject("video")) {
                                    video = asset.optJSONObject("video");
                                }
                                if (asset.has("img") && null != asset.optJSONObject("img")) {
                                    final JSONObject imageObject = asset.optJSONObject("img");
                                    if (imageObject != null) {
                                        String url = imageObject.optString("url");
                                        int imageType = imageObject.optInt("type");
                                        TellalinNativeAdImage image = new TellalinNativeAdImage(url);
                                        image.width = imageObject.optString("w");
                                        image.height = imageObject.optString("h");
                                        // Image type 1 is the icon. Every other type, including a
                                        // missing type (optInt gives 0), is stored as the main
                                        // image.
                                        if (imageType == 1) {
                                            nativeCampaign.iconImage = image;
                                        } else {
                                            nativeCampaign.mainImage = image;
                                        }
                                    }
                                }
                                if (asset.has("title") && null != asset.optJSONObject("title")) {
                                    final JSONObject titleObject = asset.optJSONObject("title");
                                    if (titleObject != null) {
                                        nativeCampaign.title = titleObject.optString("text");
                                    }
                                }
                                // A data asset's numeric "type" picks which campaign field gets
                                // its "value" through setNativeAssetField.
                                if (asset.has("data") && null != asset.optJSONObject("data")) {
                                    final JSONObject dataObject = asset.optJSONObject("data");
                                    if (dataObject != null) {
                                        String value = dataObject.optString("value");
                                        int type = dataObject.optInt("type");
                                        // A missing type reads as 0 through optInt and is skipped,
                                        // so untyped data assets set nothing.
                                        if (type != 0) {
                                            setNativeAssetField(nativeCampaign, type, value);
                                        }
                                    }
                                }
                            }
                        }

                        Logger.log("Address : " + nativeCampaign.address + " phone number : " + nativeCampaign.phone + " Price : " + nativeCampaign.price + " Sale Price " + nativeCampaign.salePrice + " Downloads : " + nativeCampaign.downloads
                                + " Likes : " + nativeCampaign.likes + " Rating : " + nativeCampaign.starRating + " CTA : " + nativeCampaign.ctaLabel + " Sponsored : " + nativeCampaign.sponsored);
                        // The main-image requirement is checked against mainImage, so
                        // images of type 1 (icons) do not satisfy it.
                        if (config.tellalinNativeAdConfig.mainImageRequired == 1 && (nativeCampaign.mainImage == null || !Validator.isUsable(nativeCampaign.mainImage.url))) {
                            Logger.error("Main Image required : not available in response");
                            // The missing main image is only logged and null returned, so callers
                            // must treat null as no ad rather than expect an exception.
                            return null;
                        }
                        // The video asset is processed only when the config does not mark video as
                        // -1. Its "vasttag" string is parsed by processVastResponse, which logs
                        // failures instead of throwing.
                        if (video != null && config.tellalinNativeAdConfig.videoRequired != -1) {
                            processVastResponse(video.optString("vasttag"), context, nativeCampaign);
                            if (nativeCampaign.getVideoAd() != null){
                                // When a video ad was built, its tracker map becomes the
                                // campaign's tracking map. That happens before the click and
                                // impression steps below, so those lists are added onto the
                                // video's trackers.
                                nativeCampaign.trackingEvents = nativeCampaign.getVideoAd().trackers;
                            }
                        }

                        // The link object supplies the click-through URL (stored as ctaText) and
                        // the "fallback" value (stored as placement). Its click trackers are
                        // appended to the view-click list.
                        JSONObject link = nativeObject.optJSONObject("link");
                        if (null != link) {
                            nativeCampaign.ctaText = link.optString("url");
                            nativeCampaign.placement = link.optString("fallback");
                            JSONArray clicks = link.optJSONArray("clicktrackers");
                            // Gets the existing click list or creates and registers an empty one,
                            // so trackers from the video and from the link end up in one list.
                            List<Tracker> list = nativeCampaign.trackingEvents.get(VideoEvent.VIDEO_EVENT_VIEW_CLICK.getValue());
                            if (null == list) {
                                list = new ArrayList<>();
                                nativeCampaign.trackingEvents.put(VideoEvent.VIDEO_EVENT_VIEW_CLICK.getValue(), list);
                            }

                            if (null != clicks && clicks.length() > 0) {
                                for (int j = 0; j < clicks.length(); j++) {
                                    Tracker t = new Tracker(clicks.optString(j));
                                    list.add(t);
                                }
                            }
                        }
                        // Impression trackers sit in an array nested under an object of the same
                        // name, "imptrackers". Its URLs are appended to the impression list, which
                        // is created if absent.
                        JSONObject imptrackers = nativeObject.optJSONObject("imptrackers");
                        if (null != imptrackers) {
                            JSONArray clicks = imptrackers.optJSONArray("imptrackers");
                            List<Tracker> list = nativeCampaign.trackingEvents.get(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue());
                            if (null == list) {
                                list = new ArrayList<>();
                                nativeCampaign.trackingEvents.put(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue(), list);
                            }

                            if (null != clicks && clicks.length() > 0) {
                                for (int j = 0; j < clicks.length(); j++) {
                                    Tracker t = new Tracker(clicks.optString(j));
                                    list.add(t);
                                }
                            }
                        }

                        // The impression and vendor-viewable lists are created here even when
                        // there are no event trackers. After a successful parse both keys are
                        // therefore always present in the map.
                        JSONArray eventTrackers = nativeObject.optJSONArray("eventtrackers");
                        List<Tracker> impList = nativeCampaign.trackingEvents.get(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue());
                        if (null == impList) {
                            impList = new ArrayList<>();
                            nativeCampaign.trackingEvents.put(VideoEvent.VIDEO_EVENT_IMPRESSION.getValue(), impList);
                        }
                        List<Tracker> vendorList = nativeCampaign.trackingEvents.get(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION.getValue());
                        if (null == vendorList) {
                            vendorList = new ArrayList<>();
                            nativeCampaign.trackingEvents.put(VideoEvent.VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION.getValue(), vendorList);
                        }
                        // Each event tracker is sorted by its numeric event id and method. Any
                        // entry that matches none of the cases below is ignored.
                        if (eventTrackers != null && eventTrackers.length() > 0) {
                            List<VerificationVendor> vendorJsons = nativeCampaign.getCompanions();
                            for (int j = 0; j < eventTrackers.length(); j++) {
                                JSONObject event = eventTrackers.optJSONObject(j);
                                if (event != null) {
                                    int eventId = event.optInt("event");
                                    int method = event.optInt("method");
                                    String url = event.optString("url");
                                    // Event 1 with method 1 and a usable URL adds an impression
                                    // tracker. Example: {"event":1,"method":1,"url":"u"} goes to
                                    // impList, while {"event":1,"method":2,"url":"u"} matches
                                    // nothing and is dropped.
                                    if (eventId == 1 && method == 1 && Validator.isUsable(url)) {
                                        impList.add(new Tracker(url));
                                    } else if ((eventId == 2 || eventId == 3 || eventId == 4) && (method == 1 && Validator.isUsable(url))) {
                                        vendorList.add(new Tracker(url));
                                    } else if (eventId == 555) {
                                        nativeCampaign.setTestMode(true);
                                        JSONObject extra = event.optJSONObject("ext");
                                        if (extra != null) {
                                            vendorJsons.add(new VerificationVendor(url, extra));
                                            nativeCampaign.setCompanions(vendorJsons);
                                        }
                                    }

                                }
                            }
                        }
                        return nativeCampaign;
                    }
                }
            } else {
                Logger.error(ErrorCode.ERROR_NO_CAMPAIGN.toString());
            }
        } catch (JSONException e) {
            Logger.error("JSON Error", e);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
        } catch (Throwable t) {
            Logger.printStackTrace(t);
            if (t instanceof AdException) {
                throw t;
            } else {
                throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
            }
        }
        return null;
    }

    /**
     * Stores a native data asset's value in the campaign field picked by its type code: 1
     * sponsored, 2 body, 3 star rating, 4 likes, 5 downloads, 6 price, 7 sale price, 8 phone, 9
     * address, 10 extended body, 11 display URL, 12 CTA label. Codes outside 1 to 12 are ignored,
     * and a repeated code overwrites the earlier value.
     */
    public static void setNativeAssetField(NativeCampaign nativeCampaign, int type, String value) {
        switch (type) {
            case 1:
                nativeCampaign.sponsored = value;
                break;
            case 2:
                nativeCampaign.body = value;
                break;
            case 3:
                // Only the rating is converted. A non-numeric value such as "4.5 stars" is logged
                // and leaves starRating unchanged, instead of failing the whole native parse.
                try {
                    nativeCampaign.starRating = Float.parseFloat(value);
                } catch (Throwable e) {
                    Logger.printStackTrace(e);
                }
                break;
            case 4:
                nativeCampaign.likes = value;
                break;
            case 5:
                nativeCampaign.downloads = value;
                break;
            case 6:
                nativeCampaign.price = value;
                break;
            case 7:
                nativeCampaign.salePrice = value;
                break;
            case 8:
                nativeCampaign.phone = value;
                break;
            case 9:
                nativeCampaign.address = value;
                break;
            case 10:
                nativeCampaign.extendedBody = value;
                break;
            case 11:
                nativeCampaign.displayUrl = value;
                break;
            case 12:
                nativeCampaign.ctaLabel = value;
                break;

        }
    }

    /**
     * Parses a VAST tag embedded in a native ad and attaches it as the campaign's video ad. Every
     * rejection is only logged, so the native ad survives without video. The video ad is set only
     * when the parser reports code 0, the first media file has a valid value, the offer id is
     * valid, and the ad is not marked 360.
     */
    public static void processVastResponse(String vasttag, Context context, NativeCampaign ad) throws Exception {
        VastParser vastParser = new VastParser();
        vastParser.parseVast(vasttag, context);
        if (vastParser.getErrorCode() == 0) {
            String reason = null;
            // These checks match the ones in createAdFromCampaign, but here they pick a log reason
            // instead of throwing. The first failing check decides the message.
            if (vastParser.getMediaFiles() == null || vastParser.getMediaFiles().size() == 0 || vastParser.getMediaFiles().get(0) == null || !AdUtils.isValidString(vastParser.getMediaFiles().get(0).getValue())) {
                reason = "No Campaign Available !";
            } else if (!AdUtils.isValidString(vastParser.adId)) {
                reason = "Invalid offer id !";
            } else {
                try {
                    // A 360 video is refused for native ads and no video ad is set. An exception
                    // thrown while setting the video ad is logged with the same effect.
                    if (vastParser.is360Video) {
                        reason = "360 offer id !";
                    } else {
                        ad.setVideoAd(vastParser);
                    }
                } catch (Throwable t) {
                    Logger.error("Vast Ad Creation failed", t);
                }
            }
            if (null != reason) {
                Logger.error(reason);
            }
        } else {
            Logger.error(" Vast Error " + vastParser.getErrorCode());
        }
    }

    /**
     * Builds an MRAID campaign from a JSON envelope whose "others" array holds offers; only the
     * first offer is used. A status other than "1", or an empty array, throws the server's
     * message. Malformed JSON throws ERROR_INVALID_DATA, AdException propagates, and other
     * failures become ERROR_UNKNOWN. info decides whether the offer is treated as a video offer.
     */
    public static MraidCampaign parseVideoAd(final String response, final Context context, final AdNetworkInfo info, final AdConfig config) throws Exception {
        String errorMessage = null;
        try {

            JSONObject jsonObject = new JSONObject(response);
            String reason = jsonObject.optString("status");
            errorMessage = jsonObject.optString("message");
            // getJSONArray throws when "others" is missing or not an array. That happens before
            // applyGlobalSettings, so such a response changes no stored settings.
            JSONArray ads_video = jsonObject.getJSONArray("others");
            // Full settings, video settings included, are stored before the status is checked. An
            // error response can therefore still update them.
            applyGlobalSettings(jsonObject, true, true);
            try {
                // Expired ids arrive as a comma-separated string. Example: "x,y" adds "x" and "y"
                // to the shared cache set. Failures here are only logged.
                String expiredIds = jsonObject.optString("invalid_cached_offerids", "").trim();

                if (Validator.isUsable(expiredIds)) {

                    String[] arrayExpiredIds = expiredIds.split("\\,");

                    for (int i = 0; i < arrayExpiredIds.length; i++) {
                        if (Validator.isUsable(arrayExpiredIds[i])) {
                            AdManager.cachedAdIds.add(arrayExpiredIds[i]);
                        }
                    }
                }
            } catch (Exception exc) {
                Logger.error("Could not handle expired offers", exc);
            }

            if (null != ads_video && ads_video.length() > 0) {

                if (ads_video.length() > 0) {
                    // The cast assumes the first element is an object. Anything else raises
                    // ClassCastException, which the outer catch turns into ERROR_UNKNOWN.
                    JSONObject ads = (JSONObject) ads_video.get(0);
                    // 2: MRAID campaign
                    MraidCampaign ad = (MraidCampaign) AdCampaignFactory.createCampaign(2);
                    // Status must be "1", compared case-insensitively. Otherwise the server's
                    // message is logged and thrown as the AdException text.
                    if ("1".equalsIgnoreCase(reason)) {
                        String campaignType = ads.optString("campaign_form_type").trim();
                        String url = ads.optString("campaign_form_url", "").trim();

                        // For video-type networks the form URL is required only when the form type
                        // is "video", and other forms may leave it empty. Non-video networks
                        // always need a valid URL or get ERROR_NO_CAMPAIGN.
                        if (info.isVideoType()) {
                            if ("video".equalsIgnoreCase(campaignType)) {
                                if (!AdUtils.isValidString(url)) {
                                    throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                                }
                                ad.setBaseUrl(url);
                            }
                        } else {
                            if (!AdUtils.isValidString(url)) {
                                throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
                            }
                            ad.setBaseUrl(url);
                        }

                        // Video-type offers must carry a valid offer id, which is stored with
                        // setBannerUrl. Later steps read it back through getBannerUrl when parsing
                        // extra actions.
                        if (info.isVideoType()) {
                            String smartId = ads.optString("offer_id").trim();
                            Logger.info("Current offer id: " + smartId);
                            if (!AdUtils.isValidString(smartId)) {
                                throw new AdException(ErrorCode.ERROR_INVALID_OFFER.toString());
                            }
                            ad.setBannerUrl(smartId);
                            ad.logMessage(ads.optString("offer_title", "").trim());
                            // The "video_time" string is converted by VastParser.parseDuration. Its
                            // total in seconds becomes the video duration.
                            ad.setDuration(VastParser.parseDuration(ads.optString("video_time", "").trim()).getTotalSeconds());
                        }

                        // The overlay URL, dimension ratio, Is360Video flag and placement type go
                        // into setters as listed. shouldFilterAd later reads the first and third
                        // through getAdName and isRewardable.
                        ad.setAdName(ads.optString("overlay_url", ""));
                        ad.setRating((float) ads.optDouble("overlay_dimension_ratio", 0));
                        ad.setRewardable(ads.optBoolean("Is360Video", false));
                        ad.setCreativeUrl(ads.optString("VideoPlacementType", ""));
                        // "cards" is a JSON array serialized as a string. Each element goes
                        // through parseCard, which logs its own failures, and creatives whose
                        // template is not a valid string are skipped.
                        String cards = ads.optString("cards", "").trim();
                        if (AdUtils.isValidString(cards)) {
                            JSONArray cardList = new JSONArray(cards);
                            for (int i = 0; i < cardList.length(); i++) {
                                AdCreative creative = parseCard(cardList.optJSONObject(i));
                                if (!AdUtils.isValidString(creative.getTemplate())) continue;
                                ad.getAssets().add(creative);
                            }
                        }

                        // The creative format defaults to "NON_MRAID" when absent. It is set
                        // before the interstitial branch, which may replace it with "ar".
                        String template = ads.optString("creative_format", "NON_MRAID").trim();
                        ad.setCreativeType(template);
                        ad.setVerificationUrl(ads.optString("gratification_info", "").trim());
                        ad.setMaxImpressions(ads.optInt("gratification_time"));

                        // Interstitial forms need either inline creative markup or an "ar" type
                        // with a valid form URL. Anything else throws "Invalid Interstitial !".
                        if ("interstitial".equalsIgnoreCase(campaignType)) {
                            String iframe = ads.optString("interstitial_creative").trim();
                            if (AdUtils.isValidString(iframe)) {
                                // The bracketed session placeholder is replaced everywhere in the
                                // markup by the current session id. When there is no session, it
                                // becomes an empty string.
                                if (iframe.contains("[TELLALIN_SESSION_ID]")) {
                                    UUID uuid = SessionManager.getSessionId();
                                    iframe = iframe.replaceAll("\\[TELLALIN_SESSION_ID\\]", uuid != null ? uuid.toString() : "");
                                }
                                ad.setHeadline(iframe);
                                // Non-rewarded interstitials get volume 0. Rewarded ones keep the
                                // "vc" value set later.
                                if (!config.isRewarded) {
                                    ad.setVolume(0);
                                }
                            } else {
                                String type = ads.optString("type");
                                if ("ar".equals(type) && AdUtils.isValidString(url)) {
                                    ad.setBaseUrl(url);
                                    ad.setCreativeType("ar");
                                    if (!config.isRewarded) {
                                        ad.setVolume(0);
                                    }
                                } else {
                                    Logger.log("Invalid interstitial : " + iframe);
                                    throw new AdException("Invalid Interstitial !");
                                }
                            }
                        }

                        String webviewBaseUrl = ads.optString("webview_base_url").trim();
                        if (AdUtils.isValidString(webviewBaseUrl)) {
                            ad.setBrand(webviewBaseUrl);
                        }

                        String viewabilityAction = ads.optString("viewability_action").trim();
                        if (AdUtils.isValidString(viewabilityAction)) {
                            ad.setSkipLabel(viewabilityAction);
                        }

                        // Extra analytics values are copied from the offer object onto the
                        // campaign by the helper class.
                        MoatDataParser.applyAnalytics(ad, ads);
                        try {
                            // Six tracking keys are read. The tracking-info object is built and
                            // stored only when the first four are all valid, and any exception is
                            // logged without rejecting the ad.
                            final String nielsenKey = ads.optString("nielsen_key").trim();
                            final String nielsenUrl = ads.optString("nielsen_url").trim();
                            final String nielsenCi = ads.optString("nielsen_ci").trim();
                            final String nielsenCa = ads.optString("nielsen_ca").trim();
                            final String nielsenCreativeId = ads.optString("nielsen_creative_id").trim();
                            final String nielsenPlacementId = ads.optString("nielsen_placement_id").trim();
                            if (AdUtils.isValidString(nielsenKey) && AdUtils.isValidString(nielsenUrl) && AdUtils.isValidString(nielsenCi) && AdUtils.isValidString(nielsenCa)) {
                                MoatTrackingInfo trackingInfo = new MoatTrackingInfo();
                                trackingInfo.setPartnerId(nielsenCa);
                                trackingInfo.setPlacementId(nielsenCi);
                                trackingInfo.setCampaignId(nielsenKey);
                                trackingInfo.setCreativeId(nielsenUrl);
                                trackingInfo.setZoneId(nielsenCreativeId);
                                trackingInfo.setSessionId(nielsenPlacementId);
                                ad.setStyle(trackingInfo);
                            }
                        } catch (Exception e) {
                            Logger.error("Could not parse Nielsen data", e);
                        }
                        // OMID is enabled only for the exact string "1". A boolean true or a
                        // number in the JSON reads as another string and leaves it off.
                        ad.setTestMode(ads.optString("isOMIDEnabled").equals("1"));
                        // Every vendor element must be an object. A non-object throws
                        // ClassCastException, which reaches the outer catch as ERROR_UNKNOWN.
                        JSONArray vendors = ads.optJSONArray("omid_vendors");
                        if (vendors != null) {
                            ArrayList<VerificationVendor> vendorJsons = new ArrayList<>();
                            for (int i = 0; i < vendors.length(); i++) {
                                vendorJsons.add(new VerificationVendor((JSONObject) vendors.get(i)));
                            }
                            ad.setCompanions(vendorJsons);
                        }
                        // Branding forms map image_url to adId, icon_url to clickUrl and
                        // click_thru_url to description. Only the first URL of each follow-up
                        // click array is kept.
                        if ("in_game_branding".equalsIgnoreCase(campaignType)) {
                            ad.adId = ads.optString("image_url").trim();
                            ad.clickUrl = ads.optString("icon_url").trim();
                            ads.optInt("width", 0);
                            ads.optInt("height", 0);
                            ads.optInt("iga_type", 0);
                            ad.description = ads.optString("click_thru_url").trim();

                            JSONArray actionUrls = ads.optJSONArray("iga_fu_click1_urls");
                            if (actionUrls != null && actionUrls.length() > 0) {
                                ad.callToAction = actionUrls.optString(0);
                            }
                            actionUrls = ads.optJSONArray("iga_fu_click2_urls");
                            if (actionUrls != null && actionUrls.length() > 0) {
                                ad.iconUrl = actionUrls.optString(0);
                            }

                        }
                        // Only banner requests read a refresh rate. The value is in seconds and
                        // converted to milliseconds; example: "30" gives 30 * 1000 = 30000. A
                        // non-numeric value is logged and leaves the timeout unchanged.
                        if (config.adFormat == AdFormat.BANNER) {
                            String s = ads.optString("banner_refresh_rate").trim();
                            try {
                                if (AdUtils.isValidString(s)) {
                                    int refreshInterval = Integer.parseInt(s) * 1000;
                                    ad.setTimeoutMillis(refreshInterval);
                                }
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                            }
                        }
                        // With no extra actions an empty list is stored, so shouldFilterAd sees
                        // size zero. Otherwise each action is tagged with the offer id stored by
                        // setBannerUrl, so this step must follow that call.
                        try {
                            String actions = ads.optString("extra_actions").trim();
                            if (!AdUtils.isValidString(actions)) {
                                ad.setOverlays(new ArrayList<AdContent>());
                            } else {
                                List<AdContent> values = parseExtraTrackers(ad.getBannerUrl(), actions);
                                ad.setOverlays(values);
                            }
                        } catch (Exception e) {
                            Logger.error("Failed To Parse Actions !", e);
                        }

                        ad.setSkipOffset(ads.optString("skip", "").trim());

                        // The "vc" value is applied only for rewarded requests and defaults to
                        // "0".
                        if (config.isRewarded) {
                            ad.setVolume(ads.optString("vc", "0").trim());
                        }
                        ad.setCtaText(ads.optString("video_click_thru", "").trim());    // video click through

                        try {
                            // A trackers parse failure is logged rather than thrown, so an ad with
                            // malformed trackers is still returned.
                            ad.setTrackingEvents(parseTrackers(ads));
                        } catch (Exception e) {
                            Logger.error("Failed To Parse Trackers !", e);
                        }

                        ad.setStartCardUrl(ads.optString("HapticFeedback", "").trim());

                        ad.setLandingUrl(ads.optString("GestureInfo", "").trim());

                        // This runs after setTrackingEvents so that the CPI filter list is put
                        // into the tracker map just set. The three fields share one catch, and a
                        // malformed filter array skips the rules and bundle values.
                        try {
                            String cpiFilterUrls = ads.optString("cpiFilter_urls", "");
                            if (AdUtils.isValidString(cpiFilterUrls)) {
                                JSONArray trackers = new JSONArray(cpiFilterUrls);
                                List<Tracker> listTrackers = new ArrayList<>();
                                for (int i = 0; i < trackers.length(); i++) {
                                    listTrackers.add(new Tracker(trackers.optString(i).trim()));
                                }
                                ad.getTrackingEvents().put(VideoEvent.CPI_FILTER.getValue(), listTrackers);
                            }

                            String cpiRuleUrl = ads.optString("cpi_rules", "");
                            if (AdUtils.isValidString((cpiRuleUrl))) {
                                ad.setCompanionUrl(cpiRuleUrl.trim());
                            }

                            String bundleUrl = ads.optString("bundle_name", "");
                            if (AdUtils.isValidString(bundleUrl)) {
                                ad.setVideoUrl(bundleUrl.trim());
                            }
                        } catch (Throwable t) {
                            Logger.printStackTrace(t);
                        }

                        // Native requests reject campaigns with features listed in shouldFilterAd.
                        // The check follows every setter it depends on: overlay URL, extra
                        // actions, 360 flag and gesture info.
                        if (AdFormat.NATIVE == config.adFormat && shouldFilterAd(ad)) {
                            throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                        }
                        ad.setCoppaEnabled(ads.optBoolean("coppa_enabled", false));
                        // Web settings are copied only when the object exists. The defaults are
                        // false except can_autoPlay and should_ask_permission, which default to
                        // true.
                        JSONObject webSettings = ads.optJSONObject("additional_web_settings");
                        if (null != webSettings) {
                            ad.skippable = webSettings.optBoolean("can_zoom", false);
                            ad.playable = webSettings.optBoolean("can_open_external", false);
                            ad.looping = webSettings.optBoolean("can_autoPlay", true);
                            ad.fullscreen = webSettings.optBoolean("can_scroll", false);
                            ad.metricsEnabled = webSettings.optBoolean("should_ask_permission", true);
                        }
                        return ad;
                    } else {
                        Logger.info(errorMessage);
                        throw new AdException(errorMessage);
                    }
                }
            } else {
                Logger.info(errorMessage);
                throw new AdException(errorMessage);
            }
        } catch (JSONException jsonException) {
            Logger.error("JSON Error", jsonException);
            throw new AdException(ErrorCode.ERROR_INVALID_DATA.toString());
        } catch (Throwable throwable) {
            Logger.printStackTrace(throwable);
            if (throwable instanceof AdException) {
                throw (AdException) throwable;
            }
            throw new AdException(ErrorCode.ERROR_UNKNOWN.toString());
        }
        return null;
    }

    /**
     * Returns true when a campaign has any of five features: an overlay URL, extra actions, the
     * rewardable (360) flag, retry allowed, or gesture info. Only the first match in that order is
     * logged. Example: no overlay URL but two extra actions logs "Has extra action" and returns
     * true.
     */
    public static boolean shouldFilterAd(final AdCampaign adCampaign) {
        boolean shouldFilter = true;
        String reason = "";
        if (Validator.isUsable(adCampaign.getAdName())) {
            reason = "Ad Filter : Has overlay";
        } else if (adCampaign.getOverlays() != null && adCampaign.getOverlays().size() > 0) {
            reason = "Ad Filter : Has extra action";
        } else if (adCampaign.isRewardable()) {
            reason = "Ad Filter : Has 360";
        } else if (adCampaign.isRetryAllowed()) {
            reason = "Ad Filter : Has vpaid";
        } else if (Validator.isUsable(adCampaign.getLandingUrl())) {
            reason = "Ad Filter : Has gesture info";
        } else {
            shouldFilter = false;
        }
        if (shouldFilter)
            Logger.info(reason);
        return shouldFilter;
    }

    /**
     * Checks whether the 360 library class can be loaded. Class.forName also initializes it, and
     * any throwable, missing class or linkage error alike, gives false with a log entry on each
     * call.
     */
    public static boolean isMdvrAvailable() {
        try {
            Class.forName("com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary");
            return true;
        } catch (Throwable e) {
            Logger.error(" 360 TELLALIN SDK not found");
        }
        return false;
    }

    /**
     * Copies six tracking strings from the ad's VAST parser into a tracking-info object. It is
     * stored as the ad's viewability data only when the first four are valid, and otherwise the ad
     * is left untouched. The ad must already hold its parser, so it runs after setAd.
     */
    public static void addNielsenData(final VideoAd ad) {
        final VastParser2 vastParser = ad.getAd();
        final String nielsenKey = vastParser.nielsenKey;
        final String nielsenUrl = vastParser.nielsenUrl;
        final String nielsenCi = vastParser.nielsenCi;
        final String nielsenCa = vastParser.nielsenCa;
        final String nielsenCreativeId = vastParser.nielsenCreativeId;
        final String nielsenPlacementId = vastParser.nielsenPlacementId;
        if (AdUtils.isValidString(nielsenKey) && AdUtils.isValidString(nielsenUrl) && AdUtils.isValidString(nielsenCi) && AdUtils.isValidString(nielsenCa)) {
            MoatTrackingInfo trackingInfo = new MoatTrackingInfo();
            trackingInfo.setPartnerId(nielsenCa);
            trackingInfo.setPlacementId(nielsenCi);
            trackingInfo.setCampaignId(nielsenKey);
            trackingInfo.setCreativeId(nielsenUrl);
            trackingInfo.setZoneId(nielsenCreativeId);
            trackingInfo.setSessionId(nielsenPlacementId);
            ad.setViewability(trackingInfo);
        }

    }

    /**
     * Picks the campaign type from a parsed VAST result. IMA tracking gives a bare VideoAd, a
     * VPAID script gives a DirectCampaign, and everything else becomes a fully built VideoAd after
     * media, offer, native and 360 checks. Native requests are refused for IMA and VPAID.
     * Unexpected failures in the last branch become ERROR_CREATE_VAST.
     */
    public static AdCampaign createAdFromCampaign(final VastParser mediaFileAd, final Context context, final AdConfig config) throws Exception {
        Logger.info("Current offer id: " + mediaFileAd.adId);

        // Tracker logging is wrapped so that a null list or URL only logs a stack trace and never
        // blocks ad creation.
        try {
            if (null != mediaFileAd.trackers && mediaFileAd.trackers.size() > 0) {
                Logger.debug("Trackers:Begin");
                for (String key : mediaFileAd.trackers.keySet()) {
                    for (int j = 0; j < mediaFileAd.trackers.get(key).size(); j++) {
                        Logger.debug("Trackers:" + key + ":" + mediaFileAd.trackers.get(key).get(j).getUrl().trim());
                    }
                }
                Logger.debug("Trackers:End");
            }
        } catch (Throwable t) {
            Logger.printStackTrace(t);
        }
        // The IMA branch skips the media file and offer id checks. The parser is attached as is.
        if (mediaFileAd.imaTracking) {
            if (AdFormat.NATIVE == config.adFormat) {
                Logger.error("IMA Not supported for native ads");
                throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }

            // 0: VAST video ad
            VideoAd imaAd = (VideoAd) AdCampaignFactory.createCampaign(0);
            imaAd.setAd(mediaFileAd);

            return imaAd;
        } else if (mediaFileAd.vpaidJsPresent) {
            if (AdFormat.NATIVE == config.adFormat) {
                Logger.error("VPAID Not supported for Native ads");
                throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
            }

            // 1: direct (VPAID) campaign
            DirectCampaign ad = (DirectCampaign) AdCampaignFactory.createCampaign(1);
            // VPAID ads are always marked skippable and rewardable, and return before the 360
            // library check below. The analytics key is stored only when the analytics name equals
            // the exact string shown.
            ad.setConfig(mediaFileAd);
            ad.setSkippable(true);
            ad.setRewardable(true);
            if ("MOATANALYTICS".equals(mediaFileAd.analytics)) {
                ad.setImageUrl(mediaFileAd.analyticsKey);
            }
            return ad;
        } else {
            // The first media file must exist and have a valid value, otherwise ERROR_NO_CAMPAIGN.
            // A valid offer id is checked next, otherwise ERROR_INVALID_OFFER.
            if (mediaFileAd.getMediaFiles() == null || mediaFileAd.getMediaFiles().size() == 0 || mediaFileAd.getMediaFiles().get(0) == null || !AdUtils.isValidString(mediaFileAd.getMediaFiles().get(0).getValue())) {
                Logger.error("No Campaign Available !");
                throw new AdException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
            } else if (!AdUtils.isValidString(mediaFileAd.adId)) {
                Logger.error("Invalid offer id !");
                throw new AdException(ErrorCode.ERROR_INVALID_OFFER.toString());
            } else {
                try {
                    VideoAd videoAd = (VideoAd) AdCampaignFactory.createCampaign(0);

                    // The parser is attached before the helper calls, because they read the ad's
                    // parser data.
                    videoAd.setAd(mediaFileAd);
                    MoatDataParser.applyMoatToAd(videoAd);
                    addNielsenData(videoAd);
                    videoAd.setResources(mediaFileAd.icons);

                    // Action icons are parsed only when the overlay list is still empty after the
                    // earlier setup steps.
                    if (videoAd.getOverlays().size() == 0)
                        AdIconManager.parseActions(videoAd);

                    // Companion cards are built only when the parser found companions. End cards
                    // are built in every case.
                    if (mediaFileAd.companions.size() > 0) {
                        CardProcessor.buildCards(videoAd);
                    }

                    CardProcessor.buildEndCards(videoAd);

                    // The native filter runs after overlays and cards are in place, since
                    // shouldFilterAd reads them.
                    if (AdFormat.NATIVE == config.adFormat && shouldFilterAd(videoAd)) {
                        throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_NATIVE.toString());
                    }

                    // A rewardable (360) video needs the 360 library at runtime, otherwise
                    // ERROR_INVALID_CAMPAIGN_360.
                    if (videoAd.isRewardable() && !isMdvrAvailable()) {
                        throw new AdException(ErrorCode.ERROR_INVALID_CAMPAIGN_360.toString());
                    }

                    return videoAd;
                } catch (Exception exception) {
                    if (exception instanceof AdException) {
                        throw exception;
                    }
                    Logger.error("Vast Ad Creation failed", exception);
                    throw new AdException(ErrorCode.ERROR_CREATE_VAST.toString());
                }
            }
        }
    }

    /**
     * Builds one card creative from a JSON object. It always returns a creative, possibly empty,
     * and never throws an Exception. A creative is filled only when its "url" is valid, and any
     * parse error part way through is logged and leaves a partly filled creative. parseVideoAd
     * skips results whose template is not valid.
     */
    public static AdCreative parseCard(final JSONObject inputObject) {
        AdCreative creative = new ImageHtmlCreative();
        try {
            String position = inputObject.optString("id", "").trim();
            String duration = inputObject.optString("duration", "");
            String template = inputObject.optString("url", "").trim();
            String creativeType = inputObject.optString("creativeType", "").trim();
            String type = inputObject.optString("type", "").trim();
            // The card's "url" becomes the template. Without it nothing else is read, so the
            // caller's template check drops the card.
            if (AdUtils.isValidString(template)) {
                creative.setTemplate(template);
                creative.setPosition(position);
                creative.setType(creativeType);
                // The duration string is converted to seconds by DurationParser before storage.
                creative.setDurationSeconds(DurationParser.parseDuration(duration));

                // After the type string is stored, getType returns a number. For type 2 the
                // fallback URL is kept as the creative id.
                if (AdUtils.isValidString(creativeType) && 2 == creative.getType()) {
                    String url = inputObject.optString("fallback_url", "").trim();
                    creative.setCreativeId(url);
                    //threshold
                    int threshold = inputObject.optInt("prefetch_threshold", 100);
                    creative.setPrefetchThreshold(threshold);
                }

                // A "calendar" type, compared case-insensitively, attaches a calendar event built
                // from six trimmed string fields. Missing fields are stored as empty strings.
                if (AdUtils.isValidString(type) && "calendar".equalsIgnoreCase(type)) {
                    CalendarEvent calendar = new CalendarEvent();
                    calendar.setTitle(inputObject.optString("title", "").trim());
                    calendar.setDescription(inputObject.optString("description", "").trim());
                    calendar.setFrequencyCount(inputObject.optString("frequency_count", "").trim());
                    calendar.setFrequency(inputObject.optString("frequency", "").trim());
                    calendar.setStartTime(inputObject.optString("start_time", "").trim());
                    calendar.setEndTime(inputObject.optString("end_time", "").trim());
                    creative.setCalendarEvent(calendar);
                }

                // The creative's own tracker map is filled in place. Each put replaces any earlier
                // list for the same event key.
                Map<String, List<Tracker>> trackers = creative.getTrackingEvents();
                // "clicks" is an object serialized as a string. Its clickThrough becomes the
                // creative URL, and its clickTracking array, also a string, becomes the end-card
                // click list.
                String clicks = inputObject.optString("clicks").trim();
                if (AdUtils.isValidString(clicks)) {
                    JSONObject trackerObject = new JSONObject(clicks);
                    creative.setUrl(trackerObject.optString("clickThrough").trim());
                    String clickTracking = trackerObject.optString("clickTracking").trim();
                    if (AdUtils.isValidString(clickTracking)) {
                        JSONArray clickTrackers = new JSONArray(clickTracking);
                        List<Tracker> values = new ArrayList<>();
                        for (int j = 0; j < clickTrackers.length(); j++) {
                            Tracker tracker = new Tracker(clickTrackers.optString(j));
                            values.add(tracker);
                        }
                        trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(), values);
                    }
                }

                // "creativeView" is an array serialized as a string, and its URLs become the
                // end-card view list.
                clicks = inputObject.optString("creativeView").trim();
                if (AdUtils.isValidString(clicks)) {
                    JSONArray clickTrackers = new JSONArray(clicks);
                    List<Tracker> values = new ArrayList<>();
                    for (int j = 0; j < clickTrackers.length(); j++) {
                        Tracker tracker = new Tracker(clickTrackers.optString(j));
                        values.add(tracker);
                    }
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getValue(), values);
                }

                // Generic tracking events are an object of URL arrays, serialized as a string. A
                // key equal to an end-card event name replaces the list stored above.
                clicks = inputObject.optString("trackingEvents").trim();
                if (AdUtils.isValidString(clicks)) {
                    JSONObject trackerObject = new JSONObject(clicks);
                    Iterator<String> keys = trackerObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONArray arrayTrackers = trackerObject.optJSONArray(key);
                        if (arrayTrackers != null) {
                            List<Tracker> values = new ArrayList<>();
                            for (int k = 0; k < arrayTrackers.length(); k++) {
                                Tracker tracker = new Tracker(arrayTrackers.optString(k).trim());
                                values.add(tracker);
                            }

                            trackers.put(key, values);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Logger.error("parsing card failed", exception);
        }

        return creative;
    }

    /**
     * Turns an "extra_actions" JSON array string into one AdContent per element. Each gets the
     * action and icon strings, click trackers from a nested array string, and the given offer id
     * as package name. Invalid JSON throws to the caller.
     */
    public static List<AdContent> parseExtraTrackers(final String offer, final String actions) throws Exception {
        List<AdContent> finalActions = new ArrayList<>();
        JSONArray arrayActions = new JSONArray(actions);
        Logger.debug("Extra Trackers:Begin");
        for (int j = 0; j < arrayActions.length(); j++) {
            // A non-object element gives a null action, and the resulting exception propagates. In
            // parseVideoAd that is caught and logged, so no overlays are set there.
            JSONObject action = arrayActions.optJSONObject(j);
            AdContent actionAd = new AdContent();
            actionAd.setSubtitle(action.optString("action"));
            actionAd.setTitle(action.optString("icon"));
            String trackers = action.optString("click_tracker");
            // Click trackers are stored in the labels list without trimming; only the log line
            // trims them.
            if (AdUtils.isValidString(trackers)) {
                JSONArray clickTrackers = new JSONArray(trackers);
                for (int i = 0; i < clickTrackers.length(); i++) {
                    Tracker t = new Tracker(clickTrackers.optString(i));
                    actionAd.getLabels().add(t);
                    Logger.debug("Extra Trackers::" + clickTrackers.optString(i).trim());
                }
            }
            actionAd.setPackageName(offer);
            finalActions.add(actionAd);

        }
        Logger.debug("Extra Trackers:End");

        return finalActions;
    }

    /**
     * Stores response-wide settings in the preference singleton. Branding and the OM script path
     * are always overwritten, even with empty strings. Video settings are applied only when
     * requested, and defaultBorder is passed on to them.
     */
    public static void applyGlobalSettings(final JSONObject inputObject, final boolean defaultBorder, final boolean applyVideoSettings) {

        String branding = inputObject.optString("branding", "").trim();
        PreferenceStore.getInstance().setBranding(branding);

        // A timeout of 0, which includes a missing key, keeps the previously stored timeout.
        int httpTimeout = inputObject.optInt("http_requests_timeout");
        if (httpTimeout != 0) {
            PreferenceStore.getInstance().setHttpTimeout(httpTimeout);
        }

        String omScriptPath = inputObject.optString("om_js_service_path", "").trim();
        PreferenceStore.getInstance().setOmJsServicePath(omScriptPath);

        if (applyVideoSettings) {
            applyVideoSettings(inputObject, defaultBorder);
        }
    }

    /**
     * Writes video-player settings into the preference singleton. Most keys are written every
     * time, so a missing key resets the stored value to its default here rather than keeping the
     * previous one.
     */
    public static void applyVideoSettings(JSONObject jsonObject, boolean defaultBorder) {

        // Defaults when absent: cache TTL 3, max cached videos "3", pause duration 120, pause text
        // "Video Paused", back-disable flag 0; other numbers default to 0 and other strings to
        // empty.
        int cacheTTL = jsonObject.optInt("video_cache_ttl", 3);
        PreferenceStore.getInstance().setVideoCacheTtl(cacheTTL);


        // The cache limit is written only when valid, unlike most keys in this method.
        String cacheLimit = jsonObject.optString("max_cached_videos", "3").trim();
        if (AdUtils.isValidString(cacheLimit))
            PreferenceStore.getInstance().setMaxCachedVideos(cacheLimit);


        int skipConfirmShowDialog = jsonObject.optInt("skip_confirm_show_dialog");
        PreferenceStore.getInstance().setSkipConfirmShowDialog(skipConfirmShowDialog);


        String skipConfirmMessage = jsonObject.optString("skip_confirm_message", "").trim();
        PreferenceStore.getInstance().setSkipConfirmMessage(skipConfirmMessage);


        String skipConfirmYesLabel = jsonObject.optString("skip_confirm_yes_label", "").trim();
        PreferenceStore.getInstance().setSkipConfirmYesLabel(skipConfirmYesLabel);


        String skipConfirmNoLabel = jsonObject.optString("skip_confirm_no_label", "").trim();
        PreferenceStore.getInstance().setSkipConfirmNoLabel(skipConfirmNoLabel);


        String skipConfirmTimerMessage = jsonObject.optString("skip_confirm_timer_message", "").trim();
        PreferenceStore.getInstance().setSkipConfirmTimerMessage(skipConfirmTimerMessage);


        String incentMessage = jsonObject.optString("incent_message", "").trim();
        PreferenceStore.getInstance().setIncentMessage(incentMessage);


        String learnMoreMessage = jsonObject.optString("learnmore_message", "").trim();
        PreferenceStore.getInstance().setLearnmoreMessage(learnMoreMessage);


        int showMute = jsonObject.optInt("show_mute");
        PreferenceStore.getInstance().setShowMute(showMute);


        String vpaidBackgroundImage = jsonObject.optString("vpaid_background_image", "").trim();
        PreferenceStore.getInstance().setVpaidBackgroundImage(vpaidBackgroundImage);

        boolean trackViewability = jsonObject.optBoolean("track_viewability", false);
        PreferenceStore.getInstance().setTrackViewability(trackViewability);

        int viewabilityPauseDuration = jsonObject.optInt("viewablity_pause_duration", 120);
        PreferenceStore.getInstance().setViewabilityPauseDuration(viewabilityPauseDuration);

        String viewabilityText = jsonObject.optString("viewability_text", "Video Paused");
        PreferenceStore.getInstance().setViewabilityText(viewabilityText);


        int backDisabledFlag = jsonObject.optInt("back_disable_flag", 0);
        PreferenceStore.getInstance().setBackDisableFlag(backDisabledFlag);


        int collectFeedback = jsonObject.optInt("collect_feedback");
        PreferenceStore.getInstance().setCollectFeedback(collectFeedback);


        String htmlWrapperPath = jsonObject.optString("html_wrapper_path", "").trim();
        PreferenceStore.getInstance().setHtmlWrapperPath(htmlWrapperPath);


        String mraidJSPath = jsonObject.optString("mraid_android_path", "").trim();
        PreferenceStore.getInstance().setMraidAndroidPath(mraidJSPath);

        // The feedback path is written only when its key is present, so an absent key keeps the
        // earlier value.
        if (jsonObject.has("feedback_html_path")) {
            String feedbackHtmlPath = jsonObject.optString("feedback_html_path", "").trim();
            PreferenceStore.getInstance().setFeedbackHtmlPath(feedbackHtmlPath);
        }
        String vpaidWrapperPath = jsonObject.optString("vpaid_html_wrapper_path", "").trim();
        PreferenceStore.getInstance().setVpaidHtmlWrapperPath(vpaidWrapperPath);
        int categoryFetch = jsonObject.optInt("category_fetch_interval");
        PreferenceStore.getInstance().setCategoryFetchInterval(categoryFetch);


        String gtResUrl = jsonObject.optString("gt_res_and");
        PreferenceStore.getInstance().setGestureDataZipUrl(gtResUrl);

        int gestureFetch = jsonObject.optInt("gesture_fetch_interval");
        PreferenceStore.getInstance().setGestureFetchInterval(gestureFetch);


        String blockedCategories = jsonObject.optString("blocked_category").trim();
        PreferenceStore.getInstance().setBlockedCategory(blockedCategories);


        // "interstitial_frame" is an object serialized as a string. Its five values, including
        // border image, close button and background color, are stored as raw strings.
        String interstitialFrameString = jsonObject.optString("interstitial_frame").trim();
        if (Validator.isUsable(interstitialFrameString)) {
            try {
                JSONObject interstitialObject = new JSONObject(interstitialFrameString);

                String url = interstitialObject.optString("border_image_url");
                PreferenceStore.getInstance().setBorderImageUrl(url);


                url = interstitialObject.optString("close_button_url");
                PreferenceStore.getInstance().setCloseButtonUrl(url);


                url = interstitialObject.optString("frame_9_slice_params");
                PreferenceStore.getInstance().setFrame9SliceParams(url);


                url = interstitialObject.optString("padding");
                PreferenceStore.getInstance().setPadding(url);


                url = interstitialObject.optString("background_color");
                PreferenceStore.getInstance().setBackgroundColor(url);
            } catch (Exception e) {
                Logger.error("Could not parse interstitial frame data ", e);
                PreferenceStore.getInstance().setBorderImageUrl("");
            }
        } else {
            if (!defaultBorder)
                PreferenceStore.getInstance().setBorderImageUrl("");
        }
    }
}
