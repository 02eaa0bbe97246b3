package ad.constants;

/**
 * What a failed download was for.
 */
public enum DownloadError {
    /**
     * This is the only value, so every failed download is tagged as a video download.
     */
    VIDEO_DOWNLOAD
}
