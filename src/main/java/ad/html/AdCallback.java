package ad.html;

import android.location.Location;

import app.shake.WebViewCallback;

/**
 * Callbacks an HTML ad surface raises back to its host, on top of the WebView callbacks it
 * extends.
 */
public interface AdCallback extends WebViewCallback {
    void onProgressChanged(float v);
    void onVolumeChanged(float v);
    void onLocationChanged(Location location);
    void onAdStarted();
    void onAdCompleted();
    void onAdClosed();
    void onError(String errorCode, String errorMessage);
    boolean onTouchArea(int x, int y, int adType, int format);
    void onClick(String url,String deeplinkUrl);
    void onOverlayShown(String url,float x,float y,float t);
    void onUrlOpened(String url, String source);
}
