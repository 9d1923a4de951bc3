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
 * Wrapper for a value that must be exactly one of ChatTextContent or ImageContent. Its JSON form
 * is the held child's own JSON, with no enclosing object or type field.
 */
public class Content extends AbstractOpenApiSchema {

  private static final Logger log = Logger.getLogger(Content.class.getName());

  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      if (!Content.class.isAssignableFrom(type.getRawType())) {
        return null; // this class only serializes 'Content' and its subtypes
      }

      final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
      // Delegate adapters skip this factory, so each child type is handled by the adapter Gson
      // would otherwise pick, and lookup does not loop back here.
      final TypeAdapter<ChatTextContent> adapterChatTextContent = gson.getDelegateAdapter(this, TypeToken.get(ChatTextContent.class));
      final TypeAdapter<ImageContent> adapterImageContent = gson.getDelegateAdapter(this, TypeToken.get(ImageContent.class));

      // Because of nullSafe() below, a JSON null reads as a null Content, and a null Content
      // writes null without reaching these methods.
      return (TypeAdapter<T>) new TypeAdapter<Content>() {
        @Override
        public void write(JsonWriter out, Content value) throws IOException {
          // An empty wrapper is written as JSON null, the same as a null reference, so it reads
          // back as null rather than as an empty Content.
          if (value == null || value.getActualInstance() == null) {
            elementAdapter.write(out, null);
            return;
          }

          // check if the actual instance is of the type `ChatTextContent`
          if (value.getActualInstance() instanceof ChatTextContent) {
            JsonElement element = adapterChatTextContent.toJsonTree((ChatTextContent)value.getActualInstance());
            elementAdapter.write(out, element);
            return;
          }
          // check if the actual instance is of the type `ImageContent`
          if (value.getActualInstance() instanceof ImageContent) {
            JsonElement element = adapterImageContent.toJsonTree((ImageContent)value.getActualInstance());
            elementAdapter.write(out, element);
            return;
          }
          // Reached only if the held instance is neither child type; setActualInstance admits only
          // those two.
          throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatTextContent, ImageContent");
        }

        @Override
        public Content read(JsonReader in) throws IOException {
          // Both schemas are always checked, even after a match. Input that validates as both
          // (match == 2) is rejected as ambiguous instead of taking the first.
          int match = 0;
          JsonElement jsonElement = elementAdapter.read(in);
          ArrayList<String> errorMessages = new ArrayList<>();
          // Ends up holding the adapter of the last schema that validated. It is used only when
          // exactly one did, so this initial value never builds a result.
          TypeAdapter actualAdapter = elementAdapter;
          
          // deserialize ChatTextContent
          try {
            // validate the JSON object to see if any exception is thrown
            ChatTextContent.validateJsonElement(jsonElement);
            actualAdapter = adapterChatTextContent;
            match++;
            log.log(Level.FINER, "Input data matches schema 'ChatTextContent'");
          } catch (Exception e) {
            // deserialization failed, continue
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
            log.log(Level.FINER, "Input data does not match schema 'ChatTextContent'", e);
          }
          // deserialize ImageContent
          try {
            // validate the JSON object to see if any exception is thrown
            ImageContent.validateJsonElement(jsonElement);
            actualAdapter = adapterImageContent;
            match++;
            log.log(Level.FINER, "Input data matches schema 'ImageContent'");
          } catch (Exception e) {
            // deserialization failed, continue
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageContent failed with `%s`.", e.getMessage()));
            log.log(Level.FINER, "Input data does not match schema 'ImageContent'", e);
          }

          // Example: a body valid only for ImageContent gives match 1 and is parsed with
          // adapterImageContent. A result of 0 or 2 falls through to the exception.
          if (match == 1) {
            Content ret = new Content();
            ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
            return ret;
          }

          // The message carries each schema's validation error and the whole input JSON, so it can
          // be long and repeats payload content.
          throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Content: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
      }.nullSafe();
    }
  }

  // store a list of schema names defined in oneOf
  public static final Map<String, Class<?>> schemas = new HashMap<>();

  public Content() {
    super("oneOf", Boolean.FALSE);
  }

  /**
   * Anything but the two child types, including null, is rejected by setActualInstance with a
   * RuntimeException.
   */
  public Content(Object o) {
    super("oneOf", Boolean.FALSE);
    setActualInstance(o);
  }

  static {
    // Filled once at class load. The map is public and mutable, and getSchemas returns this same
    // map, not a copy.
    schemas.put("ChatTextContent", ChatTextContent.class);
    schemas.put("ImageContent", ImageContent.class);
  }

  @Override
  public Map<String, Class<?>> getSchemas() {
    return Content.schemas;
  }

  /**
   * Set the instance that matches the oneOf child schema, check
   * the instance parameter is valid against the oneOf child schemas:
   * ChatTextContent, ImageContent
   *
   * It could be an instance of the 'oneOf' schemas.
   * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
   */
    @Override
    public void setActualInstance(Object instance) {
      // null fails both instanceof tests, so clearing the value this way throws.
      if (instance instanceof ChatTextContent) {
        super.setActualInstance(instance);
        return;
      }

      if (instance instanceof ImageContent) {
        super.setActualInstance(instance);
        return;
      }

      throw new RuntimeException("Invalid instance type. Must be ChatTextContent, ImageContent");
  }

  /**
   * Get the actual instance, which can be the following:
   * ChatTextContent, ImageContent
   *
   * @return The actual instance (ChatTextContent, ImageContent)
   */
  @Override
  public Object getActualInstance() {
    return super.getActualInstance();
  }

  /**
   * Get the actual instance of `ChatTextContent`. If the actual instance is not `ChatTextContent`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `ChatTextContent`
   * @throws ClassCastException if the instance is not `ChatTextContent`
   */
  public ChatTextContent getChatTextContent() throws ClassCastException {
    // Throws ClassCastException when an ImageContent is held. A null held value casts to null.
    return (ChatTextContent)super.getActualInstance();
  }

  /**
   * Get the actual instance of `ImageContent`. If the actual instance is not `ImageContent`,
   * the ClassCastException will be thrown.
   *
   * @return The actual instance of `ImageContent`
   * @throws ClassCastException if the instance is not `ImageContent`
   */
  public ImageContent getImageContent() throws ClassCastException {
    return (ImageContent)super.getActualInstance();
  }


  /**
   * Validates the JSON Element and throws an exception if issues found
   *
   * @param jsonElement JSON Element
   * @throws IOException if the JSON Element is invalid with respect to Content
   */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
    // Applies the same exactly-one rule as the adapter's read, but only checks and builds nothing.
    int match = 0;
    ArrayList<String> errorMessages = new ArrayList<>();

    // validate the json string with ChatTextContent
    try {
      ChatTextContent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextContent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }
    // validate the json string with ImageContent
    try {
      ImageContent.validateJsonElement(jsonElement);
      match++;
    } catch (Exception e) {
      errorMessages.add(String.format(Locale.ROOT, "Deserialization for ImageContent failed with `%s`.", e.getMessage()));
      // continue to the next one
    }

    if (match != 1) {
      throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Content with oneOf schemas: ChatTextContent, ImageContent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
    }
  }

  /**
   * Create an instance of Content given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of Content
   * @throws IOException if the JSON string is invalid with respect to Content
   */
  public static Content fromJson(String jsonString) throws IOException {
    // Gson reports an IOException from the adapter as an unchecked JsonSyntaxException.
    return JSON.getGson().fromJson(jsonString, Content.class);
  }

  /**
   * Convert an instance of Content to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }
}
