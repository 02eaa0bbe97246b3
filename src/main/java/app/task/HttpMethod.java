// HTTP request methods used by the tasks and HttpClient; getValue() is the verb for setRequestMethod.
package app.task;

public enum HttpMethod {
    /**
     * getValue must stay the exact upper-case verb, since setRequestMethod accepts no other
     * spelling.
     */
    GET("GET"),
    POST("POST"),
    PUT("PUT");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    /**
     * @return the HTTP verb, e.g. "GET".
     */
    public String getValue() {
        return value;
    }
}
