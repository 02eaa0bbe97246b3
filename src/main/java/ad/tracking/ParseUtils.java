// Number parsing for VAST values: a bad or missing value gives the caller's default.
package ad.tracking;

import org.apache.commons.lang3.math.NumberUtils;

public final class ParseUtils {

    private ParseUtils() {
    }

    public static long parseOrDefault(String value, long defaultValue) {
        // A null value throws from trim and is caught, so null, blank or "12abc" all give the
        // default.
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Integer parseOrDefault(String value, Integer defaultValue) {
        try {
            // Integer.valueOf rejects "3.0", so a decimal string gives the default here.
            return Integer.valueOf(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Double parseOrDefault(String value, Double defaultValue) {
        try {
            return Double.valueOf(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * True for a number such as "3" or a version such as "4.1"; false for null or text.
     */
    public static boolean isNumeric(String value) {
        return NumberUtils.isParsable(value);
    }
}
