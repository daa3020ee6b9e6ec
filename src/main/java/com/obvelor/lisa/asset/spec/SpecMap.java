package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecMapEditorPluginImpl;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A Map%lt;String,V%gt; Spec Parameter which may be keyed off templates (representing individual parameters).
 * The Type V is the value type of the Map, and the key type is always a {@link String}.
 * P the type of children {@link SpecParameter}s contained by this Spec Map.
 * S is the type of the SpecMap for the purpose of generics.
 * T is the type of template entry that this SpecMap supports.
 *
 */
public abstract class SpecMap<S extends SpecMap<S, P, V, T>, P extends SpecParameter<P, V>, V, T extends SpecMap.TemplateEntry<P, V, T>> extends AbstractSpecParameterImpl<S, Map<String, V>> implements SpecParameterContainer {

	private static final Log logger = LogFactory.getLog(SpecMap.class);

	private static final @NonNls String TAG_ENTRY = "Entry";
	private static final @NonNls String ATTR_KEY = "key";
	private static final @NonNls String ATTR_TEMPLATEKEY = "templateKey";

	protected boolean allowDuplicateKeys;
	protected boolean allowCustomKeys;
	protected boolean allowEmptyKeys;

	protected int minimumSize;
	protected int maximumSize;

	protected Spec keySpec;
	protected Spec valueSpec;

	protected Map<String, T> templates;
	protected List<KeyValuePair<T, P>> mapList;

	@SuppressWarnings("UnusedDeclaration")
	protected SpecMap(boolean allowCustomKeys) {
		this.allowCustomKeys = allowCustomKeys;
	}

