package com.obvelor.util.copybook;

import com.obvelor.util.copybook.beans.mapping.PayloadMapping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns payloads laid out by COBOL copybooks into XML and back. The XML has a <code>copybook</code>
 * root with an element per data item, named after it (a name starting with a digit gets a leading
 * '_'); a group holds the elements of its items, an item that occurs several times gives as many
 * elements. Text and zoned decimal items are read and written in the encoding set; numbers are
 * written in plain decimal notation. REDEFINES entries are left out: their bytes belong to the
 * item they redefine.
 */
public final class PayloadProcessor {

    private static final PayloadProcessor INSTANCE = new PayloadProcessor();

    private static final String ROOT = "copybook";
    private static final String POSITIVE_OVERPUNCH = "{ABCDEFGHI";
    private static final String NEGATIVE_OVERPUNCH = "}JKLMNOPQR";
    private static final String NEGATIVE_OVERPUNCH_ASCII = "pqrstuvwxy";

    private volatile Charset charset = Charset.forName("UTF-8");
    private volatile long copybookDefCacheTTLMillis = 86400L * 1000L;

    private PayloadProcessor() {
    }

    public static PayloadProcessor getInstance() {
        return INSTANCE;
    }

    public void setEncoding(String encoding) {
        this.charset = Charset.forName(encoding);
    }

    /** @param seconds how long a parsed copybook definition is kept */
    public void setCopybookDefCacheTTL(int seconds) {
        this.copybookDefCacheTTLMillis = seconds * 1000L;
    }

    /**
     * @return the payload as XML
     * @throws IOException when a copybook can't be read or the payload is shorter than its layout
     */
    public String rawPayloadToXML(byte[] payload, PayloadMapping mapping) throws Exception {
        StringBuilder xml = new StringBuilder();
        xml.append('<').append(ROOT).append(">\n");
        Reading r = new Reading(payload, charset);
        for (String file : mapping.getCopybookDefinitionFiles()) {
            r.readItems(CachingCopybookParser.parse(file, copybookDefCacheTTLMillis), xml, 1);
        }
        xml.append("</").append(ROOT).append(">\n");
        return xml.toString();
    }

