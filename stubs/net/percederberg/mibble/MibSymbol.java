/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

/** A named symbol of a MIB. */
public class MibSymbol {
    private final String name;

    MibSymbol(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
