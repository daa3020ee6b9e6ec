package com.obvelor.util;

/**
 * A switch without a value; its value is {@link Boolean#TRUE} when given.
 */
public class FlagArgument extends CmdLineArgument {

    public FlagArgument(char shortForm, String longForm, String help) {
        super(shortForm, longForm, null, help);
    }

    @Override
    public Object asObject(String value) {
        // The value text is ignored; giving the switch is what counts.
        return Boolean.TRUE;
    }
}
