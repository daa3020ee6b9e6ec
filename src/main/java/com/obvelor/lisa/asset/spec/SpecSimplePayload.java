package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.payload.primitive.AbstractPrimitivePayload;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Meta data for a parameter with a simple value: a string or a primitive.  Such a value is
 * written as the plain text of its tag; any other payload (a property reference, say) is written
 * in the full payload form, and both forms are read back.
 *
 * @param <T> the value type
 */
public class SpecSimplePayload<T> extends SpecPayload<T> {

    public SpecSimplePayload() {
    }

    public SpecSimplePayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
                             boolean requiresValue, Class<? extends Payload<? extends T>> defaultPayloadClass, FieldValueSpec<? extends T> defaultFieldValue) {
        super(tag, type, name, description, category, requiresValue, defaultPayloadClass, defaultFieldValue);
    }

    /**
     * Copy constructor.
     */
    public SpecSimplePayload(SpecSimplePayload<T> template) {
        super(template);
    }

    /**
     * True when the payload is written as plain text: a string or primitive payload of the spec's
     * default payload class, which reading the text back builds again.
     */
    protected boolean isSimple(Payload<? extends T> payload) {
        // Only the exact default class qualifies, because reading the text back rebuilds only that
        // class. A subclass, or any other payload, goes out in the full payload form so it is not
        // lost.
        return payload != null && payload.getClass() == getDefaultPayloadClass()
                && (payload instanceof StringPayload || payload instanceof AbstractPrimitivePayload);
    }

    /**
     * Reads the text of the value.
     *
     * @param spec the element of the spec
     * @param tag the tag of the value, or <code>null</code> for the text of the element itself
     * @return the text, or <code>null</code> when there is none
     */
    protected String findChildGetItsText(Element spec, String tag) {
        return tag != null ? XMLUtils.findChildGetItsText(spec, tag) : XMLUtils.getChildText(spec);
    }

    /**
     * Writes the text of the value.
     *
     * @param ps the stream
     * @param stringValue the text
     * @param tag the tag of the value, or <code>null</code> for the bare text
     */
    protected void streamTagAndChild(PrintWriter ps, String stringValue, String tag) {
        if (tag != null) {
            XMLUtils.streamTagAndChild(ps, tag, stringValue);
        } else {
            ps.write(XMLUtils.encodeString(stringValue));
        }
    }

    /**
     * The plain text form is converted to the value; a value element holding a payload element is
     * read as a payload.
     */
    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        String tag = getTag();
        // With no tag, the value is the text of the element itself.
        Element valueElement = tag != null ? XMLUtils.findChildElement(element, tag) : element;
        if (valueElement == null) {
            return;
        }
        // A tagged value element with a child element holds a payload in the full form, which the
        // superclass reads.
        if (tag != null && hasChildElement(valueElement)) {
            super.readFromXml(context, element);
            return;
        }
        // The text is looked up from the outer element; the helper finds the tagged child itself.
        String text = findChildGetItsText(element, tag);
        if (text != null && (text.length() > 0 || StringPayload.class.equals(getDefaultPayloadClass()))) {
            // an empty text is a value only for strings; for other types it means no value
            setValueInstance(context, text);
        } else if (text == null && hasChildElement(valueElement)) {
            // With no tag, an element holding child elements but no text is read as a full
            // payload.
            super.readFromXml(context, element);
        }
    }

    /**
     * Only element children count; text and comment nodes do not.
     */
    private static boolean hasChildElement(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        Payload<? extends T> payload = getValue();
        if (payload == null) {
            return;
        }
        if (!isSimple(payload)) {
            super.writeToXml(context, ps);
            return;
        }
        Object value;
        try {
            // If the payload cannot produce its value, the full payload form is written instead,
            // so nothing is dropped.
            value = payload.createInstance(context, null);
        } catch (LisaException e) {
            super.writeToXml(context, ps);
            return;
        }
        // A null value writes nothing, not even an empty tag.
        if (value != null) {
            streamTagAndChild(ps, value.toString(), getTag());
        }
    }

    /**
     * A true/false parameter, false unless set.
     */
    public static class BooleanSpec extends SpecSimplePayload<Boolean> {

        /**
         * Default field value used until the parameter is set, so the value reads false.
         */
        private static final FieldValueSpec<Boolean> DEFAULT_FALSE = new FieldValueSpecImpl<>(
            ModuleAsset.resources.get("autogen.asset.spec.SpecSimplePayload.BooleanSpec.str.0", new String[0]),
            ModuleAsset.resources.get("autogen.asset.spec.SpecSimplePayload.BooleanSpec.str.1", new String[0]), Boolean.FALSE);

        public BooleanSpec(@NonNls String tag, String name, String description, String category) {
            super(tag, "java.lang.Boolean", name, description, category, true, BooleanPayload.class, DEFAULT_FALSE);
        }

        /**
         * Copy constructor.
         */
        public BooleanSpec(BooleanSpec template) {
            super(template);
        }
    }
}
