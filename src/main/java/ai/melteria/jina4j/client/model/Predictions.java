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
 * Predictions
 */
public class Predictions extends AbstractOpenApiSchema {
    /**
     * Logs each failed branch at FINER, so failed match attempts stay silent at default log
     * levels.
     */
    private static final Logger log = Logger.getLogger(Predictions.class.getName());

    /**
     * Gson factory that maps Predictions to either a JSON array of ClassificationPredictionLabel
     * or a JSON object of such lists, and back. It takes effect only on a Gson instance it is
     * registered with.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null lets Gson try the next factory for every other type.
            if (!Predictions.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Predictions' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final Type typeInstanceListClassificationPredictionLabel = new TypeToken<List<ClassificationPredictionLabel>>() { }.getType();
            // getDelegateAdapter skips this factory, so the adapters for the branch types come
            // from the factories after it, not from this one.
            final TypeAdapter<List<ClassificationPredictionLabel>> adapterListClassificationPredictionLabel = gson.getDelegateAdapter(this, (TypeToken<List<ClassificationPredictionLabel>>) TypeToken.get(typeInstanceListClassificationPredictionLabel));
            final Type typeInstanceMapStringListClassificationPredictionLabel = new TypeToken<Map<String, List<ClassificationPredictionLabel>>>() { }.getType();
            final TypeAdapter<Map<String, List<ClassificationPredictionLabel>>> adapterMapStringListClassificationPredictionLabel = gson.getDelegateAdapter(this, (TypeToken<Map<String, List<ClassificationPredictionLabel>>>) TypeToken.get(typeInstanceMapStringListClassificationPredictionLabel));

            // nullSafe means a JSON null reads as a null Predictions without reaching read, and a
            // null Predictions writes JSON null.
            return (TypeAdapter<T>) new TypeAdapter<Predictions>() {
                @Override
                public void write(JsonWriter out, Predictions value) throws IOException {
                    // A missing wrapper and an unset instance both become JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `List<ClassificationPredictionLabel>`
                    if (value.getActualInstance() instanceof List) {
                        // Besides being a List, the instance must be empty or have a
                        // ClassificationPredictionLabel first. Otherwise it falls through to the
                        // Map check and, failing that, throws.
                        if (((List<?>)value.getActualInstance()).isEmpty() || (((List<?>)value.getActualInstance()).get(0) instanceof ClassificationPredictionLabel)) {
                            JsonElement element = adapterListClassificationPredictionLabel.toJsonTree((List<ClassificationPredictionLabel>) value.getActualInstance());
                            // The list adapter yields an array for a list, so getAsJsonArray does
                            // not throw here.
                            elementAdapter.write(out, element.getAsJsonArray());
                            return;
                        }
                    }
                    // check if the actual instance is of the type `Map<String, List<ClassificationPredictionLabel>>`
                    if (value.getActualInstance() instanceof Map) {
                        JsonElement element = adapterMapStringListClassificationPredictionLabel.toJsonTree((Map<String, List<ClassificationPredictionLabel>>) value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached when the instance matches neither branch check above.
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>");
                }

                @Override
                public Predictions read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is buffered as a tree, so each branch can inspect it without
                    // reading from the stream again.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // Branches are tried in order and the first that builds an instance wins. An
                    // element cannot be both an array and an object, so at most one branch can
                    // succeed.
                    ArrayList<String> errorMessages = new ArrayList<>();
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize List<ClassificationPredictionLabel>
                    try {
                        // validate the JSON object to see if any exception is thrown
                        // list array
                        if (!jsonElement.isJsonArray()) {
                          throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
                        }
                        JsonArray jsonArraylistClassificationPredictionLabel = jsonElement.getAsJsonArray();
                        // validate array items
                        for(JsonElement _item: jsonArraylistClassificationPredictionLabel) {
                          // Each item must pass ClassificationPredictionLabel's own validation.
                          // The first failing item rejects the whole branch through the catch
                          // below.
                          ClassificationPredictionLabel.validateJsonElement(_item);
                        }
                        // Reached only when every item validated. setActualInstance can still
                        // throw, and that is caught like any other mismatch.
                        actualAdapter = adapterListClassificationPredictionLabel;
                        Predictions ret = new Predictions();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<ClassificationPredictionLabel> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'List<ClassificationPredictionLabel>'", e);
                    }
                    // deserialize Map<String, List<ClassificationPredictionLabel>>
                    try {
                        // validate the JSON object to see if any exception is thrown
                        if (!jsonElement.isJsonObject()) {
                          throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be an object in the JSON string but got `%s`", jsonElement.toString()));
                        }
                        // Only the object shape is checked. The value lists are left to the
                        // delegate adapter, and anything it throws lands in the catch.
                        actualAdapter = adapterMapStringListClassificationPredictionLabel;
                        Predictions ret = new Predictions();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for Map<String, List<ClassificationPredictionLabel>> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'Map<String, List<ClassificationPredictionLabel>>'", e);
                    }
                    // Both branches failed. The message carries each branch's reason and the raw
                    // JSON.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Predictions: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                  }
            }.nullSafe();
        }
    }

    /**
     * One map is shared by every Predictions, and getSchemas returns this same map. Keys name the
     * branches; values are raw classes only, so element types are not recorded.
     */
    public static final Map<String, Class<?>> schemas = new HashMap<>();
    static {
        schemas.put("List<ClassificationPredictionLabel>", List.class);
        schemas.put("Map<String, List<ClassificationPredictionLabel>>", Map.class);
    }

