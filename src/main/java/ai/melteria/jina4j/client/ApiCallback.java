/*
 * Receives an asynchronous API call's outcome, either an exception or a typed result, each with
 * its status code and response headers, plus upload and download progress.
 */
package ai.melteria.jina4j.client;

import java.util.List;
import java.util.Map;

/**
 * Callback for asynchronous API call.
 */
public interface ApiCallback<T> {
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
