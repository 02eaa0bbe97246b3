package exceptions;

/**
 * The SDK's checked exception; its message is the text handed on to the app's failure callbacks.
 */
public class AdException extends Exception {
    /**
     * Fixed serialization id for this Exception subclass.
     */
    private static final long serialVersionUID = 1L;

    public AdException(String message) {
        super(message);
    }
}
