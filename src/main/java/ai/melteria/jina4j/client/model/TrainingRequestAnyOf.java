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
 * TrainingRequestAnyOf
 */
public class TrainingRequestAnyOf extends AbstractOpenApiSchema {
    /**
     * Holds exactly one of four request types. Reading and validateJsonElement both require the
     * payload to validate against exactly one of them, so the AnyOf in the name does not loosen
     * matching.
     */
    private static final Logger log = Logger.getLogger(TrainingRequestAnyOf.class.getName());

    /**
     * Gson factory that handles only this class and its subclasses. Returning null for any other
     * type lets Gson move on to the next factory.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!TrainingRequestAnyOf.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // The four child adapters are looked up once per create call and reused for every
            // value. getDelegateAdapter skips this factory when resolving them.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<EmbeddingsV2CreateTrainingRequest> adapterEmbeddingsV2CreateTrainingRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV2CreateTrainingRequest.class));
            final TypeAdapter<EmbeddingsV3CreateTrainingRequest> adapterEmbeddingsV3CreateTrainingRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV3CreateTrainingRequest.class));
            final TypeAdapter<EmbeddingsV4CreateTrainingRequest> adapterEmbeddingsV4CreateTrainingRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV4CreateTrainingRequest.class));
            final TypeAdapter<ClipCreateTrainingRequest> adapterClipCreateTrainingRequest = gson.getDelegateAdapter(this, TypeToken.get(ClipCreateTrainingRequest.class));

            return (TypeAdapter<T>) new TypeAdapter<TrainingRequestAnyOf>() {
                @Override
                public void write(JsonWriter out, TrainingRequestAnyOf value) throws IOException {
                    // A wrapper made with the no-argument constructor has no instance yet, so it
                    // is written as JSON null rather than failing.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // The first instanceof that succeeds picks the adapter. The order only matters
                    // if one request class extends another.
                    if (value.getActualInstance() instanceof EmbeddingsV2CreateTrainingRequest) {
                        JsonElement element = adapterEmbeddingsV2CreateTrainingRequest.toJsonTree((EmbeddingsV2CreateTrainingRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    if (value.getActualInstance() instanceof EmbeddingsV3CreateTrainingRequest) {
                        JsonElement element = adapterEmbeddingsV3CreateTrainingRequest.toJsonTree((EmbeddingsV3CreateTrainingRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    if (value.getActualInstance() instanceof EmbeddingsV4CreateTrainingRequest) {
                        JsonElement element = adapterEmbeddingsV4CreateTrainingRequest.toJsonTree((EmbeddingsV4CreateTrainingRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    if (value.getActualInstance() instanceof ClipCreateTrainingRequest) {
                        JsonElement element = adapterClipCreateTrainingRequest.toJsonTree((ClipCreateTrainingRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }

                    // setActualInstance admits only the four types, so this is reached only if the
                    // stored instance was set without going through it.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest");
                }

                @Override
                public TrainingRequestAnyOf read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is buffered as a tree so every schema can validate the same
                    // element. nullSafe consumes a JSON null before read is called, so jsonElement
                    // is never JSON null here.
                    JsonElement jsonElement = elementAdapter.read(in);
                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Every schema is tried even after a match. actualAdapter ends as the last
                    // schema that matched, and it is used only when exactly one did.
                    TypeAdapter actualAdapter = elementAdapter;

                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV2CreateTrainingRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV2CreateTrainingRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV2CreateTrainingRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2CreateTrainingRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV2CreateTrainingRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV3CreateTrainingRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV3CreateTrainingRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV3CreateTrainingRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3CreateTrainingRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV3CreateTrainingRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV4CreateTrainingRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV4CreateTrainingRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV4CreateTrainingRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4CreateTrainingRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV4CreateTrainingRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        ClipCreateTrainingRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterClipCreateTrainingRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ClipCreateTrainingRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipCreateTrainingRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ClipCreateTrainingRequest'", e);
                    }
                    // Two or more matches are rejected as well, so a payload that satisfies two
                    // validators fails instead of picking one. fromJsonTree runs outside any try
                    // here, so a conversion failure propagates unchanged.
                    if (match == 1) {
                        TrainingRequestAnyOf ret = new TrainingRequestAnyOf();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message embeds the full input JSON plus one note per rejecting schema.
                    // For example, 0 matches gives four notes and 2 matches gives two.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for TrainingRequestAnyOf: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Leaves the instance unset. Until setActualInstance is called, write emits null and the typed
     * getters return null.
     */
    public TrainingRequestAnyOf() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * o must be one of the four request types. null or any other type throws RuntimeException from
     * setActualInstance.
     */
    public TrainingRequestAnyOf(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // Keys are the simple class names. HashMap iteration does not follow this insertion order.
        schemas.put("EmbeddingsV2CreateTrainingRequest", EmbeddingsV2CreateTrainingRequest.class);
        schemas.put("EmbeddingsV3CreateTrainingRequest", EmbeddingsV3CreateTrainingRequest.class);
        schemas.put("EmbeddingsV4CreateTrainingRequest", EmbeddingsV4CreateTrainingRequest.class);
        schemas.put("ClipCreateTrainingRequest", ClipCreateTrainingRequest.class);
    }

