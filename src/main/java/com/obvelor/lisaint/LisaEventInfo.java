/*
 * Holds one test event as an integer id with a short and a long description, set once by the
 * constructor and read only through getters; the no-argument constructor leaves the id 0 and both
 * descriptions null.
 */
package com.obvelor.lisaint;

import java.io.Serializable;

/**
 * A test event that a component asks the test to raise.
 */
public class LisaEventInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int eventID;
    private String shortDesc;
    private String longDesc;

    public LisaEventInfo() {
    }

    public LisaEventInfo(int eventID, String shortDesc, String longDesc) {
        this.eventID = eventID;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
    }

    public int getEventID() {
        return eventID;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }
}
