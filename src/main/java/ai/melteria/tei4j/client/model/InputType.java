/*
 * Composed model for a single input that holds either a text or a list of integer token ids. Its
 * Gson factory writes the held value as it is and reads a JSON string or a JSON array back into
 * the matching branch.
 */
package ai.melteria.tei4j.client.model;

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
import java.util.Map;

/**
 * One input: a text, or a list of token ids (oneOf String, List&lt;Integer&gt;).
 */
public class InputType extends AbstractOpenApiSchema {

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Null makes Gson fall back to its other factories for every other type.
            if (!InputType.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'InputType' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final Type typeInstanceListInteger = new TypeToken<List<Integer>>(){}.getType();

            return (TypeAdapter<T>) new TypeAdapter<InputType>() {
                @Override
                public void write(JsonWriter out, InputType value) throws IOException {
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }
                    // toJsonTree uses the runtime class, so a String is written as a JSON string
                    // and a List<Integer> as an array of numbers.
                    elementAdapter.write(out, gson.toJsonTree(value.getActualInstance()));
                }

                @Override
                public InputType read(JsonReader in) throws IOException {
                    JsonElement jsonElement = elementAdapter.read(in);
                    // A JSON string is always read as text, never as a token list.
                    if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                        return new InputType(jsonElement.getAsString());
                    }
                    if (jsonElement.isJsonArray()) {
                        // Any array is taken as token ids; elements that are not integers make
                        // Gson's conversion fail instead of falling through to another branch.
                        return new InputType(gson.<List<Integer>>fromJson(jsonElement, typeInstanceListInteger));
                    }
                    // Numbers, booleans and objects end up here; JSON null never reaches this
                    // point because the adapter is wrapped with nullSafe.
                    throw new IOException("Failed deserialization for InputType: expected a string or an array of integers. JSON: " + jsonElement);
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        schemas.put("String", String.class);
        schemas.put("List<Integer>", List.class);
    }

    public InputType(String o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public InputType(List<Integer> o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return InputType.schemas;
    }
}
