package ai.melteria.jina4j.client.model;

import ai.melteria.jina4j.client.JSON;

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
 * 输入单个或多个文档
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class InputAnyOfInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(InputAnyOfInner.class.getName());

    // Gson factory for InputAnyOfInner, which holds a single string, a TextDoc or an ImageDoc. It
    // applies only on a Gson instance it is registered with.
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null makes Gson ask the next factory, so other types keep their usual
            // adapters.
            if (!InputAnyOfInner.class.isAssignableFrom(type.getRawType())) {
                return null;  // this class only serializes 'InputAnyOfInner' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Delegate adapters skip this factory, so each member type gets the adapter Gson would
            // otherwise pick.
            final TypeAdapter<String> adapterString = gson.getDelegateAdapter(this, TypeToken.get(String.class));
            final TypeAdapter<TextDoc> adapterTextDoc = gson.getDelegateAdapter(this, TypeToken.get(TextDoc.class));
            final TypeAdapter<ImageDoc> adapterImageDoc = gson.getDelegateAdapter(this, TypeToken.get(ImageDoc.class));
            return (TypeAdapter<T>) new TypeAdapter<InputAnyOfInner>() {
                @Override
                public void write(JsonWriter out, InputAnyOfInner value) throws IOException {
                    // A wrapper with nothing set writes JSON null. A null wrapper is handled by
                    // nullSafe before write is called.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ImageDoc`
                    if (value.getActualInstance() instanceof ImageDoc) {
                        JsonElement element = adapterImageDoc.toJsonTree((ImageDoc)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `String`
                    if (value.getActualInstance() instanceof String) {
                        // A non-null String always serializes to a JSON primitive, so the
                        // conversion to a primitive holds here.
                        JsonPrimitive primitive = adapterString.toJsonTree((String)value.getActualInstance()).getAsJsonPrimitive();
                        elementAdapter.write(out, primitive);
                        return;
                    }
                    // check if the actual instance is of the type `TextDoc`
                    if (value.getActualInstance() instanceof TextDoc) {
                        JsonElement element = adapterTextDoc.toJsonTree((TextDoc)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: ImageDoc, String, TextDoc");
                }

                @Override
                public InputAnyOfInner read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree first because a JsonReader cannot be
                    // rewound, and each candidate needs the same input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // String is tried first, so a JSON string never reaches the TextDoc or
                    // ImageDoc validators. Messages from failed candidates are kept for the final
                    // error.
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // The raw adapter type lets fromJsonTree return a plain Object for
                    // setActualInstance to type-check.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize String
                    try {
                        // validate the JSON object to see if any exception is thrown
                        if (!jsonElement.getAsJsonPrimitive().isString()) {
                            // Objects and arrays make getAsJsonPrimitive throw
                            // IllegalStateException, while numbers and booleans reach this throw.
                            // Both are caught below, so the search moves on to TextDoc.
                            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be of type String in the JSON string but got `%s`", jsonElement.toString()));
                        }
                        actualAdapter = adapterString;
                        InputAnyOfInner ret = new InputAnyOfInner();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for String failed with `%s`.", e.getMessage()));
                        // Logged at FINER because a failed candidate is an expected step in the
                        // search.
                        log.log(Level.FINER, "Input data does not match schema 'String'", e);
                    }

                    // deserialize TextDoc
                    try {
                        // validate the JSON object to see if any exception is thrown
                        TextDoc.validateJsonElement(jsonElement);
                        actualAdapter = adapterTextDoc;
                        InputAnyOfInner ret = new InputAnyOfInner();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for TextDoc failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'TextDoc'", e);
                    }

                    // deserialize ImageDoc
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ImageDoc.validateJsonElement(jsonElement);
                        actualAdapter = adapterImageDoc;
                        InputAnyOfInner ret = new InputAnyOfInner();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageDoc failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ImageDoc'", e);
                    }

                    // Reached only when all three candidates failed; the message lists each
                    // failure and the JSON that was read.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for InputAnyOfInner: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public InputAnyOfInner() {
        super("anyOf", Boolean.FALSE);
    }

    public InputAnyOfInner(Object o) {
        super("anyOf", Boolean.FALSE);
        // Goes through setActualInstance, so only the three member types are accepted.
        setActualInstance(o);
    }

    static {
        // Keys are the schema names used for lookup. HashMap order has no effect on matching,
        // since read fixes its own order.
        schemas.put("String", String.class);
        schemas.put("TextDoc", TextDoc.class);
        schemas.put("ImageDoc", ImageDoc.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return InputAnyOfInner.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * String, TextDoc, ImageDoc
     *
     * It could be considered to make this class with oneOf to avoid
     * type ambiguity.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null and any type other than these three end in the RuntimeException below.
        if (instance instanceof String) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof TextDoc) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ImageDoc) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ImageDoc, String, TextDoc");
    }

    /**
     * Get the actual instance, which can be the following:
     * String, TextDoc, ImageDoc
     *
     * @return The actual instance (String, TextDoc, ImageDoc)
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
        return (String)super.getActualInstance();
    }

    /**
     * Get the actual instance of `TextDoc`. If the actual instance is not `TextDoc`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `TextDoc`
     * @throws ClassCastException if the instance is not `TextDoc`
     */
    public TextDoc getTextDoc() throws ClassCastException {
        return (TextDoc)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ImageDoc`. If the actual instance is not `ImageDoc`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ImageDoc`
     * @throws ClassCastException if the instance is not `ImageDoc`
     */
    public ImageDoc getImageDoc() throws ClassCastException {
        return (ImageDoc)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to InputAnyOfInner
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            // Same order and checks as read, but only validates: it returns at the first candidate
            // that passes and builds no object.
            ArrayList<String> errorMessages = new ArrayList<>();
            // validate the json string with String
        try {
            // validate the JSON object to see if any exception is thrown
            if (!jsonElement.getAsJsonPrimitive().isString()) {
                // Caught just below, like the IllegalStateException a non-primitive raises, so
                // TextDoc is tried next.
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be of type String in the JSON string but got `%s`", jsonElement.toString()));
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for String failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        try {
            // validate the JSON object to see if any exception is thrown
            TextDoc.validateJsonElement(jsonElement);
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for TextDoc failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        try {
            // validate the JSON object to see if any exception is thrown
            ImageDoc.validateJsonElement(jsonElement);
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageDoc failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for InputAnyOfInner with anyOf schemas: ImageDoc, String, TextDoc. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of InputAnyOfInner given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of InputAnyOfInner
     * @throws IOException if the JSON string is invalid with respect to InputAnyOfInner
     */
    public static InputAnyOfInner fromJson(String jsonString) throws IOException {
        // A JSON null yields null rather than an empty InputAnyOfInner.
        return JSON.getGson().fromJson(jsonString, InputAnyOfInner.class);
    }

    /**
     * Convert an instance of InputAnyOfInner to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
