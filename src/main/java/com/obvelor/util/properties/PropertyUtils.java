package com.obvelor.util.properties;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Text forms of property values.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * @return the value as text: a byte array as its characters, other arrays as their elements,
     * anything else by toString(); null for null
     */
    public static String getStringForProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof byte[]) {
            // The bytes are decoded with the platform default charset, so the same bytes may read
            // differently on another system.
            return new String((byte[]) value);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        // Nested arrays are expanded too, e.g. {1, int[]{2}} gives "[1, [2]]".
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        // The remaining primitive arrays are written element by element: int[]{1, 2} gives "[1,
        // 2]".
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(Array.get(value, i));
            }
            return sb.append(']').toString();
        }
        return value.toString();
    }
}
