/*
 * Keeps the app's configuration in Android shared preferences behind one lazily created instance,
 * with getters and setters over fixed string keys. Each getter gives its own default when a key is
 * absent. Each setter writes through an editor with apply(), so the new value can be read at once
 * while the disk write finishes in the background. The initialized flag and the user data live
 * only in fields of the instance and are lost when the process ends. Blocked categories are stored
 * as one JSON array string, which two methods parse again on every call.
 */
package app.model;

import ad.analytics.AdManager;
import ad.util.AdUtils;
import ad.util.Validator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import logging.Logger;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Stores the global configuration in shared preferences and delivers
 any value from the preferences when asked by any caller class
 * Default values are set
 */
public class PreferenceStore
{

    /**
     * Created on the first getInstance call and never reset here, so the preferences file chosen
     * then serves the rest of the process.
     */
    public static PreferenceStore instance = null;
    /**
     * Chosen once in the constructor. Every getter and setter reads or writes through this object.
     */
    public final SharedPreferences preferences;
    /**
     * In memory only and never saved, so it starts false in each new process.
     */
    public boolean initialized = false;
    /**
     * Never written to preferences. It is read only through getUserData, which can hide it.
     */
    public String userData = "";

    /**
     * Both branches read AdManager's context, so that context must be set before the first
     * getInstance call.
     */
    public PreferenceStore()
    {
        // From API level 30 a private file named "tellalin" is used, and below that the default
        // preferences. Values written on one side are not visible on the other.
        preferences = Build.VERSION.SDK_INT >= 30 ? AdManager.getInstance()
                .getContext().getSharedPreferences("tellalin", Context.MODE_PRIVATE) : PreferenceManager
                .getDefaultSharedPreferences(AdManager.getInstance().getContext());
    }

