package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.AbstractStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Payload for general untyped object.
 */
@PayloadClass(
					 tag = ObjectPayload.TAG,
					 type = ObjectPayload.TYPE,
					 usages = {PayloadClassUsage.EXPERIMENTAL, PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.SELECT_TOP},
					 categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
					 typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
					 classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.object",
					 descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.object"
)
public class ObjectPayload extends AbstractConvertiblePayload<Object> implements PortablePayload<Object>, EmptyPayload {

	@NonNls public static final String TAG = "Object";
	@NonNls public static final String TYPE = "java.lang.Object";
	@NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.ObjectPayload";

	// XStream xml wrapper
	@NonNls private static final String XSTREAM_PREFIX = "<xstream>";
	// The xstream field never holds these wrapper tags. getXstream adds them and setXstream strips
	// them.
	@NonNls private static final String XSTREAM_SUFFIX = "</xstream>";

	/**
	 * Underlying xstream data
	 */
	private String xstream;

	/**
	 * Underlying object data
	 */
	private Object object;

	/**
	 * Constructor (needed for copy)
	 */
	public ObjectPayload() {
	}

	/**
	 * Constructor
	 *
	 * @param object object to use for the payload
	 */
	public ObjectPayload(final Object object) {
		this(null, object);
	}

	/**
	 * Constructor
	 *
	 * @param xstream xstream representation of the object
	 * @param object  object representation
	 */
	private ObjectPayload(final String xstream, final Object object) {
		this.xstream = xstream;
		this.object = object;
	}

	/**
	 * Set the object value
	 *
	 * @param object Set a new object for the payload.  Set the xstream to null.
	 */
	public void setObject(final Object object) {
		// The cached text is cleared so that text for the old object is not returned for the new
		// one.
		this.object = object;
		xstream = null;
	}

	/**
	 * Get the object value
	 *
	 * @return the Object wrapped by this payload - creates the object from Xstream if needed
	 */
	public Object getObject() {
		// The object is deserialized lazily and cached, so later calls return the same instance.
		if (xstream != null && object == null)
			object = XMLObjectSerialization.xmlToObject(xstream);
		return object;
	}

	/**
	 * Set the new Xstream formatted string
	 *
	 * @param xstream Set the payload with the Xstream-only formatted string.  Set the object to null.
	 */
	public void setXstream(final String xstream) {
		object = null;
		// Text without both wrapper tags clears both fields, leaving the payload empty. For
		// example, "<xstream><a/></xstream>" stores "<a/>", while "<a/>" alone empties the
		// payload.
		this.xstream = looksLikeXstream(xstream) ? unwrapXstream(xstream) : null;
	}

	/**
	 * Get the Xstream representation. Creates and caches one if needed.
	 *
	 * @return the wrapped xstream string, or null if there is no object
	 */
	public String getXstream() {
		if (xstream == null) {
			if (object == null)
				return null;
			try {
				// The serialized text is cached, so later changes to the object's own state are
				// not seen until setObject is called.
				xstream = XMLObjectSerialization.objectToXMLTryHard(object, 1);
			} catch (final Throwable t) {
				// Any failure, errors included, becomes unchecked. writeToXml, equals and hashCode
				// can all reach this.
				throw new RuntimeException("Cannot serialize " + object.getClass() + ": " + t.getMessage(), t);
			}
		}
		return wrapXstream(xstream);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return xstream == null && object == null;
	}

