/*
 * Chooses which AdCampaign subclass to build. createCampaign maps a numeric type to an empty
 * instance, and loadCampaign hands a raw response to the AdResponseParser routine chosen by the
 * config's response format and ad format.
 */
package ad.model;

import android.content.Context;

import ad.config.AdNetworkInfo;
import exceptions.AdException;
import ad.response.AdResponseParser;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.adnetworks.AdFormat;

public class AdCampaignFactory {

    public static AdCampaign createCampaign(int type) throws Exception {
        // Codes 0 to 3 select the video, direct, MRAID and native campaigns; any other value, such
        // as 4 or -1, throws AdException.
        switch (type) {
            case 0:
                return new VideoAd(type);
            case 1:
                return new DirectCampaign(type);
            case 2:
                return new MraidCampaign(type);
            case 3:
                return new NativeCampaign(type);
            default:
                throw new AdException("Invalid AdCampaignType");
        }
    }

    public static AdCampaign loadCampaign(String response, Context context, AdNetworkInfo adNetworkInfo, AdConfig adConfig) throws Exception {
        // Format 1 goes to the VAST parser whatever the ad format is; format 0 splits on NATIVE
        // versus every other ad format; any other format value throws.
        switch (adConfig.responseFormat) {
            case 1:
                return AdResponseParser.parseVastResponse(response, context, adNetworkInfo, adConfig);
            case 0:
                if (adConfig.adFormat == AdFormat.NATIVE)
                    return AdResponseParser.parseNativeAd(response, context, adNetworkInfo, adConfig);
                else
                    return AdResponseParser.parseVideoAd(response, context, adNetworkInfo, adConfig);
            default:
                throw new Exception("Invalid ResponseFormat");
        }

    }
}
