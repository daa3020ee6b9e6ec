package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.AbstractPayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A payload for a map of string keys to arbitrary objects.
 */
@SuppressWarnings({"unchecked"})
@PayloadClass(
					 tag = MapPayload.TAG,
					 type = MapPayload.TYPE,
					 categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
					 typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.map",
					 classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.map",
					 descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.map"
)
public class MapPayload<T> extends AbstractPayload<Map<String, ? extends T>> implements EmptyPayload {

	@NonNls public static final String TAG = "Map";
	@NonNls public static final String TYPE = "java.util.Map";

	// XML tags and attributes
	@NonNls private static final String TAG_ENTRY = "Entry";
	@NonNls private static final String ATTR_KEY = "key";

	/**
	 * Underlying map data
	 */
	private Map<String, Payload<? extends T>> map;

	/**
	 * Non-generic class reference to this payload class.
	 * <p/>
	 * Since java generics imply that two classes that differ by a generic parameter are the same, we have to use a
	 * class which is not generic.
	 */
	public static final Class<? extends Payload<Map<String, Object>>> PAYLOAD_SPEC_IMPL_FRIENDLY_CLASS =
	  (Class<? extends Payload<Map<String, Object>>>)(Class<?>)MapPayload.class;

	/**
	 * Constructor (needed for copy)
	 */
	public MapPayload() {
	}

	/**
	 * Constructor
	 *
	 * @param map key string -> payload map
	 */
	public MapPayload(final Map<String, Payload<? extends T>> map) {
		// The map is stored by reference, so the caller's later changes show through.
		this.map = map;
	}

	/**
	 * Constructor
	 *
	 * @param base old map payload to copy data from
	 */
	public MapPayload(final MapPayload<T> base) {
		// This is a shallow copy: a new ordered map holding the same payload objects. A base with
		// a null map leaves this map null.
		if (base.map != null)
			map = new LinkedHashMap<String, Payload<? extends T>>(base.map);
	}

	/**
	 * Set the map payload
	 *
	 * @param map key string -> payload map
	 */
	public void setMap(final Map<String, Payload<? extends T>> map) {
		this.map = map;
	}

	/**
	 * Get the map payload
	 *
	 * @return key string -> payload map
	 */
	public Map<String, Payload<? extends T>> getMap() {
		return map;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return map == null || map.isEmpty();
	}

	/**
	 * Set the value of a given key
	 *
	 * @param key   key name
	 * @param value key value
	 */
	public void setValue(final String key, final Payload<? extends T> value) {
		// The map is created on first use as a LinkedHashMap so insertion order is kept. Putting
		// an existing key replaces its value.
		if (map == null)
			map = new LinkedHashMap<String, Payload<? extends T>>();
		map.put(key, value);
	}

	/**
	 * Get the value of a given key
	 *
	 * @param key key name
	 * @return the payload value of the key or null if the key is not found
	 */
	public Payload<? extends T> getValue(final String key) {
		// Null is returned both for a missing key and for a key mapped to null.
		return map == null ? null : map.get(key);
	}

	/**
	 * Remove the value of a given key
	 *
	 * @param key key name
	 * @return the removed payload or null if the key is not found
	 */
	public Payload<? extends T> removeValue(final String key) {
		return map == null ? null : map.remove(key);
	}

	/**
	 * Evaluate all of the individual payloads contained in this map payload.
	 *
	 * @param context  asset context
	 * @param testExec Specification of the test case currently being executed
	 * @param progress progress callback
	 * @throws LisaException on test execution errors
	 */
	@Override
	public void evaluate(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
		if (map != null)
			for (final Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
				final Payload<?> value = entry.getValue();
				if (value != null)
					value.evaluate(context, testExec, progress);
			}
	}

	/** {@inheritDoc} */
	@Override
	public Payload<Map<String, ? extends T>> deepClone() {
		return copyTo(new MapPayload<T>());
	}

