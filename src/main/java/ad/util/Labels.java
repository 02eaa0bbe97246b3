// Content descriptions (accessibility labels) of the ad player's buttons.
package ad.util;

/**
 * Two naming styles hold overlapping texts. "Replay" and "Skip" appear more than once, so changing
 * one constant leaves the others unchanged.
 */
public final class Labels {

    public static final String CLOSE_DESCRIPTION = "Close";
    public static final String REPLAY_DESCRIPTION = "Replay";
    public static final String INFO_DESCRIPTION = "Info";
    public static final String SKIP_BUTTON_DESCRIPTION = "Skip";

    public static final String replayLabel = "Replay";
    public static final String muteButtonDescription = "Mute";
    public static final String clickThroughDescription = "Learn more";
    public static final String playButtonDescription = "Play";
    public static final String replayButtonDescription = "Replay";
    public static final String skipButtonDescription = "Skip";

    private Labels() {
    }
}
