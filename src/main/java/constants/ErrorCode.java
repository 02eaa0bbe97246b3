package constants;

/**
 * Error texts the SDK hands to its listeners; toString() and getMessage() give the same text.
 */
public enum ErrorCode {
    /**
     * Each constant carries the text that listeners receive, so editing a message changes what
     * apps see.
     */
    ERROR_CONNECTION("Connection error"),
    ERROR_CREATE_FILE("Could not create the file"),
    ERROR_CREATE_VAST("Could not create the VAST ad"),
    ERROR_DATABASE_OPEN("Could not open the offer database"),
    ERROR_DOWNLOAD_CANCELLED("Download cancelled"),
    ERROR_DOWNLOAD_INVALID_FILE("Downloaded file is invalid"),
    ERROR_INVALID_APP_DETAIL("Invalid app id or security key"),
    ERROR_INVALID_CAMPAIGN_360("360 video is not supported"),
    ERROR_INVALID_CAMPAIGN_NATIVE("Invalid native campaign"),
    ERROR_INVALID_CONTEXT("Invalid context"),
    ERROR_INVALID_DATA("Invalid data"),
    ERROR_INVALID_OFFER("Invalid offer"),
    ERROR_INVALID_URL("Invalid URL"),
    ERROR_MISSING_PERMISSION("Missing permission"),
    ERROR_NO_ADNETWORK("No ad network available"),
    ERROR_NO_CAMPAIGN("No campaign available"),
    ERROR_NO_CONNECTION("No internet connection"),
    ERROR_OFFER_TABLE_INSERT("Could not insert the offer"),
    ERROR_OFFER_TABLE_UPDATE("Could not update the offer"),
    ERROR_SERVER("Server error"),
    ERROR_UNKNOWN("Unknown error");

    private final String message;

    ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the message, not the constant name, so concatenation and logging show the text. Use
     * name() to get the identifier.
     */
    @Override
    public String toString() {
        return message;
    }
}
