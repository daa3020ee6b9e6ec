/*
 * Holds a byte array together with the charset used whenever the bytes are turned into text or
 * built from text. Bytes come in through the constructor or setBytes, through readFromObject (a
 * byte[] as is, or a String encoded with the charset), through readFromXml, or through
 * readFromVseCarrier. They go out through createInstance, writeToObject, writeToXml and
 * writeToVseCarrier. The transient charsetSet flag links the two String conversions: after
 * writeToObject has decoded the bytes to a String, a later String input is encoded without asking
 * the user for a charset. Equality and hashing look only at the bytes.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.BytesConversionPlugin;
import com.obvelor.lisa.asset.payload.editor.BytesPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.w3c.dom.Element;

@PayloadClass(
        tag = BytesPayload.TAG,
        type = BytesPayload.TYPE,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.bytes",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.bytes",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.bytes"
)
public class BytesPayload extends AbstractConvertiblePayload<byte[]> implements PortablePayload<byte[]>, EmptyPayload {

    @NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.BytesPayload";
    @NonNls public static final String TAG = "Bytes";
    /**
     * "[B" is the JVM class name of byte[], so the payload type matches what Class.getName()
     * reports for a byte array.
     */
    @NonNls public static final String TYPE = "[B";
    @NonNls private static final String TAG_CONTENT = "Content";
    @NonNls private static final String TAG_CHARSET = "Charset";

    /**
     * May be null; isEmpty, toString and hashCode all treat null like a zero-length array.
     */
    private byte[] bytes;
    /**
     * setCharset swaps null for the default, so a null charset never gets in through that setter.
     */
    private Charset charset = EncodingUtils.DEFAULT_CHARSET;
    /**
     * Set to true only by writeToObject when it produces a String, and read by the String branch
     * of readFromObject to skip the charset prompt; copyTo does not carry it to a clone.
     */
    private transient boolean charsetSet;

    public BytesPayload() {
        // noop
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up in the payload.
     */
    public BytesPayload(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        // A null argument falls back to the default charset, which keeps charset usable by encode,
        // decode and name() below.
        this.charset = charset != null ? charset : EncodingUtils.DEFAULT_CHARSET;
    }

    @Override
    public boolean isEmpty() {
        // A null array and a zero-length array both count as empty.
        return bytes == null || bytes.length == 0;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#deepClone()
     */
    public Payload<byte[]> deepClone() {
        // Subclasses override deepClone to pass their own type into copyTo, so the clone keeps the
        // subclass.
        return copyTo(new BytesPayload());
    }

    /**
     * Shares the array reference instead of copying it, and carries the charset over to the clone.
     */
    protected Payload<byte[]> copyTo(BytesPayload copy) {
        copy.setBytes(bytes);
        copy.setCharset(charset);
        return copy;
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // noop
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#getType()
     */
    public String getType() {
        return TYPE;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#createInstance(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.ProgressCallback)
     */
    public byte[] createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        // Returns the held array itself, or null, so callers share it with the payload.
        return getBytes();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.AbstractConvertiblePayload#readFromObject(com.obvelor.lisa.asset.AssetContext, java.lang.Object, com.obvelor.lisa.asset.Convertible.ConvertibleCallback)
     */
    @Override
    public String readFromObject(AssetContext context, Object object, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (object instanceof String) {
            // The user is asked only while the charset is still the default and no String has been
            // produced yet; a charset taken from setCharset, XML or a carrier skips the prompt.
            if (EncodingUtils.DEFAULT_CHARSET.equals(charset) && !charsetSet) {
                // user should select type of text
                if (!callback.runEditorPlugin(context, new BytesConversionPlugin(context, this))) {
                    // A declined prompt ends the conversion with this exception and leaves bytes
                    // unchanged.
                    throw new ConversionCanceledException(ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.1"));
                }
            }

            // The text is encoded with the current charset; for example, with UTF-8 the
            // one-character String "é" becomes 2 bytes.
            ByteBuffer byteBuffer = charset.encode(CharBuffer.wrap((String) object));
            // With the position at 0, limit is the count of encoded bytes, so the new array gets
            // exactly that length, even when the buffer's backing array is larger.
            byteBuffer.rewind();
            bytes = new byte[byteBuffer.limit()];
            byteBuffer.get(bytes);

            // Null is the success signal here, matching readFromObject below, which returns an
            // error message otherwise.
            return null;
        }

        // fallback to the default implementation
        return super.readFromObject(context, object, callback);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.AbstractConvertiblePayload#writeToObject(com.obvelor.lisa.asset.AssetContext, java.lang.String, com.obvelor.lisa.asset.Convertible.ConvertibleCallback)
     */
    @Override
    public Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if ("java.lang.String".equals(type)) {
            if (bytes == null) {
                return null; // string with null value
            }

            // Charset.decode puts the replacement character in place of malformed sequences, so
            // arbitrary binary data may not come back unchanged through a later String conversion.
            CharBuffer charBuffer = charset.decode(ByteBuffer.wrap(bytes));
            charBuffer.rewind();

            // user decided what to do and did choose for byte array to be text
            charsetSet = true;

            return charBuffer.toString();
        }

        // fallback to the default implementation
        return super.writeToObject(context, type, callback);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromObject(com.obvelor.lisa.asset.AssetContext, java.lang.Object)
     */
    public String readFromObject(AssetContext context, Object object) {
        // Only a byte[] is accepted, and its reference is stored without copying; null and every
        // other type return the error text and leave bytes as they were.
        if (object instanceof byte[]) {
            bytes = (byte[]) object;
            return null;
        }
        
        return ModuleAsset.resources.get("payload.err.bytes");
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromXml(com.obvelor.lisa.asset.AssetContext, org.w3c.dom.Element)
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // A missing Content child sets bytes to null; otherwise the child's text is decoded from
        // Base64.
        Element content = XMLUtils.findChildElement(element, TAG_CONTENT);
        bytes = content != null ? Base64.decode(XMLUtils.getChildText(content)) : null;

        String charsetName = XMLUtils.findChildGetItsText(element, TAG_CHARSET);
        // Without a Charset child, the charset already held is kept rather than reset.
        if (charsetName != null) {
            charset = EncodingUtils.safeCharsetValue(charsetName);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#writeToXml(com.obvelor.lisa.asset.AssetContext, java.io.PrintWriter)
     */
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // A null array writes neither element, so reading this XML back leaves bytes null and the
        // charset as it was.
        if (bytes == null)
            return;

        // Content is written as Base64 inside CDATA and Charset by name, the same two children
        // readFromXml looks for.
        XMLUtils.streamCDATA(ps, TAG_CONTENT, Base64.encodeBytes(bytes));
        XMLUtils.streamTagAndChild(ps, TAG_CHARSET, charset.name());
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#getEditorPlugin(com.obvelor.lisa.asset.AssetContext)
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // The editor and the viewer use the same plugin class and differ only in the boolean
        // passed.
        return new BytesPlugin(assetContext, this, false);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#getViewerPlugin(com.obvelor.lisa.asset.AssetContext)
     */
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return new BytesPlugin(assetContext, this,true);
    }
    
    @Override
    public String toString() {
        // The localized text gets the byte count, with 0 for a null array.
        return ModuleAsset.resources.get("autogen.asset.payload.generic.BytesPayload.str.0",
                new Object[] {
                        Integer.valueOf(bytes != null ? bytes.length : 0)
                     }
              );
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means a subclass instance, such as GraphicImagePayload, never equals a
        // plain BytesPayload holding the same bytes.
        if (o == null || getClass() != o.getClass()) return false;

        BytesPayload that = (BytesPayload) o;

        // The charset is not compared, so equal bytes with different charsets are equal; hashCode
        // matches this.
        if (!Arrays.equals(bytes, that.bytes)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return bytes != null ? Arrays.hashCode(bytes) : 0;
    }

    public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        // Always throws; no test node form exists for this payload.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromTestNode(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.test.TestNode, com.obvelor.lisa.test.TestExec)
     */
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        // Always reports that nothing was read from the test node.
        return false;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#writeToVseCarrier(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.vse.IBodyCarrier, com.obvelor.util.ParameterList)
     */
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        // The prefix decides the target: the Base64 text goes into a metadata parameter, unless
        // the prefix is the body prefix, in which case the raw bytes replace the body.
        String prefix = AssetUtils.getVseMetaDataPrefix();

        if (!AssetUtils.isBodyVseMetaDataPrefix(prefix)) {
            // The bytes are stored as Base64 text under the prefix key in the carrier's metadata.
            carrier.getMetaData().setParameterValue(prefix, Base64.encodeBytes(createInstance(context, null)));
        } else {
            // replace the body
            carrier.setCharset(getCharset().name());
            // The charset is set on the carrier before the body, and the body is then flagged as
            // binary.
            carrier.setBody(createInstance(context, null));
            carrier.setBinary(true);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromVseCarrier(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.vse.IBodyCarrier, com.obvelor.lisa.test.TestExec)
     */
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        String prefix = AssetUtils.getVseMetaDataPrefix();

        if (!AssetUtils.isBodyVseMetaDataPrefix(prefix)) {
            String base64 = carrier.getMetaData().get(prefix);
            if (base64 != null) {
                byte[] bytes = Base64.decode(base64);
                // Bytes are replaced only when the Base64 decodes to a non-null array; otherwise
                // the payload is left as it was.
                if (bytes != null) {
                    setBytes(bytes);
                    return true;
                }
            }

            return false;
        } else {
            // The old charset is saved so it can be restored if the body is rejected.
            Charset hold = charset;

            // The carrier's charset is adopted before the body is read, so the stored bytes keep
            // the charset they arrived with.
            charset = EncodingUtils.safeCharsetValue(carrier.getCharset());

            // The body goes through the byte[] branch of readFromObject; a subclass override of
            // that method, such as the image check, applies here too.
            String message = readFromObject(context, carrier.getBodyAsByteArray());
            if (message != null) {
                charset = hold;
            }

            // True only when readFromObject returned no error message.
            return (message == null);
        }
    }

}
