// Endpoint of a named tracker from the server config: HTTP method, base URL and the [SDK_*] macro template.
package app.model;

import app.task.HttpMethod;

public class TrackerEndpoint {

    /**
     * The fields are public and mutable alongside the getters. The constructor stores whatever it
     * is given, null included.
     */
    public HttpMethod method;
    public String url;
    public String urlTemplate;

    public TrackerEndpoint(HttpMethod method, String url, String urlTemplate) {
        this.method = method;
        this.url = url;
        this.urlTemplate = urlTemplate;
    }

    /**
     * @return the HTTP method of the request.
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * @return the base URL of the request.
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the params template; its macros are filled in and it is sent as the path (GET) or body.
     */
    public String getUrlTemplate() {
        return urlTemplate;
    }
}
