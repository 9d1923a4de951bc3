/*
 * Describes one OCR request as a handle that is run either on the caller's thread by execute or in
 * the background by enqueue, which reports to a DotsCallback.
 */
package ai.melteria.dots4j;

import java.io.IOException;

/**
 * A single OCR request that can be run once, either blocking or in the background.
 */
public interface DotsCall<T> {
    /**
     * Runs the request on the calling thread and returns the parsed result.
     */
    T execute() throws IOException;

    /**
     * Runs the request in the background and reports the outcome to the callback.
     */
    void enqueue(DotsCallback<T> callback);

    /**
     * Cancels the request, if possible.
     */
    void cancel();

    boolean isCanceled();

    boolean isExecuted();
}
