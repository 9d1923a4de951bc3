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
 * Wrapper that holds exactly one of UserMessageV2, AssistantMessageV2, SystemMessageV2 or
 * ToolMessageV2 as its actual instance. Only that held object is written to or read from JSON. The
 * wrapper adds no layer of its own.
 */
public class ChatMessageV2 extends AbstractOpenApiSchema {
    private static final Logger log = Logger.getLogger(ChatMessageV2.class.getName());

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson that this factory does not handle the type, so Gson goes
            // on to its other factories.
            if (!ChatMessageV2.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'ChatMessageV2' and its subtypes
            }
            // getDelegateAdapter skips this factory. Each branch adapter is therefore the one Gson
            // would use without it, and it never calls back into this wrapper logic.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final TypeAdapter<UserMessageV2> adapterUserMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(UserMessageV2.class));
            final TypeAdapter<AssistantMessageV2> adapterAssistantMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(AssistantMessageV2.class));
            final TypeAdapter<SystemMessageV2> adapterSystemMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(SystemMessageV2.class));
            final TypeAdapter<ToolMessageV2> adapterToolMessageV2 = gson.getDelegateAdapter(this, TypeToken.get(ToolMessageV2.class));

            // Wrapped with nullSafe(), so JSON null reads as a null wrapper, and a null wrapper
            // writes JSON null without reaching these methods.
            return (TypeAdapter<T>) new TypeAdapter<ChatMessageV2>() {
                    @Override
                    public void write(JsonWriter out, ChatMessageV2 value) throws IOException {
                        // A wrapper that holds no instance, such as one made with the no-argument
                        // constructor, is written as JSON null.
                        if (value == null || value.getActualInstance() == null) {
                            elementAdapter.write(out, null);
                            return;
                        }

                        // check if the actual instance is of the type `AssistantMessageV2`
                        if (value.getActualInstance() instanceof  AssistantMessageV2) {
                            // The first instanceof test that passes picks the adapter that writes
                            // the object. The order here is Assistant, System, Tool, User, which
                            // differs from the read order below.
                            JsonElement element = adapterAssistantMessageV2.toJsonTree(( AssistantMessageV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        // check if the actual instance is of the type `SystemMessageV2`
                        if (value.getActualInstance() instanceof  SystemMessageV2) {
                            JsonElement element = adapterSystemMessageV2.toJsonTree(( SystemMessageV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        // check if the actual instance is of the type `ToolMessageV2`
                        if (value.getActualInstance() instanceof  ToolMessageV2) {
                            JsonElement element = adapterToolMessageV2.toJsonTree(( ToolMessageV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        // check if the actual instance is of the type `UserMessageV2`
                        if (value.getActualInstance() instanceof  UserMessageV2) {
                            JsonElement element = adapterUserMessageV2.toJsonTree(( UserMessageV2)value.getActualInstance());
                            elementAdapter.write(out, element);
                            return;
                        }
                        throw new IOException("Failed to serialize as the type doesn't match oneOf schemas: AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2");
                    }

                    @Override
                    public ChatMessageV2 read(JsonReader in) throws IOException {
                        Object deserialized = null;
                        // The whole value is read into a tree first because the stream can be
                        // consumed only once, and every candidate must be checked against the same
                        // input.
                        JsonElement jsonElement = elementAdapter.read(in);

                        // All four candidates are always tried, even after one matches. Input that
                        // is valid for two of them is then caught as ambiguous instead of being
                        // taken by the first.
                        int match = 0;
                        ArrayList<String> errorMessages = new ArrayList<>();
                        // actualAdapter ends as the last adapter whose validation passed. It is
                        // used only when exactly one passed, so at that point it is the matching
                        // one.
                        TypeAdapter actualAdapter = elementAdapter;

                        // deserialize UserMessageV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            UserMessageV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterUserMessageV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'UserMessageV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for UserMessageV2 failed with `%s`.", e.getMessage()));
                            // Failures are logged at FINER with the exception, so they show only
                            // when that level is enabled. The text is also kept for the error
                            // thrown below.
                            log.log(Level.FINER, "Input data does not match schema 'UserMessageV2'", e);
                        }

                        // deserialize AssistantMessageV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            AssistantMessageV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterAssistantMessageV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'AssistantMessageV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for AssistantMessageV2 failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'AssistantMessageV2'", e);
                        }

                        // deserialize SystemMessageV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            SystemMessageV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterSystemMessageV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'SystemMessageV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for SystemMessageV2 failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'SystemMessageV2'", e);
                        }

                        // deserialize ToolMessageV2
                        try {
                            // validate the JSON object to see if any exception is thrown
                            ToolMessageV2.validateJsonElement(jsonElement);
                            actualAdapter = adapterToolMessageV2;
                            match++;
                            log.log(Level.FINER, "Input data matches schema 'ToolMessageV2'");
                        } catch (Exception e) {
                            // deserialization failed, continue
                            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ToolMessageV2 failed with `%s`.", e.getMessage()));
                            log.log(Level.FINER, "Input data does not match schema 'ToolMessageV2'", e);
                        }

                        // Exactly one match is required. Example: a message that passes both
                        // UserMessageV2 and SystemMessageV2 validation gives match 2 and fails.
                        // One that passes none gives match 0 and fails too.
                        if (match == 1) {
                            ChatMessageV2 ret = new ChatMessageV2();
                            // The parsed object goes through setActualInstance, which accepts only
                            // the four branch types and throws RuntimeException for anything else.
                            ret.setActualInstance(actualAdapter.fromJsonTree(jsonElement));
                            return ret;
                        }

                        // The message carries the match count, every branch's failure text and the
                        // full input JSON.
                        throw new IOException(String.format(Locale.ROOT, "Failed deserialization for ChatMessageV2: %d classes match result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
                    }
                }.nullSafe();
            }
    }
 
    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    public ChatMessageV2() {
        super("oneOf", Boolean.FALSE);
    }

    public ChatMessageV2(Object o) {
        super("oneOf", Boolean.FALSE);
        // Passing null or any other type throws RuntimeException.
        setActualInstance(o);
    }

    static {
        // The map is static and shared by every instance. HashMap gives no iteration order, so
        // code must not rely on it following the order of these puts.
        schemas.put("UserMessageV2", UserMessageV2.class);
        schemas.put("AssistantMessageV2", AssistantMessageV2.class);
        schemas.put("SystemMessageV2", SystemMessageV2.class);
        schemas.put("ToolMessageV2", ToolMessageV2.class);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return ChatMessageV2.schemas;
    }

    /**
     * Set the instance that matches the oneOf child schema, check
     * the instance parameter is valid against the oneOf child schemas:
     * AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2
     *
     * It could be an instance of the 'oneOf' schemas.
     */
    @Override
    public void setActualInstance(Object instance) {
        // null fails every instanceof test, so it ends in the RuntimeException below, the same as
        // any type outside the four.
        if (instance instanceof UserMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof AssistantMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof SystemMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        if (instance instanceof ToolMessageV2) {
            super.setActualInstance(instance);
            return;
        }

        throw new RuntimeException("Invalid instance type. Must be AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2");
    }

    /**
     * Get the actual instance, which can be the following:
     * AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2
     *
     * @return The actual instance (AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2)
     */
    @Override
    public Object getActualInstance() {
        return super.getActualInstance();
    }

    /**
     * Get the actual instance of `UserMessageV2`. If the actual instance is not `UserMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `UserMessageV2`
     * @throws ClassCastException if the instance is not `UserMessageV2`
     */
    public UserMessageV2 getUserMessageV2() throws ClassCastException {
        // If no instance is held, the cast of null succeeds and null is returned instead of a
        // ClassCastException.
        return (UserMessageV2)super.getActualInstance();
    }

    /**
     * Get the actual instance of `AssistantMessageV2`. If the actual instance is not `AssistantMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `AssistantMessageV2`
     * @throws ClassCastException if the instance is not `AssistantMessageV2`
     */
    public AssistantMessageV2 getAssistantMessageV2() throws ClassCastException {
        return (AssistantMessageV2)super.getActualInstance();
    }

    /**
     * Get the actual instance of `SystemMessageV2`. If the actual instance is not `SystemMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `SystemMessageV2`
     * @throws ClassCastException if the instance is not `SystemMessageV2`
     */
    public SystemMessageV2 getSystemMessageV2() throws ClassCastException {
        return (SystemMessageV2)super.getActualInstance();
    }

    /**
     * Get the actual instance of `ToolMessageV2`. If the actual instance is not `ToolMessageV2`,
     * the ClassCastException will be thrown.
     *
     * @return The actual instance of `ToolMessageV2`
     * @throws ClassCastException if the instance is not `ToolMessageV2`
     */
    public ToolMessageV2 getToolMessageV2() throws ClassCastException {
        return (ToolMessageV2)super.getActualInstance();
    }

    /**
     * Validates the JSON Element against the oneOf schemas.
     *
     * @param jsonElement JSON Element
     * @throws IOException if the JSON Element is invalid with respect to AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2
     */
    public static void validateJsonElement(JsonElement jsonElement) throws IOException {
        // Same exactly-one rule as read(). It only checks, builds no object, and throws
        // IOException on zero or several matches.
        int match = 0;
        ArrayList<String> errorMessages = new ArrayList<>();

        // validate the json string with UserMessageV2
        try {
            UserMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for UserMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with AssistantMessageV2
        try {
            AssistantMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for AssistantMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with SystemMessageV2
        try {
            SystemMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for SystemMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        // validate the json string with ToolMessageV2
        try {
            ToolMessageV2.validateJsonElement(jsonElement);
            match++;
        } catch (Exception e) {
            errorMessages.add(String.format(Locale.ROOT, "Deserialization for ToolMessageV2 failed with `%s`.", e.getMessage()));
            // continue to the next one
        }

        if (match != 1) {
            throw new IOException(String.format(Locale.ROOT, "The JSON string is invalid for ChatMessageV2 with oneOf schemas: AssistantMessageV2, SystemMessageV2, ToolMessageV2, UserMessageV2. %d class(es) match the result, expected 1. Detailed failure message for oneOf schemas: %s. JSON: %s", match, errorMessages, jsonElement.toString()));
        }
    }

    /**
     * Create an instance of ChatMessageV2 given an JSON string
     */
    public static ChatMessageV2 fromJson(String jsonString) throws IOException {
        // Goes through the Gson from JSON.getGson(). The oneOf matching above applies only if that
        // Gson has CustomTypeAdapterFactory registered.
        return JSON.getGson().fromJson(jsonString, ChatMessageV2.class);
    }

    /**
     * Convert an instance of ChatMessageV2 to an JSON string
     */
    public String toJson() {
        return JSON.getGson().toJson(this);
    }
}
