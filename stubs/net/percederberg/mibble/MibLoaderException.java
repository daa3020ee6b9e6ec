/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

/** A MIB file that could not be loaded. */
public class MibLoaderException extends Exception {
    public MibLoaderException(String message) {
        super(message);
    }
}
