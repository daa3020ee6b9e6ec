/*
 * Turns an arbitrary value into a List and rearranges rows of a list in place. makeList first
 * unwraps a DynObject. It then returns a List unchanged, flattens a Map to its values, and turns
 * arrays into lists. Other objects are either read through a named getter, whose result goes back
 * through makeList, or wrapped alone in a one-element list. moveRow moves a block of rows with the
 * private rotate, which uses gcd to count the rotation's cycles.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ListUtils {
    private static final Logger log = Logger.getLogger(ListUtils.class);
    /**
     * Read once when the class loads, so changing the log level later does not switch the debug
     * output on or off.
     */
    private static final boolean isDebugEnabled = log.isDebugEnabled();

    /**
     * A null input yields an empty list here, while the two-argument form returns null for null.
     */
    public static List<?> makeList(Object anObject) {
        if (anObject != null) {
            return makeList(anObject, null);
        }
        return new LinkedList<Object>();
    }
    
    public static List<?> makeList(Object anObject, String field) {
        if (isDebugEnabled) {
            log.debug("(makeList) object=" + anObject);
        }
        
        // this code does not support traversing a tree, 
        // just making the list with the node passed in
        
        // if null, don't make a list
        if (anObject == null) {
            return null;
        }
        
        if (anObject instanceof DynObject) {
            if (isDebugEnabled) {
                log.debug("(makeList) object is instance of DynObject");	
            }
            DynObject d = (DynObject) anObject;
            try {
                // The wrapped value replaces the input, so every later check applies to it; if
                // reading it fails, the error is logged and an empty list is returned.
                anObject = d.getValue();
            } catch (DynExecEx dee) {
                log.error(dee.toString(), dee);
                return new LinkedList<Object>();
            }
        }
        
        if (anObject instanceof List) {
            if (isDebugEnabled) {
                log.debug("(makeList) object is instance of List");
            }
            // The same list instance is returned, so changes made through the result also change
            // the input.
            return (List<?>) anObject;
        } else if (anObject instanceof Map) {
            if (isDebugEnabled) {
                log.debug("(makeList) object is instance of Map");
            }
            Map<?, ?> m = (Map<?, ?>) anObject;
            // The values become an Object[], which then takes the array path below; element order
            // follows the map's iteration order.
            anObject = m.values().toArray();
        }
        
        Class<?> cls = anObject.getClass();
        if (cls.isArray()) {
            if (isDebugEnabled) {
                log.debug("(makeList) object is instance of Array of " + cls.getCanonicalName());
            }
            // Object[] is assignable from every array of reference type, including nested arrays
            // such as int[][], which become a list of row arrays; Arrays.asList gives a fixed-size
            // view backed by the array.
            Class<?> assignTo = (new Object[0]).getClass();
            if (assignTo.isAssignableFrom(cls)) {
                return Arrays.asList((Object[]) anObject);
            } else {
                String canonicalName = cls.getCanonicalName();
                // Only one-dimensional primitive arrays reach here; each one is boxed element by
                // element into a new LinkedList.
                if (canonicalName.startsWith("int[]")) {                	
                	int[] data = (int[]) anObject;
                	List<Integer> list = new LinkedList<Integer>();
                	for(int i: data) {
                		list.add(new Integer(i));
                	}
                    return list;                	
                } else if (canonicalName.startsWith("long[]")) {                	
                	long[] data = (long[]) anObject;
                	List<Long> list = new LinkedList<Long>();
                	for(long i: data) {
                		list.add(new Long(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("boolean[]")) {                	
                	boolean[] data = (boolean[]) anObject;
                	List<Boolean> list = new LinkedList<Boolean>();
                	for(boolean i: data) {
                		list.add(new Boolean(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("short[]")) {                	
                	short[] data = (short[]) anObject;
                	List<Short> list = new LinkedList<Short>();
                	for(short i: data) {
                		list.add(new Short(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("float[]")) {                	
                	float[] data = (float[]) anObject;
                	List<Float> list = new LinkedList<Float>();
                	for(float i: data) {
                		list.add(new Float(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("double[]")) {                	
                	double[] data = (double[]) anObject;
                	List<Double> list = new LinkedList<Double>();
                	for(double i: data) {
                		list.add(new Double(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("char[]")) {                	
                	char[] data = (char[]) anObject;
                	List<Character> list = new LinkedList<Character>();
                	for(char i: data) {
                		list.add(new Character(i));
                	}
                    return list;
                } else if (canonicalName.startsWith("byte[]")) {                	
                	byte[] data = (byte[]) anObject;
                	List<Byte> list = new LinkedList<Byte>();
                	for(byte i: data) {
                		list.add(new Byte(i));
                	}
                    return list;
                }
            }
        }

        if (isDebugEnabled) {
            log.debug("(makeList) object is instance of " + anObject.getClass().getName());    
        }
        
        // if a field name is passed in
        if (!StrUtil.isEmpty(field)) {
            String methodName = "get" + StrUtil.capFirstLetter(field) + "";
            if (isDebugEnabled) {
                log.debug("Checking object for a method named " + methodName);
            }
            try {
                Method method = anObject.getClass().getMethod(methodName);
                Object result = method.invoke(anObject);
                if (isDebugEnabled) {
                    log.debug(methodName + " returned " + result);
                }
                // The getter's result goes through makeList again without a field, so a returned
                // list, map or array is flattened the same way, and a null result gives null.
                return makeList(result,null);
            } catch (Exception e) {
                if (isDebugEnabled) {
                    log.debug(e.toString(), e);
                }
                // Any failure, whether the method is missing, not public or throws, falls back to
                // a one-element list holding the object itself.
                List<Object> list = new LinkedList<Object>();
                list.add(anObject);
                return list;
            }
        }
        // Lists, maps and arrays returned earlier, so the field name only matters for plain
        // objects.
        List<Object> l = new LinkedList<Object>();
        l.add(anObject);
        return l;
    }
    
    private static int gcd(int i, int j) {
        // Euclid's algorithm, for example gcd(4,3) -> gcd(3,1) -> gcd(1,0) = 1.
        return j == 0 ? i : gcd(j, i % j);
    }

    /**
     * Rotates the half-open range [a,b) right by shift in place, following gcd(size, size - shift)
     * cycles. Example: a=0, b=4, shift=1 turns [A,B,C,D] into [D,A,B,C] in one cycle. A negative
     * shift makes r larger than size, so the rotation goes left.
     */
    private static void rotate(List v, int a, int b, int shift) {
        int size = b - a;
        int r = size - shift;
        int g = gcd(size, r);
        for (int i = 0; i < g; i++) {
            int to = i;
            Object tmp = v.get(a + to);
            // Each slot takes the element r places ahead, wrapping within the range, until the
            // cycle returns to its start slot, which receives the saved element.
            for (int from = (to + r) % size; from != i; from = (to + r) % size) {
                v.set(a + to,v.get(a + from));
                to = from;
            }
            v.set(a + to, tmp);
        }
    }
    
    /**
     * Moves the inclusive block [start,end] so that it begins at index to. Example: moving [2,3]
     * of [A,B,C,D,E] to 0 rotates [0,3] left by 2, giving [C,D,A,B,E].
     */
    public static void moveRow(List list, int start, int end, int to) {
        int shift = to - start;
        int first, last;

        // Moving up spans from the target to the block's end; moving down spans from the block's
        // start to the block's new end, for example start=0, end=1, to=2 rotates [0,3] right by 2.
        if (shift < 0) {
            first = to;
            last = end;
        } else {
            first = start;
            last = to + end - start;
        }
        rotate(list, first, last + 1, shift);
    }
}
