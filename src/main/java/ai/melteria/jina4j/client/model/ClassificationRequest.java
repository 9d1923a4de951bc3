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
 * Holds exactly one of two request shapes, ClassificationRequestAnyOf or
 * FewShotClassificationRequest. When JSON fits both, the first schema tried wins.
 */
public class ClassificationRequest extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ClassificationRequest.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

            if (!ClassificationRequest.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ClassificationRequest' and its subtypes
            }

            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so these adapters never call back into it and
            // cannot recurse.
            final TypeAdapter<ClassificationRequestAnyOf> adapterClassificationRequestAnyOf = gson.getDelegateAdapter(this, TypeToken.get(ClassificationRequestAnyOf.class));
            final TypeAdapter<FewShotClassificationRequest> adapterFewShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(FewShotClassificationRequest.class));

            // Because of nullSafe, a JSON null reads back as a null ClassificationRequest and read
            // never sees it.
            return (TypeAdapter<T>) new TypeAdapter<ClassificationRequest>() {
                @Override
                public void write(JsonWriter out, ClassificationRequest value) throws IOException {
                    // A wrapper with no instance is written as JSON null, the same as a null
                    // wrapper.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ClassificationRequestAnyOf`
                    if (value.getActualInstance() instanceof ClassificationRequestAnyOf) {
                        JsonElement element = adapterClassificationRequestAnyOf.toJsonTree((ClassificationRequestAnyOf)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `FewShotClassificationRequest`
                    if (value.getActualInstance() instanceof FewShotClassificationRequest) {
                        JsonElement element = adapterFewShotClassificationRequest.toJsonTree((FewShotClassificationRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached only if the held instance is neither type. setActualInstance rejects
                    // any other type.
                    throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: ClassificationRequestAnyOf, FewShotClassificationRequest");                }

                @Override
                public ClassificationRequest read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    JsonElement jsonElement = elementAdapter.read(in);
                    ArrayList<String> errorMessages = new ArrayList<>();
    
                    TypeAdapter actualAdapter = elementAdapter;
    
                    // deserialize ClassificationRequestAnyOf
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ClassificationRequestAnyOf.validateJsonElement(jsonElement);
                        // Candidates are tried in order and the first success returns. Input valid
                        // for both shapes always becomes ClassificationRequestAnyOf, so reordering
                        // these blocks changes the result.
                        actualAdapter = adapterClassificationRequestAnyOf;
                        ClassificationRequest ret = new ClassificationRequest();
                        // Exceptions from fromJsonTree are caught too, so a failure after
                        // validation still falls through to the next candidate.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClassificationRequestAnyOf failed with `%s`.", e.getMessage()));
                        // A miss here is expected whenever the input is the other shape, hence the
                        // low log level.
                        log.log(Level.FINER, "Input data does not match schema 'ClassificationRequestAnyOf'", e);
                    }
                    // deserialize FewShotClassificationRequest
                    try {
                        // validate the JSON object to see if any exception is thrown
                        FewShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterFewShotClassificationRequest;
                        ClassificationRequest ret = new ClassificationRequest();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    } catch (Exception e) {
                        // deserialization failed
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for FewShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'FewShotClassificationRequest'", e);
                    }

                    // The message embeds every candidate's error and the full input JSON, so its
                    // size grows with the request.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for ClassificationRequest: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // store a map of schema names defined in anyOf to their classes
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    public ClassificationRequest() {
        super("anyOf", Boolean.FALSE);
    }

    /**
     * Any type other than the two schemas, and also null, makes setActualInstance throw
     * RuntimeException.
     */
    public ClassificationRequest(Object o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // The keys are the schema names that getSchemas exposes to AbstractOpenApiSchema.
        schemas.put("ClassificationRequestAnyOf", ClassificationRequestAnyOf.class);
        schemas.put("FewShotClassificationRequest", FewShotClassificationRequest.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ClassificationRequest.schemas;
    }

    /**
     * Set the instance that matches the anyOf child schema, check
     * the instance parameter is valid against the anyOf child schemas:
     * ClassificationRequestAnyOf, FewShotClassificationRequest
     *
     * It could be an instance of the 'anyOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // instanceof is false for null, so setActualInstance(null) falls through to the
        // RuntimeException.
        if (instance instanceof ClassificationRequestAnyOf) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof FewShotClassificationRequest) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be ClassificationRequestAnyOf, FewShotClassificationRequest");
    }

    /**
     * Get the actual instance, which can be the following:
     * ClassificationRequestAnyOf, FewShotClassificationRequest
     *
     * @return The actual instance (ClassificationRequestAnyOf, FewShotClassificationRequest)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ClassificationRequestAnyOf`. If the actual instance is not `ClassificationRequestAnyOf`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ClassificationRequestAnyOf`
     * @throws ClassCastException if the instance is not `ClassificationRequestAnyOf`
     */
    public ClassificationRequestAnyOf getClassificationRequestAnyOf() throws ClassCastException {
        // If the held instance is null, the cast returns null instead of throwing
        // ClassCastException.
        return (ClassificationRequestAnyOf)super.getActualInstance();
    }

    /**
     * Get the actual instance of `FewShotClassificationRequest`. If the actual instance is not `FewShotClassificationRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `FewShotClassificationRequest`
     * @throws ClassCastException if the instance is not `FewShotClassificationRequest`
     */
    public FewShotClassificationRequest getFewShotClassificationRequest() throws ClassCastException {
        return (FewShotClassificationRequest)super.getActualInstance();
    }

    /**
     * Validates the JSON Element against the anyOf schemas.
     * It could be an instance of the 'anyOf' schemas.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException{
        // Uses the same order as read and stops at the first match. It never checks whether both
        // schemas match.
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with ClassificationRequestAnyOf
        try {
            ClassificationRequestAnyOf.validateJsonElement(jsonElement);
            return; // matched
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClassificationRequestAnyOf failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with FewShotClassificationRequest
        try {
            FewShotClassificationRequest.validateJsonElement(jsonElement);
            return; // matched
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for FewShotClassificationRequest failed with `%s`.", e.getMessage()));
        }
        throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for ClassificationRequest with anyOf schemas: ClassificationRequestAnyOf, FewShotClassificationRequest. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
    }

    /**
     * Create an instance of ClassificationRequest given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of ClassificationRequest
     * @throws IOException if the JSON string is invalid with respect to ClassificationRequest
     */
    public static ClassificationRequest fromJson(String jsonString) throws IOException {
        return JSON.getGson().fromJson(jsonString, ClassificationRequest.class);
    }

    /**
     * Convert an instance of ClassificationRequest to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
