package com.obvelor.util;

/**
 * One switch a command-line program accepts, in a short form (<code>-x</code>) and a long form
 * (<code>--name</code>). A switch either takes a value (it has a value name, shown in the usage) or
 * is a plain flag. Programs compare the parsed {@link CmdLineArgumentHandler.Argument#getArgument()}
 * with their own instances, so two arguments are equal only when they are the same object.
 */
public abstract class CmdLineArgument {

    /** Short form of an argument that has none. */
    public static final char NO_SHORT_FORM = '\0';

    private final char shortForm;
    private final String longForm;
    private final String valueName;
    private final String help;

    /**
     * @param shortForm the letter after a single dash, or {@link #NO_SHORT_FORM}
     * @param longForm  the name after a double dash
     * @param valueName the name of the value shown in the usage; null for a switch without a value
     * @param help      the text shown in the usage
     */
    protected CmdLineArgument(char shortForm, String longForm, String valueName, String help) {
        this.shortForm = shortForm;
        this.longForm = longForm;
        this.valueName = valueName;
        this.help = help;
    }

    public char getShortForm() {
        return shortForm;
    }

    public String getLongForm() {
        return longForm;
    }

    public String getValueName() {
        return valueName;
    }

    public String getHelp() {
        return help;
    }

    /** @return true when the switch is followed by a value */
    public boolean takesValue() {
        return valueName != null;
    }

    /**
     * Converts the text given for this switch to the object programs get from
     * {@link #getValue(CmdLineArgumentHandler.Argument)}; the text itself here.
     *
     * @throws IllegalArgumentException when the text is not a valid value
     */
    public Object asObject(String value) {
        // Flags reach this method with null text, so this base form gives null for them.
        return value;
    }

    /**
     * Checks the text given for this switch before it is converted.
     *
     * @return a message saying what is wrong, or null when it is fine
     */
    protected String check(String value) {
        // The handler calls this only for text actually given, never with a flag's null.
        return null;
    }

    /** @return the value of a parsed occurrence of this switch */
    public Object getValue(CmdLineArgumentHandler.Argument arg) {
        // This returns the value that asObject already made at parse time; nothing is converted
        // again.
        return arg.getValue();
    }

    /** @return the switch as shown in the usage, e.g. "-n, --name &lt;name&gt;" */
    public String getSyntax() {
        StringBuilder sb = new StringBuilder();
        // Without a short form, the syntax starts at the long form, for example "--name <name>".
        if (shortForm != NO_SHORT_FORM) {
            sb.append('-').append(shortForm).append(", ");
        }
        sb.append("--").append(longForm);
        if (valueName != null) {
            sb.append(" <").append(valueName).append('>');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getSyntax();
    }

    /**
     * The <code>-h/--help</code> switch: the handler prints the usage when it sees it.
     */
    public static class Help extends FlagArgument {
        /**
         * The handler finds this switch with instanceof, so a subclass also makes it print the
         * usage.
         */
        public Help() {
            super('h', "help", "Show this help and exit.");
        }
    }
}
