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
 * Source
 */
public class Source extends AbstractOpenApiSchema{
    private static final Logger log = Logger.getLogger(Source.class.getName());

    /**
     * Gson factory for Source and its subclasses. It chooses exactly one of ChatToolSource or
     * ChatDocumentSource on read and writes the held one as is.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
           
            // Returning null makes Gson use another factory for any type outside the Source
            // hierarchy.
            if (!Source.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Source' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory, so the child adapters come from factories
            // registered after it.
            final TypeAdapter<ChatToolSource> adapterChatToolSource = gson.getDelegateAdapter(this, TypeToken.get(ChatToolSource.class));
            final TypeAdapter<ChatDocumentSource> adapterChatDocumentSource = gson.getDelegateAdapter(this, TypeToken.get(ChatDocumentSource.class));
            // Because of nullSafe, JSON null maps to a null Source and back without calling read
            // or write.
            return (TypeAdapter<T>) new TypeAdapter<Source>() {
                @Override
                public void write(JsonWriter out, Source value) throws IOException {
                    // A Source holding no instance, as after the no-argument constructor, is
                    // written as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatToolSource`
                    if (value.getActualInstance() instanceof ChatToolSource) {
                        // The child is serialised alone, so the JSON carries no marker of which
                        // child it was.
                        JsonElement element = adapterChatToolSource.toJsonTree((ChatToolSource)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatDocumentSource`
                    if (value.getActualInstance() instanceof ChatDocumentSource) {
                        JsonElement element = adapterChatDocumentSource.toJsonTree((ChatDocumentSource)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Unreachable for instances set through setActualInstance, which accepts only
                    // the two child types.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatDocumentSource, ChatToolSource");
                }

                @Override
                public Source read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // Parsing into a tree first lets both validators and the final conversion work
                    // on the same input.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // Left pointing at the last candidate that validated; it is read only when
                    // match is 1.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatToolSource
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolSource.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolSource;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolSource'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolSource failed with `%s`.", e.getMessage()));
                        // Any exception from the validator means no match. Its message is saved
                        // for the final error, with the stack trace logged at FINER.
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolSource'", e);
                    }
                    // deserialize ChatDocumentSource
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatDocumentSource.validateJsonElement(jsonElement);
                        // Checked even when ChatToolSource already matched, so a value valid for
                        // both is detected rather than resolved by order.
                        actualAdapter = adapterChatDocumentSource;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatDocumentSource'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDocumentSource failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatDocumentSource'", e);
                    }

                    // Example: a value accepted by both validators gives match 2 and is rejected,
                    // though actualAdapter is then the ChatDocumentSource adapter.
                    if (match == 1) {
                        Source ret = new Source();
                        // Converts the tree already parsed; the reader is not touched again.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // Includes the count, both failure messages and the JSON. Locale.ROOT keeps
                    // the %d output the same under any default locale.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Source: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }

    }
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    public Source() {
        super("oneOf", Boolean.FALSE);
    }

    public Source(Object o) {
        super("oneOf", Boolean.FALSE);
        // The checking setter makes null or any other type throw here.
        setActualInstance(o);
    }

    static {
        schemas.put("ChatToolSource", ChatToolSource.class);
        schemas.put("ChatDocumentSource", ChatDocumentSource.class);
    }

    /**
     * Hands out the static map itself, so changes made through it are visible to every Source.
     */
    @Override
    public Map<String, Class<?>> getSchemas() {
        return Source.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatToolSource, ChatDocumentSource
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
      // null matches neither instanceof test and reaches the exception.
      if (instance instanceof ChatToolSource) {
          super.setActualInstance(instance);
          return;
      }

      if (instance instanceof ChatDocumentSource) {
          super.setActualInstance(instance);
          return;
      }

      throw new RuntimeException("Invalid instance type. Must be ChatDocumentSource, ChatToolSource");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatToolSource, ChatDocumentSource
     *
     * @return The actual instance (ChatToolSource, ChatDocumentSource)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolSource`. If the actual instance is not `ChatToolSource`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolSource`
     * @throws ClassCastException if the instance is not `ChatToolSource`
     */
    public ChatToolSource getChatToolSource() throws ClassCastException {
        // With no instance held, casting null returns null instead of throwing.
        return (ChatToolSource)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatDocumentSource`. If the actual instance is not `ChatDocumentSource`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatDocumentSource`
     * @throws ClassCastException if the instance is not `ChatDocumentSource`
     */
    public ChatDocumentSource getChatDocumentSource() throws ClassCastException {
        return (ChatDocumentSource)super.getActualInstance();
    }

    /**
     * Validates the JSON Element and throws an exception if issues found
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to Source
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one rule as the adapter's read, without logging or building an instance.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();
        // validate the json string with ChatToolSource
        try {
            ChatToolSource.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolSource failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // validate the json string with ChatDocumentSource
        try {
            ChatDocumentSource.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDocumentSource failed with `%s`.", e.getMessage()));
            // continue to the next one
        }
        // Zero or two matches both throw, with every candidate's failure message attached.
        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for Source with oneOf schemas: ChatDocumentSource, ChatToolSource. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of Source given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of Source
     * @throws IOException if the JSON string is invalid with respect to Source
     */
    public static Source fromJson(String jsonString) throws IOException {
        // Returns null for an empty string or JSON null. Gson wraps an IOException from read in a
        // JsonSyntaxException.
        return JSON.getGson().fromJson(jsonString, Source.class);
    }

    /**
     * Convert an instance of Source to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
