/*
 * Gives every part of the client the same Gson setup, so that requests and responses use the same
 * adapters.
 */
package ai.melteria.tei4j.client;

import ai.melteria.tei4j.client.model.Input;
import ai.melteria.tei4j.client.model.InputType;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instance of this client, with the adapters of the oneOf models registered.
 */
public class JSON {
    /**
     * Built once and shared by all calls, since Gson is thread-safe; the registered factories
     * decide how Input and InputType are read and written.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapterFactory(new Input.CustomTypeAdapterFactory())
            .registerTypeAdapterFactory(new InputType.CustomTypeAdapterFactory())
            .create();

    public static Gson getGson() {
        return gson;
    }
}
