package ad.event;

/**
 * The video player's play state.
 */
public enum VideoPlayerState {
    /**
     * Neither playing nor paused; this is distinct from VIDEO_PLAYER_PAUSE.
     */
    VIDEO_PLAYER_NONE,
    VIDEO_PLAYER_PLAY,
    VIDEO_PLAYER_PAUSE
}
