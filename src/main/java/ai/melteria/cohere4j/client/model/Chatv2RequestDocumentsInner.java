package ai.melteria.cohere4j.client.model;

import ai.melteria.cohere4j.client.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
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
 * Wrapper that holds either a plain String or a Document. A String is written as a bare JSON
 * string, and a Document as whatever its own adapter produces.
 */
public class Chatv2RequestDocumentsInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Chatv2RequestDocumentsInner.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // null tells Gson this factory does not handle the type.
            if (!Chatv2RequestDocumentsInner.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Chatv2RequestDocumentsInner' and its subtypes
            }
            // Delegate adapters skip this factory, so the branch adapters never loop back into
            // this wrapper.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<String> adapterString = gson.getDelegateAdapter(this, TypeToken.get(String.class));
            final TypeAdapter<Document> adapterDocument = gson.getDelegateAdapter(this, TypeToken.get(Document.class));

            // nullSafe() turns JSON null into a null wrapper and a null wrapper into JSON null.
            return (TypeAdapter<T>) new TypeAdapter<Chatv2RequestDocumentsInner>() {
                    @Override
                    public void write(JsonWriter out, Chatv2RequestDocumentsInner value) throws IOException {
                        if (value == null || value.getActualInstance() == null) {
                            elementAdapter.write(out, null);
                            return;
                        }

                        // check if the actual instance is of the type `Document`
                        if (value.getActualInstance() instanceof  Document) {
                            JsonElement element = adapterDocument.toJsonTree(( Document)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        // check if the actual instance is of the type `String`
                        if (value.getActualInstance() instanceof  String) {
                            // getAsJsonPrimitive narrows the tree from the String adapter so the
                            // value is written as a bare JSON string.
                            JsonPrimitive primitive = (JsonPrimitive)adapterString.toJsonTree(( String)value.getActualInstance()).getAsJsonPrimitive();
                            elementAdapter.write(out, primitive);
                            return;
                        }
                        throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: Document, String");
                    }

                    @Override
                    public Chatv2RequestDocumentsInner read(JsonReader in) throws IOException {
                        Object deserialized = null;
                        // Read into a tree once so both branches can inspect the same input.
                        JsonElement jsonElement = elementAdapter.read(in);

                        // For the String branch, getAsJsonPrimitive throws IllegalStateException
                        // on an object or array, and a number or boolean fails isString. Both land
                        // in the catch and count as no match. Example: 42 or {} never matches
                        // String, while "abc" does.
                        int match = 0;
                        ArrayList<String> errorMessages = new ArrayList<>();
                        // Left as the last adapter whose check passed, which is the matching one
                        // only when match is 1.
                        TypeAdapter actualAdapter = elementAdapter;

                        // deserialize String
                        try {
                            // validate the JSON object to see if any exception is thrown
                            if (!jsonElement.getAsJsonPrimitive().isString()) {
                                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be of type String in the JSON string but got `%s`", jsonElement.toString()));
                            }
                            actualAdapter = adapterString;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'String'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for String failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'String'", e);
                        }

                        // deserialize Document
                        try {
                            // validate the JSON object to see if any exception is thrown
                            Document.validateJsonElement(jsonElement);
                            actualAdapter = adapterDocument;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'Document'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for Document failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'Document'", e);
                        }

                        // A JSON string that Document validation also accepted would give match 2
                        // and fail here.
                        if (match == 1) {
                            Chatv2RequestDocumentsInner ret = new Chatv2RequestDocumentsInner();
                            // setActualInstance rejects anything other than String or Document
                            // with RuntimeException.
                            ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                            return ret;
                        }

                        throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Chatv2RequestDocumentsInner: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                    }
                }.nullSafe();
            }
    }
 
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    public Chatv2RequestDocumentsInner() {
        super("oneOf", Boolean.FALSE);
    }

    public Chatv2RequestDocumentsInner(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // Static map shared by all instances, with no defined iteration order.
        schemas.put("String", String.class);
        schemas.put("Document", Document.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Chatv2RequestDocumentsInner.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * String, Document
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null passes neither instanceof test and ends in the RuntimeException below.
        if (instance instanceof String) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof Document) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be Document, String");
    }

    /**
     * Get the actual instance, which can be the following:
     * String, Document
     *
     * @return The actual instance (String, Document)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `String`. If the actual instance is not `String`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `String`
     * @throws ClassCastException if the instance is not `String`
     */
    public String getString() throws ClassCastException {
        // Returns null instead of throwing when no instance is held.
        return (String)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Document`. If the actual instance is not `Document`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Document`
     * @throws ClassCastException if the instance is not `Document`
     */
    public Document getDocument() throws ClassCastException {
        return (Document)super.getActualInstance();
    }

    /**
     * Validates the JSON Element against the oneOf schemas.
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to Document, String
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one rule as read(), without building an object; throws IOException on zero
        // or two matches.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with String
        try {
            // On an object or array this call itself throws, which the catch counts as no match.
            if (!jsonElement.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be of type String in the JSON string but got `%s`", jsonElement.toString()));
            }
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for String failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with Document
        try {
            Document.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for Document failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Chatv2RequestDocumentsInner with oneOf schemas: Document, String. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of Chatv2RequestDocumentsInner given an JSON string
     */
    public static Chatv2RequestDocumentsInner fromJson(String jsonString) throws IOException {
        // The matching above applies only if the Gson from JSON.getGson() has
        // CustomTypeAdapterFactory registered.
        return JSON.getGson().fromJson(jsonString, Chatv2RequestDocumentsInner.class);
    }

    /**
     * Convert an instance of Chatv2RequestDocumentsInner to an JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
