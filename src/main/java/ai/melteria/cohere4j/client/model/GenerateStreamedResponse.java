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
 * oneOf wrapper holding exactly one of GenerateStreamText, GenerateStreamEnd or
 * GenerateStreamError as its actual instance.
 */
public class GenerateStreamedResponse extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(GenerateStreamedResponse.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!GenerateStreamedResponse.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'GenerateStreamedResponse' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Each variant's adapter is looked up past this factory, so the variant is written and
            // read by its own adapter, not this wrapper logic.
            final TypeAdapter<GenerateStreamText> adapterGenerateStreamText = gson.getDelegateAdapter(this, TypeToken.get(GenerateStreamText.class));
            final TypeAdapter<GenerateStreamEnd> adapterGenerateStreamEnd = gson.getDelegateAdapter(this, TypeToken.get(GenerateStreamEnd.class));
            final TypeAdapter<GenerateStreamError> adapterGenerateStreamError = gson.getDelegateAdapter(this, TypeToken.get(GenerateStreamError.class));

            return (TypeAdapter<T>) new TypeAdapter<GenerateStreamedResponse>() {
                @Override
                public void write(JsonWriter out, GenerateStreamedResponse value) throws IOException {
                    // nullSafe already handles a null wrapper, so this check covers a wrapper with
                    // no actual instance. That case is written as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `GenerateStreamText`
                    if (value.getActualInstance() instanceof GenerateStreamText) {
                        JsonElement element = adapterGenerateStreamText.toJsonTree((GenerateStreamText)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `GenerateStreamEnd`
                    if (value.getActualInstance() instanceof GenerateStreamEnd) {
                        JsonElement element = adapterGenerateStreamEnd.toJsonTree((GenerateStreamEnd)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `GenerateStreamError`
                    if (value.getActualInstance() instanceof GenerateStreamError) {
                        JsonElement element = adapterGenerateStreamError.toJsonTree((GenerateStreamError)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: GenerateStreamEnd, GenerateStreamError, GenerateStreamText");
                }

                @Override
                public GenerateStreamedResponse read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // Every variant is tried, not just the first that fits. Input that passes two
                    // validators gives match = 2 and is rejected, so an ambiguous payload is never
                    // silently bound to one type.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // elementAdapter is only the starting value. If nothing matches, match stays 0
                    // and the method throws before any adapter is used.
                    TypeAdapter actualAdapter = elementAdapter;
                    // validate the JSON object to see if any exception is thrown
                    try {
                        GenerateStreamText.validateJsonElement(jsonElement);
                        actualAdapter = adapterGenerateStreamText;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'GenerateStreamText'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamText failed with `%s`.", e.getMessage()));
                        // Failures are logged at FINER with their exception. Each message is also
                        // collected for the final error text.
                        log.log(Level.FINER, "Input data does not match schema 'GenerateStreamText'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        GenerateStreamEnd.validateJsonElement(jsonElement);
                        actualAdapter = adapterGenerateStreamEnd;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'GenerateStreamEnd'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamEnd failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'GenerateStreamEnd'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        GenerateStreamError.validateJsonElement(jsonElement);
                        actualAdapter = adapterGenerateStreamError;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'GenerateStreamError'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamError failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'GenerateStreamError'", e);
                    }

                    // Exactly one validator must pass. actualAdapter then belongs to that variant,
                    // and fromJsonTree builds it from the same tree.
                    if (match == 1) {
                        GenerateStreamedResponse ret = new GenerateStreamedResponse();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message carries the match count, every variant's failure message and the
                    // full JSON text.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for GenerateStreamedResponse: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }


    /**
     * Maps each variant name to its class. It is public and mutable, and getSchemas returns this
     * same map.
     */
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();
    static {
        schemas.put("GenerateStreamText", GenerateStreamText.class);
        schemas.put("GenerateStreamEnd", GenerateStreamEnd.class);
        schemas.put("GenerateStreamError", GenerateStreamError.class);
    }

    public GenerateStreamedResponse() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Passes the value through setActualInstance, so null or any other type makes construction
     * throw.
     */
    public GenerateStreamedResponse(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return GenerateStreamedResponse.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * GenerateStreamText, GenerateStreamEnd, GenerateStreamError
     */
    @Override
    public void setActualInstance(Object instance) {
        // null fails every instanceof check and is rejected with RuntimeException, so a wrapper
        // can only lose its instance through the no-argument constructor.
        if (instance instanceof GenerateStreamText) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof GenerateStreamEnd) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof GenerateStreamError) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be GenerateStreamEnd, GenerateStreamError, GenerateStreamText");
    }

    /**
     * Get the actual instance, which can be the following:
     * GenerateStreamText, GenerateStreamEnd, GenerateStreamError
     *
     * @return The actual instance (GenerateStreamText, GenerateStreamEnd, GenerateStreamError)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `GenerateStreamText`. If the actual instance is not `GenerateStreamText`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `GenerateStreamText`
     * @throws ClassCastException if the instance is not `GenerateStreamText`
     */
    public GenerateStreamText getGenerateStreamText() throws ClassCastException {
        // Casting null succeeds, so on a wrapper with no instance this returns null instead of
        // throwing.
        return (GenerateStreamText)super.getActualInstance();
    }

    /**
     * Get the actual instance of `GenerateStreamEnd`. If the actual instance is not `GenerateStreamEnd`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `GenerateStreamEnd`
     * @throws ClassCastException if the instance is not `GenerateStreamEnd`
     */
    public GenerateStreamEnd getGenerateStreamEnd() throws ClassCastException {
        return (GenerateStreamEnd)super.getActualInstance();
    }

    /**
     * Get the actual instance of `GenerateStreamError`. If the actual instance is not `GenerateStreamError`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `GenerateStreamError`
     * @throws ClassCastException if the instance is not `GenerateStreamError`
     */
    public GenerateStreamError getGenerateStreamError() throws ClassCastException {
        return (GenerateStreamError)super.getActualInstance();
    }

    /**
     * Validates the JSON Element against the oneOf schemas (GenerateStreamEnd, GenerateStreamError, GenerateStreamText).
     * It throws an exception if the JSON Element does not match exactly one of the oneOf schemas.
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to the oneOf child schemas
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one rule as read(), but it only counts matches and builds no object. Zero
        // matches and two or more both throw.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with GenerateStreamText
        try {
            GenerateStreamText.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamText failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with GenerateStreamEnd
        try {
            GenerateStreamEnd.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamEnd failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with GenerateStreamError
        try {
            GenerateStreamError.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for GenerateStreamError failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for GenerateStreamedResponse with oneOf schemas: GenerateStreamEnd, GenerateStreamError, GenerateStreamText. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of GenerateStreamedResponse given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of GenerateStreamedResponse
     * @throws IOException if the JSON string is invalid with respect to GenerateStreamedResponse
     */
    public static GenerateStreamedResponse fromJson(String jsonString) throws IOException {
        // A null or empty string yields null.
        return JSON.getGson().fromJson(jsonString, GenerateStreamedResponse.class);
    }

    /**
     * Convert an instance of GenerateStreamedResponse to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
