package ai.melteria.cohere4j.client.model;

import ai.melteria.cohere4j.client.JSON;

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
 * Wrapper for an embed response that must be exactly one of EmbedFloatsResponse or
 * EmbedByTypeResponse. It serializes as the chosen child's JSON with nothing added.
 */
public class Embed200Response extends AbstractOpenApiSchema {

  private static final Logger log = Logger.getLogger(Embed200Response.class.getName());

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!Embed200Response.class.isAssignableFrom(type.getRawType())) {
        return null; // this class only serializes 'Embed200Response' and its subtypes
      }

      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // Delegate lookups bypass this factory, so the children use their normal adapters and
      // creating them cannot recurse into this factory.
      final TypeAdapter<EmbedFloatsResponse> adapterEmbedFloatsResponse = gson.getDelegateAdapter(this, TypeToken.get(EmbedFloatsResponse.class));
      final TypeAdapter<EmbedByTypeResponse> adapterEmbedByTypeResponse = gson.getDelegateAdapter(this, TypeToken.get(EmbedByTypeResponse.class));

      // nullSafe() makes JSON null read as a null Embed200Response, and a null reference write
      // null, before read or write runs.
      return (TypeAdapter<T>) new TypeAdapter<Embed200Response>() {
        @Override
        public void write(JsonWriter out, Embed200Response value) throws IOException {
          // A wrapper with no held instance also writes null, so after a round trip it comes back
          // as null, not as an empty wrapper.
          if (value == null || value.getActualInstance() == null) {
            elementAdapter.write(out, null);
            return;
          }

          // check if the actual instance is of the type `EmbedFloatsResponse`
          if (value.getActualInstance() instanceof EmbedFloatsResponse) {
            // EmbedFloatsResponse is tested first. The order matters only if an object were an
            // instance of both types.
            JsonElement element = adapterEmbedFloatsResponse.toJsonTree((EmbedFloatsResponse)value.getActualInstance());
            elementAdapter.write(out, element);
            return;
          }
          // check if the actual instance is of the type `EmbedByTypeResponse`
          if (value.getActualInstance() instanceof EmbedByTypeResponse) {
            JsonElement element = adapterEmbedByTypeResponse.toJsonTree((EmbedByTypeResponse)value.getActualInstance());
            elementAdapter.write(out, element);
            return;
          }
          // Only reachable if the held value is neither child type, which setActualInstance does
          // not allow.
          throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: EmbedByTypeResponse, EmbedFloatsResponse");
        }

        @Override
        public Embed200Response read(JsonReader in) throws IOException {
          // Both validators run regardless of earlier success. A payload that passes both counts 2
          // and is refused as ambiguous.
          int match = 0;
          JsonElement jsonElement = elementAdapter.read(in);
          ArrayList<String> errorMessages = new ArrayList<>();
          // Overwritten by each schema that validates. It is used only when exactly one matched,
          // so the element adapter is never used to build the result.
          TypeAdapter actualAdapter = elementAdapter;
          
          // deserialize EmbedFloatsResponse
          try {
            // validate the JSON object to see if any exception is thrown
            EmbedFloatsResponse.validateJsonElement(jsonElement);
            actualAdapter = adapterEmbedFloatsResponse;
            match++;
            log.log(Level.FINER, "Input data matches schema 'EmbedFloatsResponse'");
          } catch (Exception e) {
            // deserialization failed, continue
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbedFloatsResponse failed with `%s`.", e.getMessage()));
            log.log(Level.FINER, "Input data does not match schema 'EmbedFloatsResponse'", e);
          }
          // deserialize EmbedByTypeResponse
          try {
            // validate the JSON object to see if any exception is thrown
            EmbedByTypeResponse.validateJsonElement(jsonElement);
            actualAdapter = adapterEmbedByTypeResponse;
            match++;
            log.log(Level.FINER, "Input data matches schema 'EmbedByTypeResponse'");
          } catch (Exception e) {
            // deserialization failed, continue
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbedByTypeResponse failed with `%s`.", e.getMessage()));
            log.log(Level.FINER, "Input data does not match schema 'EmbedByTypeResponse'", e);
          }

          // Example: a payload passing only EmbedByTypeResponse validation gives match 1 and is
          // parsed by adapterEmbedByTypeResponse. 0 or 2 matches throw below.
          if (match == 1) {
            Embed200Response ret = new Embed200Response();
            ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
            return ret;
          }

          // Lists every schema's failure reason and embeds the full response JSON, which for
          // embeddings can be very large.
          throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Embed200Response: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
      }.nullSafe();
    }
  }

  // store a list of schema names defined in oneOf
  public static final Map<String, Class<?>> schemas = new HashMap<>();

  public Embed200Response() {
    super("oneOf", Boolean.FALSE);
  }

  /**
   * Any other type, or null, makes setActualInstance throw a RuntimeException.
   */
  public Embed200Response(Object o) {
    super("oneOf", Boolean.FALSE);
    setActualInstance(o);
  }

  static {
    // Populated once when the class loads. The public map is mutable and shared through
    // getSchemas.
    schemas.put("EmbedFloatsResponse", EmbedFloatsResponse.class);
    schemas.put("EmbedByTypeResponse", EmbedByTypeResponse.class);
  }

  @Override
  public Map<String, Class<?>> getSchemas() {
    return Embed200Response.schemas;
  }

  /**
   * Set the instance that matches the oneOf child schema, check
   * the instance parameter is valid against the oneOf child schemas:
   * EmbedFloatsResponse, EmbedByTypeResponse
   *
   * It could be an instance of the 'oneOf' schemas.
   * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
   */
    @Override
    public void setActualInstance(Object instance) {
      // A null argument matches neither instanceof test and ends in the exception.
      if (instance instanceof EmbedFloatsResponse) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof EmbedByTypeResponse) {
        super.setActualInstance(instance);
        return;
      }

      throw new RuntimeException("Invalid instance type. Must be EmbedByTypeResponse, EmbedFloatsResponse");
  }

  /**
   * Get the actual instance, which can be the following:
   * EmbedFloatsResponse, EmbedByTypeResponse
   *
   * @return The actual instance (EmbedFloatsResponse, EmbedByTypeResponse)
   */
  @Override
  public Object getActualInstance() {
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `EmbedFloatsResponse`. If the actual instance is not `EmbedFloatsResponse`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `EmbedFloatsResponse`
   * @throws ClassCastException if the instance is not `EmbedFloatsResponse`
   */
  public EmbedFloatsResponse getEmbedFloatsResponse() throws ClassCastException {
    // Throws ClassCastException when an EmbedByTypeResponse is held. A held null is returned as
    // null.
    return (EmbedFloatsResponse)super.getActualInstance();
  }

  /**
   * Get the actual instance of `EmbedByTypeResponse`. If the actual instance is not `EmbedByTypeResponse`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `EmbedByTypeResponse`
   * @throws ClassCastException if the instance is not `EmbedByTypeResponse`
   */
  public EmbedByTypeResponse getEmbedByTypeResponse() throws ClassCastException {
    return (EmbedByTypeResponse)super.getActualInstance();
  }


  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to Embed200Response
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Enforces the exactly-one-match rule without constructing an instance. Zero or two matches
    // raise IOException.
    int match = 0;
    ArrayList<String> errorMessages = new ArrayList<>();

    // validate the json string with EmbedFloatsResponse
    try {
      EmbedFloatsResponse.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbedFloatsResponse failed with `%s`.", e.getMessage()));
      // continue to the next one
    }
    // validate the json string with EmbedByTypeResponse
    try {
      EmbedByTypeResponse.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for EmbedByTypeResponse failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    if (match != 1) {
      throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Embed200Response with oneOf schemas: EmbedByTypeResponse, EmbedFloatsResponse. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
    }
  }

  /**
   * Create an instance of Embed200Response given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of Embed200Response
   * @throws IOException if the JSON string is invalid with respect to Embed200Response
   */
  public static Embed200Response fromJson(String jsonString) throws IOException {
    // Any IOException thrown while reading reaches the caller as Gson's unchecked
    // JsonSyntaxException.
    return JSON.getGson().fromJson(jsonString, Embed200Response.class);
  }

  /**
   * Convert an instance of Embed200Response to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
