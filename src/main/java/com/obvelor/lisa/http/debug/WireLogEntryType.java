package com.obvelor.lisa.http.debug;

import java.awt.Color;

/**
 * Enumeration defining the various log entry types
 */
public enum WireLogEntryType {
    /**
     * Each type carries a fixed display colour; Normal is black and Ignore is grey.
     */
    Request(new Color(0, 128, 0)), Response(new Color(0, 0, 128)), Normal(new Color(0, 0, 0)), Ignore(new Color(128, 128, 128)), 
    Interesting(new Color(0, 128, 128)), Important(new Color(128, 0, 128)), Warning(new Color(128, 64, 0)), Error(new Color(128, 0, 0)),
    Summary(new Color(51, 32, 128));

    private final Color color;

    private WireLogEntryType(Color color) {
	this.color = color;
    }

    /**
     * Obtain the colour used to represent this type of entry
     * 
     * @return The colour to use
     */
    public Color getColor() {
	return color;
    }
}
