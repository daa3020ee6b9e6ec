package com.obvelor.lisa.modules;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.dynexec.ArrayObj;
import com.obvelor.lisa.dynexec.DynObject;

import java.util.List;

import org.junit.Test;

/**
 * A String[] or byte[] result is held as an array object; when a call is rebuilt its array values
 * are copied to the new one through getArrayValues and setArrayValues.
 */
public class StringArrayObjTest {

    @Test
    public void stringArrayValuesCopyIntoAnotherStringArray() throws Exception {
        ArrayObj from = (ArrayObj) DynObject.makeDynObjectFrom(String[].class, new String[] { "a", "b" }, true);
        ArrayObj to = (ArrayObj) DynObject.makeDynObjectOf(String[].class, true);
        to.setArrayValues(from.getArrayValues());
        List<DynObject> back = to.getArrayValues();
        assertEquals(2, back.size());
        assertEquals("b", back.get(1).getValue());

        ArrayObj bytes = (ArrayObj) DynObject.makeDynObjectOf(byte[].class, true);
        bytes.setArrayValues(((ArrayObj) DynObject.makeDynObjectFrom(byte[].class, new byte[] { 7, 9 }, true)).getArrayValues());
        assertEquals(Byte.valueOf((byte) 9), ((DynObject) bytes.getArrayValues().get(1)).getValue());
    }
}
