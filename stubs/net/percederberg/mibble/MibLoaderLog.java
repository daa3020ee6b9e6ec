/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** The errors and warnings met while loading a MIB. */
public class MibLoaderLog {
    private final List<String> errors = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    void addWarning(String message) {
        warnings.add(message);
    }

    /**
     * Always zero; nothing adds errors here, unlike Mibble.
     */
    public int errorCount() {
        return errors.size();
    }

    public int warningCount() {
        return warnings.size();
    }

    public void printTo(PrintWriter out) {
        for (String e : errors) {
            out.println("Error: " + e);
        }
        for (String w : warnings) {
            out.println("Warning: " + w);
        }
        out.flush();
    }
}
