// Callback for showing an ad; only a failure is reported back (display itself goes to the delegates).
package app.shake;

public interface ShowCallback<F> {

    /**
     * F is the error type; AdNetwork.showAd uses String.
     */
    void onFailed(F error);
}
