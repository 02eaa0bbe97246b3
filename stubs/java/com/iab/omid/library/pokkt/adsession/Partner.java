// Stand-in for IAB Open Measurement's Partner (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Unlike OMID, this accepts a blank name or version.
     */
    public static Partner createPartner(String name, String version) {
        return new Partner(name, version);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
