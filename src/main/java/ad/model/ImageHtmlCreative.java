/*
 * Implements AdCreative with plain fields. The String setters for type and position turn known
 * names into small integer codes, and the other String setters keep the previous value unless
 * AdUtils.isValidString accepts the new one. buildUrl combines the trimmed template with the ad
 * network's name to form a cached file location.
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

public class ImageHtmlCreative extends AdCreative {

    private static final long serialVersionUID = 10L;
    public long durationSeconds = 0;
    public String template = "";
    public String url = "";
    /**
     * The prefetch threshold defaults to 100 unless setPrefetchThreshold changes it.
     */
    public int prefetchThreshold = 100;
    /**
     * Stays 0 until set; setPosition(String) stores 1 for startCard and 2 for endCard, and
     * MraidCampaign.getAssetAt matches on this value.
     */
    public int position = 0;
    /**
     * Stays 0 until setType recognises a name: 1 for image and 2 for html.
     */
    public int type = 0;
    /**
     * Starts as an empty map, but setTrackingEvents stores whatever map it receives, including
     * null, without copying it.
     */
    public Map<String, List<Tracker>> trackingEvents = new HashMap<String, List<Tracker>>();
    public String content = "";
    public CalendarEvent calendarEvent;

    public String buildUrl(AdNetworkInfo adNetworkInfo) {
        String baseTemplate = template;
        // Passes the template and the network name to CacheFiles.buildFileName, then appends the
        // string from CacheFiles.getPiFolder; adNetworkInfo must not be null.
        return CacheFiles.buildFileName(baseTemplate, adNetworkInfo.getName()) + CacheFiles.getPiFolder();
    }

    public CalendarEvent getCalendarEvent() {
        return calendarEvent;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDurationSeconds(long durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public void setType(String type) {
        if (AdUtils.isValidString(type)) {
            // Matching ignores case, so IMAGE or Html also count; any other name leaves the
            // previous code in place.
            if ("image".equalsIgnoreCase(type)) {
                this.type = 1;
                return;
            }
            if ("html".equalsIgnoreCase(type)) {
                this.type = 2;
                return;
            }

        }
    }

    public void setTrackingEvents(Map<String, List<Tracker>> trackingEvents) {
        this.trackingEvents = trackingEvents;
    }

    public void setCalendarEvent(CalendarEvent calendarEvent) {
        this.calendarEvent = calendarEvent;
    }

    public int getType() {
        return type;
    }

    public void setPrefetchThreshold(int prefetchThreshold) {
        this.prefetchThreshold = prefetchThreshold;
    }

    public void setPosition(String position) {
        if (AdUtils.isValidString(position)) {
            if ("startCard".equalsIgnoreCase(position)) {
                this.position = 1;
                return;
            }
            if ("endCard".equalsIgnoreCase(position)) {
                this.position = 2;
                return;
            }
        }
    }

    public int getPosition() {
        return position;
    }

    public void setUrl(String url) {
        if (AdUtils.isValidString(url))
            this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Ignores the id, since this class keeps no creative id field.
     */
    public void setCreativeId(String creativeId) {
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public void setContent(String htmlContent) {
        if (AdUtils.isValidString(htmlContent))
            this.content = htmlContent;
    }

    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    public void setTemplate(String value) {
        // Only the stored copy is trimmed, so "  tpl  " is kept as "tpl".
        if (AdUtils.isValidString(value))
            template = value.trim();
    }

    public String getContent() {
        return content;
    }

    public Map<String, List<Tracker>> getTrackingEvents() {
        return trackingEvents;
    }

    public String getTemplate() {
        return template;
    }

}
