/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A loaded MIB module: its symbols in file order, and the loader's log. */
public class Mib {
    private final String name;
    private final List<MibSymbol> symbols;
    private final MibLoaderLog log;

    Mib(String name, List<MibSymbol> symbols, MibLoaderLog log) {
        this.name = name;
        this.symbols = symbols;
        this.log = log;
    }

    public String getName() {
        return name;
    }

    public Collection getAllSymbols() {
        return Collections.unmodifiableList(symbols);
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
