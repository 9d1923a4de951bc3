/*
 * Holds one text input that is either a plain string or a TextDoc, kept as the actual instance of
 * AbstractOpenApiSchema. The nested factory supplies the Gson adapter. It writes a TextDoc through
 * the adapter Gson would otherwise use for TextDoc and writes anything else as a string. On read
 * it tries the string shape first and falls back to validating and binding a TextDoc. Element
 * reads in Input2 and Input4 reach this adapter when the factory is registered with the Gson
 * instance.
 */
package ai.melteria.jina4j.client.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One text input, given as a plain string or as a TextDoc (anyOf String, TextDoc).
 */
public class Input2AnyOfInner extends AbstractOpenApiSchema {

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null hands every other type back to Gson's remaining factories.
            if (!Input2AnyOfInner.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Input2AnyOfInner' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // getDelegateAdapter skips this factory and returns the next adapter for TextDoc,
            // which keeps TextDoc conversion from looping back into this code.
            final TypeAdapter<TextDoc> adapterTextDoc = gson.getDelegateAdapter(this, TypeToken.get(TextDoc.class));

            return (TypeAdapter<T>) new TypeAdapter<Input2AnyOfInner>() {
                @Override
                public void write(JsonWriter out, Input2AnyOfInner value) throws IOException {
                    // An empty wrapper is written as JSON null, the same as a null reference.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }
                    // TextDoc is tested first. Every other actual instance takes the String path
                    // below.
                    if (value.getActualInstance() instanceof TextDoc textDoc) {
                        elementAdapter.write(out, adapterTextDoc.toJsonTree(textDoc));
                        return;
                    }
                    elementAdapter.write(out, gson.toJsonTree(value.getActualInstance(), String.class));
                }

                @Override
                public Input2AnyOfInner read(JsonReader in) throws IOException {
                    JsonElement jsonElement = elementAdapter.read(in);
                    // A JSON string such as "hello" becomes a string instance. Numbers and
                    // booleans are primitives but not strings, so they go on to the TextDoc check.
                    if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                        return new Input2AnyOfInner(jsonElement.getAsString());
                    }
                    // Any RuntimeException from the check, such as IllegalArgumentException, is
                    // rethrown as an IOException with its message and the original as cause, so
                    // callers see a single failure type for a bad element.
                    try {
                        TextDoc.validateJsonElement(jsonElement);
                    } catch (RuntimeException e) {
                        throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Input2AnyOfInner: %s", e.getMessage()), e);
                    }
                    // The only constructor takes a String, so null is passed first and the bound
                    // TextDoc replaces it on the next line.
                    Input2AnyOfInner ret = new Input2AnyOfInner(null);
                    ret.setActualInstance(adapterTextDoc.fromJsonTree(jsonElement));
                    return ret;
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // The two anyOf shapes, keyed by display name. The order of the checks in read, not this
        // map, decides which shape wins.
        schemas.put("String", String.class);
        schemas.put("TextDoc", TextDoc.class);
    }

    public Input2AnyOfInner(String o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Input2AnyOfInner.schemas;
    }
}
