// Stand-in for the 360 VR library's IMDHotspot (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib.plugins;

public interface IMDHotspot {
}
