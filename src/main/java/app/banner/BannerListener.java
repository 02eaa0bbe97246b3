/*
 * Callbacks a banner presenter uses to report its state changes.
 */
package app.banner;

public interface BannerListener {
    void onLoaded();

    void onUnloaded();

    void onLoadFailed(String errorMessage);

    void onExpansionChanged(int expansion);
}
