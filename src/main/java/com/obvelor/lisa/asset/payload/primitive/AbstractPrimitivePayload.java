/*
 * Base behaviour for payloads that hold one simple value and move it through plain text. Each
 * inbound path (a string object, XML element text, VSE carrier metadata) ends in the subclass's
 * readFromXmlValue. Each outbound path takes createInstance(...) and writes its toString(), so a
 * subclass needs only those two to round-trip its value. Test-node transfer is not supported and
 * evaluation does nothing.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This handles some of the messyness of primitive payloads
 *
 */
public abstract class AbstractPrimitivePayload<C> extends AbstractConvertiblePayload<C> implements PortablePayload<C> {
    /**
     * Used only to log, at debug level, carrier values that could not be parsed.
     */
    private static final Log logger = LogFactory.getLog(AbstractPrimitivePayload.class);

    /**
     * read in this objects' value from an xml string
     * 
     * @param context
     *            current asset context
     * @param value
     *            value to read
     * @throw LisaException if the value can not be read, or the format is wrong 
     */
    protected abstract void readFromXmlValue(AssetContext context, String value) throws LisaException;

    /**
     * Strings are parsed by the subclass rather than converted by the parent, and a parse failure
     * comes back as the returned message instead of an exception; null means success. The string
     * is not trimmed here, so whether blanks around a value are accepted depends on the subclass
     * parser.
     */
    @Override
    public String readFromObject(AssetContext ctx, Object o, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        String ret;
        if (o instanceof String) {
            try {
                readFromXmlValue(ctx, (String) o);
                ret = null;
            } catch (LisaException le) {
                ret = le.getMessage();
            }
        } else {
            ret = super.readFromObject(ctx, o, callback);
        }
        return ret;
    }

    /**
     * Only a String target is handled here: the value is rendered with toString(), and a null
     * value gives null. If the value cannot be produced, the callback decides between aborting the
     * whole conversion and returning null for this one.
     */
    @Override
    public Object writeToObject(AssetContext ctx, String expType, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        Object ret;
        if ("java.lang.String".equals(expType)) {
            Object value;
            try {
                value = createInstance(ctx, null);
            } catch (LisaException e) {
                // well shoot, we cant create the object for some reason
                if (callback.shouldCancel(ctx, this, e.getMessage())) {
                    throw new ConversionCanceledException(e.getMessage());
                } else {
                    return null;
                }
            }
            ret = value == null ? null : value.toString();
        } else {
            ret = super.writeToObject(ctx, expType, callback);
        }
        return ret;
    }

    /**
     * Absent or blank child text returns early and keeps the current value rather than clearing
     * it; otherwise the trimmed text goes to readFromXmlValue, whose exceptions propagate to the
     * caller.
     */
    @Override
    public final void readFromXml(AssetContext context, Element element) throws LisaException {
        String text = XMLUtils.getChildText(element);
        if (text == null) {
            return;
        }

        text = text.trim();
        if (StrUtil.isEmpty(text)) {
            return;
        }

        readFromXmlValue(context, text);
    }

    /**
     * Writes the bare value text with no enclosing markup. A failure or a null value writes
     * nothing, which readFromXml later skips, so the value stays unset on reading back.
     */
    @Override
    public final void writeToXml(AssetContext ctx, PrintWriter pw) {
        C instance;
        try {
            instance = createInstance(ctx, null);
        } catch (LisaException le) {
            return;
        }
        
        if (instance != null) {
            pw.write(instance.toString());
        }
    }

    @Override
    public void writeToTestNode(AssetContext ctx, String nodeListing, TestNode theNode, ParameterList config, ParameterList dataSet) throws LisaException {
        throw new LisaException("Unsupported", null);
    }

    @Override
    public boolean readFromTestNode(AssetContext ctx, TestNode theNode, TestExec e) {
        return false;
    }

    /**
     * The value is stored under the metadata key from AssetUtils.getVseMetaDataPrefix(); with no
     * key nothing is written, and unlike writeToXml a createInstance failure propagates.
     */
    @Override
    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList dataSet) throws LisaException {
        String prefix = AssetUtils.getVseMetaDataPrefix();
        if (null == prefix) {
            return;
        }

        Object instance = createInstance(ctx, null);
        if (instance != null) {
            carrier.getMetaData().setParameterValue(prefix, instance.toString());
        }
    }

    /**
     * Reads back the key that writeToVseCarrier uses. Returns false when there is no key, when the
     * carrier has no entry for it, or when parsing fails; returns true once the value was set.
     */
    @Override
    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec e) {
        String prefix = AssetUtils.getVseMetaDataPrefix();
        if (null == prefix) {
            return false;
        }

        String metaDataStr = carrier.getMetaData().get(prefix);
        if (null == metaDataStr) {
            return false;
        }

        try {
            readFromXmlValue(ctx, metaDataStr);
            return true;
        } catch (LisaException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to read value \"" + metaDataStr + "\": " + ex.getMessage(), ex);
            }
            return false;
        }
    }

    @Override
    public void evaluate(AssetContext context, TestExec execution, ProgressCallback cb) throws LisaException {
    }

    /**
     * Uses a null context, and String.valueOf turns a null value into "null", the same text
     * returned when the value cannot be produced.
     */
    @Override
    public String toString() {
        try {
            return String.valueOf(this.createInstance(null, null));
        } catch (LisaException le) {
            return "null";
        }
    }
}
