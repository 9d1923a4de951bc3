/*
 * Rewrites a Jackson tree in place. Non-integral numbers lose trailing zeros, and whole-valued
 * ones become integer nodes. Objects and arrays are walked recursively, a child is written back
 * only when a different node instance comes back, and integers, strings and other leaves are
 * returned as they are.
 */
package com.lanvivio.doc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Utility for normalizing JSON numeric nodes.
 */
public final class JsonNumberNormalizer {

    private JsonNumberNormalizer() {}

    /**
     * Normalize {@code node} in place so that every non-integral numeric leaf has trailing zeros stripped.
     *
     * @param node JSON node to normalize (may be null)
     * @return normalized node or null when input is null
     */
    public static @Nullable JsonNode normalize(@Nullable JsonNode node) {
        if (node == null) {
            return null;
        }
        return normalizeNode(node, JsonNodeFactory.instance);
    }

    private static @Nullable JsonNode normalizeNode(@Nullable JsonNode node, JsonNodeFactory factory) {
        if (node == null) {
            return null;
        }
        if (node.isObject()) {
            ObjectNode obj = (ObjectNode) node;
            Iterator<Map.Entry<String, JsonNode>> fields = obj.fields();
            while (fields.hasNext()) {
                var entry = fields.next();
                JsonNode child = entry.getValue();
                JsonNode normalizedChild = normalizeNode(child, factory);
                // The identity check is on node instances. Non-integral numbers are always rebuilt
                // below, so each of them is written back even when its value is unchanged.
                if (normalizedChild != child) {
                    obj.set(entry.getKey(), normalizedChild);
                }
            }
            return obj;
        }
        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                JsonNode child = array.get(i);
                JsonNode normalizedChild = normalizeNode(child, factory);
                if (normalizedChild != child) {
                    array.set(i, normalizedChild);
                }
            }
            return array;
        }
        if (node.isIntegralNumber()) {
            return node;
        }
        if (node.isNumber()) {
            // 2.50 becomes the decimal 2.5, 3.0 strips to 3 with scale 0 and becomes the integer
            // 3, and 1E+2 has scale -2 and becomes the integer 100.
            BigDecimal value = node.decimalValue();
            BigDecimal normalized = value.stripTrailingZeros();
            boolean changed = !normalized.equals(value);
            BigDecimal target = changed ? normalized : value;
            if (target.scale() <= 0) {
                try {
                    return factory.numberNode(target.toBigIntegerExact());
                } catch (ArithmeticException ignored) {
                    // fall-through to decimal representation
                }
            }
            // A double node whose value has no trailing zeros still comes back as a new decimal
            // node.
            return factory.numberNode(target);
        }
        return node;
    }
}