	/** {@inheritDoc} */
	@Override
	public void evaluate(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
		// Only the xstream text is checked for state. Clearing the object makes the next read
		// deserialize the substituted text.
		if (TestExec.hasState(xstream)) {
			object = null;
			xstream = testExec.parseInState(xstream);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Payload<Object> deepClone() {
		// The clone shares the same object instance, not a copy of it.
		return new ObjectPayload(xstream, object);
	}

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return TYPE;
	}

	/** {@inheritDoc} */
	@Override
	public String readFromObject(final AssetContext context, Object object) {
		if (object instanceof ObjectPayload)
			object = ((ObjectPayload)object).getObject();

		// turn xml into object:
		if (object instanceof String && looksLikeXstream((String)object)) {
			setXstream((String)object);
			return null;
		}

		if (object != null) {
			this.object = object;
			return null;
		}
		else {
			// A null input is reported as an error.
			return ModuleAsset.resources.get("payload.err.object");  // NON-NLS
		}
	}

	/** {@inheritDoc} */
	@Override
	public String copyParametersFrom(final AssetContext context, final Payload<?> originalObject, final Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		if (originalObject instanceof ObjectPayload) {
			// Both fields are copied as they are, with no serialization in either direction.
			xstream = ((ObjectPayload)originalObject).xstream;
			object = ((ObjectPayload)originalObject).object;
			return null;
		}
		return super.copyParametersFrom(context, originalObject, callback);
	}

	/**
	 * Check if string looks like xstream formatted
	 *
	 * @param s string to check
	 * @return true if the string looks like xstream formatted
	 */
	private static boolean looksLikeXstream(final String s) {
		return s != null && s.startsWith(XSTREAM_PREFIX) && s.endsWith(XSTREAM_SUFFIX);
	}

	/**
	 * Wrap a string with the xstream identifier tags
	 *
	 * @param x string to wrap
	 * @return the xstream wrapped string
	 */
	private static String wrapXstream(final String x) {
		return XSTREAM_PREFIX + x + XSTREAM_SUFFIX;
	}

	/**
	 * Unwrap the xstream identifier tags from the given string
	 *
	 * @param x string to unwrap
	 * @return the unwrapped string
	 */
	private static String unwrapXstream(final String x) {
		// The input must already pass looksLikeXstream. For example, "<xstream>abc</xstream>" (22
		// chars) gives substring(9, 12), which is "abc".
		return x.substring(XSTREAM_PREFIX.length(), x.length() - XSTREAM_SUFFIX.length());
	}

	/** {@inheritDoc} */
	@Override
	public Object createInstance(final AssetContext context, final ProgressCallback progress) throws LisaException {
		if (object == null && xstream != null)
			object = XMLObjectSerialization.xmlToObject(xstream);
		return object;
	}

	/** {@inheritDoc} */
	@Override
	public void readFromXml(final AssetContext context, final Element element) throws LisaException {
		final NodeList childNodes = element.getChildNodes();
		// Only the first element child is used; text nodes and later siblings are ignored. With no
		// element child, both fields are left unchanged.
		Element child = null;
		for (int i = 0; i < childNodes.getLength(); i++) {
			final Node item = childNodes.item(i);
			if (item instanceof Element) {
				child = (Element)item;
				break;
			}
		}
		if (child == null)
			return;

		try {
			// The text is stored without wrapper tags, the same form writeToXml emits.
			xstream = XMLUtils.toXML(child, true);
		} catch (IOException e) {
			throw new LisaException(
			  ModuleAsset.resources.get("autogen.asset.payload.generic.ObjectPayload.str.0", e.getMessage()), e // NON-NLS
			);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeToXml(final AssetContext context, final PrintWriter ps) {
		// serialize the object if needed, then write the unwrapped xstream XML into the asset file
		final String xml = getXstream();
		// getXstream above has filled the field as a side effect. Its wrapped result is used only
		// for the null check.
		if (xml != null)
			ps.write(xstream);
	}

	/** {@inheritDoc} */
	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext assetContext) {
		return new AbstractStringPlugin(assetContext) {
			@Override
			protected String getPayloadValue() {
				return getXstream();
			}

			@Override
			protected void setPayloadValue(final String value) {
				setXstream(value);
			}

			@Override
			protected boolean isPayloadEmpty() {
				return getXstream() == null;
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public PayloadViewerPlugin getViewerPlugin(final AssetContext assetContext) {
		// The viewer shows the wrapped form.
		return new StringPayload(getXstream()).getViewerPlugin(assetContext);
	}

	/** {@inheritDoc} */
	@Override
	public void writeToTestNode(final AssetContext context, final String prefix, final TestNode testNode, final ParameterList config, final ParameterList dataset) throws LisaException {
		// Test nodes are not supported by this payload; readFromTestNode below always returns
		// false.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public boolean readFromTestNode(final AssetContext context, final TestNode testNode, final TestExec testExec) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToVseCarrier(final AssetContext context, final IBodyCarrier carrier, final ParameterList config) throws LisaException {
		// The body carries the wrapped text, so readFromVseCarrier can turn it back into xstream
		// through readFromObject.
		carrier.setBody(getXstream());
		carrier.setBinary(false);
	}

	/** {@inheritDoc} */
	@Override
	public boolean readFromVseCarrier(final AssetContext context, final IBodyCarrier carrier, final TestExec testExec) {
		final String bodyAsString = carrier.getBodyAsString();
		// A body without the wrapper tags is kept as a plain String object. Only a null body
		// fails.
		return readFromObject(context, bodyAsString) == null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final ObjectPayload that = (ObjectPayload)o;
		// Equality compares serialized text, so it may serialize both objects. It throws
		// RuntimeException if either one cannot be serialized.
		final String thisXml = getXstream();
		final String thatXml = that.getXstream();
		return thisXml == null ? thatXml == null : thisXml.equals(thatXml);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// The hash uses the same serialized text as equals, which keeps the two consistent.
		final String thisXml = getXstream();
		return thisXml == null ? 0 : thisXml.hashCode();
	}

	public static void main(final String[] args) {
		System.out.println(new ObjectPayload((Object)null).getXstream());

	}
}
