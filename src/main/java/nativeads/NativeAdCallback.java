// Callback of a native media layout: scroll (visibility) changes and detaching.
package nativeads;

/**
 * onViewVisibilityChanged runs on every scroll, so implementations should keep it cheap.
 */
public interface NativeAdCallback {
    /**
     * Called on every scroll in the layout's view tree, so visibility can be checked again.
     */
    void onViewVisibilityChanged();

    /**
     * Called when the media layout is detached from its window.
     */
    void onAdDestroyed();
}
