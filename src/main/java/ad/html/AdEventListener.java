// Told by MraidController when its HTML card is shown, closed or clicked.
package ad.html;

/**
 * A page that cannot be fetched reports onCardClosed; there is no separate error callback.
 */
public interface AdEventListener {

    /** The page has loaded and is shown. */
    void onCardShown();

    /** The page could not be fetched, or the view was closed. */
    void onCardClosed();

    /** The page was clicked. */
    void onCardClicked();
}
