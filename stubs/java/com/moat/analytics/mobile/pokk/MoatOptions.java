// Stand-in for Moat's MoatOptions (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

public class MoatOptions {
    public boolean loggingEnabled = false;
}
