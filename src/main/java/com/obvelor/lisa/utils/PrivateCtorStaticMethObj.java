/*
 * Holds an id, an email and an optional arbitrary object, and can be built only through the two
 * static createObject factories, which write the private fields directly because neither the
 * constructor nor any setter is public.
 */
package com.obvelor.lisa.utils;

/**
 * Object with a private constructor and static create methods.
 */
public class PrivateCtorStaticMethObj {

    private String id;
    private String email;
    private Object complexObject;

    private PrivateCtorStaticMethObj() {
    }

    public static PrivateCtorStaticMethObj createObject(String id, String email) {
        PrivateCtorStaticMethObj out = new PrivateCtorStaticMethObj();
        out.id = id;
        out.email = email;
        return out;
    }
    /**
     * Same as the two-argument factory, which leaves complexObject null; only this one sets it.
     */
    public static PrivateCtorStaticMethObj createObject(String id, String email, Object object) {
        PrivateCtorStaticMethObj out = new PrivateCtorStaticMethObj();
        out.id = id;
        out.email = email;
        out.complexObject = object;
        return out;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public Object getComplexObject() {
        return complexObject;
    }
}
