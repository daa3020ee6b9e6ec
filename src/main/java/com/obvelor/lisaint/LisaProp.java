package com.obvelor.lisaint;

import com.thoughtworks.xstream.XStream;

import java.io.Serializable;

/**
 * A property a component sets into the test state.
 */
public class LisaProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * Typed Object so any value can travel; CompInfo.setLISAProp passes only strings.
     */
    private Object val;

    public LisaProp() {
    }

    public LisaProp(String key, Object val) {
        this.key = key;
        this.val = val;
    }

    public String getKey() {
        return key;
    }

    public Object getVal() {
        return val;
    }

    /**
     * The value as XML, for values that are not plain strings; null when there is no value.
     */
    public String getXmlRep() {
        if (val == null) {
            return null;
        }
        // A fresh XStream that does not share the aliases or security set up in Integrator.
        return new XStream().toXML(val);
    }
}
