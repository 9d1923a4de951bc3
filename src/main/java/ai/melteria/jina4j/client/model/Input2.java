/*
 * Wraps the text inputs of a request as an anyOf schema whose only shape is a List of
 * Input2AnyOfInner, held as the actual instance of AbstractOpenApiSchema. The nested factory gives
 * Gson an adapter for this type. It writes the held list as a JSON array and reads back only
 * arrays, passing each element to whichever adapter the Gson instance has for Input2AnyOfInner.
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
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The inputs of a code-embeddings request: a list of texts.
 */
public class Input2 extends AbstractOpenApiSchema {

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null makes Gson ask its next factory, so this factory handles only Input2
            // and its subclasses.
            if (!Input2.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Input2' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // The anonymous TypeToken subclass keeps the element type that erasure would drop, so
            // elements are converted as Input2AnyOfInner rather than as raw maps or strings.
            final Type typeInstanceListInput2AnyOfInner = new TypeToken<List<Input2AnyOfInner>>(){}.getType();

            return (TypeAdapter<T>) new TypeAdapter<Input2>() {
                @Override
                public void write(JsonWriter out, Input2 value) throws IOException {
                    // A wrapper with no actual instance is written as JSON null, the same as a
                    // null reference.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }
                    elementAdapter.write(out, gson.toJsonTree(value.getActualInstance(), typeInstanceListInput2AnyOfInner));
                }

                @Override
                public Input2 read(JsonReader in) throws IOException {
                    JsonElement jsonElement = elementAdapter.read(in);
                    // The nullSafe wrapper turns JSON null into a null Input2 before this point,
                    // so jsonElement is never null here. Any other non-array, such as "hello" or
                    // {}, throws IOException.
                    if (!jsonElement.isJsonArray()) {
                        throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Input2: expected an array but got `%s`", jsonElement));
                    }
                    // [] gives an Input2 over an empty list, and ["a","b"] gives a list of two
                    // elements, each built by the element adapter.
                    return new Input2(gson.<List<Input2AnyOfInner>>fromJson(jsonElement, typeInstanceListInput2AnyOfInner));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // The key is only a display name and the value is the raw List class, so the element type
        // is not recorded in this map.
        schemas.put("List<Input2AnyOfInner>", List.class);
    }

    public Input2(List<Input2AnyOfInner> o) {
        super("anyOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Input2.schemas;
    }
}
