/*
 * Receives a single string message from whichever object holds it.
 */
package app.shake;

public interface MessageCallback {
    void onMessage(String message);
}