    public Predictions() {
        super("anyOf", Boolean.FALSE);
    }

    /**
     * Throws RuntimeException if o is null or matches neither branch.
     */
    public Predictions(Object o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Predictions.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>
     *
     * It could be an instance of the 'anyOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // A list is accepted only when it is empty or its first element is a
        // ClassificationPredictionLabel; later elements are not checked. Any Map is accepted,
        // whatever its contents. Everything else, including null, throws.
        if (instance instanceof List<?>) {
            List<?> listInstance = (List<?>) instance;
            if (listInstance.isEmpty()) {
                super.setActualInstance(instance);
                return;
            } else {
                if (listInstance.get(0) instanceof ClassificationPredictionLabel) {
                    super.setActualInstance(instance);
                    return;
                }
            }
        }

        if (instance instanceof Map) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>");
    }

    /**
     * Get the actual instance, which can be the following:
     * List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>
     *
     * @return The actual instance (List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `List<ClassificationPredictionLabel>`. If the actual instance is not `List<ClassificationPredictionLabel>`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `List<ClassificationPredictionLabel>`
     * @throws ClassCastException if the instance is not `List<ClassificationPredictionLabel>`
     */
    public List<ClassificationPredictionLabel> getListClassificationPredictionLabel() throws ClassCastException {
        // Unchecked cast. It throws ClassCastException only when the instance is not a List;
        // element types are not checked.
        return (List<ClassificationPredictionLabel>)super.getActualInstance();
    }

    /**
     * Get the actual instance of `Map<String, List<ClassificationPredictionLabel>>`. If the actual instance is not `Map<String, List<ClassificationPredictionLabel>>`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `Map<String, List<ClassificationPredictionLabel>>`
     * @throws ClassCastException if the instance is not `Map<String, List<ClassificationPredictionLabel>>`
     */
    public Map<String, List<ClassificationPredictionLabel>> getMapStringListClassificationPredictionLabel() throws ClassCastException {
        // Unchecked cast. It throws ClassCastException only when the instance is not a Map; keys
        // and values are not checked.
        return (Map<String, List<ClassificationPredictionLabel>>)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to Predictions
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same checks as read, without building an instance. Any exception inside a branch,
        // including one from item validation, counts as a mismatch for that branch.
        ArrayList<String> errorMessages = new ArrayList<>();
        try {
            // validate anyOf schemas one by one
            // validate the JSON object to see if any exception is thrown
            // list array
            if (!jsonElement.isJsonArray()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
            }
            JsonArray jsonArraylistClassificationPredictionLabel = jsonElement.getAsJsonArray();
            // validate array items
            for(JsonElement _item: jsonArraylistClassificationPredictionLabel) {
              ClassificationPredictionLabel.validateJsonElement(_item);
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<ClassificationPredictionLabel> failed with `%s`.", e.getMessage()));
        }
        try {
            // validate the JSON object to see if any exception is thrown
            if (!jsonElement.isJsonObject()) {
              throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be an object in the JSON string but got `%s`", jsonElement.toString()));
            }
            return;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for Map<String, List<ClassificationPredictionLabel>> failed with `%s`.", e.getMessage()));
        }
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Predictions with anyOf schemas: List<ClassificationPredictionLabel>, Map<String, List<ClassificationPredictionLabel>>. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of Predictions given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of Predictions
     * @throws IOException if the JSON string is invalid with respect to Predictions
     */
    public static Predictions fromJson(String jsonString) throws IOException {
        // A JSON null gives null, through the adapter's nullSafe wrapping.
        return JSON.getGson().fromJson(jsonString, Predictions.class);
    }

    /**
     * Convert an instance of Predictions to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
