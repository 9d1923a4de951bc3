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
 * A wrapper holding exactly one of nine chat stream event types. It is serialized as the bare
 * event JSON and, on reading, the type is chosen by which event validator accepts the element.
 */
public class StreamedChatResponse extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(StreamedChatResponse.class.getName());

    /**
     * Gson factory that serializes the wrapper as the held event and, on reading, picks the event
     * class whose validator alone accepts the JSON.
     */
    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson asks the
            // next factory. Subclasses of StreamedChatResponse also pass this check.
            if (!StreamedChatResponse.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // Writing goes through this adapter so that each event's tree, or a JSON null, is
            // emitted as a plain element.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
            // pick for the event class. That keeps the lookup from coming back into this factory.
            final TypeAdapter<ChatStreamStartEvent> adapterChatStreamStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatStreamStartEvent.class));
            final TypeAdapter<ChatSearchQueriesGenerationEvent> adapterChatSearchQueriesGenerationEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatSearchQueriesGenerationEvent.class));
            final TypeAdapter<ChatSearchResultsEvent> adapterChatSearchResultsEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatSearchResultsEvent.class));
            final TypeAdapter<ChatTextGenerationEvent> adapterChatTextGenerationEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatTextGenerationEvent.class));
            final TypeAdapter<ChatCitationGenerationEvent> adapterChatCitationGenerationEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatCitationGenerationEvent.class));
            final TypeAdapter<ChatToolCallsGenerationEvent> adapterChatToolCallsGenerationEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallsGenerationEvent.class));
            final TypeAdapter<ChatStreamEndEvent> adapterChatStreamEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatStreamEndEvent.class));
            final TypeAdapter<ChatToolCallsChunkEvent> adapterChatToolCallsChunkEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallsChunkEvent.class));
            final TypeAdapter<ChatDebugEvent> adapterChatDebugEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatDebugEvent.class));

            // nullSafe writes JSON null for a null wrapper and returns null when reading a JSON
            // null, without calling write or read.
            return (TypeAdapter<T>) new TypeAdapter<StreamedChatResponse>() {
                // Writes the held event as its own JSON, with no wrapping object or type field.
                // Reading it back therefore relies only on which validator accepts the element.
                // The instanceof checks run in a fixed order and the first match wins.
                @Override
                public void write(JsonWriter out, StreamedChatResponse value) throws IOException {
                    // A wrapper with no actual instance, as left by the no-argument constructor,
                    // is written as JSON null rather than as an empty object.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatStreamStartEvent`
                    if (value.getActualInstance() instanceof ChatStreamStartEvent) {
                        JsonElement element = adapterChatStreamStartEvent.toJsonTree((ChatStreamStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatSearchQueriesGenerationEvent`
                    if (value.getActualInstance() instanceof ChatSearchQueriesGenerationEvent) {
                        JsonElement element = adapterChatSearchQueriesGenerationEvent.toJsonTree((ChatSearchQueriesGenerationEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatSearchResultsEvent`
                    if (value.getActualInstance() instanceof ChatSearchResultsEvent) {
                        JsonElement element = adapterChatSearchResultsEvent.toJsonTree((ChatSearchResultsEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatTextGenerationEvent`
                    if (value.getActualInstance() instanceof ChatTextGenerationEvent) {
                        JsonElement element = adapterChatTextGenerationEvent.toJsonTree((ChatTextGenerationEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatCitationGenerationEvent`
                    if (value.getActualInstance() instanceof ChatCitationGenerationEvent) {
                        JsonElement element = adapterChatCitationGenerationEvent.toJsonTree((ChatCitationGenerationEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallsGenerationEvent`
                    if (value.getActualInstance() instanceof ChatToolCallsGenerationEvent) {
                        JsonElement element = adapterChatToolCallsGenerationEvent.toJsonTree((ChatToolCallsGenerationEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatStreamEndEvent`
                    if (value.getActualInstance() instanceof ChatStreamEndEvent) {
                        JsonElement element = adapterChatStreamEndEvent.toJsonTree((ChatStreamEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallsChunkEvent`
                    if (value.getActualInstance() instanceof ChatToolCallsChunkEvent) {
                        JsonElement element = adapterChatToolCallsChunkEvent.toJsonTree((ChatToolCallsChunkEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatDebugEvent`
                    if (value.getActualInstance() instanceof ChatDebugEvent) {
                        JsonElement element = adapterChatDebugEvent.toJsonTree((ChatDebugEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // Reached only when the held instance is none of the nine event types.
                    // setActualInstance on this class rejects such values, so this is the last
                    // check on write.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent");
                }

                // Tries the element against all nine event schemas and builds the wrapper only
                // when exactly one accepts it. An IOException thrown here reaches callers of
                // Gson.fromJson wrapped as a JsonSyntaxException.
                @Override
                public StreamedChatResponse read(JsonReader in) throws IOException {
                    Object deserialized = null;
                    // The whole value is read into a tree once, so that all nine validators can
                    // inspect the same element. A JSON null never reaches this point, because the
                    // nullSafe wrapper returns null for it before read is called.
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    // Failure text from every schema that did not match is kept, so the exception
                    // can show why each one was rejected.
                    ArrayList<String> errorMessages = new ArrayList<>();
        
                    // This only ends up as the chosen adapter if no validator accepts the element,
                    // and in that case match is 0 and the result is never built from it.
                    TypeAdapter actualAdapter = elementAdapter;
        
                    // deserialize ChatStreamStartEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatStreamStartEvent.validateJsonElement(jsonElement);
                        // When several schemas match, this keeps the adapter of the last one, but
                        // that case is rejected at the match check below.
                        actualAdapter = adapterChatStreamStartEvent;
                        // Every schema is tried even after one has matched. Input that fits two or
                        // more event types is then rejected instead of silently taking the first.
                        // For example, if an element passes both ChatTextGenerationEvent and
                        // ChatDebugEvent validation, match ends at 2 and read throws.
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatStreamStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatStreamStartEvent failed with `%s`.", e.getMessage()));
                        // The full exception is logged at FINER for each rejected schema, so a
                        // single read can log up to nine entries at that level.
                        log.log(Level.FINER, "Input data does not match schema 'ChatStreamStartEvent'", e);
                    }
                    // deserialize ChatSearchQueriesGenerationEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatSearchQueriesGenerationEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatSearchQueriesGenerationEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatSearchQueriesGenerationEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatSearchQueriesGenerationEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatSearchQueriesGenerationEvent'", e);
                    }
                    // deserialize ChatSearchResultsEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatSearchResultsEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatSearchResultsEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatSearchResultsEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatSearchResultsEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatSearchResultsEvent'", e);
                    }
                    // deserialize ChatTextGenerationEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatTextGenerationEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatTextGenerationEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatTextGenerationEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextGenerationEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatTextGenerationEvent'", e);
                    }
                    // deserialize ChatCitationGenerationEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatCitationGenerationEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatCitationGenerationEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatCitationGenerationEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatCitationGenerationEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatCitationGenerationEvent'", e);
                    }
                    // deserialize ChatToolCallsGenerationEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolCallsGenerationEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallsGenerationEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallsGenerationEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallsGenerationEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallsGenerationEvent'", e);
                    }
                    // deserialize ChatStreamEndEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatStreamEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatStreamEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatStreamEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatStreamEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatStreamEndEvent'", e);
                    }
                    // deserialize ChatToolCallsChunkEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatToolCallsChunkEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallsChunkEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallsChunkEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallsChunkEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallsChunkEvent'", e);
                    }
                    // deserialize ChatDebugEvent
                    try {
                        // validate the JSON object to see if any exception is thrown
                        ChatDebugEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatDebugEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatDebugEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatDebugEvent'", e);
                    }

                    // Exactly one match is required. Zero matches means the element fits no event
                    // type, and two or more means it is ambiguous; both fall through to the
                    // exception below.
                    if (match == 1) {
                        StreamedChatResponse ret = new StreamedChatResponse();
                        // Because match is 1, actualAdapter holds the one adapter that was
                        // assigned. The initial elementAdapter value is never used to build the
                        // result. The parsed event then passes the type check in
                        // setActualInstance.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message carries the match count, every validator's failure text and the
                    // full JSON element. A large or sensitive payload therefore ends up in the
                    // exception text.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for StreamedChatResponse: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }

    // oneOf schema names mapped to their classes
    public static final Map<String, Class<?>> schemas = new HashMap<String, Class<?>>();

    /**
     * Leaves the actual instance unset. Until one is assigned, write emits JSON null and the typed
     * getters return null.
     */
    public StreamedChatResponse() {
        super("oneOf", Boolean.FALSE);
    }

    /**
     * Goes through setActualInstance, so a null or foreign object throws right away instead of
     * producing an unusable wrapper.
     */
    public StreamedChatResponse(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    static {
        // The keys are the schema class simple names. The map is filled once when the class loads,
        // before any instance can call getSchemas.
        schemas.put("ChatStreamStartEvent", ChatStreamStartEvent.class);
        schemas.put("ChatSearchQueriesGenerationEvent", ChatSearchQueriesGenerationEvent.class);
        schemas.put("ChatSearchResultsEvent", ChatSearchResultsEvent.class);
        schemas.put("ChatTextGenerationEvent", ChatTextGenerationEvent.class);
        schemas.put("ChatCitationGenerationEvent", ChatCitationGenerationEvent.class);
        schemas.put("ChatToolCallsGenerationEvent", ChatToolCallsGenerationEvent.class);
        schemas.put("ChatStreamEndEvent", ChatStreamEndEvent.class);
        schemas.put("ChatToolCallsChunkEvent", ChatToolCallsChunkEvent.class);
        schemas.put("ChatDebugEvent", ChatDebugEvent.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        // Returns the shared static map itself, not a copy, so a change made through it is seen by
        // every instance.
        return StreamedChatResponse.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatStreamStartEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatTextGenerationEvent, ChatCitationGenerationEvent, ChatToolCallsGenerationEvent, ChatStreamEndEvent, ChatToolCallsChunkEvent, ChatDebugEvent
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // A null argument fails every instanceof check and so ends in the RuntimeException below.
        // The only way to get a wrapper with no instance is the no-argument constructor.
        if (instance instanceof ChatStreamStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatSearchQueriesGenerationEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatSearchResultsEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatTextGenerationEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatCitationGenerationEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallsGenerationEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatStreamEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallsChunkEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatDebugEvent) {
            super.setActualInstance(instance);
            return;
        }

        // This is unchecked, so callers of the one-argument constructor get it without any throws
        // clause.
        throw new RuntimeException("Invalid instance type. Must be ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatStreamStartEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatTextGenerationEvent, ChatCitationGenerationEvent, ChatToolCallsGenerationEvent, ChatStreamEndEvent, ChatToolCallsChunkEvent, ChatDebugEvent
     *
     * @return The actual instance (ChatStreamStartEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatTextGenerationEvent, ChatCitationGenerationEvent, ChatToolCallsGenerationEvent, ChatStreamEndEvent, ChatToolCallsChunkEvent, ChatDebugEvent)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatStreamStartEvent`. If the actual instance is not `ChatStreamStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatStreamStartEvent`
     * @throws ClassCastException if the instance is not `ChatStreamStartEvent`
     */
    public ChatStreamStartEvent getChatStreamStartEvent() throws ClassCastException {
        // When no instance has been set, this cast returns null instead of throwing
        // ClassCastException. The same holds for every typed getter below.
        return (ChatStreamStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatSearchQueriesGenerationEvent`. If the actual instance is not `ChatSearchQueriesGenerationEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatSearchQueriesGenerationEvent`
     * @throws ClassCastException if the instance is not `ChatSearchQueriesGenerationEvent`
     */
    public ChatSearchQueriesGenerationEvent getChatSearchQueriesGenerationEvent() throws ClassCastException {
        return (ChatSearchQueriesGenerationEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatSearchResultsEvent`. If the actual instance is not `ChatSearchResultsEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatSearchResultsEvent`
     * @throws ClassCastException if the instance is not `ChatSearchResultsEvent`
     */
    public ChatSearchResultsEvent getChatSearchResultsEvent() throws ClassCastException {
        return (ChatSearchResultsEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatTextGenerationEvent`. If the actual instance is not `ChatTextGenerationEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatTextGenerationEvent`
     * @throws ClassCastException if the instance is not `ChatTextGenerationEvent`
     */
    public ChatTextGenerationEvent getChatTextGenerationEvent() throws ClassCastException {
        return (ChatTextGenerationEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatCitationGenerationEvent`. If the actual instance is not `ChatCitationGenerationEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatCitationGenerationEvent`
     * @throws ClassCastException if the instance is not `ChatCitationGenerationEvent`
     */
    public ChatCitationGenerationEvent getChatCitationGenerationEvent() throws ClassCastException {
        return (ChatCitationGenerationEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallsGenerationEvent`. If the actual instance is not `ChatToolCallsGenerationEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallsGenerationEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallsGenerationEvent`
     */
    public ChatToolCallsGenerationEvent getChatToolCallsGenerationEvent() throws ClassCastException {
        return (ChatToolCallsGenerationEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatStreamEndEvent`. If the actual instance is not `ChatStreamEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatStreamEndEvent`
     * @throws ClassCastException if the instance is not `ChatStreamEndEvent`
     */
    public ChatStreamEndEvent getChatStreamEndEvent() throws ClassCastException {
        return (ChatStreamEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallsChunkEvent`. If the actual instance is not `ChatToolCallsChunkEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallsChunkEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallsChunkEvent`
     */
    public ChatToolCallsChunkEvent getChatToolCallsChunkEvent() throws ClassCastException {
        return (ChatToolCallsChunkEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatDebugEvent`. If the actual instance is not `ChatDebugEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatDebugEvent`
     * @throws ClassCastException if the instance is not `ChatDebugEvent`
     */
    public ChatDebugEvent getChatDebugEvent() throws ClassCastException {
        return (ChatDebugEvent)super.getActualInstance();
    }


    /**
     * Validates the JSON Element against the oneOf schemas.
     * Exactly one of the oneOf schemas must match.
     *
     * @param jsonElement The JSON element.
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Applies the same exactly-one rule as the adapter's read, but only validates, without
        // parsing or logging. Like read, it keeps counting after the first match, so an ambiguous
        // element fails too.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with ChatStreamStartEvent
        try {
            ChatStreamStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatStreamStartEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatSearchQueriesGenerationEvent
        try {
            ChatSearchQueriesGenerationEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatSearchQueriesGenerationEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatSearchResultsEvent
        try {
            ChatSearchResultsEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatSearchResultsEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatTextGenerationEvent
        try {
            ChatTextGenerationEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatTextGenerationEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatCitationGenerationEvent
        try {
            ChatCitationGenerationEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatCitationGenerationEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolCallsGenerationEvent
        try {
            ChatToolCallsGenerationEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallsGenerationEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatStreamEndEvent
        try {
            ChatStreamEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatStreamEndEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatToolCallsChunkEvent
        try {
            ChatToolCallsChunkEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallsChunkEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ChatDebugEvent
        try {
            ChatDebugEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // Both zero matches and more than one match are rejected, and the message reports the
        // actual count.
        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for StreamedChatResponse with oneOf schemas: ChatCitationGenerationEvent, ChatDebugEvent, ChatSearchQueriesGenerationEvent, ChatSearchResultsEvent, ChatStreamEndEvent, ChatStreamStartEvent, ChatTextGenerationEvent, ChatToolCallsChunkEvent, ChatToolCallsGenerationEvent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of StreamedChatResponse given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of StreamedChatResponse
     * @throws IOException if the JSON string is invalid with respect to StreamedChatResponse
     */
    public static StreamedChatResponse fromJson(String jsonString) throws IOException {
        // If the input fails the exactly-one rule, Gson turns the adapter's IOException into a
        // JsonSyntaxException. The declared IOException is therefore not where that failure
        // appears.
        return JSON.getGson().fromJson(jsonString, StreamedChatResponse.class);
    }

    /**
     * Convert an instance of StreamedChatResponse to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // An IOException from the adapter's write, such as an instance of none of the nine types,
        // comes out of Gson.toJson as a JsonIOException.
        return JSON.getGson().toJson(this);
    }
}
