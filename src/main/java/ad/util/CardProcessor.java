/*
 * Turns a video ad's parsed VAST companions and cards into CardCreative entries appended to
 * ad.getCards(). buildCards sorts the companions, then makes an image card from each static
 * resource (dropping swf types) or an html card from each HTML resource, attaching the companion's
 * click trackers and the linear ad's close trackers. buildEndCards copies each card's trackers,
 * adds click and view trackers, picks a position from the card id, and reads optional JSON custom
 * data for prefetch and calendar settings. The end-card check is skipped while ad.getCards() is
 * empty, so the order in which the two builders run can change what is added. hasCardAt reports
 * whether a campaign holds an asset with a non-zero type at a position.
 */
package ad.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ad.model.AdCampaign;
import ad.model.AdCreative;
import ad.model.CardCreative;
import ad.model.VideoAd;
import ad.tracking.Tracker;
import ad.tracking.VastParser2;
import app.model.CalendarEvent;
import logging.Logger;
import ad.event.VideoEvent;

public class CardProcessor {

    /**
     * Every method is static; an instance holds no state.
     */
    public CardProcessor() {
    }

    /**
     * Create custom cards from the companions
     *
     * @param ad
     */
    public static void buildCards(VideoAd ad) {
        //sort companions if there are any
        if (ad.getAd().companions.size() > 0) {
            // Sorts in place by the companions' natural ordering, so cards are appended in that
            // order and the ad's own list is left reordered.
            Collections.sort(ad.getAd().companions);
        }

        CardCreative card;
        for (VastParser2.Companion companion : ad.getAd().companions) {
            // A static resource takes priority: a companion with both a static and an HTML
            // resource becomes an image card only, and one with neither adds no card.
            if (Validator.isUsable(companion.getStaticResourceUrl())) {

                //skip flash creatives
                if (Validator.isUsable(companion.getCreativeType())) {
                    // Any creative type that contains "swf" is dropped, including types that
                    // merely contain those letters.
                    if (companion.getCreativeType().contains("swf")) {
                        continue;
                    }
                }

                card = new CardCreative();
                card.setType("image");
                // The template is the trimmed static resource URL; the click-through becomes the
                // card URL.
                card.setTemplate(companion.getStaticResourceUrl().trim());
                card.setPosition(2);
                card.setUrl(companion.getClickThrough());

                Map<String, List<Tracker>> trackingEvents = companion.getTrackingEvents();
                // The click trackers replace any entry already under the end-card click key, and
                // are stored even when null or empty.
                trackingEvents.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(), companion.getClickTrackers());

                Map<String, List<Tracker>> linearTracker = ad.getAd().trackers;
                // Close-linear trackers from the linear ad are added only when present and
                // non-empty, replacing any companion entry under that key.
                if (null != linearTracker && linearTracker.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue())) {
                    List<Tracker> linearCloseTrackers = linearTracker.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue());
                    if (null != linearCloseTrackers && !linearCloseTrackers.isEmpty())
                        trackingEvents.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue(), linearCloseTrackers);
                }

                card.setTrackingEvents(trackingEvents);

                ad.getCards().add(card);
            } else if (Validator.isUsable(companion.getHtmlResource())) {
                card = new CardCreative();
                card.setType("html");

                // A trimmed HTML resource that passes isValidUrl becomes the template; anything
                // else is kept untrimmed as inline content.
                if (Validator.isValidUrl(companion.getHtmlResource().trim())) {
                    card.setTemplate(companion.getHtmlResource().trim());
                } else {
                    card.setContent(companion.getHtmlResource());
                }

                card.setPosition(2);
                card.setUrl(companion.getClickThrough());

                Map<String, List<Tracker>> trackingEvents = companion.getTrackingEvents();
                trackingEvents.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(), companion.getClickTrackers());

                Map<String, List<Tracker>> linearTracker = ad.getAd().trackers;
                if (null != linearTracker && linearTracker.containsKey(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue())) {
                    List<Tracker> linearCloseTrackers = linearTracker.get(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue());
                    if (null != linearCloseTrackers && !linearCloseTrackers.isEmpty())
                        trackingEvents.put(VideoEvent.VIDEO_EVENT_CLOSE_LINEAR.getValue(), linearCloseTrackers);
                }

                card.setTrackingEvents(trackingEvents);

                ad.getCards().add(card);
            }
        }
    }

    /**
     * Checks for the existence of cards at specified adjacent position
     *
     * @param position-position of creative
     * @return boolean
     */
    public static boolean hasCardAt(AdCampaign ad, int position) {
        // A null campaign counts as having no card.
        if (ad == null)
            return false;

        AdCreative creative = ad.getAssetAt(position);
        // An asset counts only when it exists and its type is not 0.
        return creative != null && creative.getType() != 0;
    }


    /**
     * Create endCards out of cards
     *
     * @param ad
     */
    public static void buildEndCards(VideoAd ad) {

        for (VastParser2.Card card : ad.getAd().cards) {
            // Cards without a valid resource URL are skipped and produce no creative.
            if (AdUtils.isValidString(card.getResourceUrl())) {

                // A new HashMap is built from the card's trackers, so the puts below change only
                // this copy.
                Map<String, List<Tracker>> trackers = new HashMap<>(card.getTrackers());

                if (trackers.size() > 0) {
                    Logger.debug("Card Trackers:" + "Begin");
                    for (String key : trackers.keySet()) {
                        for (int i = 0; i < trackers.get(key).size(); i++) {
                            Logger.debug("Trackers:" + key + ":" + trackers.get(key).get(i).getUrl().trim());
                        }
                    }
                    Logger.debug("Card Trackers:" + "End");
                }

                // Click and view trackers are added only when non-empty, each replacing any
                // existing list under its key.
                if (null != card.getClickTrackers() && card.getClickTrackers().size() > 0) {
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_CLICK.getValue(), card.getClickTrackers());
                }

                if (null != card.getViewTrackers() && card.getViewTrackers().size() > 0) {
                    trackers.put(VideoEvent.VIDEO_EVENT_END_CARD_VIEW.getValue(), card.getViewTrackers());
                }

                AdCreative c = new CardCreative();
                String cardId = card.getId();

                c.setDurationSeconds(card.getDuration().getValue());

                c.setUrl(card.getClickThrough());

                if (AdUtils.isValidString(card.getResourceUrl())) {
                    c.setTemplate(card.getResourceUrl());
                }

                // Ids are compared ignoring case. "startCard" gets position 1. "endCard" gets
                // position 2, unless the ad already has cards and an asset at position 2, in which
                // case the loop continues and no creative is added for it. Any other id leaves the
                // position unset.
                if ("startCard".equalsIgnoreCase(cardId)) {
                    c.setPosition(1);
                } else if ("endCard".equalsIgnoreCase(cardId)) {
                    if (ad.getCards() != null && ad.getCards().size() > 0) {
                        if (ad.getAssetAt(2) != null) {
                            continue;
                        }
                    }
                    c.setPosition(2);
                }
                
                String resourceType = card.getResourceType();
                // The type is set from the resource type string; the integer c.getType() read
                // below is its result.
                c.setType(resourceType);

                c.setTrackingEvents(trackers);

                // A malformed custom data string is caught and logged, and the creative is still
                // added below, with whatever was set before the failure.
                try {
                    if (AdUtils.isValidString(card.getCustomData())) {

                        JSONObject customData = new JSONObject(card.getCustomData());
                        if (AdUtils.isValidString(resourceType)
                                && 2 == c.getType()) {
                            c.setCreativeId(customData.optString("fallback_url", "").trim());
                            c.setPrefetchThreshold(customData.optInt("prefetch_threshold", 100));
                        }

                        String type = customData.optString("type", "").trim();
                        // "calendar" is matched ignoring case; each missing calendar field is
                        // stored as an empty string.
                        if (AdUtils.isValidString(type)
                                && "calendar".equalsIgnoreCase(type)) {

                            CalendarEvent calendar = new CalendarEvent();
                            calendar.setTitle(customData.optString("title", "").trim());
                            calendar.setDescription(customData.optString("description", "").trim());
                            calendar.setFrequencyCount(customData.optString("frequency_count", "").trim());
                            calendar.setFrequency(customData.optString("frequency", "").trim());
                            calendar.setStartTime(customData.optString("start_time", "").trim());
                            calendar.setEndTime(customData.optString("end_time", "").trim());
                            c.setCalendarEvent(calendar);

                        }


                    }
                } catch (Exception e) {
                    Logger.error("Could not process card custom data", e);
                }
                ad.getCards().add(c);
            }
        }
    }

}
