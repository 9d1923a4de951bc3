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
 * ResponseFormat
 */
public class ResponseFormat extends AbstractOpenApiSchema{
    private static final Logger log = Logger.getLogger(ResponseFormat.class.getName());

    /**
     * Registered with Gson, this factory handles ResponseFormat and its subclasses. On read it
     * picks exactly one of the two oneOf children; on write it emits the held child directly.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           
            // Returning null tells Gson this factory does not handle the type, so Gson tries the
            // next factory.
            if (!ResponseFormat.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ResponseFormat' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so child conversion comes from a factory
            // registered after it rather than from this wrapper logic.
            final TypeAdapter<ChatTextResponseFormat> adapterChatTextResponseFormat = gson.getDelegateAdapter(this, TypeToken.get(ChatTextResponseFormat.class));
            final TypeAdapter<JSONResponseFormat> adapterJSONResponseFormat = gson.getDelegateAdapter(this, TypeToken.get(JSONResponseFormat.class));
            // nullSafe means a JSON null reads as a null ResponseFormat without entering read, and
            // a null value writes JSON null.
            return (TypeAdapter<T>) new TypeAdapter<ResponseFormat>() {
                @Override
                public void write(JsonWriter out, ResponseFormat value) throws IOException {
                    // An empty wrapper, such as one from the no-argument constructor, is written
                    // as JSON null rather than as an empty object.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatTextResponseFormat`
                    if (value.getActualInstance() instanceof ChatTextResponseFormat) {
                        // The child is written on its own with no enclosing object, so the output
                        // has the shape of the chosen child schema.
                        JsonElement element = adapterChatTextResponseFormat.toJsonTree((ChatTextResponseFormat)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `JSONResponseFormat`
                    if (value.getActualInstance() instanceof JSONResponseFormat) {
                        JsonElement element = adapterJSONResponseFormat.toJsonTree((JSONResponseFormat)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached only if the held instance is neither child type; setActualInstance
                    // rejects such instances.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextResponseFormat, JSONResponseFormat");
                }

                @Override
                public ResponseFormat read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree first so that every candidate validator
                    // inspects the same input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Holds the adapter of the last candidate that validated. It is used only when
                    // exactly one did.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatTextResponseFormat
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatTextResponseFormat.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextResponseFormat;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextResponseFormat'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextResponseFormat failed with `%s`.", e.getMessage()));
                        // Any exception from a validator counts as a non-match. Its message is
                        // kept for the final error, and the stack trace is logged only at FINER.
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextResponseFormat'", e);
                    }
                    // deserialize JSONResponseFormat
                    try {
                        // validate the JSON object to see if any exception is thrown
                        JSONResponseFormat.validateJsonElement(jsonElement);
                        // This candidate is checked even after the first has matched, so input
                        // accepted by both is detected instead of silently taking the first.
                        actualAdapter = adapterJSONResponseFormat;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'JSONResponseFormat'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for JSONResponseFormat failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'JSONResponseFormat'", e);
                    }

                    // Zero matches and two matches both fail. With 2, actualAdapter points at
                    // JSONResponseFormat, but the value is rejected as ambiguous.
                    if (match == 1) {
                        ResponseFormat ret = new ResponseFormat();
                        // Conversion reuses the tree already read, so the input stream is consumed
                        // only once.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message carries the match count, each candidate's failure text and the
                    // full JSON. Locale.ROOT keeps the %d output independent of the default
                    // locale.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for ResponseFormat: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }

    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public ResponseFormat() {
        super("oneOf", Boolean.FALSE);
    }

    public ResponseFormat(Object o) {
        super("oneOf", Boolean.FALSE);
        // Goes through the checking setter, so an argument of any other type, including null,
        // throws.
        setActualInstance(o);
    }

    static {
        schemas.put("ChatTextResponseFormat", ChatTextResponseFormat.class);
        schemas.put("JSONResponseFormat", JSONResponseFormat.class);
    }

    /**
     * The static map is returned itself, not a copy, so a change made through any caller is seen
     * by every instance.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return ResponseFormat.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatTextResponseFormat, JSONResponseFormat
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
      // null fails both instanceof tests, so setActualInstance(null) throws rather than clearing
      // the wrapper.
      if (instance instanceof ChatTextResponseFormat) {
          super.setActualInstance(instance);
          return;
      }

      if (instance instanceof JSONResponseFormat) {
          super.setActualInstance(instance);
          return;
      }

      throw new RuntimeException("Invalid instance type. Must be ChatTextResponseFormat, JSONResponseFormat");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatTextResponseFormat, JSONResponseFormat
     *
     * @return The actual instance (ChatTextResponseFormat, JSONResponseFormat)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatTextResponseFormat`. If the actual instance is not `ChatTextResponseFormat`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatTextResponseFormat`
     * @throws ClassCastException if the instance is not `ChatTextResponseFormat`
     */
    public ChatTextResponseFormat getChatTextResponseFormat() throws ClassCastException {
        // Casting null succeeds, so on an empty wrapper this returns null instead of throwing.
        return (ChatTextResponseFormat)super.getActualInstance();
    }

    /**
     * Get the actual instance of `JSONResponseFormat`. If the actual instance is not `JSONResponseFormat`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `JSONResponseFormat`
     * @throws ClassCastException if the instance is not `JSONResponseFormat`
     */
    public JSONResponseFormat getJSONResponseFormat() throws ClassCastException {
        return (JSONResponseFormat)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to ResponseFormat
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, but without logging or building
        // an instance.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with ChatTextResponseFormat
        try {
            ChatTextResponseFormat.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextResponseFormat failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with JSONResponseFormat
        try {
            JSONResponseFormat.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for JSONResponseFormat failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // Fails for both zero and two matches and lists every candidate's failure message.
        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for ResponseFormat with oneOf schemas: ChatTextResponseFormat, JSONResponseFormat. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of ResponseFormat given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of ResponseFormat
     * @throws IOException if the JSON string is invalid with respect to ResponseFormat
     */
    public static ResponseFormat fromJson(String jsonString) throws IOException {
        // Gson returns null for an empty string or JSON null. It wraps an IOException thrown by
        // read in a JsonSyntaxException.
        return JSON.getGson().fromJson(jsonString, ResponseFormat.class);
    }

    /**
     * Convert an instance of ResponseFormat to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