    /**
     * Returns the shared static map itself, so a change made through it is seen by every instance.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return TrainingRequestAnyOf.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null fails every instanceof check, so it is rejected along with unrelated types. Only
        // the Java type is checked; the object's fields are not validated against its schema.
        if (instance instanceof EmbeddingsV2CreateTrainingRequest) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof EmbeddingsV3CreateTrainingRequest) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof EmbeddingsV4CreateTrainingRequest) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ClipCreateTrainingRequest) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest");
    }

    /**
     * Get the actual instance, which can be the following:
     * ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest
     *
     * @return The actual instance (ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `EmbeddingsV2CreateTrainingRequest`. If the actual instance is not `EmbeddingsV2CreateTrainingRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV2CreateTrainingRequest`
     * @throws ClassCastException if the instance is not `EmbeddingsV2CreateTrainingRequest`
     */
    public EmbeddingsV2CreateTrainingRequest getEmbeddingsV2CreateTrainingRequest() throws ClassCastException {
        // Casting null succeeds, so this returns null when no instance is set. ClassCastException
        // comes only from a different non-null type.
        return (EmbeddingsV2CreateTrainingRequest)super.getActualInstance();
    }
    /**
     * Get the actual instance of `EmbeddingsV3CreateTrainingRequest`. If the actual instance is not `EmbeddingsV3CreateTrainingRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV3CreateTrainingRequest`
     * @throws ClassCastException if the instance is not `EmbeddingsV3CreateTrainingRequest`
     */
    public EmbeddingsV3CreateTrainingRequest getEmbeddingsV3CreateTrainingRequest() throws ClassCastException {
        return (EmbeddingsV3CreateTrainingRequest)super.getActualInstance();
    }
    /**
     * Get the actual instance of `EmbeddingsV4CreateTrainingRequest`. If the actual instance is not `EmbeddingsV4CreateTrainingRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV4CreateTrainingRequest`
     * @throws ClassCastException if the instance is not `EmbeddingsV4CreateTrainingRequest`
     */
    public EmbeddingsV4CreateTrainingRequest getEmbeddingsV4CreateTrainingRequest() throws ClassCastException {
        return (EmbeddingsV4CreateTrainingRequest)super.getActualInstance();
    }
    /**
     * Get the actual instance of `ClipCreateTrainingRequest`. If the actual instance is not `ClipCreateTrainingRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ClipCreateTrainingRequest`
     * @throws ClassCastException if the instance is not `ClipCreateTrainingRequest`
     */
    public ClipCreateTrainingRequest getClipCreateTrainingRequest() throws ClassCastException {
        return (ClipCreateTrainingRequest)super.getActualInstance();
    }

  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to TrainingRequestAnyOf
   */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, without building an object.
        int validCount = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with EmbeddingsV2CreateTrainingRequest
        try {
      EmbeddingsV2CreateTrainingRequest.validateJsonElement(jsonElement);
      validCount++;
    } catch (Exception e) {
      // error, fall through to try next schema
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2CreateTrainingRequest failed with `%s`.", e.getMessage()));
    }
        // validate the json string with EmbeddingsV3CreateTrainingRequest
        try {
      EmbeddingsV3CreateTrainingRequest.validateJsonElement(jsonElement);
      validCount++;
    } catch (Exception e) {
      // error, fall through to try next schema
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3CreateTrainingRequest failed with `%s`.", e.getMessage()));
    }
        // validate the json string with EmbeddingsV4CreateTrainingRequest
        try {
      EmbeddingsV4CreateTrainingRequest.validateJsonElement(jsonElement);
      validCount++;
    } catch (Exception e) {
      // error, fall through to try next schema
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4CreateTrainingRequest failed with `%s`.", e.getMessage()));
    }
        // validate the json string with ClipCreateTrainingRequest
        try {
      ClipCreateTrainingRequest.validateJsonElement(jsonElement);
      validCount++;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipCreateTrainingRequest failed with `%s`.", e.getMessage()));
    }


        // A count of 0 and a count of 2 to 4 both fail. errorMessages lists only the schemas that
        // rejected the input, so for multiple matches it is shorter than four.
        if (validCount != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for TrainingRequestAnyOf with oneOf schemas: ClipCreateTrainingRequest, EmbeddingsV2CreateTrainingRequest, EmbeddingsV3CreateTrainingRequest, EmbeddingsV4CreateTrainingRequest. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", validCount, errorMessages, jsonElement.toString()));
        }
    }

  /**
   * Create an instance of TrainingRequestAnyOf given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of TrainingRequestAnyOf
   * @throws IOException if the JSON string is invalid with respect to TrainingRequestAnyOf
   */
  public static TrainingRequestAnyOf fromJson(String jsonString) throws IOException {
    // Parses through the shared Gson from JSON. A JSON null input yields null rather than an empty
    // wrapper.
    return JSON.getGson().fromJson(jsonString, TrainingRequestAnyOf.class);
  }

    /**
     * Convert an instance of TrainingRequestAnyOf to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
