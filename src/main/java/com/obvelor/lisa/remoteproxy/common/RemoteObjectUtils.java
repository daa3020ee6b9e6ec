package com.obvelor.lisa.remoteproxy.common;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Type name helpers for remote proxies. Type names are those of Class.getName(), so arrays look
 * like "[[Ljava.lang.Object;" or "[I".
 * <p>
 * Primitive types, their wrappers and String are passed by value; every other type (and arrays
 * of it) is "complex" and is reached through a remote proxy.
 */
public final class RemoteObjectUtils {

    /**
     * Maps the one-letter codes of primitive array names, e.g. the "I" of "[I", to the primitive
     * name.
     */
    private static final Map<Character, String> PRIMITIVE_CODES = new HashMap<Character, String>();

    private static final Set<String> PRIMITIVE_TYPE_NAMES = new HashSet<String>();

    static {
        PRIMITIVE_CODES.put(Character.valueOf('Z'), boolean.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('B'), byte.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('C'), char.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('D'), double.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('F'), float.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('I'), int.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('J'), long.class.getName());
        PRIMITIVE_CODES.put(Character.valueOf('S'), short.class.getName());

        PRIMITIVE_TYPE_NAMES.addAll(PRIMITIVE_CODES.values());
        // void and Void count as plain too, so a method without a return value is never complex.
        PRIMITIVE_TYPE_NAMES.addAll(Arrays.asList(
            void.class.getName(), Void.class.getName(),
            Boolean.class.getName(), Byte.class.getName(), Character.class.getName(),
            Double.class.getName(), Float.class.getName(), Integer.class.getName(),
            Long.class.getName(), Short.class.getName(), String.class.getName()));
    }

    private RemoteObjectUtils() {
    }

    /**
     * Strips every array level from a type name.
     *
     * @param typeName a Class.getName() type name
     * @return the element type name, e.g. "java.lang.Object" for "[[Ljava.lang.Object;" and
     *         "int" for "[[I"; a plain name is returned unchanged
     */
    public static String getBaseType(String typeName) {
        if (typeName == null || !typeName.startsWith("[")) {
            return typeName;
        }
        int dims = 0;
        // Counts the leading '[' characters; "[[I" gives 2 and leaves "I".
        while (dims < typeName.length() && typeName.charAt(dims) == '[') {
            dims++;
        }
        String rest = typeName.substring(dims);
        // Object arrays end in "L<name>;": "[[Ljava.lang.Object;" leaves "java.lang.Object".
        if (rest.startsWith("L") && rest.endsWith(";")) {
            return rest.substring(1, rest.length() - 1);
        }
        // A rest that is not a known one-letter code is returned as it stands.
        if (rest.length() == 1) {
            String primitive = PRIMITIVE_CODES.get(Character.valueOf(rest.charAt(0)));
            if (primitive != null) {
                return primitive;
            }
        }
        return rest;
    }

    /**
     * @return the element class of an array class, or the class itself
     */
    public static Class<?> getBaseType(Class<?> type) {
        Class<?> base = type;
        // Unwraps one dimension per pass: int[][] gives int[], then int. null stays null.
        while (base != null && base.isArray()) {
            base = base.getComponentType();
        }
        return base;
    }

    /**
     * @return true for primitive types, their wrappers, void and String
     */
    public static boolean isPrimitiveType(String typeName) {
        return typeName != null && PRIMITIVE_TYPE_NAMES.contains(typeName);
    }

    /**
     * @return true if the type, or the element type of an array, is passed through a remote proxy
     */
    public static boolean isComplexType(String typeName) {
        // Arrays are judged by their element type: "[I" and "[Ljava.lang.String;" are plain,
        // "[Ljava.util.List;" is complex.
        return typeName != null && !isPrimitiveType(getBaseType(typeName));
    }

    public static boolean isComplexType(Class<?> type) {
        return type != null && isComplexType(type.getName());
    }

    /**
     * Writes a type name as it appears in Java source.
     *
     * @param typeName a Class.getName() type name, null meaning no return value
     * @return e.g. "java.lang.Object[][]" for "[[Ljava.lang.Object;", "void" for null
     */
    public static String getTypeNameAsJavaSyntax(String typeName) {
        if (typeName == null) {
            return void.class.getName();
        }
        StringBuilder sb = new StringBuilder(getBaseType(typeName));
        // One "[]" per leading '[', so "[[I" becomes "int[][]" and a plain name gets none.
        for (int i = 0; i < typeName.length() && typeName.charAt(i) == '['; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    /**
     * Determines if a method of this name and parameter types is declared by java.lang.Object.
     *
     * @param methodName the method name
     * @param parameterTypeNames the Class.getName() names of the parameter types, null for none
     * @return true if java.lang.Object declares the method
     */
    public static boolean isMethodOnJavaLangObject(String methodName, String[] parameterTypeNames) {
        // A null array means a method without parameters, such as hashCode.
        String[] names = parameterTypeNames == null ? new String[0] : parameterTypeNames;
        // getDeclaredMethods also lists the protected methods of Object, such as clone and
        // finalize.
        for (Method m : Object.class.getDeclaredMethods()) {
            if (!m.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            if (types.length != names.length) {
                continue;
            }
            boolean same = true;
            for (int i = 0; i < types.length; i++) {
                // Names must match exactly as Class.getName() gives them, e.g. "java.lang.Object"
                // for equals; "Object" alone does not match.
                if (!types[i].getName().equals(names[i])) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return true;
            }
        }
        return false;
    }
}