    /**
     * Synchronized, so two threads arriving together cannot both see null and build two instances
     * with separate in-memory fields.
     */
    public static synchronized PreferenceStore getInstance()
    {
        if (instance == null)
        {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public String getOmJsServicePath()
    {
        // An absent key returns an empty string, as most string getters here do.
        return preferences.getString("om_js_service_path", "");
    }

    public String getHtmlWrapperPath()
    {
        return preferences.getString("html_wrapper_path", "");
    }

    public int getSkipConfirmShowDialog()
    {
        return preferences.getInt("skip_confirm_show_dialog", 0);
    }

    public String getSkipConfirmMessage()
    {
        return preferences.getString("skip_confirm_message", "");
    }

    public String getSkipConfirmNoLabel()
    {
        return preferences.getString("skip_confirm_no_label", "");
    }

    public String getSkipConfirmTimerMessage()
    {
        return preferences.getString("skip_confirm_timer_message", "");
    }

    public String getSkipConfirmYesLabel()
    {
        return preferences.getString("skip_confirm_yes_label", "");
    }

    public String getThirdPartyUserId()
    {
        return preferences.getString("third_party_user_id", "");
    }

    public int getViewabilityPauseDuration()
    {
        // Reads the key spelled "viewablity_pause_duration", which is also the spelling
        // setViewabilityPauseDuration writes; renaming it on one side only would split them. The
        // default is 120.
        return preferences.getInt("viewablity_pause_duration", 120);
    }

    public String getViewabilityText()
    {
        // Falls back to "Video Paused" until a text is stored.
        return preferences.getString("viewability_text", "Video Paused");
    }

    public String getVpaidHtmlWrapperPath()
    {
        return preferences.getString("vpaid_html_wrapper_path", "");
    }

    public int getVideoCacheTtl()
    {
        return preferences.getInt("video_cache_ttl", 3);
    }

    public boolean isAppInstallTrackerFired()
    {
        // Persisted, so once set to true it stays true across restarts until set to false again.
        return preferences.getBoolean("app_install_tracker_fired", false);
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public boolean isTrackViewability()
    {
        return preferences.getBoolean("track_viewability", false);
    }

    public String getUserData()
    {
        // While consent info reports a GDPR restriction this returns an empty string but keeps the
        // field, so the value is returned again once the restriction lifts.
        if (AdManager.getInstance().getConsentInfo().isGDPRRestricted())
            return "";
        return userData;
    }

    public void setShowMute(int showMute)
    {
        preferences.edit().putInt("show_mute", showMute).apply();
    }

    public void setLastCategoryFetched(long last)
    {
        // Writes the same key as setLastCategoryFetchedAt, so the two setters do the same thing,
        // and so do their getters.
        preferences.edit().putLong("last_category_fetched", last).apply();
    }

    public void setUserData(String userData)
    {
        // Null is ignored and the previous value stays; passing an empty string clears it.
        if (userData != null)
            this.userData = userData;
    }

    public void setAppInstallTrackerFired(boolean fired)
    {
        preferences.edit().putBoolean("app_install_tracker_fired", fired).apply();
    }

    /**
     * Returns true as soon as any object entry's lowercased code or label is contained in codes.
     * The codes list itself is not lowercased, so callers must pass lowercase values. Example:
     * with stored [{"code":"IAB7","label":"Health"}], codes ["health"] matches on the label and
     * returns true, but ["Health"] returns false.
     */
    public boolean hasBlockedCategory(final List<String> codes)
    {
        try
        {
            String blockedCat = preferences.getString("blocked_category", "");

            // An absent key reads as an empty string. Only a value that Validator accepts is
            // parsed.
            if (Validator.isUsable(blockedCat))
            {
                JSONArray blockedCatArray = new JSONArray(blockedCat);
                if (blockedCatArray.length() > 0)
                {
                    for (int i = 0; i < blockedCatArray.length(); i++)
                    {
                        // Entries that are not objects give null and are skipped. A missing code
                        // or label reads as an empty string, which matches only if codes contains
                        // "".
                        JSONObject blockedCatJson = blockedCatArray.optJSONObject(i);
                        if (blockedCatJson != null)
                        {
                            String code = blockedCatJson.optString("code");
                            String label = blockedCatJson.optString("label");
                            if (codes.contains(code.toLowerCase()))
                            {
                                return true;
                            }
                            if (codes.contains(label.toLowerCase()))
                            {
                                return true;
                            }
                        }
                    }
                }

            }
        }
        catch (Throwable t)
        {
            // Malformed JSON, or a null codes list once an entry is reached, is logged here and
            // the method returns false.
            Logger.printStackTrace(t);
        }

        return false;
    }

    public int getShowMute()
    {
        return preferences.getInt("show_mute", 0);
    }

    public void setRefreshRateInDays(int refresh)
    {
        // Zero and negative values are not written, so the previous value or the default 0 stays.
        if (refresh > 0)
            preferences.edit().putInt("refresh_rate_in_days", refresh).apply();
    }

    public void setLastCategoryFetchedAt(long time)
    {
        // Same key as setLastCategoryFetched.
        preferences.edit().putLong("last_category_fetched", time).apply();
    }

    public final void setAppUuid(String uuid)
    {
        // Also called by getAppUuid to save a newly made id.
        preferences.edit().putString("app_uuid", uuid).apply();
    }

    public void setInitialized(boolean init)
    {
        initialized = init;
    }

    public String getAppUuid()
    {
        String uuid = preferences.getString("app_uuid", "");
        // When the stored id fails AdUtils.isValidString, a random UUID is made and saved. Later
        // calls then return that same id until the preferences are cleared.
        if (!AdUtils.isValidString(uuid))
        {
            uuid = UUID.randomUUID().toString();
            setAppUuid(uuid);
        }

        return uuid;
    }

    public void setBlockedCategory(String blocked)
    {
        // Stores the raw string without checking it. It is parsed only when read, so malformed
        // JSON later shows up as no matches in hasBlockedCategory and an empty result from
        // getBlockedCategoryCodes.
        preferences.edit().putString("blocked_category", blocked).apply();
    }

    public void setTrackViewability(boolean trackViewability)
    {
        preferences.edit().putBoolean("track_viewability", trackViewability).apply();
    }

    public void setBackDisableFlag(int flag)
    {
        preferences.edit().putInt("back_disable_flag", flag).apply();
    }

    public void setLastGestureFetched(long lastGesture)
    {
        preferences.edit().putLong("last_gesture_fetched", lastGesture).apply();
    }

    public int getRefreshRateInDays()
    {
        return preferences.getInt("refresh_rate_in_days", 0);
    }

    public void setCategoryFetchInterval(int fetchInterval)
    {
        // Non-positive values are ignored, leaving the previous value or the default 0.
        if (fetchInterval > 0)
            preferences.edit().putInt("category_fetch_interval", fetchInterval).apply();
    }

    public void setBranding(String branding)
    {
        preferences.edit().putString("branding", branding).apply();
    }

    public int getBackDisableFlag()
    {
        return preferences.getInt("back_disable_flag", 0);
    }

    public void setCollectFeedback(int collect)
    {
        preferences.edit().putInt("collect_feedback", collect).apply();
    }

    public void setFeedbackHtmlPath(String path)
    {
        preferences.edit().putString("feedback_html_path", path).apply();
    }

    /**
     * Joins the code of each object entry with commas, in array order. Example:
     * [{"code":"a"},{"label":"x"},{"code":"b"}] gives "a,,b", because an entry with no code still
     * adds an empty item.
     */
    public String getBlockedCategoryCodes()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            String blockedCat = preferences.getString("blocked_category", "");

            if (Validator.isUsable(blockedCat))
            {
                JSONArray blockedCatArray = new JSONArray(blockedCat);
                if (blockedCatArray.length() > 0)
                {
                    for (int i = 0; i < blockedCatArray.length(); i++)
                    {
                        JSONObject blockedCatJson = blockedCatArray.optJSONObject(i);
                        if (blockedCatJson != null)
                        {
                            String blockedCatCode = blockedCatJson.optString("code");
                            sb.append(blockedCatCode);
                            sb.append(",");
                        }
                    }
                }

            }
            // Removes the trailing comma left by the last append. The length check keeps an empty
            // builder from failing here.
            if (sb.length() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        catch (Throwable t)
        {
            // Parsing happens before any append, so malformed JSON ends here with an empty string
            // returned.
            Logger.printStackTrace(t);
        }

        return sb.toString();
    }

    public void setGestureDataZipUrl(String zipUrl)
    {
        preferences.edit().putString("gesture_data_zip_url", zipUrl).apply();
    }

    public void setGestureFetchInterval(int gesturefetchInterval)
    {
        // Non-positive values are ignored, leaving the previous value or the default read in
        // getGestureFetchInterval.
        if (gesturefetchInterval > 0)
            preferences.edit().putInt("gesture_fetch_interval", gesturefetchInterval).apply();
    }

    public String getBranding()
    {
        return preferences.getString("branding", "");
    }

    public void setHttpTimeout(int httpTimeout)
    {
        // Stores the argument multiplied by 1000, and getHttpTimeout returns that product: 20 is
        // stored as 20000. An unset key reads as 15000.
        preferences.edit().putInt("http_timeout", httpTimeout * 1000).apply();
    }

    public void setIncentMessage(String message)
    {
        preferences.edit().putString("incent_message", message).apply();
    }

    public int getCategoryFetchInterval()
    {
        return preferences.getInt("category_fetch_interval", 0);
    }

    public void setSkipConfirmShowDialog(int showDialog)
    {
        preferences.edit().putInt("skip_confirm_show_dialog", showDialog).apply();

    }

    public void setFrame9SliceParams(String sliceParams)
    {
        preferences.edit().putString("frame_9_slice_params", sliceParams).apply();
    }

    public int getCollectFeedback()
    {
        return preferences.getInt("collect_feedback", 0);
    }

    public void setViewabilityPauseDuration(int pauseDuration)
    {
        // Uses the same "viewablity" spelling as getViewabilityPauseDuration.
        preferences.edit().putInt("viewablity_pause_duration", pauseDuration).apply();
    }

    public void setBackgroundColor(String color)
    {
        // A color that Validator rejects is not written, so the earlier color or the getter's
        // default stays.
        if (Validator.isUsable(color))
            preferences.edit().putString("background_color", color).apply();
    }

    public String getFeedbackHtmlPath()
    {
        return preferences.getString("feedback_html_path", "");
    }

    public void setVideoCacheTtl(int ttl)
    {
        preferences.edit().putInt("video_cache_ttl", ttl).apply();
    }

    public void setCloseButtonUrl(String closeButtonUrl)
    {
        preferences.edit().putString("close_button_url", closeButtonUrl).apply();
    }

    public String getGestureDataZipUrl()
    {
        return preferences.getString("gesture_data_zip_url", "");
    }

    public void setBorderImageUrl(String borderUrl)
    {
        preferences.edit().putString("border_image_url", borderUrl).apply();
    }

    public int getGestureFetchInterval()
    {
        return preferences.getInt("gesture_fetch_interval", 86400);
    }

    public void setPadding(String padding)
    {
        preferences.edit().putString("padding", padding).apply();
    }

    public int getHttpTimeout()
    {
        return preferences.getInt("http_timeout", 15000);
    }

    public void setLearnmoreMessage(String message)
    {
        preferences.edit().putString("learnmore_message", message).apply();
    }

    public String getIncentMessage()
    {
        return preferences.getString("incent_message", "");
    }

    public void setMraidAndroidPath(String mraidPath)
    {
        preferences.edit().putString("mraid_android_path", mraidPath).apply();
    }

    public void setMaxCachedVideos(String max)
    {
        // Kept as a string. Values that AdUtils.isValidString rejects are skipped, leaving the
        // previous value or the default "3".
        if (AdUtils.isValidString(max))
            preferences.edit().putString("max_cached_videos", max).apply();
    }

    public String getFrame9SliceParams()
    {
        return preferences.getString("frame_9_slice_params", "");
    }

    public void setOmJsServicePath(String path)
    {
        preferences.edit().putString("om_js_service_path", path).apply();
    }

    public String getBackgroundColor()
    {
        return preferences.getString("background_color", "#00000000");
    }

    public void setHtmlWrapperPath(String path)
    {
        preferences.edit().putString("html_wrapper_path", path).apply();
    }

    public String getCloseButtonUrl()
    {
        return preferences.getString("close_button_url", "");
    }

    public void setSkipConfirmMessage(String message)
    {
        preferences.edit().putString("skip_confirm_message", message).apply();

    }

    public String getBorderImageUrl()
    {
        return preferences.getString("border_image_url", "");
    }

    public void setSkipConfirmNoLabel(String noLabel)
    {
        preferences.edit().putString("skip_confirm_no_label", noLabel).apply();
    }

    public String getPadding()
    {
        return preferences.getString("padding", "");
    }

    public void setSkipConfirmTimerMessage(String timerMessage)
    {
        preferences.edit().putString("skip_confirm_timer_message", timerMessage).apply();
    }

    public long getLastCategoryFetched()
    {
        return preferences.getLong("last_category_fetched", 0);
    }

    public void setSkipConfirmYesLabel(String yesLabel)
    {
        preferences.edit().putString("skip_confirm_yes_label", yesLabel).apply();

    }

    public long getLastCategoryFetchedAt()
    {
        // Reads the same key as getLastCategoryFetched, so the two return the same value.
        return preferences.getLong("last_category_fetched", 0);
    }

    public void setThirdPartyUserId(String userId)
    {
        preferences.edit().putString("third_party_user_id", userId).apply();
    }

    public long getLastGestureFetched()
    {
        return preferences.getLong("last_gesture_fetched", 0);
    }

    public void setViewabilityText(String viewabilityText)
    {
        preferences.edit().putString("viewability_text", viewabilityText).apply();
    }

    public String getLearnmoreMessage()
    {
        return preferences.getString("learnmore_message", "");
    }

    public void setVpaidHtmlWrapperPath(String vpaidPath)
    {
        preferences.edit().putString("vpaid_html_wrapper_path", vpaidPath).apply();
    }

    public String getMraidAndroidPath()
    {
        return preferences.getString("mraid_android_path", "");
    }

    public void setVpaidBackgroundImage(String vpaidImage)
    {
        preferences.edit().putString("vpaid_background_image", vpaidImage).apply();
    }

    public String getMaxCachedVideos()
    {
        return preferences.getString("max_cached_videos", "3");
    }
}
