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

/**
 * Labels
 */
public class Labels extends AbstractOpenApiSchema {
    /**
     * Logs each failed branch at FINER, so failed match attempts stay silent at default log
     * levels.
     */
    private static final Logger log = Logger.getLogger(Labels.class.getName());

    /**
     * Gson factory that maps Labels to either a JSON array of strings or a JSON object, and back.
     * It takes effect only on a Gson instance it is registered with.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson try the next factory for every other type.
            if (!Labels.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Labels' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final Type typeInstanceListString = new TypeToken<List<String>>() { }.getType();
            // getDelegateAdapter skips this factory, so the adapters for the branch types come
            // from the factories after it, not from this one.
            final TypeAdapter<List<String>> adapterListString = gson.getDelegateAdapter(this, (TypeToken<List<String>>) TypeToken.get(typeInstanceListString));
            final Type typeInstanceMapStringListString = new TypeToken<Map<String, List<String>>>() { }.getType();
            final TypeAdapter<Map<String, List<String>>> adapterMapStringListString = gson.getDelegateAdapter(this, (TypeToken<Map<String, List<String>>>) TypeToken.get(typeInstanceMapStringListString));

            // nullSafe means a JSON null reads as a null Labels without reaching read, and a null
            // Labels writes JSON null.
            return (TypeAdapter<T>) new TypeAdapter<Labels>() {
                @Override
                public void write(JsonWriter out, Labels value) throws IOException {
                    // A missing wrapper and an unset instance both become JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `List<String>`
                    if (value.getActualInstance() instanceof List) {
                        JsonElement element = adapterListString.toJsonTree((List<String>) value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `Map<String, List<String>>`
                    if (value.getActualInstance() instanceof Map) {
                        JsonElement element = adapterMapStringListString.toJsonTree((Map<String, List<String>>) value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached when the instance is neither a List nor a Map.
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: List<String>, Map<String, List<String>>");
                }

                @Override
                public Labels read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is buffered as a tree, so each branch can inspect it without
                    // reading from the stream again.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Branches are tried in order and the first that builds an instance wins. An
                    // element cannot be both an array and an object, so at most one branch can
                    // succeed.
                    ArrayList<String> errorMessages = new ArrayList<>();
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize List<String>
                    try {
                        // validate the JSON object to see if any exception is thrown
                        // list array
                        if (!jsonElement.isJsonArray()) {
                          throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
                        }
                        JsonArray jsonArraylistString = jsonElement.getAsJsonArray();
                        // validate array items
                        for(JsonElement _item: jsonArraylistString) {
                          // getAsJsonPrimitive throws for objects, arrays and JSON null. Such
                          // items also end up in the catch below and reject this branch.
                          if (!_item.getAsJsonPrimitive().isString()) {
                            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected array items to be of type String in the JSON string but got `%s`", jsonElement.toString()));
                          }
                        }
                        // Reached only when every item is a string. setActualInstance can still
                        // throw, and that is caught like any other mismatch.
                        actualAdapter = adapterListString;
                        Labels ret = new Labels();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<String> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'List<String>'", e);
                    }
                    // deserialize Map<String, List<String>>
                    try {
                        // validate the JSON object to see if any exception is thrown
                        if (!jsonElement.isJsonObject()) {
                          throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be an object in the JSON string but got `%s`", jsonElement.toString()));
                        }
                        // Only the object shape is checked. The value lists are left to the
                        // delegate adapter, and anything it throws lands in the catch.
                        actualAdapter = adapterMapStringListString;
                        Labels ret = new Labels();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for Map<String, List<String>> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'Map<String, List<String>>'", e);
                    }
                    // Both branches failed. The message carries each branch's reason and the raw
                    // JSON.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Labels: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                  }
            }.nullSafe();
        }
    }

    /**
     * One map is shared by every Labels, and getSchemas returns this same map. Keys name the
     * branches; values are raw classes only, so element types are not recorded.
     */
    public static final Map<String, Class<?>> schemas = new HashMap<>();
    static {
        schemas.put("List<String>", List.class);
        schemas.put("Map<String, List<String>>", Map.class);
    }

    public Labels() {
        super("anyOf", Boolean.FALSE);
    }

    /**
     * Throws RuntimeException if o is null or matches neither branch.
     */
    public Labels(Object o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Labels.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * List<String>, Map<String, List<String>>
     *
     * It could be an instance of the 'anyOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // A list is accepted only when it is non-empty and its first element is a String; later
        // elements are not checked. Any Map is accepted, whatever its contents. Everything else,
        // including null, throws.
        if (instance instanceof List<?>) {
            List<?> listInstance = (List<?>) instance;
            if (!listInstance.isEmpty()) { // not empty
                if (listInstance.get(0) instanceof String) {
                    super.setActualInstance(instance);
                    return;
                }
            }
        }

        if (instance instanceof Map) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be List<String>, Map<String, List<String>>");
    }

    /**
     * Get the actual instance, which can be the following:
     * List<String>, Map<String, List<String>>
     *
     * @return The actual instance (List<String>, Map<String, List<String>>)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `List<String>`. If the actual instance is not `List<String>`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `List<String>`
     * @throws ClassCastException if the instance is not `List<String>`
     */
    public List<String> getListString() throws ClassCastException {
        // Unchecked cast. It throws ClassCastException only when the instance is not a List;
        // element types are not checked.
        return (List<String>)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Map<String, List<String>>`. If the actual instance is not `Map<String, List<String>>`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Map<String, List<String>>`
     * @throws ClassCastException if the instance is not `Map<String, List<String>>`
     */
    public Map<String, List<String>> getMapStringListString() throws ClassCastException {
        return (Map<String, List<String>>)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to Labels
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same checks as read, without building an instance. Any exception inside a branch counts
        // as a mismatch for that branch.
        ArrayList<String> errorMessages = new ArrayList<>();
        try {
            // validate anyOf schemas one by one
            // validate the JSON object to see if any exception is thrown
            // list array
            if (!jsonElement.isJsonArray()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
            }
            JsonArray jsonArraylistString = jsonElement.getAsJsonArray();
            // validate array items
            for(JsonElement _item: jsonArraylistString) {
              if (!_item.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected array items to be of type String in the JSON string but got `%s`", jsonElement.toString()));
              }
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<String> failed with `%s`.", e.getMessage()));
        }
        try {
            // validate the JSON object to see if any exception is thrown
            if (!jsonElement.isJsonObject()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be an object in the JSON string but got `%s`", jsonElement.toString()));
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for Map<String, List<String>> failed with `%s`.", e.getMessage()));
        }
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Labels with anyOf schemas: List<String>, Map<String, List<String>>. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of Labels given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of Labels
     * @throws IOException if the JSON string is invalid with respect to Labels
     */
    public static Labels fromJson(String jsonString) throws IOException {
        // A JSON null gives null, through the adapter's nullSafe wrapping.
        return JSON.getGson().fromJson(jsonString, Labels.class);
    }

    /**
     * Convert an instance of Labels to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
