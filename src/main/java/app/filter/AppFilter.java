/*
 * Decides whether an ad campaign should be filtered out, based on the apps installed on the device
 * and a JSON rule attached to the campaign. isFiltered is the entry point: it lazily fills the
 * installed-package list from the PackageManager, loads the stored package-to-category map, and
 * builds per-category install counts once. It then checks the campaign's category rules and its
 * bundle rules. The three static collections are shared by every call and are only filled while
 * empty, so the first successful load is reused afterwards.
 */
package app.filter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import ad.model.AdCampaign;
import ad.util.AdUtils;
import ad.util.OfferStore;
import ad.util.Validator;
import app.model.PreferenceStore;
import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppFilter {

    /**
     * Maps a package name to its category name; loadCategoryMap replaces the whole map, and only
     * while it is still empty.
     */
    public static ConcurrentHashMap<String, String> packageCategories = new ConcurrentHashMap<>();
    /**
     * Package names of installed apps, filled by loadInstalledPackages; isFiltered reads it
     * without copying.
     */
    public static List<String> installedPackages = new ArrayList<>();
    /**
     * Number of installed packages per category, built by countCategories from the other two
     * collections.
     */
    public static ConcurrentHashMap<String, Integer> categoryCounts = new ConcurrentHashMap<>();

    /**
     * Builds categoryCounts only when it is still empty and a category map is present, so it is
     * computed once per process. For example, installed packages a, b, c with categories games,
     * games, news give games:2 and news:1; installed packages with no known category are not
     * counted.
     */
    public static void countCategories() {

        if (categoryCounts.size() == 0 && packageCategories.size() > 0) {

            for (String bundleId : installedPackages) {

                if (packageCategories.containsKey(bundleId)) {

                    String category = packageCategories.get(bundleId);
                    if (category == null) {
                        continue;
                    }

                    int count = 0;
                    // Reads the current tally, or starts from 0 on the first package seen in this
                    // category.
                    if (categoryCounts.containsKey(category)) {
                        count = categoryCounts.get(category);
                    }
                    count++;
                    categoryCounts.put(category, count);
                }
            }

            if (Logger.isEnabled() && categoryCounts.size() > 0) {
                Set<String> keys = categoryCounts.keySet();
                for (String key : keys) {
                    if (key != null) {
                        Logger.log("Category Count : " + key + ":" + (categoryCounts.containsKey(key) ? categoryCounts.get(key) : 0));
                    }
                }
            }
        }
    }

    /*Loads the stored packageCategories map if none is loaded yet*/
    public static void loadCategoryMap(Context context) {

        // Keeps the already loaded map, so the store is read only until it returns a non-empty
        // map.
        if (packageCategories.size() == 0) {
            packageCategories = OfferStore.getCategories(context);
        }
    }

    /**
     * Matches by substring, not by equality: the keyword "com.game" matches "com.game.puzzle".
     * String.contains throws on a null keyword.
     */
    public static boolean anyContains(List<String> list, String keyword) {

        for (String item : list) {

            if (item.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /*Decides from the campaign's bundle and rule JSON whether it is filtered for the installed apps*/
    public synchronized static boolean isFiltered(AdCampaign campaign, Context context) {
        try {
            // A campaign with neither a getVideoUrl value nor a getCompanionUrl rule cannot be
            // filtered, so it passes.
            if (!AdUtils.isValidString(campaign.getVideoUrl()) && !AdUtils.isValidString(campaign.getCompanionUrl())) {
                Logger.log("CPI not applicable: Bundle " + campaign.getVideoUrl() + " Rule " + campaign.getCompanionUrl());
                return false;
            }
            if (AdUtils.isValidString(campaign.getVideoUrl())) {
                Logger.log("CPI : Bundle " + campaign.getVideoUrl());
            }
            if (AdUtils.isValidString(campaign.getCompanionUrl())) {
                Logger.log("CPI :  Rule " + campaign.getCompanionUrl());
            }

            /*Not filter until the list has been received from the server*/
            if (PreferenceStore.getInstance().getRefreshRateInDays() == 0) {
                Logger.log("not received list from server,dont filter");
                return false;
            }

            if (installedPackages.size() == 0) { // Not loaded yet.
                loadInstalledPackages(context);  // Then load all installed packages!
            }

            // The getVideoUrl value is compared with installed package names; if that app is
            // already installed, the campaign is filtered without reading the rule.
            if (installedPackages.contains(campaign.getVideoUrl())) {
                Logger.log("Filter:Package:" + campaign.getVideoUrl());
                return true;
            }

            // The map must be loaded before counting, because countCategories does nothing while
            // packageCategories is empty.
            loadCategoryMap(context);
            countCategories();

            String server_data = campaign.getCompanionUrl();

            if (!AdUtils.isValidString(server_data)) {
                Logger.log("CPI no Rule " + campaign.getCompanionUrl());
                return false;
            }

            // Malformed rule JSON throws here and ends in the catch below, which returns false.
            JSONObject filter = new JSONObject(server_data.trim());
            // true for an "or" condition, false for "and"
            boolean orCondition = true;
            boolean filtered = false;

            // Category rules are skipped entirely when no category map is available; bundle rules
            // below still apply.
            if (packageCategories.size() > 0) {
                // A missing "condition" key means "or"; any other value, such as "and" or "xor",
                // makes every rule required. For example, "AND" fails equalsIgnoreCase("or") and
                // sets orCondition to false.
                String compoundOperator = filter.optString("condition", "or");
                if (Validator.isUsable(compoundOperator)) {
                    orCondition = compoundOperator.trim().equalsIgnoreCase("or");
                }
                JSONArray category = filter.optJSONArray("category");
                if (category != null && category.length() > 0) {
                    filtered = false;
                    for (int i = 0; i < category.length(); i++) {
                        JSONObject el = category.optJSONObject(i);
                        if (el == null) {
                            continue;
                        }
                        String name = el.optString("name");
                        if (!AdUtils.isValidString(name)) {
                            continue;
                        }
                        name = name.trim();
                        // A limit of -1 (also the default when absent) means that side is
                        // unbounded.
                        int lowerLimit = el.optInt("lowerLimit", -1);
                        int upperLimit = el.optInt("upperLimit", -1);
                        String type = el.optString("filter");
                        // Categories with no installed apps count as 0.
                        int count = categoryCounts.containsKey(name) ? categoryCounts.get(name) : 0;
                        // Type "1" matches when the count lies inside the limits, inclusive. With
                        // lowerLimit 2 and upperLimit 5, a count of 3 matches, and under "or" the
                        // method returns true at once.
                        if ("1".equalsIgnoreCase(type)) {
                            boolean usable = false;
                            if (lowerLimit > -1) {
                                if (count < lowerLimit) {
                                    usable = false;
                                } else if (upperLimit > -1) {
                                    if (count > upperLimit) {
                                        usable = false;
                                    } else {

                                        Logger.log("Filter:Rule1:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                        if (orCondition) {
                                            return true;
                                        }
                                        usable = true;
                                    }
                                } else {
                                    Logger.log("Filter:Rule1:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                    if (orCondition) {
                                        return true;
                                    }
                                    usable = true;
                                }
                            } else if (upperLimit > -1) {
                                if (count > upperLimit) {
                                    usable = false;
                                } else {

                                    Logger.log("Filter:Rule1:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                    if (orCondition) {
                                        return true;
                                    }
                                    usable = true;
                                }
                            }
                            // Under "and", the first rule that does not match makes the whole
                            // result false; a match only keeps filtered true.
                            if (!orCondition) {
                                if (!usable) {
                                    return false;
                                }
                                filtered = usable;
                            }
                        }
                        // Type "0" is the inverse: it matches when the count is outside the
                        // limits. With lowerLimit 2 and upperLimit 5, counts of 1 or 7 match but 3
                        // does not.
                        if ("0".equalsIgnoreCase(type)) {
                            boolean usable = false;
                            if (lowerLimit > -1) {
                                if (count < lowerLimit) {

                                    Logger.log("Filter:Rule0:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                    if (orCondition) {
                                        return true;
                                    }
                                    usable = true;
                                } else if (upperLimit > -1) {
                                    if (count > upperLimit) {

                                        Logger.log("Filter:Rule0:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                        if (orCondition) {
                                            return true;
                                        }
                                        usable = true;
                                    } else {
                                        usable = false;
                                    }
                                }
                            } else if (upperLimit > -1) {
                                if (count > upperLimit) {

                                    Logger.log("Filter:Rule0:Count:" + count + ":lowerlimit:" + lowerLimit + ":upperlimit:" + upperLimit);
                                    if (orCondition) {
                                        return true;
                                    }
                                    usable = true;
                                } else {
                                    usable = false;
                                }
                            }
                            if (!orCondition) {
                                if (!usable) {
                                    return false;
                                }
                                filtered = usable;
                            }
                        }
                    }
                }
            }

            // Bundle rules are checked after category rules and share the same "or"/"and" mode.
            JSONArray bundle_list = filter.optJSONArray("bundle_name");
            if (bundle_list != null && bundle_list.length() > 0) {
                for (int i = 0; i < bundle_list.length(); i++) {
                    JSONObject el = bundle_list.optJSONObject(i);
                    if (el == null) {
                        continue;
                    }
                    String name = el.optString("name");
                    if (AdUtils.isValidString(name)) {
                        name = name.trim();
                    }
                    String type = el.optString("filter");
                    if (type.equalsIgnoreCase("1")) {
                        boolean usable = false;
                        // Type "1" matches when some installed package contains the rule name as a
                        // substring; type "0" matches when none does.
                        if (anyContains(installedPackages, name)) {
                            Logger.log("Filter:Rule1:Package:" + name);
                            if (orCondition) {
                                return true;
                            }
                            usable = true;
                        }
                        if (!orCondition) {
                            if (!usable) {
                                return false;
                            }
                            filtered = usable;
                        }
                    }
                    if (type.equalsIgnoreCase("0")) {
                        boolean usable = false;
                        if (!(anyContains(installedPackages, name))) {
                            Logger.log("Filter:Rule0:Package:" + name);
                            if (orCondition) {
                                return true;
                            }
                            usable = true;
                        }
                        if (!orCondition) {
                            if (!usable) {
                                return false;
                            }
                            filtered = usable;
                        }
                    }
                }
            }

            // Under "and", the result is true only if at least one rule matched and none failed.
            // Under "or", reaching this point means nothing matched, so the method returns false.
            if (!orCondition) {
                return filtered;
            }
        } catch (Throwable t) {
            // Any error, including JSON parse failures, is logged and the campaign is treated as
            // not filtered.
            Logger.logThrowable(t);
        }
        return false;
    }

    /**
     * Appends to the shared list without clearing it, so callers only invoke it while the list is
     * empty.
     */
    public static void loadInstalledPackages(Context context) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {

            installedPackages.add(packageInfo.packageName);
        }
    }
}
