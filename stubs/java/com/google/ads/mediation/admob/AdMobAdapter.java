// Stand-in for Google Mobile Ads' AdMobAdapter (outside code, not served here): only what this project calls.
// The project uses it only as the key class of a network-extras bundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
