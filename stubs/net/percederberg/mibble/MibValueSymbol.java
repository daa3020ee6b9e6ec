/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

/** A MIB symbol with a value: here the numeric object identifier of an object. */
public class MibValueSymbol extends MibSymbol {
    private final Object value;
    private final Object type;
    private final String text;

    MibValueSymbol(String name, String oid, String type, String text) {
        super(name);
        this.value = oid;
        this.type = type;
        this.text = text;
    }

    /** The value; its text is the numeric OID. */
    public Object getValue() {
        // A String, not Mibble's MibValue.
        return value;
    }

    /** The declared type (OBJECT IDENTIFIER, OBJECT-TYPE, ...). */
    public Object getType() {
        // Also a String, not MibType.
        return type;
    }

    /** The symbol's definition as written in the MIB. */
    public String toString() {
        return text;
    }
}
