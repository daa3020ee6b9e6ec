package com.obvelor.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The switches a command-line program accepts, and its usage text. Besides the program's own
 * switches every set accepts <code>--version</code> and the credentials the authentication module
 * reads from the command line (<code>-u/--user</code>, <code>-p/--password</code>).
 */
public class CmdLineArgumentSet {

    /** <code>--version</code>: programs exit when they get it back from the handler. */
    public static final CmdLineArgument VERSION_ARGUMENT =
            new FlagArgument(CmdLineArgument.NO_SHORT_FORM, "version", "Show the version and exit.");

    /** The user name, read by the authentication module. */
    public static final CmdLineArgument USER_ARGUMENT =
            new StringArgument('u', "user", "user-name", "The user to log in as.");

    /** The password, read by the authentication module. */
    public static final CmdLineArgument PASSWORD_ARGUMENT =
            new StringArgument('p', "password", "password", "The password of the user.");

    /** Given to {@link #addUsage(String[])}: the list of switches goes at this point of the usage. */
    public static final String[] ALL_ARGUMENTS = new String[0];

    private final int maxFreeArguments;
    private final List<CmdLineArgument> arguments = new ArrayList<CmdLineArgument>();
    private final List<String[]> usage = new ArrayList<String[]>();

    /**
     * A set that takes no arguments other than switches.
     */
    public CmdLineArgumentSet(CmdLineArgument[] arguments) {
        this(0, arguments);
    }

    /**
     * @param maxFreeArguments how many arguments that are not switches (or values of switches) may
     *                         be given; the program reads those from the raw command line itself
     */
    public CmdLineArgumentSet(int maxFreeArguments, CmdLineArgument[] arguments) {
        this.maxFreeArguments = maxFreeArguments;
        // The program's own switches come first, so when one shares a short or long form with a
        // built-in switch, the find methods return the program's switch.
        this.arguments.addAll(Arrays.asList(arguments));
        // The built-in switches are added to every set, after the given ones, and so are listed
        // last in the usage.
        this.arguments.add(VERSION_ARGUMENT);
        this.arguments.add(USER_ARGUMENT);
        this.arguments.add(PASSWORD_ARGUMENT);
    }

    public int getMaxFreeArguments() {
        return maxFreeArguments;
    }

    public List<CmdLineArgument> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    /**
     * Adds lines to the usage text, in order; {@link #ALL_ARGUMENTS} adds the list of switches.
     */
    public void addUsage(String[] lines) {
        // A null array adds nothing.
        if (lines != null) {
            usage.add(lines);
        }
    }

    /** @return the first switch with the short form, or null */
    public CmdLineArgument findShortForm(char c) {
        for (CmdLineArgument a : arguments) {
            // A switch without a short form never matches, even when c equals the NO_SHORT_FORM
            // value.
            if (a.getShortForm() != CmdLineArgument.NO_SHORT_FORM && a.getShortForm() == c) {
                return a;
            }
        }
        return null;
    }

    /** @return the switch with the long form (an exact match first, then ignoring case), or null */
    public CmdLineArgument findLongForm(String name) {
        for (CmdLineArgument a : arguments) {
            // An exact match is tried over the whole list first, so a switch that differs only in
            // case from an earlier one is still found by its exact name.
            if (a.getLongForm().equals(name)) {
                return a;
            }
        }
        // Only reached when no long form matches exactly.
        for (CmdLineArgument a : arguments) {
            if (a.getLongForm().equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Prints the usage: the lines added, with the switches where {@link #ALL_ARGUMENTS} was added,
     * or after the lines when it never was.
     */
    public void printUsage(PrintStream out) {
        boolean listed = false;
        for (String[] lines : usage) {
            // This is an identity test. Only the ALL_ARGUMENTS array itself places the list;
            // another empty array prints nothing. Adding ALL_ARGUMENTS twice prints the list
            // twice.
            if (lines == ALL_ARGUMENTS) {
                printArguments(out);
                listed = true;
            } else {
                for (String line : lines) {
                    out.println(line);
                }
            }
        }
        // When ALL_ARGUMENTS was never added, the list goes after all the lines.
        if (!listed) {
            printArguments(out);
        }
    }

    private void printArguments(PrintStream out) {
        // The help column lines up on the longest syntax. With syntaxes of 10 and 14 characters
        // the width is 14, and every line is padded to 18: two spaces of indent, then at least two
        // spaces before the help.
        int width = 0;
        for (CmdLineArgument a : arguments) {
            width = Math.max(width, a.getSyntax().length());
        }
        for (CmdLineArgument a : arguments) {
            StringBuilder sb = new StringBuilder("  ").append(a.getSyntax());
            while (sb.length() < width + 4) {
                sb.append(' ');
            }
            // A switch without help prints its syntax and the padding only.
            if (a.getHelp() != null) {
                sb.append(a.getHelp());
            }
            out.println(sb);
        }
    }
}
