/*
 * Holds an ordered list of child payloads, which may contain null slots, and applies each payload
 * operation entry by entry. Plain List input and XML input are both converted through the
 * context's payload class registry. Each XML entry becomes an Item element whose type attribute
 * names its payload type. Evaluation skips null slots, while cloning and instance creation keep
 * them in place. The list field is the only state: null means no list was set, and isEmpty treats
 * that the same as an empty list.
 */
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A payload for a list of objects.
 */
@PayloadClass(
		tag = ListPayload.TAG,
		type = ListPayload.TYPE,
		categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
		typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.list",
		classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.list",
		descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.list"
)
public class ListPayload extends AbstractPayload<List<?>> implements EmptyPayload {

	@NonNls public static final String TAG = "List";
	@NonNls public static final String TYPE = "java.util.List";

	// XML tags and attributes
	@NonNls private static final String TAG_ITEM = "Item";
	/**
	 * Attribute on each Item element naming the item's payload type; readFromXml passes it back to
	 * the registry to choose the reader.
	 */
	@NonNls private static final String ATTR_TYPE = "type";

	/**
	 * Underlying list data
	 */
	private List<Payload<?>> list;

	/**
	 * Constructor (needed for copy)
	 */
	public ListPayload() {
	}

	/**
	 * Constructor
	 *
	 * @param list list of payloads
	 */
	public ListPayload(final List<Payload<?>> list) {
		this.list = list;
	}

	/**
	 * Set the list
	 *
	 * @param list list of payloads
	 */
	public void setList(final List<Payload<?>> list) {
		this.list = list;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// A null list and an empty list both count as empty here, although createInstance returns
		// null only for the first.
		return list == null || list.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public void visitParameters(final AssetContext context, final TypeModelVisitor visitor) throws LisaException {
		// Null entries are passed to the visitor as they are; only a null list is skipped.
		if (list != null)
			for (final Payload<?> payload : list)
				visitor.visit(context, payload);
	}

	/** {@inheritDoc} */
	@Override
	public void evaluate(final AssetContext context, final TestExec testExec, final ProgressCallback progress) throws LisaException {
		if (list != null)
			for (final Payload<?> value : list)
				if (value != null) {
					value.evaluate(context, testExec, progress);
				}
	}

	/**
	 * Create a deep-cloned instance and delegate the work to copyTo.
	 *
	 * @return the cloned ListPayload
	 */
	@Override
	public Payload<List<?>> deepClone() {
		// A fresh instance starts with a null list, so copyTo leaves the copy's list null when
		// this one is null.
		return copyTo(new ListPayload());
	}

	/**
	 * Copy all the state from this instance into a cloned instance.
	 *
	 * @param copy cloned instance to be initialized with copied data from this instance
	 * @return the initialized copy
	 */
	protected Payload<List<?>> copyTo(final ListPayload copy) {
		if (list != null) {
			// clone the list
			final List<Payload<?>> copyList = new ArrayList<Payload<?>>(list.size());
			// Each element is deep-cloned and null slots are kept, so [a, null] becomes
			// [a.deepClone(), null] with positions unchanged.
			for (Payload<?> value : list) {
				if (value != null)
					value = value.deepClone();
				copyList.add(value);
			}
			copy.setList(copyList);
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
	public String readFromObject(final AssetContext context, Object object) {
		// Another ListPayload is unwrapped to its list, so its elements go through the registry
		// like any other items.
		if (object instanceof ListPayload)
			object = ((ListPayload)object).list;

		if (!(object instanceof List))
			return ModuleAsset.resources.get("payload.err.list");  // NON-NLS

		@SuppressWarnings({"unchecked"}) final List<Object> itemList = (List<Object>)object;
		list = new ArrayList<Payload<?>>(itemList.size());
		for (final Object item : itemList) {
			if (item == null) {
				list.add(null);
			} else {
				final Payload<?> itemPayload = context.getPayloadClassRegistry().readPayloadFromObject(context, item);
				// At the first item the registry cannot convert, the error message is returned and
				// list keeps only the items converted before it.
				if (itemPayload == null)
					return ModuleAsset.resources.get("payload.err.list");  // NON-NLS
				list.add(itemPayload);
			}
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public List<Object> createInstance(final AssetContext context, final ProgressCallback progress) throws LisaException {
		// A list [p, null] yields [p.createInstance(...), null], while a null list yields null
		// rather than an empty list.
		if (list == null)
			return null;

		final List<Object> instanceList = new ArrayList<Object>(list.size());
		for (final Payload<?> item : list)
			instanceList.add(item != null ? item.createInstance(context, progress) : null);

		return instanceList;
	}

	/** {@inheritDoc} */
	@Override
	public void readFromXml(final AssetContext context, final Element element) throws LisaException {
		final Element[] childElements = XMLUtils.findChildElements(element, TAG_ITEM);
		// The list is replaced, not appended to, and each Item child adds one entry in document
		// order.
		list = new ArrayList<Payload<?>>(childElements.length);
		for (final Element childElement : childElements) {
			final String type = childElement.getAttribute(ATTR_TYPE);
			final Payload<?> payload = context.getPayloadClassRegistry().readPayloadFromXml(context, childElement, type);
			list.add(payload);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeToXml(final AssetContext context, final PrintWriter ps) {
		if (list == null)
			return;

		// One map is reused for every item, and each put overwrites its single type entry, so no
		// attribute carries over between items.
		final Map<String, String> attrMap = new LinkedHashMap<String, String>();
		for (final Payload<?> item : list) {
			// A null item is written as an empty Item element, which reads back as null in place.
			if (item == null) {
				XMLUtils.streamOpenTag(ps, TAG_ITEM, null, true);
				continue;
			}
			attrMap.put(ATTR_TYPE, item.getType());
			XMLUtils.streamOpenTag(ps, TAG_ITEM, attrMap);
			// The registry writes the item's own XML inside the Item element, and readFromXml
			// reads it back using the type attribute written above.
			context.getPayloadClassRegistry().writePayloadToXml(context, ps, item);
			XMLUtils.streamCloseTag(ps, TAG_ITEM);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final ListPayload that = (ListPayload)o;
		// List.equals compares child payloads element by element with their own equals, nulls
		// included, and two null lists are equal; hashCode follows the same rule.
		return list != null ? list.equals(that.list) : that.list == null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return list != null ? list.hashCode() : 0;
	}
}
