// Stand-in for IAB Open Measurement's ScriptInjector (outside code, not served here): only what this project calls.
package com.iab.omid.library.pokkt;

public final class ScriptInjector {

    private ScriptInjector() {
    }

    /**
     * Returns the html with the service script in a script tag: right after the head tag, or in front
     * when there is none.
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        String tag = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int head = html.toLowerCase().indexOf("<head>");
        if (head < 0) {
            return tag + html;
        }
        int at = head + "<head>".length();
        return html.substring(0, at) + tag + html.substring(at);
    }
}
