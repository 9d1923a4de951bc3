package ai.melteria.jina4j.client.model;

import ai.melteria.jina4j.client.JSON;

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

// 多模态输入
public class InputInner extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(InputInner.class.getName());

    /**
     * Gson factory for InputInner, one element of the list form of Input7: either a
     * TextTrainingItem or an ImageTrainingItem.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null makes Gson ask the next factory, so other types keep their usual
            // adapters.
            if (!InputInner.class.isAssignableFrom(type.getRawType())) {
                return null;  // this class only serializes 'InputInner' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Delegate adapters skip this factory, so each item type gets the adapter Gson would
            // otherwise choose.
            final TypeAdapter<TextTrainingItem> adapterTextTrainingItem = gson.getDelegateAdapter(this, TypeToken.get(TextTrainingItem.class));
            final TypeAdapter<ImageTrainingItem> adapterImageTrainingItem = gson.getDelegateAdapter(this, TypeToken.get(ImageTrainingItem.class));
            return (TypeAdapter<T>) new TypeAdapter<InputInner>() {
                @Override
                public void write(JsonWriter out, InputInner value) throws IOException {
                    // A wrapper with nothing set writes JSON null. A null wrapper is handled by
                    // nullSafe before write runs.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ImageTrainingItem`
                    if (value.getActualInstance() instanceof ImageTrainingItem) {
                        JsonElement element = adapterImageTrainingItem.toJsonTree((ImageTrainingItem)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `TextTrainingItem`
                    if (value.getActualInstance() instanceof TextTrainingItem) {
                        JsonElement element = adapterTextTrainingItem.toJsonTree((TextTrainingItem)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: ImageTrainingItem, TextTrainingItem");
                }

                @Override
                public InputInner read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The value is read into a tree first because a JsonReader cannot be rewound
                    // and both candidates need the same input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // TextTrainingItem is tried before ImageTrainingItem and the first validator
                    // that passes wins, so JSON valid for both becomes a TextTrainingItem. Failed
                    // candidates leave a message for the final error.
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // The raw adapter type lets fromJsonTree return a plain Object for
                    // setActualInstance to type-check.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize TextTrainingItem
                    try {
                        // validate the JSON object to see if any exception is thrown
                        TextTrainingItem.validateJsonElement(jsonElement);
                        actualAdapter = adapterTextTrainingItem;
                        InputInner ret = new InputInner();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for TextTrainingItem failed with `%s`.", e.getMessage()));
                        // Logged at FINER because a failed candidate is an expected step in the
                        // search.
                        log.log(Level.FINER, "Input data does not match schema 'TextTrainingItem'", e);
                    }

                    // deserialize ImageTrainingItem
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ImageTrainingItem.validateJsonElement(jsonElement);
                        actualAdapter = adapterImageTrainingItem;
                        InputInner ret = new InputInner();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageTrainingItem failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ImageTrainingItem'", e);
                    }

                    // Reached only when both candidates failed; the message lists both failures
                    // and the JSON that was read.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for InputInner: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Starts with no actual instance, so write emits JSON null until one is set.
     */
    public InputInner() {
        super("anyOf", Boolean.FALSE);
    }

    public InputInner(Object o) {
        super("anyOf", Boolean.FALSE);
        // Goes through setActualInstance, so any type other than the two item types throws
        // RuntimeException.
        setActualInstance(o);
    }

    static {
        schemas.put("TextTrainingItem", TextTrainingItem.class);
        schemas.put("ImageTrainingItem", ImageTrainingItem.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return InputInner.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * TextTrainingItem, ImageTrainingItem
     *
     * It could be considered to make this class with oneOf to avoid
     * type ambiguity.
     */
    @Override
    public void setActualInstance(Object instance) {
        // Accepts exactly the two anyOf members; null and every other type end in the
        // RuntimeException below.
        if (instance instanceof TextTrainingItem) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ImageTrainingItem) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ImageTrainingItem, TextTrainingItem");
    }

    /**
     * Get the actual instance, which can be the following:
     * TextTrainingItem, ImageTrainingItem
     *
     * @return The actual instance (TextTrainingItem, ImageTrainingItem)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `TextTrainingItem`. If the actual instance is not `TextTrainingItem`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `TextTrainingItem`
     * @throws ClassCastException if the instance is not `TextTrainingItem`
     */
    public TextTrainingItem getTextTrainingItem() throws ClassCastException {
        return (TextTrainingItem)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ImageTrainingItem`. If the actual instance is not `ImageTrainingItem`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ImageTrainingItem`
     * @throws ClassCastException if the instance is not `ImageTrainingItem`
     */
    public ImageTrainingItem getImageTrainingItem() throws ClassCastException {
        return (ImageTrainingItem)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to InputInner
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            // Same order as read, but it only validates and returns at the first candidate that
            // passes.
            ArrayList<String> errorMessages = new ArrayList<>();
            // validate the json string with TextTrainingItem
        try {
            // validate the JSON object to see if any exception is thrown
            TextTrainingItem.validateJsonElement(jsonElement);
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for TextTrainingItem failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
            // validate the json string with ImageTrainingItem
        try {
            // validate the JSON object to see if any exception is thrown
            ImageTrainingItem.validateJsonElement(jsonElement);
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageTrainingItem failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // Reached only when neither item type validates; both failure messages are included.
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for InputInner with anyOf schemas: ImageTrainingItem, TextTrainingItem. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of InputInner given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of InputInner
     * @throws IOException if the JSON string is invalid with respect to InputInner
     */
    public static InputInner fromJson(String jsonString) throws IOException {
        // A JSON null yields null rather than an empty InputInner.
        return JSON.getGson().fromJson(jsonString, InputInner.class);
    }

    /**
     * Convert an instance of InputInner to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
