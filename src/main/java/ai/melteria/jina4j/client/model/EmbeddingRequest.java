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
 * EmbeddingRequest
 */
public class EmbeddingRequest extends AbstractOpenApiSchema {
    /**
     * Named after this class, so the FINER match diagnostics in read() can be switched on for this
     * type alone.
     */
    private static final Logger log = Logger.getLogger(EmbeddingRequest.class.getName());

    /**
     * Produces the adapter that picks exactly one of the nine request variants when reading and
     * writes the held variant's own JSON when writing.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

            // Returning null lets Gson fall through to its other factories for every type that is
            // not EmbeddingRequest or a subclass.
            if (!EmbeddingRequest.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'EmbeddingRequest' and its subtypes
            }
            // The tree adapter lets read() buffer the input once and lets write() emit whatever
            // tree the variant adapter produced.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory. If a variant type were also assignable to
            // EmbeddingRequest, asking for its adapter would not come back here and recurse.
            final TypeAdapter<EmbeddingsV2Request> adapterEmbeddingsV2Request = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV2Request.class));
            final TypeAdapter<EmbeddingsV3Request> adapterEmbeddingsV3Request = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV3Request.class));
            final TypeAdapter<EmbeddingsV4Request> adapterEmbeddingsV4Request = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV4Request.class));
            final TypeAdapter<CodeEmbeddings500MRequest> adapterCodeEmbeddings500MRequest = gson.getDelegateAdapter(this, TypeToken.get(CodeEmbeddings500MRequest.class));
            final TypeAdapter<CodeEmbeddings1500MRequest> adapterCodeEmbeddings1500MRequest = gson.getDelegateAdapter(this, TypeToken.get(CodeEmbeddings1500MRequest.class));
            final TypeAdapter<ClipV1Request> adapterClipV1Request = gson.getDelegateAdapter(this, TypeToken.get(ClipV1Request.class));
            final TypeAdapter<ClipV2Request> adapterClipV2Request = gson.getDelegateAdapter(this, TypeToken.get(ClipV2Request.class));
            final TypeAdapter<ColbertV1Request> adapterColbertV1Request = gson.getDelegateAdapter(this, TypeToken.get(ColbertV1Request.class));
            final TypeAdapter<ColbertV2Request> adapterColbertV2Request = gson.getDelegateAdapter(this, TypeToken.get(ColbertV2Request.class));

            // The unchecked cast rests on the check above. For a subclass T, read() still creates
            // a plain EmbeddingRequest, not a T.
            return (TypeAdapter<T>) new TypeAdapter<EmbeddingRequest>() {
                @Override
                public void write(JsonWriter out, EmbeddingRequest value) throws IOException {
                    // A wrapper built with the no-argument constructor, with no variant set, is
                    // written as JSON null rather than failing.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `EmbeddingsV2Request`
                    if (value.getActualInstance() instanceof EmbeddingsV2Request) {
                        // The variant is written as a tree first and then copied out, so its JSON
                        // appears directly, with no wrapper object around it.
                        JsonElement element = adapterEmbeddingsV2Request.toJsonTree((EmbeddingsV2Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `EmbeddingsV3Request`
                    if (value.getActualInstance() instanceof EmbeddingsV3Request) {
                        JsonElement element = adapterEmbeddingsV3Request.toJsonTree((EmbeddingsV3Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `EmbeddingsV4Request`
                    if (value.getActualInstance() instanceof EmbeddingsV4Request) {
                        JsonElement element = adapterEmbeddingsV4Request.toJsonTree((EmbeddingsV4Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `CodeEmbeddings500MRequest`
                    if (value.getActualInstance() instanceof CodeEmbeddings500MRequest) {
                        JsonElement element = adapterCodeEmbeddings500MRequest.toJsonTree((CodeEmbeddings500MRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `CodeEmbeddings1500MRequest`
                    if (value.getActualInstance() instanceof CodeEmbeddings1500MRequest) {
                        JsonElement element = adapterCodeEmbeddings1500MRequest.toJsonTree((CodeEmbeddings1500MRequest)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ClipV1Request`
                    if (value.getActualInstance() instanceof ClipV1Request) {
                        JsonElement element = adapterClipV1Request.toJsonTree((ClipV1Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ClipV2Request`
                    if (value.getActualInstance() instanceof ClipV2Request) {
                        JsonElement element = adapterClipV2Request.toJsonTree((ClipV2Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ColbertV1Request`
                    if (value.getActualInstance() instanceof ColbertV1Request) {
                        JsonElement element = adapterColbertV1Request.toJsonTree((ColbertV1Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ColbertV2Request`
                    if (value.getActualInstance() instanceof ColbertV2Request) {
                        JsonElement element = adapterColbertV2Request.toJsonTree((ColbertV2Request)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached only if the held instance is none of the types above. Any variant
                    // added to setActualInstance needs a matching branch here, or writing it
                    // fails.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request");
                }

                @Override
                public EmbeddingRequest read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree once, because a JsonReader can only be
                    // consumed once and every variant below must be checked against the same
                    // input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // This counts how many variants accept the input. oneOf needs exactly one, so
                    // input that fits two variants is rejected just like input that fits none.
                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // This starting value is never used to build the result. match == 1 means
                    // exactly one try block reassigned it, and then it holds that variant's
                    // adapter.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize EmbeddingsV2Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        EmbeddingsV2Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV2Request;
                        match++;
                        // Per-variant outcomes are logged at FINER only, so they appear only when
                        // that level is enabled for this class's logger.
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV2Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV2Request'", e);
                    }
                    // deserialize EmbeddingsV3Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        EmbeddingsV3Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV3Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV3Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV3Request'", e);
                    }
                    // deserialize EmbeddingsV4Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        EmbeddingsV4Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV4Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV4Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV4Request'", e);
                    }
                    // deserialize CodeEmbeddings500MRequest
                    try {
                        // validate the JSON object to see if any exception is thrown
                        CodeEmbeddings500MRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterCodeEmbeddings500MRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'CodeEmbeddings500MRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddings500MRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'CodeEmbeddings500MRequest'", e);
                    }
                    // deserialize CodeEmbeddings1500MRequest
                    try {
                        // validate the JSON object to see if any exception is thrown
                        CodeEmbeddings1500MRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterCodeEmbeddings1500MRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'CodeEmbeddings1500MRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddings1500MRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'CodeEmbeddings1500MRequest'", e);
                    }
                    // deserialize ClipV1Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ClipV1Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterClipV1Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ClipV1Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipV1Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ClipV1Request'", e);
                    }
                    // deserialize ClipV2Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ClipV2Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterClipV2Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ClipV2Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipV2Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ClipV2Request'", e);
                    }
                    // deserialize ColbertV1Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ColbertV1Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterColbertV1Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ColbertV1Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ColbertV1Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ColbertV1Request'", e);
                    }
                    // deserialize ColbertV2Request
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ColbertV2Request.validateJsonElement(jsonElement);
                        actualAdapter = adapterColbertV2Request;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ColbertV2Request'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ColbertV2Request failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ColbertV2Request'", e);
                    }

                    // Reached with match between 0 and 9. Only exactly 1 yields a result.
                    if (match == 1) {
                        EmbeddingRequest ret = new EmbeddingRequest();
                        // Validation only checks the tree; the object is built here by the one
                        // adapter that matched.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // For zero matches the message lists every variant's failure. For two or more
                    // it also lists the failures of the variants that did not match. The full JSON
                    // text is embedded in the message either way.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for EmbeddingRequest: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    /**
     * This map is keyed by simple class name and must list the same variants as read(), write()
     * and setActualInstance. It is public, static and mutable, so it is shared by every instance.
     */
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();
    static {
        schemas.put("EmbeddingsV2Request", EmbeddingsV2Request.class);
        schemas.put("EmbeddingsV3Request", EmbeddingsV3Request.class);
        schemas.put("EmbeddingsV4Request", EmbeddingsV4Request.class);
        schemas.put("CodeEmbeddings500MRequest", CodeEmbeddings500MRequest.class);
        schemas.put("CodeEmbeddings1500MRequest", CodeEmbeddings1500MRequest.class);
        schemas.put("ClipV1Request", ClipV1Request.class);
        schemas.put("ClipV2Request", ClipV2Request.class);
        schemas.put("ColbertV1Request", ColbertV1Request.class);
        schemas.put("ColbertV2Request", ColbertV2Request.class);
    }

