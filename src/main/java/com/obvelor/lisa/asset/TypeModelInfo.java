package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Abstract base for Info objects in type models (such as assets, operations, payloads).
 *
 * @param <E> the class of {@link TypeModelClassEntry}
 */
public abstract class TypeModelInfo<E extends TypeModelClassEntry<?>> {

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_HASHCODE = "hashcode";

    private int hashcode;
    private String type;

    private E entry;

    /**
     * empty constructor
     */
    protected TypeModelInfo() {
    }

    /**
     * @param type the specific type of this info
     */
    protected TypeModelInfo(String type) {
        this.type = type;
    }

    /**
     * Clone the base.
     *
     * @param info the model to clone
     */
    protected TypeModelInfo(TypeModelInfo<E> info) {
        this.type = info.getType();
        this.hashcode = info.getHashcode();
        this.entry = info.getEntry();
    }

    /**
     * @return the hashcode
     */
    public int getHashcode() {
        return hashcode;
    }

    /**
     * @param hashcode the hashcode to set
     */
    public void setHashcode(int hashcode) {
        this.hashcode = hashcode;
    }

    /**
     * @return the specific type of this info
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the specific type of this info
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the related {@link TypeModelClassEntry}
     */
    public E getEntry() {
        return entry;
    }

    /**
     * @param entry the {@link TypeModelClassEntry} to set
     */
    public void setEntry(E entry) {
        this.entry = entry;
    }

    /**
     * @return the XML tag associated with the info in xml form
     */
    protected abstract String getTag();

    /**
     * Read info data from an xml {@link Element}.
     *
     * @param element the xml {@link Element} with the data
     * @throws LisaException if an error occurs
     */
    protected abstract void readInnerFromXml(Element element) throws LisaException;

    /**
     * Write this into the xml details.
     *
     * @param out the {@link PrintWriter} for output
     */
    protected abstract void writeInnerToXml(PrintWriter out);

    /**
     * Loads this info from an XML element.
     *
     * @param parent the parent {@link Element} to parse from
     * @return true if could be restored/loaded
     * @throws LisaException if a problem occurs
     */
    boolean readFromXml(Element parent) throws LisaException {
        Element element = XMLUtils.findChildElement(parent, getTag());
        if (element == null) {
            return false;
        }

        // getAttribute returns an empty string, not null, when the attribute is absent, so a
        // read-back type is never null.
        type = element.getAttribute(ATTR_TYPE);

        String hashcodeString = element.getAttribute(ATTR_HASHCODE);
        // A missing or empty hashcode keeps the current value; a non-numeric one throws
        // NumberFormatException.
        if (!StrUtil.isEmpty(hashcodeString)) {
            hashcode = Integer.parseInt(hashcodeString);
        }

        readInnerFromXml(element);

        return true;
    }

    /**
     * Writes this info out to XML format.
     *
     * @param out the {@link PrintWriter} for output
     */
    void writeToXml(PrintWriter out) {
        // LinkedHashMap keeps type before hashcode in the written tag.
        Map<String, String> attrs = new LinkedHashMap<>(2);
        if (type != null) {
            attrs.put(ATTR_TYPE, type);
        }
        // Zero is treated as unset and is not written, matching readFromXml, which leaves the
        // field unchanged when the attribute is absent.
        if (hashcode != 0) {
            attrs.put(ATTR_HASHCODE, Integer.toString(hashcode));
        }

        XMLUtils.streamOpenTag(out, getTag(), attrs);
        writeInnerToXml(out);
        XMLUtils.streamCloseTag(out, getTag());
    }

    /**
     * @param o the object to compare with
     * @return true if this info matches that of o
     */
    public boolean matches(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TypeModelInfo<?> that = (TypeModelInfo) o;

        // Looser than equals: a shared non-zero hashcode or an equal non-null type is enough to
        // match. Example: hashcodes 42 and 42 with types "A" and "B" match.
        if (hashcode != 0 && hashcode == that.hashcode) {
            return true;
        }

        if (type != null && type.equals(that.type)) {
            return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypeModelInfo<?> that = (TypeModelInfo) o;

        if (hashcode != that.hashcode) return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal infos hash alike; the entry plays no part.
        int result = hashcode;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
