package com.obvelor.util;

/**
 * A switch followed by a text value.
 */
public class StringArgument extends CmdLineArgument {

    /**
     * @param valueName the name of the value shown in the usage, e.g. "service-name"
     */
    public StringArgument(char shortForm, String longForm, String valueName, String help) {
        // Adds no behaviour of its own; only the type marks a text-valued switch.
        super(shortForm, longForm, valueName, help);
    }
}
