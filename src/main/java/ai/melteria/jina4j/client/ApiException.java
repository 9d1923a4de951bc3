/*
 * Carries either an HTTP failure with status, headers and body, or a wrapped cause; the cause
 * constructor leaves code at 0 and headers and body null.
 */
package ai.melteria.jina4j.client;

import java.util.List;
import java.util.Map;

/**
 * Failure of an API call. The code is the HTTP status when the server answered, or 0 when no
 * response arrived; the transport error is then the cause. The response body and headers are kept
 * as the server sent them.
 */
public class ApiException extends Exception {
    private int code = 0;
    private Map<String, List<String>> responseHeaders = null;
    private String responseBody = null;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, int code, Map<String, List<String>> responseHeaders, String responseBody) {
        super(message);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    /**
     * Get the HTTP status code.
     *
     * @return HTTP status code, 0 when there was no response
     */
    public int getCode() {
        return code;
    }

    /**
     * Get the HTTP response headers.
     *
     * @return A map of list of string
     */
    public Map<String, List<String>> getResponseHeaders() {
        // Returns the headers as OkHttp's toMultimap gives them, one list of values per name; null
        // when there was no response.
        return responseHeaders;
    }

    /**
     * Get the HTTP response body.
     *
     * @return Response body in the form of string
     */
    public String getResponseBody() {
        // Returns the raw body text, which is also appended to the message after "HTTP <code>: "
        // when not empty; null when there was no response.
        return responseBody;
    }
}
