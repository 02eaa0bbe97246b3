// Result of one HTTP request made by HttpClient: the response body and whether it succeeded.
package app.task;

public class HttpResponse {

    public String body;

    public boolean success;

    public HttpResponse(String body, boolean success) {
        this.body = body;
        this.success = success;
    }

    @Override
    public String toString() {
        // toString prints the whole body, so a large response makes a long log line.
        return "HttpResponse{success=" + success + ", body=" + body + "}";
    }
}
