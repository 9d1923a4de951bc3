/*
 * Receives either the parsed result or the IOException of an enqueued call.
 */
package ai.melteria.dots4j;

import java.io.IOException;

/**
 * Receives the outcome of an enqueued {@link DotsCall}.
 */
public interface DotsCallback<T> {
    void onSuccess(T result);

    void onFailure(IOException exception);
}
