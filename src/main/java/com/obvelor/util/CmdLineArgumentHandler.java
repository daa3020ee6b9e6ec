package com.obvelor.util;

import com.obvelor.lisa.test.Environment;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line against a {@link CmdLineArgumentSet}. Switches are written
 * <code>-x value</code>, <code>-xvalue</code>, <code>--name value</code> or
 * <code>--name=value</code>; flags may be grouped (<code>-lx</code>); <code>--</code> ends the
 * switches. Errors and the usage (for <code>-h/--help</code>) are printed here, and then
 * {@link #isAllOk()} is false; for <code>--version</code> the version is printed here and the
 * program gets the switch back to end with. The parsed switches are handed out in command-line order by
 * {@link #getNextArgument()}; switches that only qualify another one (for example a name a
 * command needs) are taken with {@link #getDependentArguments(CmdLineArgument[])} or
 * {@link #getOptionalArgument(CmdLineArgument)} and are then not handed out again.
 */
public class CmdLineArgumentHandler {

    /**
     * One switch found on the command line, with its value.
     */
    public static class Argument {
        private final CmdLineArgument argument;
        private final String text;
        private final Object value;
        private boolean used;

        Argument(CmdLineArgument argument, String text, Object value) {
            this.argument = argument;
            this.text = text;
            this.value = value;
        }

        /** @return the switch this is an occurrence of */
        public CmdLineArgument getArgument() {
            return argument;
        }

        /** @return the value converted by the switch (a File for a FileArgument, TRUE for a flag) */
        public Object getValue() {
            return value;
        }

        /** @return the value as typed; null for a flag */
        public String getValueAsString() {
            return text;
        }

        @Override
        public String toString() {
            return argument.getSyntax() + (text == null ? "" : " = " + text);
        }
    }

    private final CmdLineArgumentSet set;
    private final List<Argument> parsed = new ArrayList<Argument>();
    private final List<String> freeArguments = new ArrayList<String>();
    private boolean allOk = true;
    private int next = 0;
    /**
     * Errors go to the System.err that was current at construction. The usage and the version go
     * to System.out.
     */
    private final PrintStream err = System.err;

    /**
     * Parses the command line.
     *
     * @param set            the switches accepted
     * @param args           the command line
     * @param usageIfNoArgs  when true and the command line is empty, the usage is printed and
     *                       nothing is to be done (for tools that do nothing without a switch)
     */
    public CmdLineArgumentHandler(CmdLineArgumentSet set, String[] args, boolean usageIfNoArgs) {
        this.set = set;
        // A null command line is treated as an empty one.
        if (args == null) {
            args = new String[0];
        }
        if (args.length == 0 && usageIfNoArgs) {
            set.printUsage(System.out);
            allOk = false;
            return;
        }
        try {
            // The first bad switch stops parsing, and no usage or version is printed after it.
            parse(args);
        } catch (IllegalArgumentException e) {
            err.println(e.getMessage());
            err.println("Use -h or --help to see the arguments.");
            allOk = false;
            return;
        }
        // Help is looked for only after a successful parse, anywhere on the line. So "-x -h" with
        // a valid -x still prints the usage.
        for (Argument a : parsed) {
            if (a.getArgument() instanceof CmdLineArgument.Help) {
                set.printUsage(System.out);
                allOk = false;
                return;
            }
        }
        // --version leaves allOk true, so the program still receives the switch from
        // getNextArgument and can end on it.
        for (Argument a : parsed) {
            if (a.getArgument() == CmdLineArgumentSet.VERSION_ARGUMENT) {
                System.out.println(Environment.getBrand() + " " + Environment.getVersionString());
                break;
            }
        }
    }

    private void parse(String[] args) {
        boolean switches = true;
        for (int i = 0; i < args.length; i++) {
            String s = args[i];
            // A lone "-" and an empty string are free arguments, as is every token after "--".
            if (!switches || s.length() < 2 || s.charAt(0) != '-') {
                addFree(s);
            } else if ("--".equals(s)) {
                switches = false;
            } else if (s.startsWith("--")) {
                String name = s.substring(2);
                String value = null;
                // The split is at the first '=', so a value may itself contain '='. "--name="
                // gives an empty value, and for a flag that is still an error.
                int eq = name.indexOf('=');
                if (eq >= 0) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                }
                CmdLineArgument spec = set.findLongForm(name);
                if (spec == null) {
                    throw new IllegalArgumentException("Unknown argument: " + s);
                }
                if (spec.takesValue()) {
                    if (value == null) {
                        // The next token is taken as the value even when it starts with '-'. The
                        // i++ skips it.
                        value = valueAfter(args, i, spec);
                        i++;
                    }
                } else if (value != null) {
                    throw new IllegalArgumentException("--" + spec.getLongForm() + " takes no value");
                }
                add(spec, value);
            } else {
                // one or more short forms after a single dash
                for (int c = 1; c < s.length(); c++) {
                    // A value switch takes the rest of the token and ends the group. For example,
                    // "-lofile" gives flag l, then o with the value "file".
                    CmdLineArgument spec = set.findShortForm(s.charAt(c));
                    if (spec == null) {
                        // When the first letter is unknown, the whole token is named. Later in a
                        // group, only that letter is named.
                        throw new IllegalArgumentException("Unknown argument: " + (c == 1 ? s : "-" + s.charAt(c)));
                    }
                    if (spec.takesValue()) {
                        String value;
                        if (c + 1 < s.length()) {
                            value = s.substring(c + 1);
                        } else {
                            value = valueAfter(args, i, spec);
                            i++;
                        }
                        add(spec, value);
                        break;
                    }
                    add(spec, null);
                }
            }
        }
    }

    private String valueAfter(String[] args, int i, CmdLineArgument spec) {
        if (i + 1 >= args.length) {
            throw new IllegalArgumentException(spec.getSyntax() + ": the " + spec.getValueName() + " is missing");
        }
        return args[i + 1];
    }

    private void add(CmdLineArgument spec, String text) {
        // check runs only on text actually given, and always before asObject converts it.
        String problem = text == null ? null : spec.check(text);
        if (problem != null) {
            throw new IllegalArgumentException(spec.getSyntax() + ": " + problem);
        }
        parsed.add(new Argument(spec, text, spec.asObject(text)));
    }

    private void addFree(String s) {
        // A set allowing 0 free arguments rejects the first free argument.
        if (freeArguments.size() >= set.getMaxFreeArguments()) {
            throw new IllegalArgumentException("Unexpected argument: " + s);
        }
        freeArguments.add(s);
    }

    /** @return false when the command line had an error, or asked for the usage */
    public boolean isAllOk() {
        return allOk;
    }

    /**
     * @return the next switch in command-line order not yet handed out or taken, or null at the
     *         end. The credential switches are left to the authentication module.
     */
    public Argument getNextArgument() {
        // next only moves forward. Occurrences already taken by getOptionalArgument are skipped.
        while (next < parsed.size()) {
            Argument a = parsed.get(next++);
            if (a.used) {
                continue;
            }
            a.used = true;
            CmdLineArgument spec = a.getArgument();
            // Credential switches are marked used but not returned. getOptionalArgument still
            // finds them through its second loop.
            if (spec == CmdLineArgumentSet.USER_ARGUMENT || spec == CmdLineArgumentSet.PASSWORD_ARGUMENT) {
                continue;
            }
            return a;
        }
        return null;
    }

    /**
     * Takes the first occurrence of the switch not yet taken, wherever it stands on the command
     * line.
     *
     * @return the occurrence, or null when the switch was not given
     */
    public Argument getOptionalArgument(CmdLineArgument spec) {
        for (Argument a : parsed) {
            if (a.getArgument() == spec && !a.used) {
                a.used = true;
                return a;
            }
        }
        // given but already handed out: still its value
        for (Argument a : parsed) {
            if (a.getArgument() == spec) {
                return a;
            }
        }
        return null;
    }

    /**
     * Takes the values of the switches another switch depends on.
     *
     * @return the value of each switch given, by switch; a switch not given has no entry
     */
    public Map<CmdLineArgument, Object> getDependentArguments(CmdLineArgument[] specs) {
        // A LinkedHashMap keeps the entries in the order of specs.
        Map<CmdLineArgument, Object> values = new LinkedHashMap<CmdLineArgument, Object>();
        for (CmdLineArgument spec : specs) {
            Argument a = getOptionalArgument(spec);
            if (a != null) {
                // The entry holds the value that the switch's getValue gives, not the text as
                // typed.
                values.put(spec, spec.getValue(a));
            }
        }
        return values;
    }
}
