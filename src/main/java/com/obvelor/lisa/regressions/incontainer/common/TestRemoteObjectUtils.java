package com.obvelor.lisa.regressions.incontainer.common;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectUtils;

import junit.framework.TestCase;

/**
 * Tests RemoteObjectUtils
 */
public class TestRemoteObjectUtils extends TestCase {
    /**
     * Tests RemoteObjectUtils.isMethodOnJavaLangObject()
     * @throws Exception any unexpected exception
     */
    public void testSsMethodOnJavaLangObject() throws Exception {
        // A null parameter list stands for a method with no arguments.
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("hashCode", null));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("notify", null));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("notifyAll", null));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("wait", null));
        // Parameter types are given by name, so primitive overloads use names such as "long" and
        // "int".
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("wait", new String [] {long.class.getName()}));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("wait", new String [] {long.class.getName(), int.class.getName()}));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("getClass", null));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("equals", new String [] {Object.class.getName()}));
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("toString", null));
        // clone is protected on Object but still counts as declared there.
        assertTrue(RemoteObjectUtils.isMethodOnJavaLangObject("clone", null));
    }

    /**
     * Test getTypeNameAsJavaSyntax()
     * @throws Exception any unexpected exception
     */
    public void testGetTypeNameAsJavaSyntax() throws Exception {
        String typeName;

        // a multidimensional array
        Object [] [] [] array = new Object[1][1][0];
        // A zero-length innermost dimension is enough; only the runtime class name is used.
        typeName = array.getClass().getName(); //[[[Ljava.lang.Object;
        assertEquals("java.lang.Object[][][]", RemoteObjectUtils.getTypeNameAsJavaSyntax(typeName));

        // no type name means a void return type
        assertEquals("void", RemoteObjectUtils.getTypeNameAsJavaSyntax(null));

        assertEquals("int", RemoteObjectUtils.getTypeNameAsJavaSyntax(Integer.TYPE.getName()));  //int
    }

    /**
     * Test RemoteObjectUtils.isComplexType
     * @throws Exception unexpected exception
     */
    public void testIsComplexType() throws Exception {
        String typeName;

        // a multidimensional array
        Object [] [] [] array = new Object[1][1][0];
        typeName = array.getClass().getName(); //[[[Ljava.lang.Object;
        // Arrays of a non-wrapper reference type count as complex, at any depth.
        assertTrue(RemoteObjectUtils.isComplexType(typeName));

        Object object = new Object();
        typeName = object.getClass().getName();
        assertTrue(RemoteObjectUtils.isComplexType(typeName));

        // a multidimensional array of Integers
        Integer [] [] [] javaLangIntegerArray = new Integer[1][1][0];
        typeName = javaLangIntegerArray.getClass().getName(); //[[[Ljava.lang.Integer;
        // Arrays of wrapper types are not complex, so the array wrapping does not decide the
        // result.
        assertFalse(RemoteObjectUtils.isComplexType(typeName));


        // a multidimensional array of ints
        int [] [] [] [] intArray = new int[1][1][1][0];
        typeName = intArray.getClass().getName(); //[[[[I
        assertFalse(RemoteObjectUtils.isComplexType(typeName));
    }

    /**
     * Test RemoteObjectUtils.getBaseType()
     * @throws Exception any unexpected exception
     */
    public void testGetBaseType() throws Exception {
        String typeName;

        // a multidimensional array
        Object [] [] [] array = new Object[1][1][0];
        typeName = array.getClass().getName(); //[[[Ljava.lang.Object;
        // getBaseType strips every array level and the L...; wrapper, leaving the element class
        // name.
        assertEquals("java.lang.Object", RemoteObjectUtils.getBaseType(typeName));

        Object object = new Object();
        typeName = object.getClass().getName();
        // A plain class name comes back unchanged.
        assertEquals("java.lang.Object", RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of lang.Integer's
        Integer [] [] [] javaLangIntegerArray = new Integer[1][1][0];
        typeName = javaLangIntegerArray.getClass().getName(); //[[[Ljava.lang.Integer;
        assertEquals("java.lang.Integer", RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of boolean's
        boolean [] [] [] [] booleanArray = new boolean [1][1][1][0];
        typeName = booleanArray.getClass().getName(); //[[[[Z
        // Primitive element codes such as Z map to the Java keyword, here "boolean".
        assertEquals(Boolean.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of bytes
        byte [] [] [] [] byteArray = new byte [1][1][1][0];
        typeName = byteArray.getClass().getName(); //[[[[B
        assertEquals(Byte.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of chars
        char [] [] [] [] charArray = new char [1][1][1][0];
        typeName = charArray.getClass().getName(); //[[[[C
        assertEquals(Character.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of doubles
        double [] [] [] [] doubleArray = new double [1][1][1][0];
        typeName = doubleArray.getClass().getName(); //[[[[D
        assertEquals(Double.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of floats
        float [] [] [] [] floatArray = new float [1][1][1][0];
        typeName = floatArray.getClass().getName(); //[[[[F
        assertEquals(Float.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of ints
        int [] [] [] [] intArray = new int [1][1][1][0];
        typeName = intArray.getClass().getName(); //[[[[I
        assertEquals(Integer.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));        
        
        // a multidimensional array of longs
        long [] [] [] [] longArray = new long [1][1][1][0];
        // J is the JVM code for long, the one letter that does not match its type name.
        typeName = longArray.getClass().getName(); //[[[[J
        assertEquals(Long.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of shorts
        short [] [] [] [] shortArray = new short [1][1][1][0];
        typeName = shortArray.getClass().getName(); //[[[[S
        assertEquals(Short.TYPE.getName(), RemoteObjectUtils.getBaseType(typeName));

        // a multidimensional array of java.lang.Number or java.lang.String's
        Number [] [] [] [] numberArray = new Number [1][1][1][0];
        typeName = numberArray.getClass().getName(); //[[[[Ljava.lang.Number;
        // Abstract element types such as Number resolve the same way as concrete ones.
        assertEquals(Number.class.getName(), RemoteObjectUtils.getBaseType(typeName));

        String [] [] [] [] stringArray = new String [1][1][1][0];
        typeName = stringArray.getClass().getName(); //[[[[Ljava.lang.String;
        assertEquals(String.class.getName(), RemoteObjectUtils.getBaseType(typeName));        
    }
}
