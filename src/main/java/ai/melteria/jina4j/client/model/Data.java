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
 * Holds the embeddings payload as a list of SingleEmbeddingData or a list of MultiEmbeddingData,
 * under anyOf rules. The first member that accepts the JSON wins, and no ambiguity count is kept.
 */
public class Data extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(Data.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           
            if (!Data.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Data' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // The anonymous TypeToken subclasses keep each List's element type, which List.class
            // alone loses through erasure. The delegate adapters then convert elements with their
            // own types.
            final Type typeInstanceListSingleEmbeddingData = new TypeToken<List<SingleEmbeddingData>>(){}.getType();
            final TypeAdapter<List<SingleEmbeddingData>> adapterListSingleEmbeddingData = gson.getDelegateAdapter(this, (TypeToken<List<SingleEmbeddingData>>) TypeToken.get(typeInstanceListSingleEmbeddingData));
            final Type typeInstanceListMultiEmbeddingData = new TypeToken<List<MultiEmbeddingData>>(){}.getType();
            final TypeAdapter<List<MultiEmbeddingData>> adapterListMultiEmbeddingData = gson.getDelegateAdapter(this, (TypeToken<List<MultiEmbeddingData>>) TypeToken.get(typeInstanceListMultiEmbeddingData));

            return (TypeAdapter<T>) new TypeAdapter<Data>() {
                @Override
                public void write(JsonWriter out, Data value) throws IOException {
                  if (value == null || value.getActualInstance() == null) {
                    elementAdapter.write(out, null);
                    return;
                  }

              // check if the actual instance is of the type `List<SingleEmbeddingData>`
              if (value.getActualInstance() instanceof List) {
                    List<?> list = (List<?>)value.getActualInstance();
                    // Only element 0 picks the adapter, and an empty list always takes the
                    // SingleEmbeddingData path. Both adapters write [] for an empty list, so that
                    // choice does not change the output.
                    if (list.isEmpty() || list.get(0) instanceof SingleEmbeddingData) {
                        JsonArray array = adapterListSingleEmbeddingData.toJsonTree((List<SingleEmbeddingData>)value.getActualInstance()).getAsJsonArray();
                      elementAdapter.write(out, array);
                      return;
                    }
              }
              // check if the actual instance is of the type `List<MultiEmbeddingData>`
              if (value.getActualInstance() instanceof List) {
                    List<?> list = (List<?>)value.getActualInstance();
                    // Reached only when element 0 is not SingleEmbeddingData. Later elements are
                    // not checked before conversion.
                    if (list.isEmpty() || list.get(0) instanceof MultiEmbeddingData) {
                        JsonArray array = adapterListMultiEmbeddingData.toJsonTree((List<MultiEmbeddingData>)value.getActualInstance()).getAsJsonArray();
                      elementAdapter.write(out, array);
                      return;
                    }
              }
              // Reached for a non-List instance, or a list whose first element is neither member
              // type.
              throw new IOException("Failed to serialize as the type doesn't match anyOf schemas: List<MultiEmbeddingData>, List<SingleEmbeddingData>");
            }

            @Override
            public Data read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    JsonElement jsonElement = elementAdapter.read(in);

                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Reading tries MultiEmbeddingData before SingleEmbeddingData, which is the
                    // reverse of the write and setter order. An array that both validators accept,
                    // including [], is read as List<MultiEmbeddingData>.
                    TypeAdapter actualAdapter = elementAdapter;
                  
                    // deserialize List<MultiEmbeddingData>
                    try {
                      // validate the JSON object to see if any exception is thrown
                      if (!jsonElement.isJsonArray()) {
                        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
                      }
                      JsonArray array = jsonElement.getAsJsonArray();
                      for (JsonElement element : array) {
                        // One invalid element rejects the whole branch. A mixed array is accepted
                        // only if every element passes the same validator.
                        MultiEmbeddingData.validateJsonElement(element);
                      }
                      actualAdapter = adapterListMultiEmbeddingData;
                      Data ret = new Data();
                      // Conversion runs inside the try as well, so a conversion failure falls
                      // through to the next branch just like a validation failure.
                      ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                      return ret;
                    } catch (Exception e) {
                        // deserialization failed, continue                        
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<MultiEmbeddingData> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'List<MultiEmbeddingData>'", e);
                    }
                  
                    // deserialize List<SingleEmbeddingData>
                    try {
                      // validate the JSON object to see if any exception is thrown
                      if (!jsonElement.isJsonArray()) {
                        throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
                      }
                      JsonArray array = jsonElement.getAsJsonArray();
                      for (JsonElement element : array) {
                        SingleEmbeddingData.validateJsonElement(element);
                      }
                      actualAdapter = adapterListSingleEmbeddingData;
                      Data ret = new Data();
                      ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                      return ret;
                    } catch (Exception e) {
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<SingleEmbeddingData> failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'List<SingleEmbeddingData>'", e);
                    }
                  
                    // Reached only when both branches failed. For example, a JSON object fails
                    // both with the same array-type message.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Data: no class matches result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));

                }
            }.nullSafe();
        }
    }
    

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

  public Data() {
    super("anyOf", Boolean.FALSE);
  }

  public Data(Object o) {
    super("anyOf", Boolean.FALSE);
    setActualInstance(o);
  }

  static {
    // Both keys map to List.class because generic element types are erased at runtime, so this map
    // cannot tell the two members apart.
    schemas.put("List<SingleEmbeddingData>", List.class);
    schemas.put("List<MultiEmbeddingData>", List.class);
  }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Data.schemas;
    }

  /**
   * Set the instance that matches the anyOf child schema, check
   * the instance parameter is valid against the anyOf child schemas:
   * List<SingleEmbeddingData>, List<MultiEmbeddingData>
   *
   * It could be an instance of the 'anyOf' schemas.
   * The anyOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
   */
  @Override
  public void setActualInstance(Object instance) {
    // The member is chosen from element 0 alone, and later elements are not checked. Null or a
    // non-List throws RuntimeException, and an empty list is always accepted by this first check.
    if (instance instanceof List<?> list) {
      if (list.isEmpty() || list.get(0) instanceof SingleEmbeddingData) {
        super.setActualInstance(instance);
        return;
      }
    }

    // Only a non-empty list whose first element is not SingleEmbeddingData gets here. A list of
    // any other element type throws below.
    if (instance instanceof List<?> list) {
      if (list.isEmpty() || list.get(0) instanceof MultiEmbeddingData) {
        super.setActualInstance(instance);
        return;
      }
    }

    throw new RuntimeException("Invalid instance type. Must be List<MultiEmbeddingData>, List<SingleEmbeddingData>");
  }

  /**
   * Get the actual instance, which can be the following:
   * List<SingleEmbeddingData>, List<MultiEmbeddingData>
   *
   * @return The actual instance (List<SingleEmbeddingData>, List<MultiEmbeddingData>)
   */
  @Override
  public Object getActualInstance() {
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `List<SingleEmbeddingData>`. If the actual instance is not `List<SingleEmbeddingData>`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `List<SingleEmbeddingData>`
   * @throws ClassCastException if the instance is not `List<SingleEmbeddingData>`
   */
  @SuppressWarnings("unchecked")
  public List<SingleEmbeddingData> getListSingleEmbeddingData() throws ClassCastException {
    // The unchecked cast succeeds for any List, whatever its elements. A ClassCastException
    // appears only later, when an element is used as SingleEmbeddingData. For example, an empty
    // list read from [] is returned by both getters.
    return (List<SingleEmbeddingData>)super.getActualInstance();
  }
  /**
   * Get the actual instance of `List<MultiEmbeddingData>`. If the actual instance is not `List<MultiEmbeddingData>`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `List<MultiEmbeddingData>`
   * @throws ClassCastException if the instance is not `List<MultiEmbeddingData>`
   */
  @SuppressWarnings("unchecked")
  public List<MultiEmbeddingData> getListMultiEmbeddingData() throws ClassCastException {
    return (List<MultiEmbeddingData>)super.getActualInstance();
  }

 /**
  * Validates the JSON Element against the anyOf schemas.
  * 
  * @param jsonElement The JSON element to validate.
  * @throws IOException
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Uses the same order as read: MultiEmbeddingData first, and the method returns at the
        // first branch whose elements all validate.
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with List<MultiEmbeddingData>
        try {
          // validate the JSON object to see if any exception is thrown
          if (!jsonElement.isJsonArray()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
          }
          JsonArray array = jsonElement.getAsJsonArray();
          for (JsonElement element : array) {
            MultiEmbeddingData.validateJsonElement(element);
          }
          return;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<MultiEmbeddingData> failed with `%s`.", e.getMessage()));
          // continue and attempt the next schema
        }

        // validate the json string with List<SingleEmbeddingData>
        try {
          if (!jsonElement.isJsonArray()) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Expected json element to be a array type in the JSON string but got `%s`", jsonElement.toString()));
          }
          JsonArray array = jsonElement.getAsJsonArray();
          for (JsonElement element : array) {
            SingleEmbeddingData.validateJsonElement(element);
          }
          return;
        } catch (Exception e) {
          errorMessages.add(String.format(Locale.ROOT, "Deserialization for List<SingleEmbeddingData> failed with `%s`.", e.getMessage()));
        }
        
          throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Data with anyOf schemas: List<MultiEmbeddingData>, List<SingleEmbeddingData>. no class match the result, expected at least 1. Detailed failure message for anyOf schemas: %s. JSON: %s", errorMessages, jsonElement.toString()));
  }

  /**
   * Create an instance of Data given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of Data
   * @throws IOException if the JSON string is invalid with respect to Data
   */
  public static Data fromJson(String jsonString) throws IOException {
    return JSON.getGson().fromJson(jsonString, Data.class);
  }

  /**
   * Convert an instance of Data to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
