/*
 * Callback interface extending WebViewCallback. It carries sensor, location, network and
 * expand/collapse events plus interval/intensity setters given as strings; onResize returns a
 * boolean result.
 */
package ad.html;

import android.location.Location;

import app.shake.WebViewCallback;

public interface AdCallback extends WebViewCallback {
    void onHeadingChanged(float heading);
    void onShake(float force);
    void onLocationChanged(Location location);
    void onNetworkChanged();
    void onCollapsed();
    void onExpanded();
    void setHeadingProperties(String interval, String intensity);
    boolean onResize(int offsetX, int offsetY, int width, int height);
    void setShakeProperties(String interval, String intensity);
    void onTilt(String direction,float x,float y,float z);
    void setTiltProperties(String interval, String intensity);
}
