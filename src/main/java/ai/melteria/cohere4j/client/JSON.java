/*
 * Shares one Gson built with defaults, so null fields are omitted and enums use their own
 * @JsonAdapter.
 */
package ai.melteria.cohere4j.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instance of this client.
 */
public class JSON {
    private static final Gson gson = new GsonBuilder().create();

    public static Gson getGson() {
        return gson;
    }
}
