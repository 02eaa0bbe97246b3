// Stand-in for Google Mobile Ads' InitializationCompleteCallback (outside code, not served here): only what this project calls.
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {

    void onInitializationSucceeded();

    void onInitializationFailed(String error);
}
