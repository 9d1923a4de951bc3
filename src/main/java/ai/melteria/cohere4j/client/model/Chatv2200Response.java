package ai.melteria.cohere4j.client.model;

import ai.melteria.cohere4j.client.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper that holds either a ChatResponseV2 or a StreamedChatResponseV2. Only the held object
 * appears in the JSON.
 */
public class Chatv2200Response extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Chatv2200Response.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson fall through to its other factories for unrelated types.
            if (!Chatv2200Response.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Chatv2200Response' and its subtypes
            }
            // Delegate adapters skip this factory, so writing or reading a branch type does not
            // re-enter this wrapper logic.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<ChatResponseV2> adapterChatResponseV2 = gson.getDelegateAdapter(this, TypeToken.get(ChatResponseV2.class));
            final TypeAdapter<StreamedChatResponseV2> adapterStreamedChatResponseV2 = gson.getDelegateAdapter(this, TypeToken.get(StreamedChatResponseV2.class));

            // nullSafe() maps JSON null to a null wrapper and back without calling these methods.
            return (TypeAdapter<T>) new TypeAdapter<Chatv2200Response>() {
                    @Override
                    public void write(JsonWriter out, Chatv2200Response value) throws IOException {
                        // A wrapper with no instance set is written as JSON null.
                        if (value == null || value.getActualInstance() == null) {
                            elementAdapter.write(out, null);
                            return;
                        }

                        // check if the actual instance is of the type `ChatResponseV2`
                        if (value.getActualInstance() instanceof  ChatResponseV2) {
                            JsonElement element = adapterChatResponseV2.toJsonTree(( ChatResponseV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        // check if the actual instance is of the type `StreamedChatResponseV2`
                        if (value.getActualInstance() instanceof  StreamedChatResponseV2) {
                            JsonElement element = adapterStreamedChatResponseV2.toJsonTree(( StreamedChatResponseV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatResponseV2, StreamedChatResponseV2");
                    }

                    @Override
                    public Chatv2200Response read(JsonReader in) throws IOException {
                        Object deserialized = null;
                        // Buffered as a tree so both candidates can validate the same input; the
                        // reader cannot be rewound.
                        JsonElement jsonElement = elementAdapter.read(in);

                        // Both candidates are always validated. Example: a body that passes both
                        // validations gives match 2 and is rejected rather than taken as the
                        // first.
                        int match = 0;
                        ArrayList<String> errorMessages = new ArrayList<>();
                        // Holds the adapter of the last passing validation, which is the only one
                        // when match is 1.
                        TypeAdapter actualAdapter = elementAdapter;

                        // deserialize ChatResponseV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            ChatResponseV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterChatResponseV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'ChatResponseV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatResponseV2 failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'ChatResponseV2'", e);
                        }

                        // deserialize StreamedChatResponseV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            StreamedChatResponseV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterStreamedChatResponseV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'StreamedChatResponseV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for StreamedChatResponseV2 failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'StreamedChatResponseV2'", e);
                        }

                        // Zero matches and two matches both end in the IOException below.
                        if (match == 1) {
                            Chatv2200Response ret = new Chatv2200Response();
                            // setActualInstance checks the type again and throws RuntimeException
                            // if it is neither branch type.
                            ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                            return ret;
                        }

                        throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Chatv2200Response: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                    }
                }.nullSafe();
            }
    }
 
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    public Chatv2200Response() {
        super("oneOf", Boolean.FALSE);
    }

    public Chatv2200Response(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // Static map shared by all instances, with no defined iteration order.
        schemas.put("ChatResponseV2", ChatResponseV2.class);
        schemas.put("StreamedChatResponseV2", StreamedChatResponseV2.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Chatv2200Response.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatResponseV2, StreamedChatResponseV2
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null matches neither instanceof test and so reaches the RuntimeException below.
        if (instance instanceof ChatResponseV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof StreamedChatResponseV2) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ChatResponseV2, StreamedChatResponseV2");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatResponseV2, StreamedChatResponseV2
     *
     * @return The actual instance (ChatResponseV2, StreamedChatResponseV2)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatResponseV2`. If the actual instance is not `ChatResponseV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatResponseV2`
     * @throws ClassCastException if the instance is not `ChatResponseV2`
     */
    public ChatResponseV2 getChatResponseV2() throws ClassCastException {
        // With no instance held this returns null rather than throwing.
        return (ChatResponseV2)super.getActualInstance();
    }

    /**
     * Get the actual instance of `StreamedChatResponseV2`. If the actual instance is not `StreamedChatResponseV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `StreamedChatResponseV2`
     * @throws ClassCastException if the instance is not `StreamedChatResponseV2`
     */
    public StreamedChatResponseV2 getStreamedChatResponseV2() throws ClassCastException {
        return (StreamedChatResponseV2)super.getActualInstance();
    }

    /**
     * Validates the JSON Element against the oneOf schemas.
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to ChatResponseV2, StreamedChatResponseV2
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Check-only form of the read() rule: exactly one of the two validations must pass,
        // otherwise IOException.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with ChatResponseV2
        try {
            ChatResponseV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatResponseV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with StreamedChatResponseV2
        try {
            StreamedChatResponseV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for StreamedChatResponseV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Chatv2200Response with oneOf schemas: ChatResponseV2, StreamedChatResponseV2. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of Chatv2200Response given an JSON string
     */
    public static Chatv2200Response fromJson(String jsonString) throws IOException {
        // The oneOf handling applies only if the Gson from JSON.getGson() has
        // CustomTypeAdapterFactory registered.
        return JSON.getGson().fromJson(jsonString, Chatv2200Response.class);
    }

    /**
     * Convert an instance of Chatv2200Response to an JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
