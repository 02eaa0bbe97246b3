// A clickable icon placed in a 360 video: where it sits, which icon it shows, where a hit leads.
package app.model;

import java.io.Serializable;

public class Hotspot implements Serializable {

    /**
     * The fixed UID keeps old serialized hotspots readable. Change it when the fields change in a
     * way that old data can't be read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Opened when the hotspot is hit.
     */
    private final String clickUrl;

    /**
     * Position of the hotspot in the 360 frame, in pixels.
     */
    private final double pixelX;
    private final double pixelY;

    /**
     * The icon bitmap shown at the hotspot.
     */
    private final String iconUrl;

    /**
     * Fields are final, so a hotspot can't change after construction. Nulls are not checked and
     * come back from the getters.
     */
    public Hotspot(String clickUrl, double pixelX, double pixelY, String iconUrl) {
        this.clickUrl = clickUrl;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.iconUrl = iconUrl;
    }

    /**
     * The icon URL.
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The click URL.
     */
    public String getClickUrl() {
        return clickUrl;
    }

    /**
     * The x position in pixels.
     */
    public double getPixelX() {
        return pixelX;
    }

    /**
     * The y position in pixels.
     */
    public double getPixelY() {
        return pixelY;
    }

    @Override
    public String toString() {
        // The output includes both URLs in full.
        return "Hotspot{clickUrl='" + clickUrl + "', pixelX=" + pixelX + ", pixelY=" + pixelY + ", iconUrl='" + iconUrl + "'}";
    }
}