	public SpecMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
		templates = new LinkedHashMap<String, T>();
	}

	@SuppressWarnings("unchecked")
	public SpecMap(SpecMap<S, P, V, T> template) {
		// Takes only metadata from the template; mapList stays null until entries are set.
		template.copyMetaDataTo((S) this);
	}

	/**
	 * Return true if this SpecParameter matches the value (Object instance).
	 * This is usually done using <code>instanceof</code>
	 *
	 * @param specParameter
	 * @param value
	 * @return
	 */
	abstract boolean specMatchesValue(P specParameter, V value);

	@Override
	public void commit() {
		super.commit();
		if (templates != null) {
			// Once committed, templates can no longer be added, and addTemplate also refuses
			// through checkCommitted.
			templates = Collections.unmodifiableMap(templates);
		}
	}

	/**
	 * Called to generate a unique key for a Parameter, at the moment it is optionally
	 * added to a SpecMap.
	 * By default it just uses the parameters name (causing naming collisions).
	 * Subclasses should override this to generate unique keys.
	 *
	 * @param context
	 * @param template      The template key being used
	 * @param parameter     The actual parameter to be added to the Map
	 * @param editorMapSize The current size this SpecMap has in a Payload Editor
	 * @return
	 */
	public String generateKey(AssetContext context, T template, P parameter, int editorMapSize) {
		return parameter.getName();
	}

	/**
	 * Add a template entry to this map.
	 *
	 * @param entry
	 */
	protected void addTemplate(T entry) {
		checkCommitted();
		templates.put(entry.getTemplateKey(), entry);
	}

	/**
	 * Return the number of entries in this map.
	 *
	 * @return
	 */
	public int size() {
		return mapList == null ? 0 : mapList.size();
	}

	public int getMinimumSize() {
		return minimumSize;
	}

	public void setMinimumSize(int minimumSize) {
		this.minimumSize = minimumSize;
	}

	public int getMaximumSize() {
		return maximumSize;
	}

	public void setMaximumSize(int maximumSize) {
		this.maximumSize = maximumSize;
	}

	public List<P> getSpecParameters() {
		if (mapList == null) {
			return Collections.emptyList();
		}
		List<P> list = new ArrayList<P>(mapList.size());
		for (KeyValuePair<T, P> mapEntry : mapList) {
			list.add(mapEntry.getValue());
		}
		return new ArrayList<P>(list);
	}

	/**
	 * Return a map of the template discovered from the config.
	 *
	 * @return
	 */
	public Map<String, T> getTemplates() {
		return templates;
	}

	/**
	 * Copy the MetaData from this SpecMap to the new one.
	 * param newObject
	 */
	@Override
	public void copyMetaDataTo(S newObject) {
		super.copyMetaDataTo(newObject);
		// The templates map is shared, not copied. After commit it is unmodifiable, so the two
		// maps stay consistent.
		newObject.templates = templates;
		newObject.allowCustomKeys = allowCustomKeys;
		newObject.allowDuplicateKeys = allowDuplicateKeys;
		newObject.allowEmptyKeys = allowEmptyKeys;
		newObject.minimumSize = minimumSize;
		newObject.maximumSize = maximumSize;
	}

	public boolean isAllowCustomKeys() {
		return allowCustomKeys;
	}

	public boolean isAllowDuplicateKeys() {
		return allowDuplicateKeys;
	}

	public boolean isAllowEmptyKeys() {
		return allowEmptyKeys;
	}

	public void setAllowCustomKeys(boolean allowCustomKeys) {
		this.allowCustomKeys = allowCustomKeys;
	}

	public void setAllowEmptyKeys(boolean allowEmptyKeys) {
		this.allowEmptyKeys = allowEmptyKeys;
	}

	public void setAllowDuplicateKeys(boolean allowDuplicateKeys) {
		this.allowDuplicateKeys = allowDuplicateKeys;
	}

	/**
	 * lock all keys contained in this map
	 */
	public void lockKeys() {
		// Each key is replaced by a locked clone, so the shared template instances are left
		// unlocked. Throws NullPointerException if no entry was ever set.
		for (KeyValuePair<T, P> keyValuePair : mapList) {
			T key = keyValuePair.getKey();
			// The clone keeps the same key name, so entry identity under equals and hashCode does
			// not change.
			key = key.cloneTemplate(key.getKey());
			key.locked = true;
			keyValuePair.setKey(key);
		}
	}

	public Spec getKeySpec() {
		return keySpec;
	}

	public void setKeySpec(Spec keySpec) {
		this.keySpec = keySpec;
	}

	public Spec getValueSpec() {
		return valueSpec;
	}

	public void setValueSpec(Spec valueSpec) {
		this.valueSpec = valueSpec;
	}

	/**
	 * Copy the Parameter instances from this SpecMap to the given instance following editing.
	 *
	 * @param newSpec
	 * @param callback
	 */
	@Override
	public String copyParametersTo(AssetContext context, S newSpec, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(context, this, newSpec, callback);
	}

	@Override
	public String copyParametersFrom(AssetContext context, S originalSpec, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(context, originalSpec, this, callback);
	}

	private static <P extends SpecParameter<P, ?>> String copyParameters(AssetContext context, SpecMap<?, P, ?, ?> originalSpec, SpecMap<?, P, ?, ?> newSpec, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		if (originalSpec == null || originalSpec.mapList == null || newSpec == null) {
			return null;
		}
		// Entries whose parameter is null are skipped. The copy stops at the first entry that
		// cannot be created or copied, and that entry's error message is returned.
		for (KeyValuePair<? extends TemplateEntry<P, ?, ?>, P> originalPair : originalSpec.mapList) {
			P originalParam = originalPair.getValue();
			if (originalParam != null) {
				String templateKey = originalPair.getKey().getTemplateKey();
				String key = originalPair.getKey().getKey();

				// Missing entries are auto-created in the target from the same template key. A
				// null result means no template could be resolved for that key.
				P newParam = newSpec.getSpecParameter(key, templateKey, true);
				String errorMessage = null;
				if (newParam == null) {
					return ModuleAsset.resources.get("autogen.asset.spec.SpecMap.str.0", key);
				} else if ((errorMessage = AssetUtils.copyParameters(context, originalParam, newParam, callback)) != null) {
					return errorMessage;
				}
			}
		}
		return null;
	}

	/**
	 * Copy all SpecParameters from this into a new instance.
	 *
	 * @param newObject
	 */
	public <O extends S> void copyValueTo(O newObject) {
		if (mapList != null) {
			for (KeyValuePair<T, P> entry : mapList) {
				P sp = entry.getValue();
				T key = entry.getKey();
				// Each entry's parameter and key are cloned, so the target shares no mutable entry
				// state with this map. It is added through setValue, so duplicate-key replacement
				// rules apply to the target.
				P newSP = sp.cloneMetaData();
				sp.copyValueTo(newSP);
				key = key.cloneTemplate(key.getKey());
				newObject.setValue(key, newSP);
			}
		}
	}

	/**
	 * Evaluate all SpecParameters.
	 *
	 * @param context    used in case we nee to generate mock data.
	 * @param exec       used in case we need to do variable substitution.
	 * @param pc
	 */
	public void evaluate(AssetContext context, TestExec exec, final ProgressCallback pc) throws LisaException {
		if (mapList != null) {
			// The progress counter is split into one step per entry; for example, 4 entries give 4
			// nextCounter slices.
			final ProgressCallback innerCallback = ProgressUtils.wrapCounter(pc, mapList.size());
			for (KeyValuePair<T, P> entry : mapList) {
				P sp = entry.getValue();
				sp.evaluate(context, exec, ProgressUtils.nextCounter(innerCallback));

				// Keys are substituted only when custom keys are allowed, because fixed keys must
				// keep matching their template names. This runs after the value is evaluated.
				if (isAllowCustomKeys() && exec != null) {
					// sub out any variables in the key string
					String key = entry.getKey().getKey();
					entry.getKey().setKey(exec.parseInState(key));
				}
			}
		}
	}

	@Override
	public S cloneMetaData() {
		S newSpec = super.cloneMetaData();
		// A metadata clone must start with no entries; otherwise it would share this map's entry
		// list.
		newSpec.mapList = null;
		return newSpec;
	}

	@Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return getPayloadEditorPlugin(context, false);
	}

	@Override
	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return getPayloadEditorPlugin(context, true);
	}

	protected PayloadEditorPlugin getPayloadEditorPlugin(AssetContext context, boolean readOnly) {
		SpecMapEditorPluginImpl<S, P, V, T> plugin = new SpecMapEditorPluginImpl<S, P, V, T>(context, (S) this, readOnly);
		plugin.setTitle(getName());
		return plugin;
	}

	/**
	 * Returns true if there are no entries in this map.
	 * @return
	 */
	public boolean isEmpty() {
		return mapList == null || mapList.isEmpty();
	}

	/**
	 * Return the template associated with the given Property name.
	 * If there is no template associated with the name then return the only template available
	 * if there is only 1 supported.
	 *
	 * @param key
	 * @param templateKey
	 * @return The template associated with the class of the value.
	 */
	public T getTemplate(String key, String templateKey) {
		// A template found under a different name is cloned and renamed to key, so the shared
		// template in the templates map is never given an entry key. When key equals templateKey
		// the shared instance itself is returned, and callers that rename or lock it would change
		// the template. Throws NullPointerException if key is null and a template is found.
		T template = templates.get(templateKey);
		if (template != null && !key.equals(templateKey)) {
			template = template.cloneTemplate(key);
		}
		return template;
	}

	/**
	 * Set the entrire map from a plain old Java Map.
	 *
	 * @param value
	 */
	@Override
	public void setValue(Map<String, V> value) {
		for (Map.Entry<String, V> entry : value.entrySet()) {
			setValue(entry.getKey(), entry.getValue());
		}
	}

	public void setValue(String key, V value) {
		setValue(key, key, value);
	}

	/**
	 * A template is resolved in three steps: an exact template key match first; failing that, for
	 * a non-null value, the first template whose parameter specMatchesValue, in template insertion
	 * order; failing that, for a null value, the only template when exactly one exists. If none of
	 * these applies, it throws a RuntimeException.
	 */
	public void setValue(String key, String templateKey, V value) {
		T templateEntry = getTemplate(key, templateKey);
		P newObject = null;
		if (templateEntry != null) {
			// create a copy to mutate if a template was found.
			newObject = templateEntry.getTemplateParameter().cloneMetaData();
		} else if (value != null) {
			for (Map.Entry<String, T> entry : templates.entrySet()) {
				if (specMatchesValue(entry.getValue().getTemplateParameter(), value)) {
					templateEntry = entry.getValue().cloneTemplate(key);
					newObject = templateEntry.getTemplateParameter().cloneMetaData();
					break;
				}
			}
		} else {
			if (templates.size() == 1) {
				templateEntry = templates.values().iterator().next().cloneTemplate(key);
				newObject = templateEntry.getTemplateParameter().cloneMetaData();
			}
		}
		if (newObject != null) {
			newObject.setValue(value);
			setValue(templateEntry, newObject);
		} else {
			throw new RuntimeException("Unsupported property: " + key);
		}
	}

	/**
	 * Keys are compared by entry key name only, never by template key. When duplicates are not
	 * allowed, an existing entry with the same name is replaced in place, so it keeps its original
	 * position. Otherwise, and also for the very first entry, the new pair is appended to the end.
	 */
	public void setValue(T key, P value) {
		KeyValuePair<T, P> newEntry = new KeyValuePair<T, P>(key, value);
		if (mapList == null) {
			mapList = new LinkedList<KeyValuePair<T, P>>();
		} else if (!isAllowDuplicateKeys()) {
			ListIterator<KeyValuePair<T, P>> iter = mapList.listIterator();
			while (iter.hasNext()) {
				KeyValuePair<T, P> entry = iter.next();
				if (entry.getKey().getKey().equals(key.getKey())) {
					iter.set(newEntry);
					return;
				}
			}
		}
		mapList.add(newEntry);
	}

	@Override
	public Map<String, V> getValue() {
		if (mapList == null) {
			return null;
		}
		Map<String, V> outMap = new LinkedHashMap<String, V>();
		for (KeyValuePair<T, P> entry : mapList) {
			// getMapKey may differ from getKey in subclasses. Entries whose map keys collide keep
			// the position of the first entry but take the later value.
			outMap.put(entry.getKey().getMapKey(), entry.getValue().getValue());
		}
		return outMap;
	}

	public V getValue(String key) {
		if (mapList == null) {
			return null;
		}
		P specParameter = getSpecParameter(key, false);
		return specParameter == null ? null : specParameter.getValue();
	}

	public boolean containsKey(String key) {
		if (mapList == null) {
			return false;
		}
		P specParameter = getSpecParameter(key, false);
		return specParameter != null;
	}

	public P getSpecParameter(String key) {
		return getSpecParameter(key, !allowCustomKeys);
	}

	protected P getSpecParameter(String key, boolean autoCreate) {
		return getSpecParameter(key, key, autoCreate);
	}

	/**
	 * A linear search over mapList that returns the first entry whose key name matches. With
	 * autoCreate set, a miss adds a null-valued entry through setValue(key, templateKey, null) and
	 * then searches again without autoCreate, so the recursion stops after one level. That
	 * setValue call throws if no template fits the key.
	 */
	protected P getSpecParameter(String key, String templateKey, boolean autoCreate) {
		if (mapList != null) {
			for (KeyValuePair<T, P> entry : mapList) {
				if (entry.getKey().getKey().equals(key)) {
					return entry.getValue();
				}
			}
		}
		if (autoCreate) {
			setValue(key, templateKey, null);
			return getSpecParameter(key, false);
		}
		return null;
	}

	/**
	 * Return a Set of all Keys for this Map.
	 *
	 * @return A Set of all Keys for this Map or an empty {@link Set} if none are set.
	 */
	public Set<String> getKeys() {
		if (mapList == null) {
			return Collections.emptySet();
		}
		Set<String> set = new LinkedHashSet<String>();
		for (KeyValuePair<T, P> entry : mapList) {
			set.add(entry.getKey().getKey());
		}
		return set;
	}

	public List<KeyValuePair<T, P>> getMapList() {
		// Returns the live list, so changes made through it affect this map; when unset, an
		// immutable empty list is returned.
		return mapList == null ? Collections.<KeyValuePair<T, P>>emptyList() : mapList;
	}

	public void clear() {
		mapList = null;
	}

	public V removeValue(String key) {
		if (mapList == null) {
			return null;
		}
		Iterator<KeyValuePair<T, P>> iter = mapList.iterator();
		while (iter.hasNext()) {
			KeyValuePair<T, P> entry = iter.next();
			if (entry.getKey().getKey().equals(key)) {
				V value = entry.getValue().getValue();
				iter.remove();
				return value;
			}
		}
		return null;
	}

	/**
	 * Unlike removeValue(String), this dereferences mapList with no null check, so it must only be
	 * called after at least one entry has been set. Matching uses TemplateEntry.equals, which
	 * compares only the entry key, so any template clone carrying the same key name removes the
	 * entry.
	 */
	public P removeValue(T key) {
		Iterator<KeyValuePair<T, P>> iter = mapList.iterator();
		while (iter.hasNext()) {
			KeyValuePair<T, P> entry = iter.next();
			if (entry.getKey().equals(key)) {
				P value = entry.getValue();
				iter.remove();
				return value;
			}
		}
		return null;
	}

	/**
	 * Visit all child spec parameters.
	 *
	 * @param context
	 * @param tmv     The visitor instance.
	 */
	public void visit(AssetContext context, TypeModelVisitor tmv) throws LisaException {
		if (mapList == null) {
			return;
		}
		for (KeyValuePair<T, P> entry : mapList) {
			entry.getValue().visit(context, tmv);
		}
	}

	@Override
	public void writeToXml(AssetContext context, PrintWriter ps) {
		if (mapList == null || mapList.isEmpty()) {
			return;
		}
		// open
		String tag = getTag();
		if (tag != null) {
			XMLUtils.streamOpenTag(ps, tag);
		}
		Map<String, String> attrMap = new LinkedHashMap<String, String>();
		// The templateKey attribute is written only when it can differ from the key and cannot be
		// inferred. On read, readFromXml falls back to the key, or to the sole template, when the
		// attribute is absent.
		boolean includeTemplayeKey = templates.size() > 1 && isAllowCustomKeys();
		for (KeyValuePair<T, P> entry : mapList) {
			T key = entry.getKey();
			attrMap.put(ATTR_KEY, key.getKey());
			if (includeTemplayeKey) {
				attrMap.put(ATTR_TEMPLATEKEY, key.getTemplateKey());
			}
			XMLUtils.streamOpenTag(ps, TAG_ENTRY, attrMap);
			P value = entry.getValue();
			if (value != null) {
				// The child's own wrapper tag is cleared while it writes, so that its content
				// nests directly inside the Entry element. The finally block restores the tag even
				// if writeToXml throws.
				String savedTag = value.getTag();
				value.setTag(null);
				try {
					value.writeToXml(context, ps);
				} finally {
					value.setTag(savedTag);
				}
			}
			XMLUtils.streamCloseTag(ps, TAG_ENTRY);
		}
		if (tag != null) {
			XMLUtils.streamCloseTag(ps, tag);
		}
	}

	@Override
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		String tag = getTag();
		if (tag != null) {
			element = XMLUtils.findChildElement(element, tag);
		}
		if (element == null) {
			return;
		}
		Element[] childElements = XMLUtils.findChildElements(element, TAG_ENTRY);
		for (Element childElement : childElements) {
			String key = childElement.getAttribute(ATTR_KEY);
			String templateKey = childElement.getAttribute(ATTR_TEMPLATEKEY);
			if (StrUtil.isEmpty(templateKey)) {
				templateKey = key;
			}
			// If no template matches the entry, the sole template is used when exactly one exists.
			// Otherwise the entry is skipped with a warning, so unknown entries are dropped rather
			// than failing the whole read.
			T templateEntry = getTemplate(key, templateKey);
			if (templateEntry == null) {
				if (templates.size() == 1) {
					templateEntry = templates.values().iterator().next().cloneTemplate(key);
				} else {
					logger.warn("Unsupported template key: " + templateKey + ", ignoring entry " + key);
					continue;
				}
			}

			P sp = templateEntry.getTemplateParameter().cloneMetaData();
			// The tag is cleared to mirror writeToXml: the child reads its content straight from
			// the Entry element.
			String savedTag = sp.getTag();
			sp.setTag(null);
			try {
				sp.readFromXml(context, childElement);
			} finally {
				sp.setTag(savedTag);
			}
			setValue(templateEntry, sp);
		}
	}

	@Override
	public String toString() {
		return mapList != null ? mapList.toString() : ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SpecMap<?, ?, ?, ?> specMap = (SpecMap<?, ?, ?, ?>) o;
		// Equality compares entries in order, through KeyValuePair equality. A null list and an
		// empty list count as equal.
		if (mapList != null && specMap.mapList != null) {
			return mapList.equals(specMap.mapList);
		}

		return (mapList == null || mapList.isEmpty()) && (specMap.mapList == null || specMap.mapList.isEmpty());
	}

	@Override
	public int hashCode() {
		if (mapList == null || mapList.isEmpty()) {
			return 0;
		}
		int ret = 0;
		for (KeyValuePair<T, P> entry : mapList) {
			// A sum of the entry hashes, so it does not depend on order even though equals does.
			// Both null and empty lists give 0, consistent with equals.
			ret += entry.hashCode();
		}
		return ret;
	}

	/**
	 * The schema shape depends on the flags. With fixed keys it is an object with one property per
	 * template. With custom, unique, non-empty keys it is an object whose arbitrary property names
	 * hold oneOf the explicit template schemas. Otherwise it is an array of key/value objects,
	 * because JSON object keys can be neither duplicated nor usefully empty.
	 */
	@Override
	protected void fillJsonSchema(JSONObject schema) throws JSONException {
		if (!isAllowCustomKeys()) {
			// schema predefined
			schema.put("type", "object");
			JSONObject propertiesJo = new JSONObject();
			for (T template : templates.values()) {
				propertiesJo.put(template.getKey(), template.getTemplateParameter().getJsonSchema());
			}
			schema.put("properties", propertiesJo);
		} else if (!isAllowDuplicateKeys() && !isAllowEmptyKeys()) {
			// schema of plain values, unknown keys
			schema.put("type", "object");
			JSONObject propertiesJo = new JSONObject();
			JSONObject patternJo = new JSONObject();
			JSONArray oneOfJa = new JSONArray();
			for (T template : templates.values()) {
				oneOfJa.put(template.getTemplateParameter().getExplicitJsonSchema());
			}
			patternJo.put("oneOf", oneOfJa);
			propertiesJo.put(".+", patternJo);
			schema.put("patternProperties", propertiesJo);
		} else {
			schema.put("type", "array");
			JSONObject itemsJo = new JSONObject();
			itemsJo.put("type", "object");
			JSONObject propertiesJo = new JSONObject();
			// key
			JSONObject keyJo = new JSONObject();
			keyJo.put("type", "string");
			propertiesJo.put("key", keyJo);
			// value
			JSONObject valueJo = new JSONObject();
			JSONArray oneOfJa = new JSONArray();
			for (T template : templates.values()) {
				oneOfJa.put(template.getTemplateParameter().getExplicitJsonSchema());
			}
			valueJo.put("oneOf", oneOfJa);
			propertiesJo.put("value", valueJo);
			itemsJo.put("properties", propertiesJo);
			schema.put("items", itemsJo);
		}
	}

	/**
	 * Must mirror the three shapes written by writeToJsonObject and fillJsonSchema. In the
	 * explicit forms, the first key of each value object is taken as the template key.
	 */
	@Override
	public void readFromJsonObject(Object object) throws LisaException, JSONException {
		if (!isAllowCustomKeys()) {
			if (!(object instanceof JSONObject)) {
				throw new LisaException("Expected JSON object, was: " + object, null);
			}
			JSONObject jo = (JSONObject) object;
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				T template = getTemplate(key, key);
				if (template == null) {
					throw new LisaException("Invalid property: " + key, null);
				}
				P parameter = template.getTemplateParameter().cloneMetaData();
				parameter.readFromJsonObject(jo.get(key));
				setValue(template, parameter);
			}
		} else if (!isAllowDuplicateKeys() && !isAllowEmptyKeys()) {
			if (!(object instanceof JSONObject)) {
				throw new LisaException("Expected JSON object, was: " + object, null);
			}
			JSONObject jo = (JSONObject) object;
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject valueJo = jo.getJSONObject(key);
				// Only the first property name is used, and an empty value object makes next()
				// throw NoSuchElementException.
				String templateKey = valueJo.keys().next();
				T template = getTemplate(key, templateKey);
				if (template == null) {
					throw new LisaException("Invalid item property: " + templateKey, null);
				}
				P parameter = template.getTemplateParameter().cloneMetaData();
				parameter.readFromExplicitJsonObject(valueJo);
				setValue(template, parameter);
			}
		} else {
			if (!(object instanceof JSONArray)) {
				throw new LisaException("Expected JSON array, was: " + object, null);
			}
			JSONArray ja = (JSONArray) object;
			for (int i = 0; i < ja.length(); i++) {
				JSONObject pairJo = ja.getJSONObject(i);
				String key = pairJo.optString("key");
				JSONObject valueJo = pairJo.optJSONObject("value");
				// A pair with no value object falls back to setValue(key, null), which succeeds
				// only when exactly one template exists or one is keyed by this key name.
				if (valueJo == null) {
					setValue(key, null);
				} else {
					String templateKey = valueJo.keys().next();
					T template = getTemplate(key, templateKey);
					if (template == null) {
						throw new LisaException("Invalid item property: " + templateKey, null);
					}
					P parameter = template.getTemplateParameter().cloneMetaData();
					parameter.readFromExplicitJsonObject(valueJo);
					setValue(template, parameter);
				}
			}
		}
	}

	@Override
	public Object writeToJsonObject() throws JSONException, LisaException {
		// An empty or unset map writes null, not an empty object or array.
		if (isEmpty()) {
			return null;
		}
		if (!isAllowCustomKeys()) {
			JSONObject jo = new JSONObject();
			for (KeyValuePair<T, P> pair : mapList) {
				jo.put(pair.getKey().getKey(), pair.getValue().writeToJsonObject());
			}
			return jo;
		} else if (!isAllowDuplicateKeys() && !isAllowEmptyKeys()) {
			JSONObject jo = new JSONObject();
			for (KeyValuePair<T, P> pair : mapList) {
				jo.put(pair.getKey().getKey(), pair.getValue().writeToExplicitJsonObject());
			}
			return jo;
		} else {
			JSONArray ja = new JSONArray();
			for (KeyValuePair<T, P> pair : mapList) {
				JSONObject pairJo = new JSONObject();
				T key = pair.getKey();
				if (key != null) {
					// This stores the TemplateEntry object rather than the key string.
					pairJo.put("key", key);
				}
				JSONObject value = pair.getValue().writeToExplicitJsonObject();
				if (value != null) {
					pairJo.put("value", value);
				}
				ja.put(pairJo);
			}
			return ja;
		}
	}

	/**
	 * Used to holde a SpecParameter as a template, i.e. the prototype of the SpecParameter to be created for a given key.
	 * @param <P> the type of template parameter
	 * @param <V> The entry's value type
	 */
	public static class TemplateEntry<P extends SpecParameter<P, V>, V, T extends TemplateEntry<P, V, T>> implements Cloneable {

		// a parameter to use as a template
		private final P templateParameter;
		// the key used to identify the template parameter, not the entry key name
		private final String templateKey;
		// the key name used by the entry, taken from the xml
		private String key;

		/**
		 * Flag if a key is locked so that only one could be usable.
		 */
		boolean locked;

		public TemplateEntry(P templateParameter) {
			this(templateParameter.getTag(), templateParameter.getTag(), templateParameter);
		}

		/**
		 *
		 * @param key A name for this Entry (may be user defined or set by another UI)
		 * @param templateKey The key used internally to identify the Template
		 * @param templateParameter The parameter to clone and use an instance
		 */
		public TemplateEntry(String key, String templateKey, P templateParameter) {
			this.key = key;
			this.templateKey = templateKey;
			this.templateParameter = templateParameter;
		}

		/**
		 * Return true if this template could be used by the Asset this belongs to.
		 *
		 * @return
		 */
		public boolean isSupported() {
			return true;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getMapKey() {
			return key;
		}

		public boolean isLocked() {
			return locked;
		}

		public String getTemplateKey() {
			return templateKey;
		}

		public final P getTemplateParameter() {
			return templateParameter;
		}

		/**
		 * A shallow clone: the template parameter is shared, and only the key and the locked flag
		 * are per clone.
		 */
		@SuppressWarnings("unchecked")
		public T cloneTemplate(String key) {
			try {
				T clone = (T) clone();
				clone.setKey(key);
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		@Override
		public String toString() {
			return getKey();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TemplateEntry<?, ?, ?> that = (TemplateEntry<?, ?, ?>) o;
			if (key != null ? !key.equals(that.key) : that.key != null) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return key == null ? 0 : key.hashCode();
		}

	}

}
