package ai.melteria.jina4j.client.model;

import ai.melteria.jina4j.client.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

// 输入参数
public class Input7 extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Input7.class.getName());

    /**
     * Gson factory for Input7, which is a TextTrainingItem, an ImageTrainingItem or a list of
     * InputInner. The matching below takes effect only on a Gson instance this factory is
     * registered with.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null makes Gson ask the next factory, so every other type is left alone.
            if (!Input7.class.isAssignableFrom(type.getRawType())) {
                return null;  // this class only serializes 'Input7' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // Delegate adapters skip this factory, so each member type gets the adapter Gson would
            // otherwise choose for it.
            final TypeAdapter<TextTrainingItem> adapterTextTrainingItem = gson.getDelegateAdapter(this, TypeToken.get(TextTrainingItem.class));
            final TypeAdapter<ImageTrainingItem> adapterImageTrainingItem = gson.getDelegateAdapter(this, TypeToken.get(ImageTrainingItem.class));
            // The list type is captured through an anonymous TypeToken so the element type
            // InputInner survives erasure and the list adapter decodes each element as InputInner.
            final Type typeInstanceListInputInner = new TypeToken<List<InputInner>>() { }.getType();
            final TypeAdapter<List<InputInner>> adapterListInputInner = gson.getDelegateAdapter(this, (TypeToken<List<InputInner>>) TypeToken.get(typeInstanceListInputInner));
            return (TypeAdapter<T>) new TypeAdapter<Input7>() {
                @Override
                public void write(JsonWriter out, Input7 value) throws IOException {
                    // A wrapper with nothing set writes JSON null. A null wrapper never reaches
                    // here because nullSafe handles it before write is called.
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
                    // Only the first element is inspected, so an empty list, or one whose first
                    // element is not InputInner, falls through to the exception.
                    if (value.getActualInstance() instanceof List) {
                        // check if the list type matches the `List<InputInner>`
                        List list = ((List<?>)value.getActualInstance());
                        if (!list.isEmpty() && list.get(0) instanceof InputInner) {
                            JsonArray array = adapterListInputInner.toJsonTree((List<InputInner>)value.getActualInstance()).getAsJsonArray();
                            elementAdapter.write(out, array);
                            return;
                        }
                    }
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: ImageTrainingItem, List<InputInner>, TextTrainingItem");
                }

                @Override
                public Input7 read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree first because a JsonReader cannot be
                    // rewound, and each candidate below must be tried against the same input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Candidates are tried in this order and the first whose validator passes
                    // wins, so JSON valid for both item types becomes a TextTrainingItem. One
                    // message per failed candidate is kept, reported only if none match.
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // The raw adapter type lets fromJsonTree return a plain Object, which
                    // setActualInstance then type-checks.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize TextTrainingItem
                    try {
                        // validate the JSON object to see if any exception is thrown
                        TextTrainingItem.validateJsonElement(jsonElement);
                        actualAdapter = adapterTextTrainingItem;
                        Input7 ret = new Input7();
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
                        Input7 ret = new Input7();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageTrainingItem failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ImageTrainingItem'", e);
                    }

                    // deserialize List<InputInner>
                    try {
                        // validate the JSON object to see if any exception is thrown
                        if (!jsonElement.isJsonArray()) {
                            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
                        }

                        JsonArray array = jsonElement.getAsJsonArray();
                        for (JsonElement element : array) {
                            // validate each item in the array to see if any exception is thrown
                            InputInner.validateJsonElement(element);
                        }
                        // An empty array passes the item loop, but setActualInstance rejects an
                        // empty list. That exception is caught below, so reading [] ends in the
                        // IOException after the last candidate.
                        actualAdapter = adapterListInputInner;
                        Input7 ret = new Input7();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<InputInner> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'List<InputInner>'", e);
                    }

                    // Reached only when all three candidates failed; the message carries each
                    // failure and the JSON that was read.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Input7: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public Input7() {
        // Starts with no actual instance, so write emits JSON null until one is set.
        super("anyOf", Boolean.FALSE);
    }

    public Input7(Object o) {
        super("anyOf", Boolean.FALSE);
        // Goes through setActualInstance, so the same type rule applies and any other type throws
        // RuntimeException.
        setActualInstance(o);
    }

    static {
        // The list schema maps to the raw List class because the element type is erased at
        // runtime; only the key records it.
        schemas.put("TextTrainingItem", TextTrainingItem.class);
        schemas.put("ImageTrainingItem", ImageTrainingItem.class);
        schemas.put("List<InputInner>", List.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Input7.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * TextTrainingItem, ImageTrainingItem, List<InputInner>
     *
     * It could be considered to make this class with oneOf to avoid
     * type ambiguity.
     */
    @Override
    public void setActualInstance(Object instance) {
        // Accepts exactly the three anyOf members; null and every other type end in the
        // RuntimeException below.
        if (instance instanceof TextTrainingItem) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ImageTrainingItem) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof List) {
            // check if the list type matches the `List<InputInner>`
            List list = ((List<?>)instance);
            // Only the first element is checked; an empty list cannot show its element type and is
            // rejected.
            if (!list.isEmpty() && list.get(0) instanceof InputInner) {
                super.setActualInstance(instance);
                return;
            }
        }

        throw new RuntimeException("Invalid instance type. Must be ImageTrainingItem, List<InputInner>, TextTrainingItem");
    }

    /**
     * Get the actual instance, which can be the following:
     * TextTrainingItem, ImageTrainingItem, List<InputInner>
     *
     * @return The actual instance (TextTrainingItem, ImageTrainingItem, List<InputInner>)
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
     * Get the actual instance of `List<InputInner>`. If the actual instance is not `List<InputInner>`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `List<InputInner>`
     * @throws ClassCastException if the instance is not `List<InputInner>`
     */
    public List<InputInner> getListInputInner() throws ClassCastException {
        // Unchecked cast: it fails only when the instance is not a List, and the elements are not
        // rechecked here.
        return (List<InputInner>)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to Input7
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
            // Same order and checks as read, but it only validates: it returns at the first
            // candidate that passes and builds no object.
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
            // validate the json string with List<InputInner>
        try {
            // validate the JSON object to see if any exception is thrown
            if (!jsonElement.isJsonArray()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
            }

            // An empty array passes here because the loop has nothing to check, although read
            // cannot store an empty list.
            JsonArray array = jsonElement.getAsJsonArray();
            for (JsonElement element : array) {
                // validate each item in the array to see if any exception is thrown
                InputInner.validateJsonElement(element);
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<InputInner> failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Input7 with anyOf schemas: ImageTrainingItem, List<InputInner>, TextTrainingItem. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of Input7 given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of Input7
     * @throws IOException if the JSON string is invalid with respect to Input7
     */
    public static Input7 fromJson(String jsonString) throws IOException {
        // A JSON null yields null rather than an empty Input7.
        return JSON.getGson().fromJson(jsonString, Input7.class);
    }

    /**
     * Convert an instance of Input7 to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