    /**
     * Leaves no variant set. Writing this object yields JSON null until setActualInstance is
     * called.
     */
    public EmbeddingRequest() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Any object that is not one of the listed variants, null included, makes this constructor
     * throw.
     */
    public EmbeddingRequest(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    /**
     * Every instance returns the same shared map, not a copy.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return EmbeddingRequest.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // A null instance fails every instanceof check and ends in the RuntimeException below. The
        // held variant therefore cannot be cleared through this method.
        if (instance instanceof EmbeddingsV2Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof EmbeddingsV3Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof EmbeddingsV4Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof CodeEmbeddings500MRequest) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof CodeEmbeddings1500MRequest) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof ClipV1Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof ClipV2Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof ColbertV1Request) {
            super.setActualInstance(instance);
            return;
        }
        if (instance instanceof ColbertV2Request) {
            super.setActualInstance(instance);
            return;
        }
        // This is unchecked, unlike the IOException thrown by the adapter. Callers of the Object
        // constructor get the same RuntimeException for an unsupported type or for null.
        throw new RuntimeException("Invalid instance type. Must be ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request");
    }

    /**
     * Get the actual instance, which can be the following:
     * ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request
     *
     * @return The actual instance (ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `EmbeddingsV2Request`. If the actual instance is not `EmbeddingsV2Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV2Request`
     * @throws ClassCastException if the instance is not `EmbeddingsV2Request`
     */
    public EmbeddingsV2Request getEmbeddingsV2Request() throws ClassCastException {
        // The cast throws ClassCastException when another variant is held. When no variant is
        // held, the cast of null succeeds and this returns null.
        return (EmbeddingsV2Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `EmbeddingsV3Request`. If the actual instance is not `EmbeddingsV3Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV3Request`
     * @throws ClassCastException if the instance is not `EmbeddingsV3Request`
     */
    public EmbeddingsV3Request getEmbeddingsV3Request() throws ClassCastException {
        return (EmbeddingsV3Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `EmbeddingsV4Request`. If the actual instance is not `EmbeddingsV4Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `EmbeddingsV4Request`
     * @throws ClassCastException if the instance is not `EmbeddingsV4Request`
     */
    public EmbeddingsV4Request getEmbeddingsV4Request() throws ClassCastException {
        return (EmbeddingsV4Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `CodeEmbeddings500MRequest`. If the actual instance is not `CodeEmbeddings500MRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `CodeEmbeddings500MRequest`
     * @throws ClassCastException if the instance is not `CodeEmbeddings500MRequest`
     */
    public CodeEmbeddings500MRequest getCodeEmbeddings500MRequest() throws ClassCastException {
        return (CodeEmbeddings500MRequest)super.getActualInstance();
    }

    /**
     * Get the actual instance of `CodeEmbeddings1500MRequest`. If the actual instance is not `CodeEmbeddings1500MRequest`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `CodeEmbeddings1500MRequest`
     * @throws ClassCastException if the instance is not `CodeEmbeddings1500MRequest`
     */
    public CodeEmbeddings1500MRequest getCodeEmbeddings1500MRequest() throws ClassCastException {
        return (CodeEmbeddings1500MRequest)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ClipV1Request`. If the actual instance is not `ClipV1Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ClipV1Request`
     * @throws ClassCastException if the instance is not `ClipV1Request`
     */
    public ClipV1Request getClipV1Request() throws ClassCastException {
        return (ClipV1Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ClipV2Request`. If the actual instance is not `ClipV2Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ClipV2Request`
     * @throws ClassCastException if the instance is not `ClipV2Request`
     */
    public ClipV2Request getClipV2Request() throws ClassCastException {
        return (ClipV2Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ColbertV1Request`. If the actual instance is not `ColbertV1Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ColbertV1Request`
     * @throws ClassCastException if the instance is not `ColbertV1Request`
     */
    public ColbertV1Request getColbertV1Request() throws ClassCastException {
        return (ColbertV1Request)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ColbertV2Request`. If the actual instance is not `ColbertV2Request`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ColbertV2Request`
     * @throws ClassCastException if the instance is not `ColbertV2Request`
     */
    public ColbertV2Request getColbertV2Request() throws ClassCastException {
        // The same rule applies to every typed getter: a wrong variant throws and an unset one
        // returns null.
        return (ColbertV2Request)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to EmbeddingRequest
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // All nine validators run even after a success, so validCount can reach 2 or more and
        // expose an ambiguous payload.
        int validCount = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with EmbeddingsV2Request
        try {
            EmbeddingsV2Request.validateJsonElement(jsonElement);
            // Counted only after the validator returns without throwing.
            validCount++;
        } catch (Exception e) {
            //错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with EmbeddingsV3Request
        try {
            EmbeddingsV3Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with EmbeddingsV4Request
        try {
            EmbeddingsV4Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with CodeEmbeddings500MRequest
        try {
            CodeEmbeddings500MRequest.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddings500MRequest failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with CodeEmbeddings1500MRequest
        try {
            CodeEmbeddings1500MRequest.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddings1500MRequest failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ClipV1Request
        try {
            ClipV1Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipV1Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ClipV2Request
        try {
            ClipV2Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipV2Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ColbertV1Request
        try {
            ColbertV1Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ColbertV1Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ColbertV2Request
        try {
            ColbertV2Request.validateJsonElement(jsonElement);
            validCount++;
        } catch (Exception e) {
            // 错误处理：验证失败
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ColbertV2Request failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // Zero matches and several matches both end here. The message reports the count so the two
        // cases can be told apart.
        if (validCount != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for EmbeddingRequest with oneOf schemas: ClipV1Request, ClipV2Request, CodeEmbeddings1500MRequest, CodeEmbeddings500MRequest, ColbertV1Request, ColbertV2Request, EmbeddingsV2Request, EmbeddingsV3Request, EmbeddingsV4Request. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", validCount, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of EmbeddingRequest given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of EmbeddingRequest
     * @throws IOException if the JSON string is invalid with respect to EmbeddingRequest
     */
    public static EmbeddingRequest fromJson(String jsonString) throws IOException {
        // Gson returns null for a null jsonString. A JSON null literal also comes back as null,
        // through the nullSafe wrapper, rather than throwing.
        return JSON.getGson().fromJson(jsonString, EmbeddingRequest.class);
    }

    /**
     * Convert an instance of EmbeddingRequest to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // An unsupported held type surfaces from here as Gson's wrapping of the IOException thrown
        // in write().
        return JSON.getGson().toJson(this);
    }
}
