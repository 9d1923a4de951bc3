/*
 * Exception thrown by ApiClient.invokeAPI; which constructor is used decides whether a status code
 * is set.
 */
package ai.melteria.tei4j.client;

/**
 * Failure of an API call. The code is the HTTP status when the server answered, or 0 when no
 * response arrived; the transport error is then the cause.
 */
public class ApiException extends Exception {
    /**
     * Only the message-and-code constructor changes it.
     */
    private int code = 0;

    public ApiException(Throwable throwable) {
        super(throwable);
    }

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Get the HTTP status code.
     *
     * @return HTTP status code, 0 when there was no response
     */
    public int getCode() {
        return code;
    }
}
