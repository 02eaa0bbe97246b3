// Stand-in for the 360 VR library's MDPosition (outside code, not served here): only what this project calls.
// Keeps the values it is given; the stand-in renders no hotspots.
package com.tellalin.sdk360ext.md360director.vrlib.model;

public class MDPosition {

    private double pixelX;
    private double pixelY;
    private double lookAtX;
    private double lookAtY;

    public static MDPosition newInstance() {
        return new MDPosition();
    }

    public MDPosition setPixelX(double pixelX) {
        this.pixelX = pixelX;
        return this;
    }

    public MDPosition setPixelY(double pixelY) {
        this.pixelY = pixelY;
        return this;
    }

    public MDPosition calculateLookAt(double offsetX, double offsetY) {
        this.lookAtX = offsetX;
        this.lookAtY = offsetY;
        return this;
    }
}
