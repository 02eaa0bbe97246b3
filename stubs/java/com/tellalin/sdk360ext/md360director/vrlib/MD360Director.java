// Stand-in for the 360 VR library's MD360Director (outside code, not served here): only what this project calls.
package com.tellalin.sdk360ext.md360director.vrlib;

public class MD360Director {

    private MD360Director() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public MD360Director build() {
            return new MD360Director();
        }
    }
}
