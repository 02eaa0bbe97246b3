// String checks and replacements used by the VAST parsers; hands on to Commons Lang StringUtils.
package ad.tracking;

import org.apache.commons.lang3.StringUtils;

public final class TextUtils2 {

    private TextUtils2() {
    }

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return StringUtils.isNotEmpty(str);
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static String replaceEach(String text, String[] searchList, String[] replacementList) {
        return StringUtils.replaceEach(text, searchList, replacementList);
    }

    /**
     * replaceEach under its short name.
     */
    public static String a(String text, String[] searchList, String[] replacementList) {
        return StringUtils.replaceEach(text, searchList, replacementList);
    }

    /**
     * isNotBlank under its short name.
     */
    public static boolean d(String str) {
        return StringUtils.isNotBlank(str);
    }
}
