// Player and UI settings the app sets for all ads (skip, mute, audio, skip-confirm dialog texts).
package com.tellalin.sdk.models;

/**
 * Texts left null here fall back to the server's preference and then to the built-in default
 * text of the player.
 */
public class TellalinAdViewConfig {

    /**
     * Defaults: skip, mute, audio and skip confirmation are on, feedback is off, the skip time is
     * 0, and all texts are null so the fallbacks apply.
     */
    private int defaultSkipTime = 0;
    private boolean shouldAllowSkip = true;
    private boolean shouldAllowMute = true;
    private boolean audioEnabled = true;
    private boolean shouldSkipConfirm = true;
    private boolean shouldCollectFeedback = false;
    private String skipConfirmMessage;
    private String skipConfirmYesLabel;
    private String skipConfirmNoLabel;
    private String skipTimerMessage;
    private String incentiveMessage;
    private String learnMoreMessage;

    /**
     * Skip time in seconds, used when the campaign gives none and skipping is allowed.
     */
    public int getDefaultSkipTime() {
        return defaultSkipTime;
    }

    public void setDefaultSkipTime(int defaultSkipTime) {
        this.defaultSkipTime = defaultSkipTime;
    }

    public boolean getShouldAllowSkip() {
        return shouldAllowSkip;
    }

    public boolean getShouldAllowMute() {
        return shouldAllowMute;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    /**
     * Whether skipping a rewarded ad asks for confirmation first.
     */
    public boolean getShouldSkipConfirm() {
        return shouldSkipConfirm;
    }

    public boolean getShouldCollectFeedback() {
        return shouldCollectFeedback;
    }

    public String getSkipConfirmMessage() {
        return skipConfirmMessage;
    }

    public String getSkipConfirmYesLabel() {
        return skipConfirmYesLabel;
    }

    public String getSkipConfirmNoLabel() {
        return skipConfirmNoLabel;
    }

    /**
     * "##" in the text is replaced with the seconds left.
     */
    public String getSkipTimerMessage() {
        // For example, "Skip in ## s" with 5 seconds left reads "Skip in 5 s".
        return skipTimerMessage;
    }

    /**
     * "##" in the text is replaced with the seconds left.
     */
    public String getIncentiveMessage() {
        // For example, "Reward in ## s" with 3 seconds left reads "Reward in 3 s".
        return incentiveMessage;
    }

    public String getLearnMoreMessage() {
        return learnMoreMessage;
    }
}
