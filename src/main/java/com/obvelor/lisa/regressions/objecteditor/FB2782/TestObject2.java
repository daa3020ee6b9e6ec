/*
 * Instances come only from the static factories and two constants, all created through a private
 * constructor that assigns the fields via the setters.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2782;

public class TestObject2 {

    private int intData;
    private String stringData;

    /**
     * Factories fill an omitted field with a default: getInstance(5) holds 5 and null, and
     * getInstance("a") holds 0 and "a".
     */
    public static TestObject2 getInstance(int intData) {
        return new TestObject2(intData, null);
    }

    public static TestObject2 getInstance(int intData, String stringData) {
        return new TestObject2(intData, stringData);
    }

    public static TestObject2 getInstance(String stringData) {
        return new TestObject2(0, stringData);
    }

    private TestObject2(int intData, String stringData) {
        this.setIntData(intData);
        this.setStringData(stringData);
    }

    public int getIntData() {
        return intData;
    }

    public void setIntData(int intData) {
        this.intData = intData;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    /**
     * Two fixed instances, 1 with "1" and 2 with "2"; the setters are public, so their fields can
     * still change.
     */
    public static final TestObject2 TEST_FIELD = new TestObject2(1, "1");
    public static final TestObject2 TEST_FIELD_2 = new TestObject2(2, "2");

}