    /**
     * @return the payload the XML describes
     */
    public byte[] XMLToRawPayload(String xml, PayloadMapping mapping) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        org.w3c.dom.Document doc = dbf.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        Writing w = new Writing(charset);
        List<Element> elements = childElements(doc.getDocumentElement());
        int[] next = { 0 };
        for (String file : mapping.getCopybookDefinitionFiles()) {
            w.writeItems(CachingCopybookParser.parse(file, copybookDefCacheTTLMillis), elements, next);
        }
        return w.out.toByteArray();
    }

    private static String xmlName(String cobolName) {
        String n = cobolName.replaceAll("[^A-Za-z0-9_.-]", "_");
        return Character.isLetter(n.charAt(0)) || n.charAt(0) == '_' ? n : "_" + n;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    private static boolean isEbcdic(Charset cs) {
        byte[] zero = "0".getBytes(cs);
        return zero.length == 1 && zero[0] == (byte) 0xF0;
    }

    /** bytes to XML */
    private static final class Reading {
        private final byte[] b;
        private final Charset cs;
        private int pos;
        private final Map<String, BigDecimal> numbers = new HashMap<String, BigDecimal>();

        Reading(byte[] b, Charset cs) {
            this.b = b;
            this.cs = cs;
        }

        void readItems(List<CopybookItem> items, StringBuilder xml, int depth) throws IOException {
            for (CopybookItem item : items) {
                if (item.redefines != null) {
                    continue;
                }
                int count = item.occurs;
                if (item.dependingOn != null) {
                    BigDecimal n = numbers.get(item.dependingOn.toUpperCase());
                    if (n != null) {
                        count = Math.min(count, n.intValue());
                    }
                }
                String tag = xmlName(item.name);
                for (int k = 0; k < count; k++) {
                    indent(xml, depth);
                    xml.append('<').append(tag).append('>');
                    if (item.isGroup()) {
                        xml.append('\n');
                        readItems(item.children, xml, depth + 1);
                        indent(xml, depth);
                    } else {
                        escape(xml, readValue(item));
                    }
                    xml.append("</").append(tag).append(">\n");
                }
            }
        }

        private static void indent(StringBuilder xml, int depth) {
            for (int i = 0; i < depth; i++) {
                xml.append("  ");
            }
        }

        /**
         * XML text; a carriage return is written as a character reference, the other control
         * characters, which XML can't hold, are left out
         */
        private static void escape(StringBuilder xml, String s) {
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<': xml.append("&lt;"); break;
                    case '>': xml.append("&gt;"); break;
                    case '&': xml.append("&amp;"); break;
                    case '\r': xml.append("&#13;"); break;
                    default:
                        if (c >= 0x20 || c == '\t' || c == '\n') {
                            xml.append(c);
                        }
                }
            }
        }

        private String readValue(CopybookItem item) throws IOException {
            int len = item.length();
            if (pos + len > b.length) {
                throw new IOException("The payload ends at byte " + b.length + ", inside " + item.name);
            }
            byte[] f = new byte[len];
            System.arraycopy(b, pos, f, 0, len);
            pos += len;
            BigDecimal number = null;
            String text;
            switch (item.usage) {
                case FLOAT:
                    text = String.valueOf(ByteBuffer.wrap(f).getFloat());
                    break;
                case DOUBLE:
                    text = String.valueOf(ByteBuffer.wrap(f).getDouble());
                    break;
                case BINARY: {
                    BigInteger v = item.signed ? new BigInteger(f) : new BigInteger(1, f);
                    number = new BigDecimal(v, item.scale);
                    text = number.toPlainString();
                    break;
                }
                case PACKED: {
                    StringBuilder digits = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        digits.append((f[i] >> 4) & 0x0F);
                        if (i < len - 1) {
                            digits.append(f[i] & 0x0F);
                        }
                    }
                    int sign = f[len - 1] & 0x0F;
                    BigInteger v = new BigInteger(digits.toString());
                    number = new BigDecimal(sign == 0x0D || sign == 0x0B ? v.negate() : v, item.scale);
                    text = number.toPlainString();
                    break;
                }
                default:
                    text = new String(f, cs);
                    if (item.numeric) {
                        number = zoned(item, text);
                    }
                    text = number != null ? number.toPlainString() : stripTrailingBlanks(text);
            }
            if (number != null) {
                numbers.put(item.name.toUpperCase(), number);
            }
            return text;
        }

        /** @return the value of a zoned decimal, or null when the text is not one */
        private static BigDecimal zoned(CopybookItem item, String s) {
            boolean negative = false;
            if (item.signed && item.signSeparate) {
                char sign = item.signLeading ? s.charAt(0) : s.charAt(s.length() - 1);
                if (sign != '+' && sign != '-') {
                    return null;
                }
                negative = sign == '-';
                s = item.signLeading ? s.substring(1) : s.substring(0, s.length() - 1);
            } else if (item.signed && s.length() > 0) {
                int at = item.signLeading ? 0 : s.length() - 1;
                char c = s.charAt(at);
                int d;
                if ((d = POSITIVE_OVERPUNCH.indexOf(c)) >= 0) {
                    // positive
                } else if ((d = NEGATIVE_OVERPUNCH.indexOf(c)) >= 0 || (d = NEGATIVE_OVERPUNCH_ASCII.indexOf(c)) >= 0) {
                    negative = true;
                } else {
                    d = c - '0';
                }
                if (d < 0 || d > 9) {
                    return null;
                }
                s = s.substring(0, at) + (char) ('0' + d) + s.substring(at + 1);
            }
            if (!s.matches("[0-9]+")) {
                return null;
            }
            BigInteger v = new BigInteger(s);
            return new BigDecimal(negative ? v.negate() : v, item.scale);
        }

        private static String stripTrailingBlanks(String s) {
            int end = s.length();
            while (end > 0 && s.charAt(end - 1) == ' ') {
                end--;
            }
            return s.substring(0, end);
        }
    }

    /** XML to bytes */
    private static final class Writing {
        private final Charset cs;
        private final boolean ebcdic;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Writing(Charset cs) {
            this.cs = cs;
            this.ebcdic = isEbcdic(cs);
        }

        void writeItems(List<CopybookItem> items, List<Element> elements, int[] next) throws IOException {
            for (CopybookItem item : items) {
                if (item.redefines != null) {
                    continue;
                }
                String name = xmlName(item.name);
                int written = 0;
                while (written < item.occurs && next[0] < elements.size()
                        && elements.get(next[0]).getTagName().equals(name)) {
                    Element e = elements.get(next[0]++);
                    if (item.isGroup()) {
                        writeItems(item.children, childElements(e), new int[] { 0 });
                    } else {
                        out.write(value(item, e.getTextContent()));
                    }
                    written++;
                }
                if (item.dependingOn == null) {
                    // occurrences the XML leaves out are written blank
                    for (; written < item.occurs; written++) {
                        blank(item);
                    }
                }
            }
        }

        private void blank(CopybookItem item) throws IOException {
            if (item.isGroup()) {
                writeItems(item.children, new ArrayList<Element>(), new int[] { 0 });
            } else {
                out.write(value(item, ""));
            }
        }

        private byte[] value(CopybookItem item, String text) {
            int len = item.length();
            BigDecimal number = null;
            if (item.usage != CopybookItem.Usage.DISPLAY || item.numeric) {
                try {
                    number = new BigDecimal(text.trim().length() == 0 ? "0" : text.trim());
                } catch (NumberFormatException e) {
                    if (item.usage != CopybookItem.Usage.DISPLAY) {
                        throw new IllegalArgumentException(item.name + ": '" + text + "' is not a number");
                    }
                }
            }
            switch (item.usage) {
                case FLOAT:
                    return ByteBuffer.allocate(4).putFloat(number.floatValue()).array();
                case DOUBLE:
                    return ByteBuffer.allocate(8).putDouble(number.doubleValue()).array();
                case BINARY: {
                    byte[] v = unscaled(item, number).toByteArray();
                    byte[] f = new byte[len];
                    byte fill = (byte) (number.signum() < 0 ? 0xFF : 0x00);
                    for (int i = 0; i < len; i++) {
                        int src = v.length - len + i;
                        f[i] = src >= 0 ? v[src] : fill;
                    }
                    return f;
                }
                case PACKED: {
                    String digits = digits(unscaled(item, number).abs(), len * 2 - 1);
                    byte[] f = new byte[len];
                    int sign = !item.signed ? 0x0F : number.signum() < 0 ? 0x0D : 0x0C;
                    for (int i = 0; i < len; i++) {
                        int hi = digits.charAt(2 * i) - '0';
                        int lo = i < len - 1 ? digits.charAt(2 * i + 1) - '0' : sign;
                        f[i] = (byte) ((hi << 4) | lo);
                    }
                    return f;
                }
                default:
                    if (number != null) {
                        return zoned(item, number);
                    }
                    return text(text, len);
            }
        }

        private static BigInteger unscaled(CopybookItem item, BigDecimal number) {
            return number.setScale(item.scale, RoundingMode.HALF_UP).unscaledValue();
        }

        /** the last n digits of the value, zeros in front */
        private static String digits(BigInteger v, int n) {
            String s = v.toString();
            if (s.length() > n) {
                return s.substring(s.length() - n);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = s.length(); i < n; i++) {
                sb.append('0');
            }
            return sb.append(s).toString();
        }

        private byte[] zoned(CopybookItem item, BigDecimal number) {
            BigInteger v = unscaled(item, number);
            boolean negative = v.signum() < 0;
            StringBuilder s = new StringBuilder(digits(v.abs(), item.digits));
            if (item.signed && item.signSeparate) {
                if (item.signLeading) {
                    s.insert(0, negative ? '-' : '+');
                } else {
                    s.append(negative ? '-' : '+');
                }
            } else if (item.signed && s.length() > 0) {
                int at = item.signLeading ? 0 : s.length() - 1;
                int d = s.charAt(at) - '0';
                if (negative) {
                    s.setCharAt(at, NEGATIVE_OVERPUNCH.charAt(d));
                } else if (ebcdic) {
                    s.setCharAt(at, POSITIVE_OVERPUNCH.charAt(d));
                }
            }
            return text(s.toString(), item.length());
        }

        /** the text in the encoding, cut or padded with blanks to the length */
        private byte[] text(String text, int len) {
            byte[] t = text.getBytes(cs);
            byte[] blank = " ".getBytes(cs);
            byte[] f = new byte[len];
            for (int i = 0; i < len; i++) {
                f[i] = i < t.length ? t[i] : blank[(i - t.length) % blank.length];
            }
            return f;
        }
    }
}
