/*
 * A spec parameter holding an ordered list of child parameters, each made by cloning a template
 * registered under a key and stored with that key in a ListEntry. Templates are registered before
 * commit, after which this instance's template map becomes unmodifiable. copyMetaDataTo shares the
 * map by reference with copies. A value is added either under a template key or by scanning
 * templates in registration order for the first one whose specMatchesValue accepts it. The entry
 * list is created lazily, and null means empty. XML, JSON, copying, evaluation and visiting walk
 * the entries in order, using each stored key to recreate or describe the child.
 */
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
import com.obvelor.lisa.asset.ui.SpecListEditorPluginImpl;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A spec parameter holding a list of spec parameters, each created from a named template.
 */ 
public abstract class SpecList<S extends SpecList<S, P, V>, P extends SpecParameter<P, V>, V>
        extends AbstractSpecParameterImpl<S, List<V>> implements SpecParameterContainer {

    private static final Log logger = LogFactory.getLog(SpecList.class);

    @NonNls
    private static final String TAG_ENTRY = "Entry";

    @NonNls
    private static final String ATTR_TEMPLATEKEY = "templateKey";

    /**
     * LinkedHashMap keeps registration order, which decides which template wins in value matching
     * and the order of items in the JSON schema.
     */
    protected Map<String, P> templates;
    /**
     * Null until the first entry is added, and reset to null by clear; every reader treats null as
     * an empty list.
     */
    protected List<ListEntry<P>> list;

    public SpecList(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
        templates = new LinkedHashMap<String, P>();
    }

    @SuppressWarnings("unchecked")
    public SpecList(SpecList<S, P, V> template) {
        // Copies only metadata, including the shared template map; the new list starts with no
        // entries.
        template.copyMetaDataTo((S) this);
    }

    /**
     * Decides whether a template can hold a given value; consulted only when addValue gets no
     * usable template key.
     */
    abstract boolean specMatchesValue(P specParameter, V value);

    @Override
    public void commit() {
        super.commit();
        if (templates != null) {
            // After commit the map is read-only through this field, so templates can no longer be
            // added to this instance.
            templates = Collections.unmodifiableMap(templates);
        }
    }

    protected void addTemplate(String templateKey, P template) {
        checkCommitted();
        templates.put(templateKey, template);
    }

    public int size() {
        return (list == null ? 0 : list.size());
    }

    @Override
    public List<P> getSpecParameters() {
        if (list == null) {
            return Collections.emptyList();
        }
        // Returns a new list on each call, but the child parameters in it are the live objects, so
        // changing one changes this list's content.
        List<P> copy = new ArrayList<P>(list.size());
        for (ListEntry<P> entry : list) {
            copy.add(entry.getValue());
        }
        return copy;
    }

    public P getSpecParameter(int index) {
        // An empty list throws immediately; otherwise LinkedList.get rejects out-of-range indexes.
        if(list == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return list.get(index).getValue();
    }

    @Override
    public List<V> getValue() {
        if (list == null) {
            return Collections.emptyList();
        }
        List<V> copy = new ArrayList<V>(list.size());
        for (ListEntry<P> entry : list) {
            // A null child contributes a null element, so the result always has one element per
            // entry.
            copy.add(entry.getValue() == null ? null : entry.getValue().getValue());
        }
        return copy;
    }

    @Override
    public void setValue(List<V> value) {
        // Values are re-added with no template key, so each one is placed by specMatchesValue
        // matching rather than by its former key.
        clear();
        for (V v : value) {
            addValue(v);
        }
    }

    public Map<String, P> getTemplates() {
        return templates;
    }

    @Override
    public void copyMetaDataTo(S other) {
        super.copyMetaDataTo(other);
        // The template map is shared, not copied, so a copy and its source use the same templates.
        other.templates = templates;
    }

    @Override
    public String copyParametersTo(AssetContext context, S newObject, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, this, newObject, callback);
    }

    @Override
    public String copyParametersFrom(AssetContext context, S originalObject, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, originalObject, this, callback);
    }

    /**
     * For each source entry, clones the target's template with the same key, copies parameters
     * into it and appends it to the target. The first unknown key or copy error stops the loop and
     * returns a message, leaving entries already appended in place. Existing target entries are
     * kept.
     */
    private static <P extends SpecParameter<P, ?>> String copyParameters(AssetContext context, SpecList<?, P, ?> from, SpecList<?, P, ?> to, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (from == null || to == null) {
            return null;
        }
        try {
            for (ListEntry<P> entry : from.getEntryList()) {
                String templateKey = entry.getTemplateKey();
                P toParam = to.getTemplate(templateKey);
                if (toParam == null) {
                    return ModuleAsset.resources.get("autogen.asset.spec.SpecMap.str.0", templateKey);
                } else {
                    P fromParam = entry.getValue();
                    String error;
                    if ((error = AssetUtils.copyParameters(context, fromParam, toParam, callback)) != null) {
                        return error;
                    }
                    to.addValue(templateKey, toParam);
                }
            }
            return null;
        } catch (LisaException e) {
            logger.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    @Override
    public <O extends S> void copyValueTo(O other) {
        if (list != null) {
            for (ListEntry<P> entry : list) {
                P value = entry.getValue();
                String templateKey = entry.getTemplateKey();
                // Each entry is deep-copied: a fresh metadata clone receives the value and is
                // appended to the other list under the same key.
                P newValue = value.cloneMetaData();
                value.copyValueTo(newValue);
                other.addValue(templateKey, newValue);
            }
        }
    }

    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        if (list != null) {
            // Progress is split into one counter per entry, and each child evaluates against its
            // own counter.
            progress = ProgressUtils.wrapCounter(progress, list.size());
            for (ListEntry<P> entry : list) {
                entry.getValue().evaluate(context, testExec, ProgressUtils.nextCounter(progress));
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public S cloneMetaData() {
        S copy = super.cloneMetaData();
        // The clone starts with no entries instead of sharing this list's entries.
        copy.list = null;
        return copy;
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
        // The viewer reuses the editor plugin with readOnly set to true.
        SpecListEditorPluginImpl<S, P, V> plugin = new SpecListEditorPluginImpl<S, P, V>(context, (S) this, readOnly);
        plugin.setTitle(getName());
        return plugin;
    }

    public boolean isEmpty() {
        return list == null || list.isEmpty();
    }

    public P getTemplate(String templateKey) {
        // Returns a fresh metadata clone, never the stored template, so callers can set its value
        // without altering the template; an unregistered key gives null.
        P template = templates.get(templateKey);
        if (template != null) {
            template = template.cloneMetaData();
        }
        return template;
    }

    public void addValue(V value) {
        addValue(null, value);
    }

    public void addValue(String templateKey, V value) {
        P specParameter = getTemplate(templateKey);
        // Example: with templates "a" and "b" where only "b" matches, addValue(null, v) stores v
        // in a clone of "b" and records key "b"; if no template matches, a RuntimeException is
        // thrown.
        if (specParameter == null) {
            for (Map.Entry<String, P> e : templates.entrySet()) {
                if (specMatchesValue(e.getValue(), value)) {
                    templateKey = e.getKey();
                    specParameter = e.getValue().cloneMetaData();
                    break;
                }
            }
        }
        if (specParameter == null) {
            throw new RuntimeException(value == null ? "Null value not supported" : "Unsupported value: " + value.getClass());
        }
        specParameter.setValue(value);
        addValue(templateKey, specParameter);
    }

    public void addValue(String templateKey, P value) {
        ListEntry<P> newEntry = new ListEntry<P>(templateKey, value);
        // The list is created on the first add; entries are always appended at the end.
        if (list == null) {
            list = new LinkedList<ListEntry<P>>();
        }
        list.add(newEntry);
    }

    public List<ListEntry<P>> getEntryList() {
        // Returns the live list rather than a copy, so callers see later additions and removals.
        return (list == null ? Collections.<ListEntry<P>>emptyList() : list);
    }

    public void clear() {
        list = null;
    }

    public V remove(int index) {
        if (list == null) {
            throw new ArrayIndexOutOfBoundsException("List is empty");
        }
        ListEntry<P> remove = list.remove(index);
        // Returns the removed child's value, or null when the entry or its child is null.
        return (remove == null ? null : (remove.getValue() == null ? null : remove.getValue().getValue()));
    }

    public V remove(V value) {
        if (list == null) {
            throw new ArrayIndexOutOfBoundsException("List is empty");
        }
        Iterator<ListEntry<P>> iter = list.iterator();
        ListEntry<P> entry;
        V ret = null;
        while (iter.hasNext()) {
            entry = iter.next();

            // Every entry whose child value equals the argument is removed; the result is the last
            // removed value, or null when nothing matched.
            if (entry.getValue().getValue().equals(value)) {
                iter.remove();
                ret =  entry.getValue().getValue();
            }
        }

        return ret;
    }

    @Override
    public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        if (list == null) {
            return;
        }
        for (ListEntry<P> entry : list) {
            entry.getValue().visit(context, visitor);
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // An empty list writes nothing, not even its own tag.
        if (list == null || list.isEmpty()) {
            return;
        }
        String tag = getTag();
        if (tag != null) {
            XMLUtils.streamOpenTag(ps, tag);
        }
        // One attribute map is reused; each entry overwrites templateKey before its Entry element
        // is opened.
        Map<String, String> attrMap = new LinkedHashMap<String, String>();
        for (ListEntry<P> entry : list) {
            String templateKey = entry.getTemplateKey();
            attrMap.put(ATTR_TEMPLATEKEY, templateKey);
            XMLUtils.streamOpenTag(ps, TAG_ENTRY, attrMap);
            if (entry.getValue() != null) {
                entry.getValue().writeToXml(context, ps);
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
        // With no tag, Entry elements are read directly under the given element; otherwise, they
        // are read under the child with this parameter's tag.
        if (tag != null) {
            element = XMLUtils.findChildElement(element, tag);
        }
        if (element != null) {
            Element[] childElements = XMLUtils.findChildElements(element, TAG_ENTRY);
            for (Element childElement : childElements) {
                String templateKey = childElement.getAttribute(ATTR_TEMPLATEKEY);
                // Each entry is rebuilt from a template clone chosen by its saved key, then
                // appended to the current entries without clearing them first.
                P specParameter = getTemplate(templateKey);
                specParameter.readFromXml(context, childElement);
                addValue(templateKey, specParameter);
            }
        }
    }

    @Override
    public String toString() {
        return (list != null ? list.toString() : ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpecList<?, ?, ?> that = (SpecList<?, ?, ?>) o;

        // Two non-null lists are compared entry by entry, and entries compare by value only; when
        // either list is null, the objects are equal only if both are null or empty, so a null
        // list equals an empty one.
        if (list != null && that.list != null) {
            return list.equals(that.list);
        } else {
            return (list == null || list.isEmpty()) && (that.list == null || that.list.isEmpty());
        }
    }

    @Override
    public int hashCode() {
        return (list == null ? 0 : list.hashCode());
    }

    @Override
    protected void fillJsonSchema(JSONObject schema) throws JSONException {
        // Items are given as an array of each template's explicit schema, in registration order.
        schema.put("type", "array");

        JSONArray itemsJa = new JSONArray();
        for (P template : templates.values()) {
            itemsJa.put(template.getExplicitJsonSchema());
        }
        schema.put("items", itemsJa);
    }

    @Override
    public void readFromJsonObject(Object object) throws LisaException, JSONException {
        if(!(object instanceof JSONArray)) {
            throw new LisaException("Expected JSON array, was: " + object, null);
        }

        JSONArray ja = (JSONArray) object;
        for(int i = 0; i < ja.length(); i++) {
            // Each item must be a JSON object whose first key names the template, for example
            // {"x": ...} selects template "x"; the whole object is then passed to that template's
            // explicit reader, and the child is appended.
            JSONObject valueJo = ja.getJSONObject(i);
            String templateKey = valueJo.keys().next();
            P specParameter = getTemplate(templateKey);
            if(specParameter == null) {
                throw new LisaException("Invalid item property: " + templateKey, null);
            }
            specParameter.readFromExplicitJsonObject(valueJo);
            addValue(templateKey, specParameter);
        }
    }

    @Override
    public Object writeToJsonObject() throws JSONException, LisaException {
        // An empty list is written as null rather than as an empty array.
        if(isEmpty()) {
            return null;
        }

        JSONArray ja = new JSONArray();
        for (ListEntry<P> entry : list) {
            ja.put(entry.getValue().writeToExplicitJsonObject());
        }
        return ja;
    }

    /**
     * An immutable pairing of a child parameter with the template key it was created from.
     */
    public static class ListEntry<P> {
        private final String templateKey;
        private final P value;

        public ListEntry(String templateKey, P value) {
            this.templateKey = templateKey;
            this.value = value;
        }

        public String getTemplateKey() {
            return templateKey;
        }

        public P getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ListEntry listEntry = (ListEntry) o;

            // Equality and hashCode use only the value; two entries with different template keys
            // but equal values are equal.
            if (value != null ? !value.equals(listEntry.value) : listEntry.value != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return value != null ? value.hashCode() : 0;
        }
    }
}
