package app.shake;

import android.view.View;

/**
 * Events from a hosted web view.
 */
public interface WebViewCallback
{
    void onPageLoaded(String title);

    void onLinkSelected(String validClickUrl, String description, String view);

    void onViewAttached(View webView);

    void onReload();

    void onClose();

}
