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

public class StreamedChatResponseV2 extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(StreamedChatResponseV2.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            
            // Returning null tells Gson this factory does not handle the type, so Gson moves on to
            // its other factories. Only StreamedChatResponseV2 and its subclasses get the adapter
            // built below.
            if (!StreamedChatResponseV2.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'StreamedChatResponseV2' and its subtypes
            }
            // The whole input is first read into a JsonElement tree. A JsonReader can be consumed
            // only once, but the tree can be checked against all ten event schemas and then
            // converted by the chosen adapter.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory and returns the next adapter Gson would pick
            // for each event type. The ten adapters are looked up once per create call and
            // captured by the anonymous adapter below.
            final TypeAdapter<ChatMessageStartEvent> adapterChatMessageStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatMessageStartEvent.class));
            final TypeAdapter<ChatContentStartEvent> adapterChatContentStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentStartEvent.class));
            final TypeAdapter<ChatContentDeltaEvent> adapterChatContentDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentDeltaEvent.class));
            final TypeAdapter<ChatContentEndEvent> adapterChatContentEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatContentEndEvent.class));
            final TypeAdapter<ChatToolPlanDeltaEvent> adapterChatToolPlanDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolPlanDeltaEvent.class));
            final TypeAdapter<ChatToolCallStartEvent> adapterChatToolCallStartEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallStartEvent.class));
            final TypeAdapter<ChatToolCallDeltaEvent> adapterChatToolCallDeltaEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallDeltaEvent.class));
            final TypeAdapter<ChatToolCallEndEvent> adapterChatToolCallEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatToolCallEndEvent.class));
            final TypeAdapter<ChatMessageEndEvent> adapterChatMessageEndEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatMessageEndEvent.class));
            final TypeAdapter<ChatDebugEvent> adapterChatDebugEvent = gson.getDelegateAdapter(this, TypeToken.get(ChatDebugEvent.class));

            // nullSafe() handles JSON null and a null value before read or write run. Reading JSON
            // null returns null instead of an empty wrapper, and writing a null wrapper emits JSON
            // null.
            return (TypeAdapter<T>) new TypeAdapter<StreamedChatResponseV2>() {
                @Override
                public void write(JsonWriter out, StreamedChatResponseV2 value) throws IOException {
                    // This covers a wrapper that exists but holds no instance, which nullSafe does
                    // not catch. It is written as JSON null, so reading it back yields null rather
                    // than an empty wrapper.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }

                    // check if the actual instance is of the type `ChatMessageStartEvent`
                    if (value.getActualInstance() instanceof ChatMessageStartEvent) {
                        JsonElement element = adapterChatMessageStartEvent.toJsonTree((ChatMessageStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatContentStartEvent`
                    if (value.getActualInstance() instanceof ChatContentStartEvent) {
                        JsonElement element = adapterChatContentStartEvent.toJsonTree((ChatContentStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatContentDeltaEvent`
                    if (value.getActualInstance() instanceof ChatContentDeltaEvent) {
                        JsonElement element = adapterChatContentDeltaEvent.toJsonTree((ChatContentDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatContentEndEvent`
                    if (value.getActualInstance() instanceof ChatContentEndEvent) {
                        JsonElement element = adapterChatContentEndEvent.toJsonTree((ChatContentEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolPlanDeltaEvent`
                    if (value.getActualInstance() instanceof ChatToolPlanDeltaEvent) {
                        JsonElement element = adapterChatToolPlanDeltaEvent.toJsonTree((ChatToolPlanDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallStartEvent`
                    if (value.getActualInstance() instanceof ChatToolCallStartEvent) {
                        JsonElement element = adapterChatToolCallStartEvent.toJsonTree((ChatToolCallStartEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallDeltaEvent`
                    if (value.getActualInstance() instanceof ChatToolCallDeltaEvent) {
                        JsonElement element = adapterChatToolCallDeltaEvent.toJsonTree((ChatToolCallDeltaEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatToolCallEndEvent`
                    if (value.getActualInstance() instanceof ChatToolCallEndEvent) {
                        JsonElement element = adapterChatToolCallEndEvent.toJsonTree((ChatToolCallEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatMessageEndEvent`
                    if (value.getActualInstance() instanceof ChatMessageEndEvent) {
                        JsonElement element = adapterChatMessageEndEvent.toJsonTree((ChatMessageEndEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // check if the actual instance is of the type `ChatDebugEvent`
                    if (value.getActualInstance() instanceof ChatDebugEvent) {
                        JsonElement element = adapterChatDebugEvent.toJsonTree((ChatDebugEvent)value.getActualInstance());
                        elementAdapter.write(out, element);
                        return;
                    }
                    // This is reached only when the held instance is none of the ten event types.
                    throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent");
                }

                @SuppressWarnings("unchecked")
                @Override
                public StreamedChatResponseV2 read(JsonReader in) throws IOException {
                    // Every schema is tried, even after one has matched, because the result must
                    // match exactly one. For example, an element accepted only by
                    // ChatContentDeltaEvent ends with match == 1 and nine messages in
                    // errorMessages, which are then discarded.
                    Object deserialized = null;
                    JsonElement jsonElement = elementAdapter.read(in);

                    int match = 0;
                    ArrayList<String> errorMessages = new ArrayList<>();
                    // elementAdapter is only a starting value. When match == 1 it has always been
                    // replaced by the adapter of the single matching schema, so it is never used
                    // to build the result.
                    TypeAdapter actualAdapter = elementAdapter;

                    // deserialize ChatMessageStartEvent
                    try {
                        // Validation happens on the tree without building an object. Any
                        // exception, not only IOException, counts as a mismatch.
                        ChatMessageStartEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatMessageStartEvent;
                        match++;
                        // These messages are at FINER and appear only when that logger is set to
                        // log fine detail. On a mismatch the exception is attached to the log
                        // record.
                        log.log(Level.FINER, "Input data matches schema 'ChatMessageStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatMessageStartEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatMessageStartEvent'", e);
                    }
                    // deserialize ChatContentStartEvent
                    try {
                        ChatContentStartEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentStartEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentStartEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentStartEvent'", e);
                    }
                    // deserialize ChatContentDeltaEvent
                    try {
                        ChatContentDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentDeltaEvent'", e);
                    }
                    // deserialize ChatContentEndEvent
                    try {
                        ChatContentEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatContentEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatContentEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatContentEndEvent'", e);
                    }
                    // deserialize ChatToolPlanDeltaEvent
                    try {
                        ChatToolPlanDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolPlanDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolPlanDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolPlanDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolPlanDeltaEvent'", e);
                    }
                    // deserialize ChatToolCallStartEvent
                    try {
                        ChatToolCallStartEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallStartEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallStartEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallStartEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallStartEvent'", e);
                    }
                    // deserialize ChatToolCallDeltaEvent
                    try {
                        ChatToolCallDeltaEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallDeltaEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallDeltaEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallDeltaEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallDeltaEvent'", e);
                    }
                    // deserialize ChatToolCallEndEvent
                    try {
                        ChatToolCallEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatToolCallEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatToolCallEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatToolCallEndEvent'", e);
                    }
                    // deserialize ChatMessageEndEvent
                    try {
                        ChatMessageEndEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatMessageEndEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatMessageEndEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatMessageEndEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatMessageEndEvent'", e);
                    }
                    // deserialize ChatDebugEvent
                    try {
                        ChatDebugEvent.validateJsonElement(jsonElement);
                        actualAdapter = adapterChatDebugEvent;
                        match++;
                        log.log(Level.FINER, "Input data matches schema 'ChatDebugEvent'");
                    } catch (Exception e) {
                        // deserialization failed, continue
                        errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
                        log.log(Level.FINER, "Input data does not match schema 'ChatDebugEvent'", e);
                    }

                    // Zero matches and several matches both fail. If two schemas accept the same
                    // element, actualAdapter holds the last one tried, but it is not used. The
                    // IOException below is thrown instead of picking one.
                    if (match == 1) {
                        StreamedChatResponseV2 ret = new StreamedChatResponseV2();
                        // fromJsonTree converts the already parsed tree with the delegate adapter.
                        // The stream is not read a second time.
                        ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                        return ret;
                    }

                    // The message lists every schema's failure in the order they were tried,
                    // followed by the raw JSON. For example, two matches give "2 classes match
                    // result, expected 1" and eight failure entries.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for StreamedChatResponseV2: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                }
            }.nullSafe();
        }
    }


    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    /**
     * The actual instance is not set here. Until setActualInstance is called, write emits JSON
     * null.
     */
    public StreamedChatResponseV2() {
        super("oneOf", Boolean.FALSE);
    }
    
    /**
     * This goes through the type check in setActualInstance. A null or an object of any other
     * class makes the constructor throw a RuntimeException.
     */
    public StreamedChatResponseV2(Object o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }
    
	static {
        // The keys are the schema names and match the ten event classes accepted by
        // setActualInstance and tried by read.
        schemas.put("ChatMessageStartEvent", ChatMessageStartEvent.class);
        schemas.put("ChatContentStartEvent", ChatContentStartEvent.class);
        schemas.put("ChatContentDeltaEvent", ChatContentDeltaEvent.class);
        schemas.put("ChatContentEndEvent", ChatContentEndEvent.class);
        schemas.put("ChatToolPlanDeltaEvent", ChatToolPlanDeltaEvent.class);
        schemas.put("ChatToolCallStartEvent", ChatToolCallStartEvent.class);
        schemas.put("ChatToolCallDeltaEvent", ChatToolCallDeltaEvent.class);
        schemas.put("ChatToolCallEndEvent", ChatToolCallEndEvent.class);
        schemas.put("ChatMessageEndEvent", ChatMessageEndEvent.class);
        schemas.put("ChatDebugEvent", ChatDebugEvent.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return StreamedChatResponseV2.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * ChatDebugEvent, ChatContentDeltaEvent, ChatMessageEndEvent, ChatToolPlanDeltaEvent, ChatMessageStartEvent, ChatContentStartEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatContentEndEvent, ChatToolCallEndEvent
     *
     * It could be an instance of the 'oneOf' schemas.
     * The oneOf child schemas may themselves be a composed schema (allOf, anyOf, oneOf).
     */
    @Override
    public void setActualInstance(Object instance) {
        // Only the ten event types are accepted. null fails every instanceof check and reaches the
        // RuntimeException at the end, so this setter can never clear the instance.
        if (instance instanceof ChatMessageStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatContentEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolPlanDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallStartEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallDeltaEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatToolCallEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatMessageEndEvent) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ChatDebugEvent) {
            super.setActualInstance(instance);
            return;
        }

        // This is an unchecked RuntimeException, unlike the IOException thrown by the adapter.
        // Callers passing an unknown type get no compile-time warning.
        throw new RuntimeException("Invalid instance type. Must be ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent");
    }

    /**
     * Get the actual instance, which can be the following:
     * ChatDebugEvent, ChatContentDeltaEvent, ChatMessageEndEvent, ChatToolPlanDeltaEvent, ChatMessageStartEvent, ChatContentStartEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatContentEndEvent, ChatToolCallEndEvent
     *
     * @return The actual instance (ChatDebugEvent, ChatContentDeltaEvent, ChatMessageEndEvent, ChatToolPlanDeltaEvent, ChatMessageStartEvent, ChatContentStartEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatContentEndEvent, ChatToolCallEndEvent)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatMessageStartEvent`. If the actual instance is not `ChatMessageStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatMessageStartEvent`
     * @throws ClassCastException if the instance is not `ChatMessageStartEvent`
     */
    public ChatMessageStartEvent getChatMessageStartEvent() throws ClassCastException {
        // The cast does not check the type ahead of time. A null instance casts without error and
        // returns null, while a held instance of another event type throws ClassCastException.
        return (ChatMessageStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentStartEvent`. If the actual instance is not `ChatContentStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentStartEvent`
     * @throws ClassCastException if the instance is not `ChatContentStartEvent`
     */
    public ChatContentStartEvent getChatContentStartEvent() throws ClassCastException {
        return (ChatContentStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentDeltaEvent`. If the actual instance is not `ChatContentDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatContentDeltaEvent`
     */
    public ChatContentDeltaEvent getChatContentDeltaEvent() throws ClassCastException {
        return (ChatContentDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatContentEndEvent`. If the actual instance is not `ChatContentEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatContentEndEvent`
     * @throws ClassCastException if the instance is not `ChatContentEndEvent`
     */
    public ChatContentEndEvent getChatContentEndEvent() throws ClassCastException {
        return (ChatContentEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolPlanDeltaEvent`. If the actual instance is not `ChatToolPlanDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolPlanDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatToolPlanDeltaEvent`
     */
    public ChatToolPlanDeltaEvent getChatToolPlanDeltaEvent() throws ClassCastException {
        return (ChatToolPlanDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallStartEvent`. If the actual instance is not `ChatToolCallStartEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallStartEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallStartEvent`
     */
    public ChatToolCallStartEvent getChatToolCallStartEvent() throws ClassCastException {
        return (ChatToolCallStartEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallDeltaEvent`. If the actual instance is not `ChatToolCallDeltaEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallDeltaEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallDeltaEvent`
     */
    public ChatToolCallDeltaEvent getChatToolCallDeltaEvent() throws ClassCastException {
        return (ChatToolCallDeltaEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatToolCallEndEvent`. If the actual instance is not `ChatToolCallEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatToolCallEndEvent`
     * @throws ClassCastException if the instance is not `ChatToolCallEndEvent`
     */
    public ChatToolCallEndEvent getChatToolCallEndEvent() throws ClassCastException {
        return (ChatToolCallEndEvent)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ChatMessageEndEvent`. If the actual instance is not `ChatMessageEndEvent`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ChatMessageEndEvent`
     * @throws ClassCastException if the instance is not `ChatMessageEndEvent`
     */
    public ChatMessageEndEvent getChatMessageEndEvent() throws ClassCastException {
        return (ChatMessageEndEvent)super.getActualInstance();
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
     * Validates a JSON element against this oneOf schema.
     * <p>
     * This method determines which of the child schemas (ChatDebugEvent, ChatContentDeltaEvent, ChatMessageEndEvent, ChatToolPlanDeltaEvent, ChatMessageStartEvent, ChatContentStartEvent, ChatToolCallStartEvent, ChatToolCallDeltaEvent, ChatContentEndEvent, ChatToolCallEndEvent)
     * the provided JSON element satisfies.
     *
     * @param jsonElement The JSON element to be validated.
     * @throws IOException If the schema validation fails (not exactly one schema match).
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // This repeats the counting done in read, but it only checks the element and builds no
        // object. Each child validator may throw any exception, and each one counts as a mismatch.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // Validate ChatMessageStartEvent
        try {
            ChatMessageStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatMessageStartEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatContentStartEvent
        try {
            ChatContentStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentStartEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatContentDeltaEvent
        try {
            ChatContentDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentDeltaEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatContentEndEvent
        try {
            ChatContentEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatContentEndEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatToolPlanDeltaEvent
        try {
            ChatToolPlanDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolPlanDeltaEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatToolCallStartEvent
        try {
            ChatToolCallStartEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallStartEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatToolCallDeltaEvent
        try {
            ChatToolCallDeltaEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallDeltaEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatToolCallEndEvent
        try {
            ChatToolCallEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatToolCallEndEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatMessageEndEvent
        try {
            ChatMessageEndEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatMessageEndEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Validate ChatDebugEvent
        try {
            ChatDebugEvent.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ChatDebugEvent failed with `%s`.", e.getMessage()));
            // Not an error at this stage, as we're just validating against oneOf schemas.
        }

        // Zero matches and more than one match are rejected alike. For example, an element
        // accepted by both ChatContentStartEvent and ChatContentEndEvent gives match == 2 and is
        // invalid.
        if (match != 1) {
            // More than one match or no validation: throw an exception.
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for StreamedChatResponseV2 with oneOf schemas: ChatContentDeltaEvent, ChatContentEndEvent, ChatContentStartEvent, ChatDebugEvent, ChatMessageEndEvent, ChatMessageStartEvent, ChatToolCallDeltaEvent, ChatToolCallEndEvent, ChatToolCallStartEvent, ChatToolPlanDeltaEvent. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }

        // Validation successful if exactly one schema matched.
    }

	/**
     * Create an instance of StreamedChatResponseV2 given an JSON string
     *
     * @param jsonString JSON string
     * @return An instance of StreamedChatResponseV2
     * @throws IOException if the JSON string is invalid with respect to StreamedChatResponseV2
     */
    public static StreamedChatResponseV2 fromJson(String jsonString) throws IOException {
        // Whether the oneOf validation runs depends on the Gson returned by JSON.getGson() using
        // CustomTypeAdapterFactory. With that factory, the input "null" returns null, and an
        // element matching zero or several schemas throws IOException.
        return JSON.getGson().fromJson(jsonString, StreamedChatResponseV2.class);
    }

    /**
     * Convert an instance of StreamedChatResponseV2 to an JSON string
     *
     * @return JSON string
     */
    public String toJson() {
        // With CustomTypeAdapterFactory in use, only the held event is written, without any
        // wrapper object around it. An unset instance writes "null".
        return JSON.getGson().toJson(this);
    }
}
