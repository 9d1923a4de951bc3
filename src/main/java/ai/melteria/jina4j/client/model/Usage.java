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

/**
 * Usage
 */
public class Usage extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Usage.class.getName());

    /**
     * anyOf wrapper. Reading accepts the first schema that fits, trying EmbeddingUsage before
     * BaseUsage, and never requires a single match.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!Usage.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<EmbeddingUsage> adapterEmbeddingUsage = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingUsage.class));
            final TypeAdapter<BaseUsage> adapterBaseUsage = gson.getDelegateAdapter(this, TypeToken.get(BaseUsage.class));

            return (TypeAdapter<T>) new TypeAdapter<Usage>() {
                @Override
                public void write(JsonWriter out, Usage value) throws IOException {
                    // An unset wrapper is written as JSON null instead of failing.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // EmbeddingUsage is checked first. If it extends BaseUsage, this order keeps
                    // it on its own adapter rather than the BaseUsage one.
                    if (value.getActualInstance() instanceof EmbeddingUsage) {
                        JsonElement element = adapterEmbeddingUsage.toJsonTree((EmbeddingUsage)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    if (value.getActualInstance() instanceof BaseUsage) {
                        JsonElement element = adapterBaseUsage.toJsonTree((BaseUsage)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: BaseUsage, EmbeddingUsage");
                }

                @Override
                public Usage read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    JsonElement jsonElement = elementAdapter.read(in);

                    ArrayList<String> errorMessages = new ArrayList<>();
                    // The first success returns at once, so a payload valid for both schemas
                    // becomes an EmbeddingUsage. Reordering the blocks changes that result.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize EmbeddingUsage
                    try {
                        // validate the JSON object to see if any exception is thrown
                        EmbeddingUsage.validateJsonElement(jsonElement);
                        // The try also covers conversion, so if EmbeddingUsage validates but
                        // fromJsonTree or setActualInstance throws, reading falls through to
                        // BaseUsage.
                        actualAdapter = adapterEmbeddingUsage;
                        Usage ret = new Usage();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingUsage failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingUsage'", e);
                    }

                    // deserialize BaseUsage
                    try {
                        // validate the JSON object to see if any exception is thrown
                        BaseUsage.validateJsonElement(jsonElement);
                        actualAdapter = adapterBaseUsage;
                        Usage ret = new Usage();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for BaseUsage failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'BaseUsage'", e);
                    }

                    // Reached only when both schemas fail. The message holds both failure notes
                    // and the full input JSON.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Usage: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }
    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Leaves the instance unset. write emits null and the typed getters return null until it is
     * set.
     */
    public Usage() {
        super("anyOf", Boolean.FALSE);
    }

    /**
     * o must be an EmbeddingUsage or a BaseUsage. null or any other type throws RuntimeException.
     */
    public Usage(Object o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        schemas.put("EmbeddingUsage", EmbeddingUsage.class);
        schemas.put("BaseUsage", BaseUsage.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Usage.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * BaseUsage, EmbeddingUsage
     *
     * It could be an instance of the 'anyOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null fails both instanceof checks and is rejected. Only the Java type is checked, not
        // the field contents.
        if (instance instanceof EmbeddingUsage) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof BaseUsage) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be BaseUsage, EmbeddingUsage");
    }

    /**
     * Get the actual instance, which can be the following:
     * BaseUsage, EmbeddingUsage
     *
     * @return The actual instance (BaseUsage, EmbeddingUsage)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `EmbeddingUsage`. If the actual instance is not `EmbeddingUsage`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingUsage`
     * @throws ClassCastException if the instance is not `EmbeddingUsage`
     */
    public EmbeddingUsage getEmbeddingUsage() throws ClassCastException {
        // Returns null when no instance is set. It throws only when a different non-null type is
        // held.
        return (EmbeddingUsage)super.getActualInstance();
    }
    /**
     * Get the actual instance of `BaseUsage`. If the actual instance is not `BaseUsage`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `BaseUsage`
     * @throws ClassCastException if the instance is not `BaseUsage`
     */
    public BaseUsage getBaseUsage() throws ClassCastException {
        return (BaseUsage)super.getActualInstance();
    }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to Usage
   */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Returns on the first schema that validates, in the same order as read, so BaseUsage is
        // not checked once EmbeddingUsage passes.
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with EmbeddingUsage
        try {
      EmbeddingUsage.validateJsonElement(jsonElement);
      return;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingUsage failed with `%s`.", e.getMessage()));
      // continue to the next one
    }
        // validate the json string with BaseUsage
        try {
      BaseUsage.validateJsonElement(jsonElement);
      return;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for BaseUsage failed with `%s`.", e.getMessage()));
    }
        // Both schemas rejected the input. errorMessages then always holds exactly two notes.
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Usage with anyOf schemas: BaseUsage, EmbeddingUsage. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

  /**
   * Create an instance of Usage given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of Usage
   * @throws IOException if the JSON string is invalid with respect to Usage
   */
  public static Usage fromJson(String jsonString) throws IOException {
    // Parses through the shared Gson from JSON. A JSON null input yields null rather than an empty
    // wrapper.
    return JSON.getGson().fromJson(jsonString, Usage.class);
  }

    /**
     * Convert an instance of Usage to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
