/*
 * Describes one ad network entry: its name, integration type, id, raw params and per-format
 * switches, and whether it can serve a given ad config. The name alone is its identity for equals
 * and hashCode, so two entries with the same name collapse into one in hash sets and maps. Extras
 * are parsed from params on first read. The class is Serializable, and the ad network passes it as
 * an intent extra when it launches the ad activity.
 */
package ad.config;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

import ad.response.NetworkFactory;
import ad.util.AdUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Information about an Ad Network
 */
public class AdNetworkInfo implements Serializable
{
    private static final long serialVersionUID = 2L;
    /**
     * All strings start empty rather than null; equals and hashCode call methods on name directly,
     * so name must stay non-null.
     */
    public String name = "", params = "", integrationType = "", networkId = "";
    public Map<String, String> extras = new HashMap<>();
    public long cacheTime = 0;
    /**
     * The flags are ints read as booleans, where any non-zero value enables the format; priority
     * is also compared with the native format value, so it marks a native-only entry.
     */
    public int rewardedEnabled = 1, interstitialEnabled = 1, priority = 0;
    public String placement = "";
    /**
     * Format code; 1, 3 and 5 count as video in isVideoType, so the default 2 does not.
     */
    public int formatType = 2;

    public AdNetworkInfo() {
    }

    public AdNetworkInfo(String name, String integrationType, String networkId, String params)
    {
        this.name = name;
        this.params = params;
        this.integrationType = integrationType;
        this.networkId = networkId;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public void setCacheTime(long cacheTime)
    {
        this.cacheTime = cacheTime;
    }

    public void setPlacement(String placement)
    {
        // An invalid string is ignored and the previous placement, empty by default, stays.
        if(AdUtils.isValidString(placement))
            this.placement = placement;
    }

    public boolean supportsFormat(AdConfig config)
    {
        // Native needs priority equal to the native format value, branding and banner always pass,
        // and every other format is gated by the rewarded or interstitial flag; e.g. a rewarded
        // config with rewardedEnabled 0 gives false.
        if(config.adFormat == AdFormat.NATIVE)
            return config.adFormat.getValue() == priority;
        else if(config.adFormat == AdFormat.BRANDING)
            return true;
        else if(config.adFormat == AdFormat.BANNER)
            return true;
        else if(config.isRewarded) {
            return rewardedEnabled != 0;
        } else {
            return interstitialEnabled != 0;
        }
    }

    public long getCacheTime()
    {
        return cacheTime;
    }

    public void setRewardedEnabled(int rewardedEnabled)
    {
        this.rewardedEnabled = rewardedEnabled;
    }

    public Map<String, String> getExtras()
    {
        // Parses params only while the map is empty, so params that yield no entries are parsed
        // again on each call.
        if (extras.isEmpty())
            extras = NetworkFactory.jsonToMap(params);
        return extras;
    }

    public void setInterstitialEnabled(int interstitialEnabled)
    {
        this.interstitialEnabled = interstitialEnabled;
    }

    public String getIntegrationType()
    {
        return integrationType;
    }


    public void setFormatType(int formatType){
        this.formatType = formatType;
    }

    public String getName()
    {
        return name;
    }

    /**
     * We are using name to identify an {@link AdNetworkInfo}, so we have override
     * {@link AdNetworkInfo#equals(Object)} and {@link AdNetworkInfo#hashCode()} methods here so
     * that we get same {@link AdNetworkInfo} in {@link java.util.Set} and {@link java.util.Map}
     *
     * @param o object to be compared
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || AdNetworkInfo.class != o.getClass()) return false;

        AdNetworkInfo that = (AdNetworkInfo) o;
        return name.equals(that.name);
    }

    public String getNetworkId()
    {
        return networkId;
    }

    public int getFormatType() {
        return formatType;
    }

    public String getPlacement()
    {
        return placement;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    public boolean isVideoType(){
        return formatType == 1 || formatType == 3
                || formatType == 5;
    }
}
