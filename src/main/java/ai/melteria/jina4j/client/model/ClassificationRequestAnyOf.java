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
 * Holds one of five zero-shot classification request types and reads and writes its JSON as a
 * oneOf composition. Exactly one member schema must accept the input, so JSON that two members
 * accept is rejected instead of being guessed.
 */
public class ClassificationRequestAnyOf extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ClassificationRequestAnyOf.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           
            // Returning null tells Gson that this factory does not handle the type, and Gson keeps
            // searching. Subclasses of the wrapper are still handled here.
            if (!ClassificationRequestAnyOf.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ClassificationRequestAnyOf' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory when it resolves the member types. Their
            // adapters come from later factories in the Gson chain, so a member type can never
            // loop back into this factory.
            final TypeAdapter<EmbeddingsV2ZeroShotClassificationRequest> adapterEmbeddingsV2ZeroShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV2ZeroShotClassificationRequest.class));
            final TypeAdapter<EmbeddingsV3ZeroShotClassificationRequest> adapterEmbeddingsV3ZeroShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV3ZeroShotClassificationRequest.class));
            final TypeAdapter<EmbeddingsV4ZeroShotClassificationRequest> adapterEmbeddingsV4ZeroShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(EmbeddingsV4ZeroShotClassificationRequest.class));
            final TypeAdapter<ClipZeroShotClassificationRequest> adapterClipZeroShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(ClipZeroShotClassificationRequest.class));
            final TypeAdapter<CodeEmbeddingsZeroShotClassificationRequest> adapterCodeEmbeddingsZeroShotClassificationRequest = gson.getDelegateAdapter(this, TypeToken.get(CodeEmbeddingsZeroShotClassificationRequest.class));

            // The nullSafe wrapper turns a JSON null into a null wrapper, and writes a null
            // wrapper as JSON null without entering write.
            return (TypeAdapter<T>) new TypeAdapter<ClassificationRequestAnyOf>() {
                @Override
                public void write(JsonWriter out, ClassificationRequestAnyOf value) throws IOException {
                  // A wrapper with no member set is written as JSON null.
                  if (value == null || value.getActualInstance() == null) {
                    elementAdapter.write(out, null);
                    return;
                  }
                  else if (value.getActualInstance() instanceof EmbeddingsV2ZeroShotClassificationRequest) {
                    JsonElement element = adapterEmbeddingsV2ZeroShotClassificationRequest.toJsonTree((EmbeddingsV2ZeroShotClassificationRequest) value.getActualInstance());
                    elementAdapter.write(out, element);
                    return;
                  }
                  else if (value.getActualInstance() instanceof EmbeddingsV3ZeroShotClassificationRequest) {
                    JsonElement element = adapterEmbeddingsV3ZeroShotClassificationRequest.toJsonTree((EmbeddingsV3ZeroShotClassificationRequest) value.getActualInstance());
                    elementAdapter.write(out, element);
                    return;
                  }
                  else if (value.getActualInstance() instanceof EmbeddingsV4ZeroShotClassificationRequest) {
                    JsonElement element = adapterEmbeddingsV4ZeroShotClassificationRequest.toJsonTree((EmbeddingsV4ZeroShotClassificationRequest) value.getActualInstance());
                    elementAdapter.write(out, element);
                    return;
                  }
                  else if (value.getActualInstance() instanceof ClipZeroShotClassificationRequest) {
                    JsonElement element = adapterClipZeroShotClassificationRequest.toJsonTree((ClipZeroShotClassificationRequest) value.getActualInstance());
                    elementAdapter.write(out, element);
                    return;
                  }

                  else if (value.getActualInstance() instanceof CodeEmbeddingsZeroShotClassificationRequest) {
                    JsonElement element = adapterCodeEmbeddingsZeroShotClassificationRequest.toJsonTree((CodeEmbeddingsZeroShotClassificationRequest) value.getActualInstance());
                    elementAdapter.write(out, element);
                    return;
                  }
                  
                  // Reached only when the held object is none of the five member types.
                  throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest");
                }

                @Override
                public ClassificationRequestAnyOf read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The input is read fully into a tree before any schema check, because every
                    // member validator walks the same element. A malformed JSON stream fails here,
                    // before any validation.
                    JsonElement jsonElement = elementAdapter.read(in);

                    // match counts every member whose validator accepts the element. All five are
                    // always tried, even after a hit, so that a second match can be detected.
                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // After the checks, actualAdapter is the adapter of the last accepting member,
                    // which matters only when match is 1. The elementAdapter start value is never
                    // used for conversion, because conversion needs match 1.
                    TypeAdapter actualAdapter = elementAdapter;
                  
                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV2ZeroShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV2ZeroShotClassificationRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV2ZeroShotClassificationRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV2ZeroShotClassificationRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV3ZeroShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV3ZeroShotClassificationRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV3ZeroShotClassificationRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV3ZeroShotClassificationRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        EmbeddingsV4ZeroShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterEmbeddingsV4ZeroShotClassificationRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'EmbeddingsV4ZeroShotClassificationRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'EmbeddingsV4ZeroShotClassificationRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        ClipZeroShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterClipZeroShotClassificationRequest;

                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ClipZeroShotClassificationRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ClipZeroShotClassificationRequest'", e);
                    }
                    // validate the JSON object to see if any exception is thrown
                    try {
                        CodeEmbeddingsZeroShotClassificationRequest.validateJsonElement(jsonElement);
                        actualAdapter = adapterCodeEmbeddingsZeroShotClassificationRequest;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'CodeEmbeddingsZeroShotClassificationRequest'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddingsZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'CodeEmbeddingsZeroShotClassificationRequest'", e);
                    }
                    // Only a single match converts the tree. For example, JSON accepted by both
                    // the V3 and V4 validators gives match 2 and ends in the IOException below,
                    // and so does JSON accepted by none (match 0).
                    if (match == 1) {
                        ClassificationRequestAnyOf ret = new ClassificationRequestAnyOf();
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }
                    
                    // The message holds the match count, each failing member's reason and the full
                    // JSON text, so whole request bodies appear in the exception.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for ClassificationRequestAnyOf: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));

                }
            }.nullSafe();
        }
    }
    

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

  public ClassificationRequestAnyOf() {
    super("oneOf", Boolean.FALSE);
  }

  /**
   * Passing null or an object of any other type throws RuntimeException from setActualInstance.
   */
  public ClassificationRequestAnyOf(Object o) {
    super("oneOf", Boolean.FALSE);
    setActualInstance(o);
  }

  static {
    // schemas is one mutable static map keyed by member class name. It is filled once at class
    // initialisation and getSchemas returns this same map, so a change made through any caller is
    // seen everywhere.
    schemas.put("EmbeddingsV2ZeroShotClassificationRequest", EmbeddingsV2ZeroShotClassificationRequest.class);
    schemas.put("EmbeddingsV3ZeroShotClassificationRequest", EmbeddingsV3ZeroShotClassificationRequest.class);
    schemas.put("EmbeddingsV4ZeroShotClassificationRequest", EmbeddingsV4ZeroShotClassificationRequest.class);
    schemas.put("ClipZeroShotClassificationRequest", ClipZeroShotClassificationRequest.class);
    schemas.put("CodeEmbeddingsZeroShotClassificationRequest", CodeEmbeddingsZeroShotClassificationRequest.class);
  }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ClassificationRequestAnyOf.schemas;
    }

  /**
   * Set the instance that matches the oneOf child schema, check
   * the instance parameter is valid against the oneOf child schemas:
   * ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest
   *
   * It could be an instance of the 'oneOf' schemas.
   * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
   */
  @Override
  public void setActualInstance(Object instance) {
    
      // Only the Java type is checked here, not the JSON schema rules. A null fails every
      // instanceof check and reaches the RuntimeException, so this setter never stores null.
      if (instance instanceof EmbeddingsV2ZeroShotClassificationRequest) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof EmbeddingsV3ZeroShotClassificationRequest) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof EmbeddingsV4ZeroShotClassificationRequest) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof ClipZeroShotClassificationRequest) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof CodeEmbeddingsZeroShotClassificationRequest) {
        super.setActualInstance(instance);
        return;
      }

    throw new RuntimeException("Invalid instance type. Must be ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest");
  }

  /**
   * Get the actual instance, which can be the following:
   * ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest
   *
   * @return The actual instance (ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest)
   */
  @Override
  public Object getActualInstance() {
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `EmbeddingsV2ZeroShotClassificationRequest`. If the actual instance is not `EmbeddingsV2ZeroShotClassificationRequest`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `EmbeddingsV2ZeroShotClassificationRequest`
   * @throws ClassCastException if the instance is not `EmbeddingsV2ZeroShotClassificationRequest`
   */
  public EmbeddingsV2ZeroShotClassificationRequest getEmbeddingsV2ZeroShotClassificationRequest() throws ClassCastException {
    // Casting an unset (null) instance returns null without throwing.
    return (EmbeddingsV2ZeroShotClassificationRequest)super.getActualInstance();
  }
  /**
   * Get the actual instance of `EmbeddingsV3ZeroShotClassificationRequest`. If the actual instance is not `EmbeddingsV3ZeroShotClassificationRequest`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `EmbeddingsV3ZeroShotClassificationRequest`
   * @throws ClassCastException if the instance is not `EmbeddingsV3ZeroShotClassificationRequest`
   */
  public EmbeddingsV3ZeroShotClassificationRequest getEmbeddingsV3ZeroShotClassificationRequest() throws ClassCastException {
    return (EmbeddingsV3ZeroShotClassificationRequest)super.getActualInstance();
  }
  /**
   * Get the actual instance of `EmbeddingsV4ZeroShotClassificationRequest`. If the actual instance is not `EmbeddingsV4ZeroShotClassificationRequest`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `EmbeddingsV4ZeroShotClassificationRequest`
   * @throws ClassCastException if the instance is not `EmbeddingsV4ZeroShotClassificationRequest`
   */
  public EmbeddingsV4ZeroShotClassificationRequest getEmbeddingsV4ZeroShotClassificationRequest() throws ClassCastException {
    return (EmbeddingsV4ZeroShotClassificationRequest)super.getActualInstance();
  }
  /**
   * Get the actual instance of `ClipZeroShotClassificationRequest`. If the actual instance is not `ClipZeroShotClassificationRequest`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `ClipZeroShotClassificationRequest`
   * @throws ClassCastException if the instance is not `ClipZeroShotClassificationRequest`
   */
  public ClipZeroShotClassificationRequest getClipZeroShotClassificationRequest() throws ClassCastException {
    return (ClipZeroShotClassificationRequest)super.getActualInstance();
  }
  /**
   * Get the actual instance of `CodeEmbeddingsZeroShotClassificationRequest`. If the actual instance is not `CodeEmbeddingsZeroShotClassificationRequest`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `CodeEmbeddingsZeroShotClassificationRequest`
   * @throws ClassCastException if the instance is not `CodeEmbeddingsZeroShotClassificationRequest`
   */
  public CodeEmbeddingsZeroShotClassificationRequest getCodeEmbeddingsZeroShotClassificationRequest() throws ClassCastException {
    return (CodeEmbeddingsZeroShotClassificationRequest)super.getActualInstance();
  }

 /**
  * Validates the JSON Element against the oneOf schemas.
  * 
  * @param jsonElement The JSON element to validate.
  * @throws IOException
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, but only checks and never
        // builds an object. Both match 0 and match 2 or more throw.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with EmbeddingsV2ZeroShotClassificationRequest
        try {
          // Any exception type from a member validator counts as a non-match, so a
          // RuntimeException in one member does not stop the remaining checks.
          EmbeddingsV2ZeroShotClassificationRequest.validateJsonElement(jsonElement);
          match++;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV2ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
          // continue and attempt the next schema
        }
        // validate the json string with EmbeddingsV3ZeroShotClassificationRequest
        try {
          EmbeddingsV3ZeroShotClassificationRequest.validateJsonElement(jsonElement);
          match++;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV3ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
          // continue and attempt the next schema
        }
        // validate the json string with EmbeddingsV4ZeroShotClassificationRequest
        try {
          EmbeddingsV4ZeroShotClassificationRequest.validateJsonElement(jsonElement);
          match++;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbeddingsV4ZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
          // continue and attempt the next schema
        }
        // validate the json string with ClipZeroShotClassificationRequest
        try {
          ClipZeroShotClassificationRequest.validateJsonElement(jsonElement);

          match++;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for ClipZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
          // continue and attempt the next schema
        }
        // validate the json string with CodeEmbeddingsZeroShotClassificationRequest
        try {
          CodeEmbeddingsZeroShotClassificationRequest.validateJsonElement(jsonElement);
          match++;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for CodeEmbeddingsZeroShotClassificationRequest failed with `%s`.", e.getMessage()));
        }
        
        if (match != 1) {
          throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for ClassificationRequestAnyOf with oneOf schemas: ClipZeroShotClassificationRequest, CodeEmbeddingsZeroShotClassificationRequest, EmbeddingsV2ZeroShotClassificationRequest, EmbeddingsV3ZeroShotClassificationRequest, EmbeddingsV4ZeroShotClassificationRequest. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }

  }

  /**
   * Create an instance of ClassificationRequestAnyOf given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of ClassificationRequestAnyOf
   * @throws IOException if the JSON string is invalid with respect to ClassificationRequestAnyOf
   */
  public static ClassificationRequestAnyOf fromJson(String jsonString) throws IOException {
    // Gson wraps an IOException raised by the adapter in its unchecked JsonSyntaxException, so
    // failures from this call arrive in that form.
    return JSON.getGson().fromJson(jsonString, ClassificationRequestAnyOf.class);
  }

  /**
   * Convert an instance of ClassificationRequestAnyOf to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // A write failure, such as an unmatched member type, comes out as Gson's unchecked
    // JsonIOException and not as IOException.
    return JSON.getGson().toJson(this);
  }
}
