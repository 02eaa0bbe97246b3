/*
 * Holds one start or end card of a video ad. Its setters take parsed string values and ignore any
 * that AdUtils.isValidString rejects. Type and position names are mapped to small integer codes,
 * and the getters return those codes unchanged. buildUrl derives a cache file name from the
 * template and the ad network's name.
 */
package ad.model;

import ad.config.AdNetworkInfo;
import ad.tracking.Tracker;
import ad.util.AdUtils;
import ad.util.CacheFiles;
import app.model.CalendarEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardCreative extends AdCreative {

    private static final long serialVersionUID = 11L;

    public long durationSeconds = 0L;

    public String template = "";

    public String clickUrl = "";

    /**
     * Unlike the other strings this starts as null, so getContent returns null until setContent
     * receives a valid value.
     */
    public String resource;

    /**
     * The default of 100 holds until setPrefetchThreshold replaces it; that setter stores any int
     * without a range check.
     */
    public int prefetchThreshold = 100;

    /**
     * Stays 0 until set; the string form of setPosition maps startCard to 1 and endCard to 2, and
     * VideoAd.getAssetAt matches cards against these codes.
     */
    public int cardState = 0;//start or end

    /**
     * 0 means no recognised type; setType sets 1 for image and 2 for html.
     */
    public int resourceType = 0;

    public CalendarEvent calendarEvent;

    public Map<String, List<Tracker>> trackingEvents = new HashMap<>();

    public CardCreative() {
        super();
    }

    @Override
    public String buildUrl(AdNetworkInfo adNetworkInfo) {
        // Requires a non-null adNetworkInfo; the PI folder string is appended after the file name,
        // not placed before it.
        return CacheFiles.buildFileName(template, adNetworkInfo.getName()) + CacheFiles.getPiFolder();
    }

    @Override
    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    @Override
    public void setCalendarEvent(CalendarEvent calendarEvent) {
        this.calendarEvent = calendarEvent;
    }

    @Override
    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    @Override
    public void setTemplate(String template) {
        // Rejected input keeps the previous template, so an invalid value never overwrites one
        // already set; accepted values are trimmed first.
        if (AdUtils.isValidString(template))
            this.template = template.trim();
    }

    @Override
    public void setUrl(String clickUrl) {
        if (AdUtils.isValidString(clickUrl))
            this.clickUrl = clickUrl;
    }

    @Override
    public void setContent(String resource) {
        if (AdUtils.isValidString(resource))
            this.resource = resource;
    }

    @Override
    public void setType(String resourceType) {
        if (AdUtils.isValidString(resourceType)) {
            // Matching ignores case, so "IMAGE" gives 1; any other valid string, such as "video",
            // returns early and leaves the previous code, as does rejected input.
            if ("image".equalsIgnoreCase(resourceType))
                this.resourceType = 1;// image
            else if ("html".equalsIgnoreCase(resourceType))
                this.resourceType = 2;// html
            else
                return;
        }
    }

    @Override
    public void setPosition(String cardName) {
        if (AdUtils.isValidString(cardName)) {
            // Case is ignored here too, so "ENDCARD" gives 2, while an unknown name leaves
            // cardState at its previous code.
            if ("startCard".equalsIgnoreCase(cardName))
                cardState = 1;// start card
            else if ("endCard".equalsIgnoreCase(cardName))
                cardState = 2;// end card
            else
                return;
        }
    }

    @Override
    public void setPosition(int cardState) {
        // Stores the code unchecked, so values other than 1 and 2 can be set through this
        // overload.
        this.cardState = cardState;
    }

    @Override
    public void setTrackingEvents(Map<String, List<Tracker>> trackingEvents) {
        // Keeps the caller's map reference, so later changes to that map show through
        // getTrackingEvents; passing null replaces the empty default with null.
        this.trackingEvents = trackingEvents;
    }

    @Override
    public void setPrefetchThreshold(int prefetchThreshold) {
        this.prefetchThreshold = prefetchThreshold;
    }

    @Override
    public void setCreativeId(String creativeId) {
        //NOT_IMPLEMENTED
    }

    @Override
    public String getUrl() {
        return clickUrl;
    }

    @Override
    public int getType() {
        return resourceType;
    }

    @Override
    public long getDurationSeconds() {
        return durationSeconds;
    }

    @Override
    public String getContent() {
        return resource;
    }

    @Override
    public int getPosition() {
        return cardState;
    }

    @Override
    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    @Override
    public String getTemplate() {
        return template;
    }

    @Override
    public Map<String, List<Tracker>> getTrackingEvents() {
        return trackingEvents;
    }

}
