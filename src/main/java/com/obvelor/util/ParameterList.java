package com.obvelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An ordered list of {@link Parameter}s (key/value pairs). It is read from and written to
 * argument strings ("key=value&amp;key2=value2"), XML and property files.
 * <p>
 * With a merge delimiter set, adding a key that is present appends the new value to the old one
 * after the delimiter, and toEncodedArgumentString writes such merged values out again as one
 * entry each. Otherwise, when duplicate keys are not allowed, adding a key that is present
 * replaces its value.
 * <p>
 * Encrypted parameters are stored under their key with the suffix "_enc" and an encrypted value;
 * reading such a key gives back the plain key and value, marked encrypted.
 */
public class ParameterList implements Iterable<Parameter>, Serializable, CloneImplemented {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ParameterList.class);

    /** The tag of each parameter in the XML written by writeXML. */
    public static final String PARAMETER_TAG = "Parameter";
    public static final String KEY_TAG = "key";
    public static final String VALUE_TAG = "value";

    /** The suffix of the key of an encrypted value. */
    public static final String ENCRYPTED_SUFFIX = "_enc";

    private static final String DEFAULT_SEPARATOR = "&";

    private ArrayList<Parameter> terms = new ArrayList<Parameter>();
    private boolean dupesAllowed = true;
    private String mergeDupesDelimiter;
    private String separator = DEFAULT_SEPARATOR;

    public ParameterList() {
    }

    public ParameterList(boolean allowDupes) {
        this.dupesAllowed = allowDupes;
    }

    /**
     * Parses an argument string "key=value&amp;key2=value2"; an entry without '=' is a single key.
     */
    public ParameterList(String args) {
        addParameters(args);
    }

    /**
     * @param mergeDupesDelimiter when not null, duplicate keys are merged into one parameter whose
     * values are joined with this delimiter
     */
    public ParameterList(String args, String mergeDupesDelimiter) {
        this(args, mergeDupesDelimiter, DEFAULT_SEPARATOR);
    }

    /**
     * @param separator the text between entries of the argument string (default "&amp;")
     */
    public ParameterList(String args, String mergeDupesDelimiter, String separator) {
        this.mergeDupesDelimiter = mergeDupesDelimiter;
        this.separator = separator == null ? DEFAULT_SEPARATOR : separator;
        addParameters(args);
    }

    /**
     * Reads the parameters held by the element, as written by writeXML or writeSimpleUnsafeXML.
     */
    public ParameterList(Element e) {
        addChildNodes(e);
    }

    public ParameterList(ParameterList pl) {
        if (pl != null) {
            dupesAllowed = pl.dupesAllowed;
            mergeDupesDelimiter = pl.mergeDupesDelimiter;
            separator = pl.separator;
            for (Parameter p : pl.terms) {
                terms.add((Parameter) p.clone());
            }
        }
    }

    // ------------------------------------------------------------------ settings

    public boolean isDupesAllowed() {
        return dupesAllowed;
    }

    public void setAllowDupes(boolean allowDupes) {
        this.dupesAllowed = allowDupes;
    }

    public String getMergeDupesDelimiter() {
        return mergeDupesDelimiter;
    }

    public void setMergeDupesDelimiter(String mergeDupesDelimiter) {
        this.mergeDupesDelimiter = mergeDupesDelimiter;
    }

    // ------------------------------------------------------------------ adding

    /**
     * Adds the parameter, following the duplicate key rules of the list.
     */
    public void addParameter(Parameter p) {
        if (p == null) {
            return;
        }
        if (mergeDupesDelimiter != null || !dupesAllowed) {
            Parameter old = getParameter(p.getKey());
            if (old != null) {
                if (mergeDupesDelimiter != null) {
                    old.setValue(StrUtil.safeString(old.getValue()) + mergeDupesDelimiter + StrUtil.safeString(p.getValue()));
                } else {
                    old.setValue(p.getValue());
                    old.setSingle(p.isSingle());
                    old.setEncrypted(p.isEncrypted());
                    if (p.getType() != null) {
                        old.setType(p.getType());
                    }
                }
                return;
            }
        }
        terms.add(p);
    }

    public void add(Parameter p) {
        addParameter(p);
    }

    /**
     * Parses an argument string and adds its entries.
     */
    public void addParameters(String args) {
        if (StrUtil.isEmpty(args)) {
            return;
        }
        int from = 0;
        while (from <= args.length()) {
            int to = args.indexOf(separator, from);
            if (to < 0) {
                to = args.length();
            }
            String entry = args.substring(from, to);
            if (entry.length() > 0) {
                int eq = entry.indexOf('=');
                if (eq < 0) {
                    addParameter(new Parameter(entry));
                } else {
                    addParameter(new Parameter(entry.substring(0, eq), entry.substring(eq + 1)));
                }
            }
            from = to + separator.length();
        }
    }

    /**
     * Sets the value of key, adding it when it is not there. Unlike addParameter this never makes
     * a duplicate.
     */
    public void put(String key, String value) {
        Parameter p = getParameter(key);
        if (p == null) {
            terms.add(new Parameter(key, value));
        } else {
            p.setValue(value);
        }
    }

    public void setParameterValue(String key, String value) {
        put(key, value);
    }

    /**
     * Adds every parameter of pl, replacing the values of keys already here.
     */
    public void addAll(ParameterList pl) {
        addAll(pl, true);
    }

    /**
     * @param replace when false, keys already in this list keep their values
     */
    public void addAll(ParameterList pl, boolean replace) {
        if (pl == null) {
            return;
        }
        for (Parameter p : new ArrayList<Parameter>(pl.terms)) {
            Parameter old = getParameter(p.getKey());
            if (old == null) {
                terms.add((Parameter) p.clone());
            } else if (replace) {
                old.setValue(p.getValue());
                old.setSingle(p.isSingle());
                old.setEncrypted(p.isEncrypted());
            }
        }
    }

    /**
     * Adds each entry of the map, keys and values as strings.
     */
    public void addAll(Map<?, ?> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
        }
    }

    /**
     * Adds the parameters held by the element. Children named Parameter are read as written by
     * writeXML; any other child element is read as &lt;key&gt;value&lt;/key&gt;.
     */
    public void addChildNodes(Element e) {
        if (e == null) {
            return;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element c = (Element) n;
            String key;
            String value;
            if (PARAMETER_TAG.equals(c.getTagName())) {
                key = XMLUtils.findChildGetItsText(c, KEY_TAG);
                value = XMLUtils.findChildGetItsText(c, VALUE_TAG);
            } else {
                key = c.getTagName();
                value = XMLUtils.getChildText(c);
            }
            if (key == null) {
                continue;
            }
            addParameter(makeParameter(key, value));
        }
    }

    /**
     * Makes the parameter for a stored key and value, decrypting an "_enc" entry.
     */
    private static Parameter makeParameter(String key, String value) {
        if (key.endsWith(ENCRYPTED_SUFFIX) && key.length() > ENCRYPTED_SUFFIX.length()) {
            String plainKey = key.substring(0, key.length() - ENCRYPTED_SUFFIX.length());
            try {
                Parameter p = new Parameter(plainKey, StrUtil.isEmpty(value) ? value : AESCrypto.decrypt(value));
                p.setEncrypted(true);
                return p;
            } catch (Exception ex) {
                logger.error("Unable to decrypt the value of " + key + ": " + ex.getMessage(), ex);
            }
        }
        return value == null ? new Parameter(key) : new Parameter(key, value);
    }

    // ------------------------------------------------------------------ reading

    public int size() {
        return terms.size();
    }

    public Parameter get(int i) {
        return terms.get(i);
    }

    /**
     * @return the value of the key, or null
     */
    public String get(String key) {
        return getParameterValue(key);
    }

    /**
     * @return the first parameter with the key, or null
     */
    public Parameter getParameter(String key) {
        for (Parameter p : terms) {
            if (StrUtil.safeEquals(p.getKey(), key)) {
                return p;
            }
        }
        return null;
    }

    /**
     * @return the value of the first parameter with the key, or null
     */
    public String getParameterValue(String key) {
        Parameter p = getParameter(key);
        return p == null ? null : p.getValue();
    }

    /**
     * @return the first parameter with the key of p, or null
     */
    public Parameter getMatchingParameter(Parameter p) {
        return p == null ? null : getParameter(p.getKey());
    }

    public String[] getValueArray() {
        String[] values = new String[terms.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = terms.get(i).getValue();
        }
        return values;
    }

    /**
     * @return the first parameter with the value, or null
     */
    public Parameter getParameterByValue(String value) {
        for (Parameter p : terms) {
            if (StrUtil.safeEquals(p.getValue(), value)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String key) {
        return getParameter(key) != null;
    }

    /**
     * @return true when a parameter with the key of p is here
     */
    public boolean hasMatchingParameter(Parameter p) {
        return getMatchingParameter(p) != null;
    }

    /**
     * @param trim when true, keys are compared without their surrounding whitespace
     * @return true when a key appears more than once
     */
    public boolean hasDupeKey(boolean trim) {
        List<String> seen = new ArrayList<String>();
        for (Parameter p : terms) {
            String k = p.getKey() == null ? null : (trim ? p.getKey().trim() : p.getKey());
            if (seen.contains(k)) {
                return true;
            }
            seen.add(k);
        }
        return false;
    }

    public String[] getKeyArray() {
        String[] keys = new String[terms.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = terms.get(i).getKey();
        }
        return keys;
    }

    /**
     * @return the keys mapped to their values, in list order; a later duplicate replaces an
     * earlier one
     */
    public Map<String, Object> getAllKeyValuePairs() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Parameter p : terms) {
            map.put(p.getKey(), p.getValue());
        }
        return map;
    }

    public Enumeration<Parameter> terms() {
        return Collections.enumeration(new ArrayList<Parameter>(terms));
    }

    public Iterator<Parameter> iterator() {
        return terms.iterator();
    }

    // ------------------------------------------------------------------ changing

    /**
     * Removes every parameter with the key.
     *
     * @return true when one was removed
     */
    public boolean removeParameter(String key) {
        boolean removed = false;
        for (Iterator<Parameter> it = terms.iterator(); it.hasNext();) {
            if (StrUtil.safeEquals(it.next().getKey(), key)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public Parameter remove(int i) {
        return terms.remove(i);
    }

    public void clear() {
        terms.clear();
    }

    public void removeAllParameters() {
        terms.clear();
    }

    public void sortOnKeys() {
        Collections.sort(terms, new Comparator<Parameter>() {
            public int compare(Parameter a, Parameter b) {
                return StrUtil.safeString(a.getKey()).compareTo(StrUtil.safeString(b.getKey()));
            }
        });
    }

    public void sortOnValues() {
        Collections.sort(terms, new Comparator<Parameter>() {
            public int compare(Parameter a, Parameter b) {
                return StrUtil.safeString(a.getValue()).compareTo(StrUtil.safeString(b.getValue()));
            }
        });
    }

    /**
     * Replaces each character outside ASCII in the keys and values with its \\uXXXX escape.
     */
    public void encodeParamsToUnicode() {
        for (Parameter p : terms) {
            p.setKey(toUnicodeEscapes(p.getKey()));
            if (p.getValue() != null) {
                p.setValue(toUnicodeEscapes(p.getValue()));
            }
        }
    }

    /**
     * Reverses encodeParamsToUnicode.
     */
    public void decodeParamsFromUnicode() {
        for (Parameter p : terms) {
            p.setKey(fromUnicodeEscapes(p.getKey()));
            if (p.getValue() != null) {
                p.setValue(fromUnicodeEscapes(p.getValue()));
            }
        }
    }

    static String toUnicodeEscapes(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String fromUnicodeEscapes(String s) {
        if (s == null || s.indexOf("\\u") < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 6;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Swaps the parameter at i with the one before it.
     *
     * @return false when it is already first
     */
    public boolean moveUp(int i) {
        if (i <= 0 || i >= terms.size()) {
            return false;
        }
        Collections.swap(terms, i, i - 1);
        return true;
    }

    /**
     * Swaps the parameter at i with the one after it.
     *
     * @return false when it is already last
     */
    public boolean moveDown(int i) {
        if (i < 0 || i >= terms.size() - 1) {
            return false;
        }
        Collections.swap(terms, i, i + 1);
        return true;
    }

    // ------------------------------------------------------------------ writing

    /**
     * @return "key=value&amp;key2=value2", joined with the list's separator
     */
    public String toArgumentString() {
        StringBuilder sb = new StringBuilder();
        for (Parameter p : terms) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(p.toString());
        }
        return sb.toString();
    }

    /**
     * @return the argument string with each merged value (see setMergeDupesDelimiter) written as
     * an entry of its own: "key=v1&amp;key=v2"
     */
    public String toEncodedArgumentString() {
        StringBuilder sb = new StringBuilder();
        for (Parameter p : terms) {
            if (p.isSingle() || p.getValue() == null || StrUtil.isEmpty(mergeDupesDelimiter)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(p.toString());
                continue;
            }
            String value = p.getValue();
            int from = 0;
            while (true) {
                int to = value.indexOf(mergeDupesDelimiter, from);
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(StrUtil.safeString(p.getKey())).append('=')
                        .append(to < 0 ? value.substring(from) : value.substring(from, to));
                if (to < 0) {
                    break;
                }
                from = to + mergeDupesDelimiter.length();
            }
        }
        return sb.toString();
    }

    private String storedKey(Parameter p) {
        return storedKey(p, true);
    }

    private String storedKey(Parameter p, boolean encrypt) {
        return encrypt && p.isEncrypted() ? p.getKey() + ENCRYPTED_SUFFIX : p.getKey();
    }

    private String storedValue(Parameter p) {
        return storedValue(p, true);
    }

    private String storedValue(Parameter p, boolean encrypt) {
        if (encrypt && p.isEncrypted() && !StrUtil.isEmpty(p.getValue())) {
            try {
                return AESCrypto.encrypt(p.getValue());
            } catch (Exception e) {
                throw new IllegalStateException("Unable to encrypt the value of " + p.getKey(), e);
            }
        }
        return p.getValue();
    }

    public void writeXML(PrintWriter pw) {
        writeXML(pw, 0);
    }

    /**
     * Writes each parameter as &lt;Parameter&gt;&lt;key/&gt;&lt;value/&gt;&lt;/Parameter&gt;,
     * indented; encrypted values are written encrypted.
     */
    public void writeXML(PrintWriter pw, int indent) {
        writeXML(pw, indent, true, false);
    }

    public void writeXML(PrintWriter pw, int indent, boolean encrypt) {
        writeXML(pw, indent, encrypt, false);
    }

    /**
     * @param encrypt     when true, encrypted parameters are written encrypted under "key_enc";
     *                    when false, every value is written as it is
     * @param usesUnicode when true, characters outside ASCII are written as \\uXXXX escapes,
     *                    which decodeParamsFromUnicode reads back
     */
    public void writeXML(PrintWriter pw, int indent, boolean encrypt, boolean usesUnicode) {
        for (Parameter p : terms) {
            if (p.getKey() == null) {
                continue;
            }
            XMLUtils.streamIndent(pw, indent);
            XMLUtils.streamOpenTag(pw, PARAMETER_TAG);
            XMLUtils.streamIndent(pw, indent + 4);
            String key = storedKey(p, encrypt);
            XMLUtils.streamTagAndChild(pw, KEY_TAG, usesUnicode ? toUnicodeEscapes(key) : key);
            String value = storedValue(p, encrypt);
            if (usesUnicode && value != null) {
                value = toUnicodeEscapes(value);
            }
            if (value != null) {
                XMLUtils.streamIndent(pw, indent + 4);
                XMLUtils.streamTagAndChild(pw, VALUE_TAG, value);
            }
            XMLUtils.streamIndent(pw, indent);
            XMLUtils.streamCloseTag(pw, PARAMETER_TAG);
        }
    }

    /**
     * Writes each parameter as &lt;key&gt;value&lt;/key&gt;. The keys are not checked, so they
     * must be valid XML names.
     */
    public void writeSimpleUnsafeXML(PrintWriter pw, int indent) {
        for (Parameter p : terms) {
            if (p.getKey() == null) {
                continue;
            }
            XMLUtils.streamIndent(pw, indent);
            String value = storedValue(p);
            XMLUtils.streamTagAndChild(pw, storedKey(p), value == null ? "" : value);
        }
    }

    /**
     * Writes the parameters as a properties file, the values in plain text.
     */
    public void writePropertyFile(PrintWriter pw) {
        for (Parameter p : terms) {
            if (p.getKey() == null) {
                continue;
            }
            pw.print(escapeProp(p.getKey(), true));
            pw.print('=');
            pw.println(escapeProp(StrUtil.safeString(p.getValue()), false));
        }
        pw.flush();
    }

    /**
     * Writes the parameters as a properties file (UTF-8), encrypted ones as "key_enc" with their
     * value encrypted. The stream is flushed, not closed; a write error shows in the stream's
     * next use, as with a PrintStream.
     */
    public void writeEncryptedPropsFile(OutputStream out) {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, java.nio.charset.StandardCharsets.UTF_8));
        for (Parameter p : terms) {
            if (p.getKey() == null) {
                continue;
            }
            pw.print(escapeProp(storedKey(p), true));
            pw.print('=');
            pw.println(escapeProp(StrUtil.safeString(storedValue(p)), false));
        }
        pw.flush();
        if (pw.checkError()) {
            logger.error("Unable to write the properties file");
        }
    }

    /**
     * Reads a properties file (UTF-8) in file order, decrypting "key_enc" entries.
     */
    public void readEncryptedPropertyFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            readEncryptedPropertyFile(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads a properties file as written by writePropertyFile or writeEncryptedPropsFile.
     */
    public void readPropertyFile(String fileName) throws IOException {
        readEncryptedPropertyFile(new File(fileName));
    }

    public void readPropertyStream(InputStream in) throws IOException {
        readEncryptedPropertyFile(in);
    }

    public void readEncryptedPropertyFile(String fileName) throws IOException {
        readEncryptedPropertyFile(new File(fileName));
    }

    public void readEncryptedPropertyFile(InputStream in) throws IOException {
        final List<String[]> entries = new ArrayList<String[]>();
        Properties props = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Object put(Object key, Object value) {
                entries.add(new String[] { (String) key, (String) value });
                return super.put(key, value);
            }
        };
        props.load(new java.io.InputStreamReader(in, "UTF-8"));
        for (String[] kv : entries) {
            addParameter(makeParameter(kv[0], kv[1]));
        }
    }

    private static String escapeProp(String s, boolean isKey) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '=':
                case ':':
                case '#':
                case '!':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case ' ':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                default:
                    if (c > 0x7e || c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ Object

    /**
     * A deep copy: the parameters are copied too.
     */
    @Override
    public Object clone() {
        return new ParameterList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParameterList)) {
            return false;
        }
        return terms.equals(((ParameterList) o).terms);
    }

    @Override
    public int hashCode() {
        return terms.hashCode();
    }

    /**
     * @return the argument string
     */
    @Override
    public String toString() {
        return toArgumentString();
    }
}
