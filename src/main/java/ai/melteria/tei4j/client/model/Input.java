/*
 * Composed model for request inputs that holds either one InputType or a list of them, with a Gson
 * factory that turns this choice into JSON and back. Writing picks the element type from the held
 * value; reading inspects the shape of the JSON array to tell a batch from a single token list.
 * The factory only takes effect on a Gson instance it is registered with.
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
 * The inputs of a request: one input or a batch (oneOf InputType, List&lt;InputType&gt;).
 */
public class Input extends AbstractOpenApiSchema {

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson asks the
            // next factory.
            if (!Input.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Input' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            // The generic list type has to be captured by a TypeToken subclass; it is built once
            // per adapter.
            final Type typeInstanceListInputType = new TypeToken<List<InputType>>(){}.getType();

            return (TypeAdapter<T>) new TypeAdapter<Input>() {
                @Override
                public void write(JsonWriter out, Input value) throws IOException {
                    // A missing value, or a holder with nothing in it, is written as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }
                    // A list is written as a JSON array of its inputs, a single input as itself.
                    elementAdapter.write(out, gson.toJsonTree(value.getActualInstance(),
                            value.getActualInstance() instanceof List ? typeInstanceListInputType : InputType.class));
                }

                @Override
                public Input read(JsonReader in) throws IOException {
                    // The whole value is read into a tree first so its shape can be inspected
                    // before a type is chosen.
                    JsonElement jsonElement = elementAdapter.read(in);
                    // An array of strings or of arrays is a batch; a string or an array of numbers
                    // is a single input.
                    if (jsonElement.isJsonArray() && !jsonElement.getAsJsonArray().isEmpty()
                            && !jsonElement.getAsJsonArray().get(0).isJsonPrimitive()
                            || jsonElement.isJsonArray() && !jsonElement.getAsJsonArray().isEmpty()
                            && jsonElement.getAsJsonArray().get(0).getAsJsonPrimitive().isString()) {
                        // For example ["a","b"] becomes a batch of two texts, and [[1,2],[3]]
                        // becomes a batch of two token lists.
                        return new Input(gson.<List<InputType>>fromJson(jsonElement, typeInstanceListInputType));
                    }
                    // For example "a" becomes one text and [1,2,3] one token list; an empty array
                    // also lands here and becomes a single empty token list.
                    return new Input(gson.fromJson(jsonElement, InputType.class));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in oneOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        schemas.put("InputType", InputType.class);
        // The class object erases the element type, so this entry only marks the list branch.
        schemas.put("List<InputType>", List.class);
    }

    public Input(InputType o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    public Input(List<InputType> o) {
        super("oneOf", Boolean.FALSE);
        setActualInstance(o);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        return Input.schemas;
    }
}
