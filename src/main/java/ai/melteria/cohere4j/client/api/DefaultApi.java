/*
 * Wraps the shared ApiClient and turns each endpoint call into one invokeAPI call with a fixed
 * path, method and return type.
 */
package ai.melteria.cohere4j.client.api;

import ai.melteria.cohere4j.client.ApiClient;
import ai.melteria.cohere4j.client.ApiException;
import ai.melteria.cohere4j.client.model.EmbedByTypeResponse;
import ai.melteria.cohere4j.client.model.Embedv2Request;

import java.util.HashMap;
import java.util.Map;

/**
 * The Cohere v2 endpoints this client calls.
 */
public class DefaultApi {
    private final ApiClient localVarApiClient;

    public DefaultApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    /**
     * Embed API (v2) (POST /v2/embed): one embedding per text for each requested embedding type.
     *
     * @param xClientName The name of the project making the request; null sends no header (optional)
     * @param embedv2Request (required)
     * @return EmbedByTypeResponse
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public EmbedByTypeResponse embedv2(String xClientName, Embedv2Request embedv2Request) throws ApiException {
        // The header is always put, even when null, because ApiClient skips null header values; a
        // null xClientName therefore sends no X-Client-Name. The request goes out as the POST
        // body, and the answer is read as EmbedByTypeResponse.
        Map<String, String> localVarHeaderParams = new HashMap<>();
        localVarHeaderParams.put("X-Client-Name", xClientName);
        return localVarApiClient.invokeAPI("/v2/embed", "POST", embedv2Request, localVarHeaderParams, EmbedByTypeResponse.class);
    }
}
