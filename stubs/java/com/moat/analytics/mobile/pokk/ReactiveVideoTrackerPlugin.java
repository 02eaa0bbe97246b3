// Stand-in for Moat's ReactiveVideoTrackerPlugin (outside code, not served here): only what this project calls.
package com.moat.analytics.mobile.pokk;

public class ReactiveVideoTrackerPlugin {

    final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
