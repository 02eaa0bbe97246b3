// Stand-in for the 360 VR library's MDHotspotBuilder (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib.model;

import com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary;

public class MDHotspotBuilder {

    private float width;
    private float height;
    private MDVRLibrary.IBitmapProvider provider;
    private MDPosition position;
    public MDVRLibrary.ITouchPickListener clickListener;

    public static MDHotspotBuilder create() {
        return new MDHotspotBuilder();
    }

    public MDHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MDHotspotBuilder provider(MDVRLibrary.IBitmapProvider provider) {
        this.provider = provider;
        return this;
    }

    public MDHotspotBuilder position(MDPosition position) {
        this.position = position;
        return this;
    }

    public MDHotspotBuilder listenClick(MDVRLibrary.ITouchPickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }
}
