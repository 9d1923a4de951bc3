/*
 * Extends IOException, so it travels through the IOException paths of DotsCall and DotsCallback.
 */
package ai.melteria.dots4j;

import java.io.IOException;

/**
 * Failure of an OCR request. When the server answered with an error, the message names the HTTP
 * status and carries the response body.
 */
public class DotsException extends IOException {

    public DotsException(String message) {
        super(message);
    }

    public DotsException(String message, Throwable cause) {
        super(message, cause);
    }

    public DotsException(String message, int statusCode, String responseBody) {
        // A null or blank body keeps the message alone; e.g. "HTTP 500" with body "oops" becomes
        // "HTTP 500: oops".
        super(responseBody == null || responseBody.isBlank() ? message : message + ": " + responseBody);
    }
}
