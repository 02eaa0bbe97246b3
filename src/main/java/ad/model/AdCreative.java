/*
 * Declares the serializable contract for one creative asset of a campaign, reached through getters
 * and setters for its placement, kind, source content and tracking data. MraidCampaign keeps a
 * list of these and picks one by position in getAssetAt, falling back to a new ImageHtmlCreative.
 */
package ad.model;

import ad.config.AdNetworkInfo;
import ad.tracking.Tracker;
import app.model.CalendarEvent;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public abstract class AdCreative implements Serializable {

    private static final long serialVersionUID = 8L;

    public abstract String buildUrl(AdNetworkInfo adNetworkInfo);

    public abstract CalendarEvent getCalendarEvent();

    /**
     * Two overloads set the position: this one stores a number as given, while the String form
     * lets an implementation map names to numbers, as ImageHtmlCreative does for startCard and
     * endCard.
     */
    public abstract void setPosition(int position);

    public abstract void setDurationSeconds(long durationSeconds);

    public abstract void setType(String type);

    public abstract void setTrackingEvents(Map<String, List<Tracker>> trackingEvents);

    public abstract void setCalendarEvent(CalendarEvent calendarEvent);

    public abstract int getType();

    public abstract void setPrefetchThreshold(int prefetchThreshold);

    public abstract void setPosition(String position);

    public abstract int getPosition();

    public abstract void setUrl(String url);

    public abstract String getUrl();

    public abstract void setCreativeId(String creativeId);

    public abstract long getDurationSeconds();

    public abstract void setContent(String htmlContent);

    public abstract int getPrefetchThreshold();

    public abstract void setTemplate(String template);

    public abstract String getContent();

    public abstract Map<String, List<Tracker>> getTrackingEvents();

    public abstract String getTemplate();
}
