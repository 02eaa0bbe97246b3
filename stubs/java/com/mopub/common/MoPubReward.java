// Stand-in for MoPub's MoPubReward (outside code, not served here): only what this project calls.
package com.mopub.common;

public final class MoPubReward {

    private final String label;
    private final int amount;

    private MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(label, amount);
    }

    @Override
    public String toString() {
        return "MoPubReward{" + label + ", " + amount + "}";
    }
}
