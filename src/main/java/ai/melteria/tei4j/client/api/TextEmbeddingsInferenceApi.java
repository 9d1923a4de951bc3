/*
 * Thin typed wrapper over an ApiClient for four endpoints: model info, dense embeddings, sparse
 * embeddings and reranking. Each method hands invokeAPI a path, an HTTP verb, an optional request
 * body and the type to read the answer into, then returns what comes back. No state is kept
 * besides the shared client, so the methods may be called in any order.
 */
package ai.melteria.tei4j.client.api;

import ai.melteria.tei4j.client.ApiClient;
import ai.melteria.tei4j.client.ApiException;
import ai.melteria.tei4j.client.model.EmbedRequest;
import ai.melteria.tei4j.client.model.EmbedSparseRequest;
import ai.melteria.tei4j.client.model.Info;
import ai.melteria.tei4j.client.model.Rank;
import ai.melteria.tei4j.client.model.RerankRequest;
import ai.melteria.tei4j.client.model.SparseValue;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The Text Embeddings Inference endpoints: model info, dense and sparse embeddings, reranking.
 */
public class TextEmbeddingsInferenceApi {
    /**
     * The single collaborator; every endpoint call in this class goes through it.
     */
    private final ApiClient localVarApiClient;

    public TextEmbeddingsInferenceApi(ApiClient apiClient) {
        this.localVarApiClient = apiClient;
    }

    /**
     * Text Embeddings Inference endpoint info (GET /info).
     *
     * @return Info
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public Info getModelInfo() throws ApiException {
        // A GET carries no body, hence the null; Info has no generic parameters, so its class
        // literal is enough to name the answer type.
        return localVarApiClient.invokeAPI("/info", "GET", null, Info.class);
    }

    /**
     * Get Embeddings (POST /embed). Returns one vector per input, in input order.
     *
     * @param embedRequest (required)
     * @return List&lt;List&lt;Float&gt;&gt;
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public List<List<Float>> embed(EmbedRequest embedRequest) throws ApiException {
        // The anonymous TypeToken subclass keeps the nested generic type List<List<Float>> at run
        // time, which a plain class literal would lose to erasure.
        return localVarApiClient.invokeAPI("/embed", "POST", embedRequest, new TypeToken<List<List<Float>>>(){}.getType());
    }

    /**
     * Get Sparse Embeddings (POST /embed_sparse). Returns the non-zero entries per input.
     *
     * @param embedSparseRequest (required)
     * @return List&lt;List&lt;SparseValue&gt;&gt;
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public List<List<SparseValue>> embedSparse(EmbedSparseRequest embedSparseRequest) throws ApiException {
        return localVarApiClient.invokeAPI("/embed_sparse", "POST", embedSparseRequest, new TypeToken<List<List<SparseValue>>>(){}.getType());
    }

    /**
     * Get Ranks (POST /rerank). Returns the texts' indices with their scores, best first.
     *
     * @param rerankRequest (required)
     * @return List&lt;Rank&gt;
     * @throws ApiException If fail to call the API, e.g. server error or cannot deserialize the response body
     */
    public List<Rank> rerank(RerankRequest rerankRequest) throws ApiException {
        // The index in each Rank points into the texts of the request, not into this returned
        // list, whose order is by score.
        return localVarApiClient.invokeAPI("/rerank", "POST", rerankRequest, new TypeToken<List<Rank>>(){}.getType());
    }
}
