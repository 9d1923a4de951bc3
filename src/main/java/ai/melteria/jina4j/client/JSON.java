/*
 * Builds the one shared Gson that every request and response of this client goes through. Each
 * listed model class brings its own CustomTypeAdapterFactory, and registering it here is what
 * makes Gson use that factory for the model instead of plain field reflection. A model whose
 * factory is left out of this list falls back to reflection. No serializeNulls is set, so null
 * fields are omitted from request bodies.
 */
package ai.melteria.jina4j.client;

import ai.melteria.jina4j.client.model.Data;
import ai.melteria.jina4j.client.model.Embedding;
import ai.melteria.jina4j.client.model.EmbeddingRequest;
import ai.melteria.jina4j.client.model.Input2;
import ai.melteria.jina4j.client.model.Input2AnyOfInner;
import ai.melteria.jina4j.client.model.Input4;
import ai.melteria.jina4j.client.model.Input6;
import ai.melteria.jina4j.client.model.InputAnyOfInner;
import ai.melteria.jina4j.client.model.Usage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instance of this client, with the adapters of the oneOf/anyOf models registered.
 */
public class JSON {
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new Data.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Embedding.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new EmbeddingRequest.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Input2.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Input2AnyOfInner.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Input4.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Input6.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new InputAnyOfInner.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new Usage.CustomTypeAdapterFactory())
            .create();

    public static Gson getGson() {
        return gson;
    }
}
