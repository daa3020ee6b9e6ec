/*
 * Bean holding an Object array; the setter stores the given array reference without copying it.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2784;

public class ObjectWithArray {

    private Object[] objectArray;

    public Object[] getObjectArray() {
        return objectArray;
    }

    public void setObjectArray(Object[] objectWithList) {
        this.objectArray = objectWithList;
    }

}
