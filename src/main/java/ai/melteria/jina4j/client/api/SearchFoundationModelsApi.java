/*
 * Wraps a shared ApiClient and maps each endpoint to one invokeAPI call with a fixed path, method
 * and answer type.
 */
package ai.melteria.jina4j.client.api;

import ai.melteria.jina4j.client.ApiClient;
import ai.melteria.jina4j.client.ApiException;
import ai.melteria.jina4j.client.model.EmbeddingRequest;
import ai.melteria.jina4j.client.model.ModelEmbeddingOutput;

/**
 * The Search Foundation model endpoints this client calls.
 */
public class SearchFoundationModelsApi {
    private final ApiClient localVarApiClient;

    public SearchFoundationModelsApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    /**
     * Create embeddings (POST /v1/embeddings): one embedding per input, in input order.
     *
     * @param embeddingRequest (required)
     * @return ModelEmbeddingOutput
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public ModelEmbeddingOutput embeddingsV1EmbeddingsPost(EmbeddingRequest embeddingRequest) throws ApiException {
        // The request is the POST body and is required: OkHttp rejects a POST without a body, so a
        // null request fails before sending. The answer is read as ModelEmbeddingOutput.
        return localVarApiClient.invokeAPI("/v1/embeddings", "POST", embeddingRequest, ModelEmbeddingOutput.class);
    }
}
