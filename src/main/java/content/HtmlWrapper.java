// Wraps an HTML creative fragment into a full page before it is loaded into a WebView.
package content;

import java.util.Locale;

public class HtmlWrapper {

    /**
     * A fragment gets a page with a viewport and a zero-margin body; extra goes into the head.
     * A full page (one with an html tag) is kept, with extra put at the start of its head.
     */
    public static String wrap(String html, String extra) {
        if (html == null) html = "";
        if (extra == null) extra = "";
        // Lowercased only for the tag search, so matching ignores case. Locale.US keeps the result
        // independent of the device locale.
        String lower = html.toLowerCase(Locale.US);
        if (lower.contains("<html")) {
            // A full page with nothing to add is returned as it is.
            if (extra.length() == 0) return html;
            int head = lower.indexOf("<head");
            if (head >= 0) {
                int end = lower.indexOf('>', head) + 1;
                return html.substring(0, end) + extra + html.substring(end);
            }
            int end = lower.indexOf('>', lower.indexOf("<html")) + 1;
            // When there is no head tag, a new head is inserted right after the opening html tag.
            return html.substring(0, end) + "<head>" + extra + "</head>" + html.substring(end);
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\">"
                + extra + "</head><body style=\"margin:0;padding:0;\">" + html + "</body></html>";
    }
}
