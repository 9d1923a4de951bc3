/*
 * Holds one embedding vector whose JSON form is either an array of numbers or a string. The value
 * sits in the base class as an actual instance of type List<BigDecimal> or String.
 * CustomTypeAdapterFactory gives Gson an adapter that writes that instance as it is. On reading,
 * it picks the type from the JSON shape: arrays become lists, strings stay strings, and anything
 * else fails.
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
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One embedding vector: a list of numbers, or a base64 string when that encoding was asked for
 * (anyOf List&lt;BigDecimal&gt;, String).
 */
public class Embedding extends AbstractOpenApiSchema {

    public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so other factories
            // are consulted for everything that is not Embedding.
            if (!Embedding.class.isAssignableFrom(type.getRawType())) {
                return null; // this class only serializes 'Embedding' and its subtypes
            }
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            final Type typeInstanceListBigDecimal = new TypeToken<List<BigDecimal>>(){}.getType();

            return (TypeAdapter<T>) new TypeAdapter<Embedding>() {
                @Override
                public void write(JsonWriter out, Embedding value) throws IOException {
                    // A missing wrapper or an empty wrapper both come out as JSON null.
                    if (value == null || value.getActualInstance() == null) {
                        elementAdapter.write(out, null);
                        return;
                    }
                    // The actual instance is turned into a tree by its runtime type, so a list is
                    // written as an array and a string as a JSON string.
                    elementAdapter.write(out, gson.toJsonTree(value.getActualInstance()));
                }

                @Override
                public Embedding read(JsonReader in) throws IOException {
                    JsonElement jsonElement = elementAdapter.read(in);
                    Embedding ret = new Embedding();
                    // Arrays are tried first. The element values are checked only by Gson's
                    // BigDecimal conversion, so a non-numeric element fails inside fromJson.
                    if (jsonElement.isJsonArray()) {
                        ret.setActualInstance(gson.fromJson(jsonElement, typeInstanceListBigDecimal));
                        return ret;
                    }
                    if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                        ret.setActualInstance(jsonElement.getAsString());
                        return ret;
                    }
                    // Reached for numbers, booleans and objects; for example, a bare 0.5 or
                    // {"a":1} ends here.
                    throw new IOException(String.format(Locale.ROOT, "Failed deserialization for Embedding: expected an array of numbers or a string but got `%s`", jsonElement));
                }
            }.nullSafe();
        }
    }

    // store a list of schema names defined in anyOf
    public static final Map<String, Class<?>> schemas = new HashMap<>();

    static {
        // The key names the schema. The value is the raw List class, because generic type
        // arguments are erased at run time.
        schemas.put("List<BigDecimal>", List.class);
        schemas.put("String", String.class);
    }

    public Embedding() {
        super("anyOf", Boolean.FALSE);
    }

    @Override
    public Map<String, Class<?>> getSchemas() {
        // Returns the single static map, so every instance shares the same two entries.
        return Embedding.schemas;
    }
}
