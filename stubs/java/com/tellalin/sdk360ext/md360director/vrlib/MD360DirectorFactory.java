// Stand-in for the 360 VR library's MD360DirectorFactory (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib;

public abstract class MD360DirectorFactory {
    public abstract MD360Director createDirector(int index);
}
