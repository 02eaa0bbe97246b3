// Stand-in for the 360 VR library's MDHotspotPlugin (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

import com.tellalin.sdk360ext.md360director.vrlib.model.MDHotspotBuilder;

public class MDHotspotPlugin implements IMDHotspot {

    private final MDHotspotBuilder builder;

    public MDHotspotPlugin(MDHotspotBuilder builder) {
        this.builder = builder;
    }

    /** The hotspot was picked: its click listener is told. */
    public void hit() {
        builder.clickListener.onHotspotHit(this, null);
    }
}
