// Request settings a task hands to HttpClient.request: the method (GET by default) and the POST/PUT content type.
package app.task;

/**
 * The fields are public and mutable; share no instance between requests, or a changed method or
 * type carries over.
 */
public class HttpRequest {

    /**
     * GET appends the parameters to the URL; any other method sends them as the body.
     */
    public HttpMethod method = HttpMethod.GET;

    /**
     * Content-Type of a POST/PUT body.
     */
    public String contentType = "application/x-www-form-urlencoded";
}