	/**
	 * Copy all the state from this instance into a cloned instance.
	 *
	 * @param copy cloned instance to be initialized with copied data from this instance
	 * @return the initialized copy
	 */
	protected Payload<Map<String, ? extends T>> copyTo(final MapPayload<T> copy) {
		// A null map stays null in the copy. Keys are shared and values are deep-cloned, and the
		// LinkedHashMap keeps the source order.
		if (map != null) {
			// clone the map
			final Map<String, Payload<? extends T>> copyMap = new LinkedHashMap<String, Payload<? extends T>>(map.size());
			for (final Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
				Payload<? extends T> value = entry.getValue();
				if (value != null)
					value = value.deepClone();
				copyMap.put(entry.getKey(), value);
			}
			copy.setMap(copyMap);
		}
		return copy;
	}

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return TYPE;
	}

	/** {@inheritDoc} */
	@Override
	public void visitParameters(final AssetContext context, final TypeModelVisitor visitor) throws LisaException {
		if (map != null)
			for (final Payload<?> payload : map.values())
				visitor.visit(context, payload);
	}

	/** {@inheritDoc} */
	@Override
	public String readFromObject(final AssetContext context, Object object) {
		if (object instanceof MapPayload)
			object = ((MapPayload<T>)object).map;

		if (!(object instanceof Map))
			return ModuleAsset.resources.get("payload.err.map");  // NON-NLS

		final Map<?, ?> entryMap = (Map)object;
		// The map is replaced before conversion. On a non-String key the error text is returned
		// and the entries read so far stay. A null key is accepted.
		map = new LinkedHashMap<String, Payload<? extends T>>(entryMap.size());
		for (final Map.Entry<?, ?> entry : entryMap.entrySet()) {
			final Object key = entry.getKey();
			if (key != null && !(key instanceof String))
				return ModuleAsset.resources.get("payload.err.map");  // NON-NLS
			// setValue keeps insertion order. Keys from a source map are distinct, so nothing is
			// overwritten here.
			setValue((String)key, (Payload<? extends T>) context.getPayloadClassRegistry().readPayloadFromObject(context, entry.getValue()));
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, ? extends T> createInstance(final AssetContext context, final ProgressCallback progress) throws LisaException {
		// A null map gives null, not an empty map.
		if (map == null)
			return null;
		final Map<String, T> instanceMap = new LinkedHashMap<String, T>();
		for (final Map.Entry<String, Payload<? extends T>> entry : map.entrySet())
			instanceMap.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().createInstance(context,
			  progress));
		return instanceMap;
	}

	/** {@inheritDoc} */
	@Override
	public void readFromXml(final AssetContext context, final Element element) throws LisaException {
		final Element[] childElements = XMLUtils.findChildElements(element, TAG_ENTRY);
		// With no Entry children this gives an empty map. A null map, which writeToXml writes as
		// nothing, reads back as empty.
		map = new LinkedHashMap<String, Payload<? extends T>>();
		for (final Element childElement : childElements) {
			final String key = childElement.getAttribute(ATTR_KEY);
			try {
				// The cast is unchecked, and the element type is not verified here.
				@SuppressWarnings({"unchecked"}) final Payload<? extends T> payload = (Payload<T>)context.getPayloadClassRegistry().readPayloadFromXml(context, childElement);
				map.put(key, payload);
			} catch(SAXException | ClassNotFoundException e) {
				// Parse failures are rethrown with the key name. Entries read before the failure
				// stay in the map.
				throw new LisaException("Failed to read map element " + key + ": " + e.getMessage(), e);	// NON-NLS
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeToXml(final AssetContext context, final PrintWriter ps) {
		// Null and empty maps both write nothing.
		if (map == null || map.isEmpty())
			return;

		// One attribute map is reused, and the key entry is overwritten for each entry.
		final Map<String, String> attrMap = new LinkedHashMap<String, String>();
		for (final Map.Entry<String, Payload<? extends T>> entry : map.entrySet()) {
			attrMap.put(ATTR_KEY, entry.getKey());
			XMLUtils.streamOpenTag(ps, TAG_ENTRY, attrMap);
			// A null value is written as an Entry element with no payload inside.
			if (entry.getValue() != null)
				context.getPayloadClassRegistry().writePayloadToXml(context, ps, entry.getValue());
			XMLUtils.streamCloseTag(ps, TAG_ENTRY);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final MapPayload that = (MapPayload)o;
		// Map equality ignores entry order, so {a,b} equals {b,a}.
		return map != null ? map.equals(that.map) : that.map == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return map != null ? map.hashCode() : 0;
	}
}
