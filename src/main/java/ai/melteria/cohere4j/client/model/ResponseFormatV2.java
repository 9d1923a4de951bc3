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
 * ResponseFormatV2
 */
public class ResponseFormatV2 extends AbstractOpenApiSchema{
    private static final Logger log = Logger.getLogger(ResponseFormatV2.class.getName());

    /**
     * Gson factory for ResponseFormatV2 and its subclasses. It reads by choosing exactly one of
     * two children and writes the held child as is.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           
            // null lets Gson fall through to other factories for every unrelated type.
            if (!ResponseFormatV2.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ResponseFormatV2' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so each child adapter comes from a factory
            // later in Gson's list.
            final TypeAdapter<ChatTextResponseFormatV2> adapterChatTextResponseFormatV2 = gson.getDelegateAdapter(this, TypeToken.get(ChatTextResponseFormatV2.class));
            final TypeAdapter<JsonResponseFormatV2> adapterJsonResponseFormatV2 = gson.getDelegateAdapter(this, TypeToken.get(JsonResponseFormatV2.class));
            // The nullSafe wrapper turns JSON null into a null ResponseFormatV2 and back,
            // bypassing read and write.
            return (TypeAdapter<T>) new TypeAdapter<ResponseFormatV2>() {
                @Override
                public void write(JsonWriter out, ResponseFormatV2 value) throws IOException {
                    // A wrapper holding nothing, as after the no-argument constructor, serialises
                    // as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatTextResponseFormatV2`
                    if (value.getActualInstance() instanceof ChatTextResponseFormatV2) {
                        // The output is the child's own JSON; no wrapper object or type tag is
                        // added.
                        JsonElement element = adapterChatTextResponseFormatV2.toJsonTree((ChatTextResponseFormatV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `JsonResponseFormatV2`
                    if (value.getActualInstance() instanceof JsonResponseFormatV2) {
                        JsonElement element = adapterJsonResponseFormatV2.toJsonTree((JsonResponseFormatV2)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Only an instance stored without the type-checking setter can reach this.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextResponseFormatV2, JsonResponseFormatV2");
                }

                @Override
                public ResponseFormatV2 read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The value is parsed once into a tree that both validators and the final
                    // conversion share.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Ends up as the adapter of the last candidate that validated; it matters only
                    // when there is a single match.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatTextResponseFormatV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatTextResponseFormatV2.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextResponseFormatV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextResponseFormatV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextResponseFormatV2 failed with `%s`.", e.getMessage()));
                        // Every exception type is caught, so a validator failing for any reason
                        // simply means no match here.
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextResponseFormatV2'", e);
                    }
                    // deserialize JsonResponseFormatV2
                    try {
                        // validate the JSON object to see if any exception is thrown
                        JsonResponseFormatV2.validateJsonElement(jsonElement);
                        // This runs even if ChatTextResponseFormatV2 already matched, so a value
                        // valid for both is counted twice and rejected.
                        actualAdapter = adapterJsonResponseFormatV2;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'JsonResponseFormatV2'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for JsonResponseFormatV2 failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'JsonResponseFormatV2'", e);
                    }

                    // Example: if both validators pass, match is 2. The value is rejected as
                    // ambiguous even though actualAdapter holds the JsonResponseFormatV2 adapter.
                    if (match == 1) {
                        ResponseFormatV2 ret = new ResponseFormatV2();
                        // The tree read above is converted here, so no second pass over the stream
                        // is made.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The error holds the count, both candidates' failure texts and the raw JSON.
                    // Locale.ROOT fixes how %d is rendered.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for ResponseFormatV2: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }

    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public ResponseFormatV2() {
        super("oneOf", Boolean.FALSE);
    }

    public ResponseFormatV2(Object o) {
        super("oneOf", Boolean.FALSE);
        // Uses the checking setter, so null or a non-child type throws at construction.
        setActualInstance(o);
    }

    static {
        schemas.put("ChatTextResponseFormatV2", ChatTextResponseFormatV2.class);
        schemas.put("JsonResponseFormatV2", JsonResponseFormatV2.class);
    }

    /**
     * Returns the shared static map directly; mutating it affects all ResponseFormatV2 instances.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return ResponseFormatV2.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatTextResponseFormatV2, JsonResponseFormatV2
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
      // instanceof is false for null, so null falls through to the exception below.
      if (instance instanceof ChatTextResponseFormatV2) {
          super.setActualInstance(instance);
          return;
      }

      if (instance instanceof JsonResponseFormatV2) {
          super.setActualInstance(instance);
          return;
      }

      throw new RuntimeException("Invalid instance type. Must be ChatTextResponseFormatV2, JsonResponseFormatV2");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatTextResponseFormatV2, JsonResponseFormatV2
     *
     * @return The actual instance (ChatTextResponseFormatV2, JsonResponseFormatV2)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatTextResponseFormatV2`. If the actual instance is not `ChatTextResponseFormatV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatTextResponseFormatV2`
     * @throws ClassCastException if the instance is not `ChatTextResponseFormatV2`
     */
    public ChatTextResponseFormatV2 getChatTextResponseFormatV2() throws ClassCastException {
        // On an empty wrapper the cast of null yields null rather than a ClassCastException.
        return (ChatTextResponseFormatV2)super.getActualInstance();
    }

    /**
     * Get the actual instance of `JsonResponseFormatV2`. If the actual instance is not `JsonResponseFormatV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `JsonResponseFormatV2`
     * @throws ClassCastException if the instance is not `JsonResponseFormatV2`
     */
    public JsonResponseFormatV2 getJsonResponseFormatV2() throws ClassCastException {
        return (JsonResponseFormatV2)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to ResponseFormatV2
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one rule as the adapter's read, with no logging and no instance built.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with ChatTextResponseFormatV2
        try {
            ChatTextResponseFormatV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextResponseFormatV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with JsonResponseFormatV2
        try {
            JsonResponseFormatV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for JsonResponseFormatV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // Both zero and two matches are errors; every collected failure message is included.
        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for ResponseFormatV2 with oneOf schemas: ChatTextResponseFormatV2, JsonResponseFormatV2. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of ResponseFormatV2 given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of ResponseFormatV2
     * @throws IOException if the JSON string is invalid with respect to ResponseFormatV2
     */
    public static ResponseFormatV2 fromJson(String jsonString) throws IOException {
        // A JSON null or empty string yields null. An IOException from read reaches the caller
        // wrapped by Gson in a JsonSyntaxException.
        return JSON.getGson().fromJson(jsonString, ResponseFormatV2.class);
    }

    /**
     * Convert an instance of ResponseFormatV2 to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
