package ai.melteria.jina4j.client.auth;

import ai.melteria.jina4j.client.ApiException;
import ai.melteria.jina4j.client.Pair;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Implementations add credentials by changing the given query, header and cookie collections in
 * place. Payload, method and uri let a scheme derive values from the whole request.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and cookie parameters and query params.
     *
     * @param queryParams         The query parameters for the request
     * @param headerParams        The header parameters for the request
     * @param cookieParams        The cookie parameters for the request
     * @param payload             The HTTP request body
     * @param method              The HTTP method
     * @param uri                 The URI
     * @throws ApiException if failed to update the parameters
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams,
            Map<String, String> cookieParams, String payload, String method,
            URI uri) throws ApiException;
}
