package ad.event;

/**
 * The tracking events of an ad. The key is the name the tracker maps hold them under: the VAST
 * event name where VAST has one, and an element name of the SDK's VAST extension otherwise.
 */
public enum VideoEvent {
    VIDEO_EVENT_IMPRESSION("Impression"),
    VIDEO_EVENT_CREATIVE_VIEW("creativeView"),
    VIDEO_EVENT_LOADED("loaded"),
    VIDEO_EVENT_START("start"),
    VIDEO_EVENT_FIRSTQUARTILE("firstQuartile"),
    VIDEO_EVENT_MIDPOINT("midpoint"),
    VIDEO_EVENT_THIRDQUARTILE("thirdQuartile"),
    VIDEO_EVENT_COMPLETE("complete"),
    VIDEO_EVENT_PROGRESS("progress"),
    VIDEO_EVENT_MUTE("mute"),
    VIDEO_EVENT_UNMUTE("unmute"),
    VIDEO_EVENT_PAUSE("pause"),
    VIDEO_EVENT_SKIP("skip"),
    VIDEO_EVENT_CLOSE("close"),
    VIDEO_EVENT_CLOSE_LINEAR("closeLinear"),
    VIDEO_EVENT_REPLAY("Replay"),
    VIDEO_EVENT_VIEW_CLICK("ClickTracking"),
    VIDEO_EVENT_PLAY_BUTTON_CLICK("playButtonClick"),
    VIDEO_EVENT_CUSTOM_CLICK("CustomClick"),
    /**
     * Both error events share the key "Error", so the key alone cannot tell a file error from a
     * play error.
     */
    VIDEO_EVENT_FILE_ERROR("Error"),
    VIDEO_EVENT_PLAY_ERROR("Error"),
    VIDEO_EVENT_PUBLISHER_VIEWABLE_IMPRESSION("ViewableImpression"),
    VIDEO_EVENT_VENDOR_VIEWABLE_IMPRESSION("Viewable"),
    VIDEO_EVENT_GRATIFICATION("gratification"),
    VIDEO_EVENT_AD_AVAILABLE("AdAvailable"),
    /**
     * The start and end card events reuse the keys creativeView, CompanionClickTracking and close,
     * so they collide with each other and with VIDEO_EVENT_CREATIVE_VIEW and VIDEO_EVENT_CLOSE.
     */
    VIDEO_EVENT_START_CARD_VIEW("creativeView"),
    VIDEO_EVENT_START_CARD_CLICK("CompanionClickTracking"),
    VIDEO_EVENT_START_CARD_CLOSE("close"),
    VIDEO_EVENT_START_CARD_CALENDAR_ADDED("calendarAdded"),
    VIDEO_EVENT_END_CARD_VIEW("creativeView"),
    VIDEO_EVENT_END_CARD_CLICK("CompanionClickTracking"),
    VIDEO_EVENT_END_CARD_CLOSE("close"),
    VIDEO_EVENT_END_CARD_FETCH("endCardFetch"),
    VIDEO_EVENT_END_CARD_CALENDAR_ADDED("calendarAdded"),
    CPI_FILTER("CpiFilter");

    private final String key;

    VideoEvent(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same key as getKey.
     */
    public String getValue() {
        return key;
    }
}
