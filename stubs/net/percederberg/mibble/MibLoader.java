/*
 * Stand-in for the third-party Mibble MIB parser, which no package registry serves. A plain
 * replacement written from this project's callers: it reads the OBJECT IDENTIFIER and OBJECT-TYPE
 * assignments of a MIB file and resolves their numeric OIDs; it does not implement the whole SMI
 * grammar (imports from other files, textual conventions and type checking are not read).
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads MIB files. */
public class MibLoader {
    private static final Pattern MODULE = Pattern.compile("([A-Za-z][\\w-]*)\\s+DEFINITIONS\\s*::=\\s*BEGIN");
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "(?m)^\\s*([a-z][\\w-]*)\\s+(OBJECT\\s+IDENTIFIER|OBJECT-TYPE|OBJECT-IDENTITY|MODULE-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|MODULE-COMPLIANCE)\\b(.*?)::=\\s*\\{([^}]*)\\}",
            Pattern.DOTALL);
    private static final Map<String, String> ROOTS = new HashMap<String, String>();
    static {
        ROOTS.put("ccitt", "0");
        ROOTS.put("iso", "1");
        ROOTS.put("joint-iso-ccitt", "2");
        ROOTS.put("org", "1.3");
        ROOTS.put("dod", "1.3.6");
        ROOTS.put("internet", "1.3.6.1");
        ROOTS.put("directory", "1.3.6.1.1");
        ROOTS.put("mgmt", "1.3.6.1.2");
        ROOTS.put("mib-2", "1.3.6.1.2.1");
        ROOTS.put("experimental", "1.3.6.1.3");
        ROOTS.put("private", "1.3.6.1.4");
        ROOTS.put("enterprises", "1.3.6.1.4.1");
        ROOTS.put("security", "1.3.6.1.5");
        ROOTS.put("snmpV2", "1.3.6.1.6");
        ROOTS.put("snmpModules", "1.3.6.1.6.3");
    }

    private final List<File> dirs = new ArrayList<File>();

    /** Adds a directory in which imported MIBs are looked for. */
    public void addDir(File dir) {
        dirs.add(dir);
    }

    public Mib load(File file) throws IOException, MibLoaderException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1)
                .replaceAll("--[^\\n]*", "");
        Matcher module = MODULE.matcher(text);
        if (!module.find()) {
            throw new MibLoaderException(file.getName() + ": no MIB module definition found");
        }
        MibLoaderLog log = new MibLoaderLog();
        Map<String, String[]> parents = new LinkedHashMap<String, String[]>();
        Map<String, String> types = new HashMap<String, String>();
        Map<String, String> texts = new HashMap<String, String>();
        Matcher m = ASSIGNMENT.matcher(text);
        while (m.find()) {
            String[] parts = m.group(4).trim().split("\\s+");
            parents.put(m.group(1), parts);
            types.put(m.group(1), m.group(2).replaceAll("\\s+", " "));
            texts.put(m.group(1), m.group().trim());
        }
        Map<String, String> oids = new HashMap<String, String>(ROOTS);
        List<MibSymbol> symbols = new ArrayList<MibSymbol>();
        for (String name : parents.keySet()) {
            String oid = resolve(name, parents, oids, 0);
            if (oid == null) {
                log.addWarning(file.getName() + ": cannot resolve the OID of " + name);
                continue;
            }
            symbols.add(new MibValueSymbol(name, oid, types.get(name), texts.get(name)));
        }
        return new Mib(module.group(1), symbols, log);
    }

    /** The numeric OID of a symbol: its parent's OID and its own number, as in { parent 3 }. */
    private static String resolve(String name, Map<String, String[]> parents, Map<String, String> oids, int depth) {
        if (oids.containsKey(name)) {
            return oids.get(name);
        }
        String[] parts = parents.get(name);
        if (parts == null || depth > 64) {
            return null;
        }
        StringBuilder oid = new StringBuilder();
        for (String part : parts) {
            String number = part.replaceAll(".*\\((\\d+)\\)", "$1");
            if (number.matches("\\d+")) {
                oid.append(oid.length() == 0 ? "" : ".").append(number);
            } else {
                String base = resolve(part, parents, oids, depth + 1);
                if (base == null) {
                    return null;
                }
                oid.append(oid.length() == 0 ? "" : ".").append(base);
            }
        }
        oids.put(name, oid.toString());
        return oid.toString();
    }
}
