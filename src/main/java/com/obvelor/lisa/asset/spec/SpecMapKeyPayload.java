/*
 * Describes a string spec whose allowed values are the keys of another map spec, held in
 * sourceMap. The editor plugin fills a combo box from that map's keys, and the JSON schema names
 * the map by its tag. Both dereference sourceMap, so setSourceMap must be called before either is
 * used. SyncListener keeps an open editor in step when the source map's editor reports key
 * changes, either one rename or a whole new key list.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecMapEditorPluginImpl;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String spec whose value is one of the keys of a source map.
 */
public class SpecMapKeyPayload extends SpecSimplePayload<String>
{
    /**
     * Transient, so Java serialization leaves it null on a restored object; the copy constructor
     * shares the same map reference.
     */
    private transient SpecMap<?, ?, ?, ?> sourceMap;

    public SpecMapKeyPayload(@NonNls final String tag, @NonNls final String type, final String name, final String description,
            final String category, final boolean requiresValue)
    {
        super(tag, type, name, description, category, requiresValue, StringPayload.class, null);
    }

    public SpecMapKeyPayload(final SpecMapKeyPayload template)
    {
        super(template);
        sourceMap = template.sourceMap;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext ctx)
    {
        return new SpecMapKeySelectorPlugin(ctx, this, getValueInstance());
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(final AssetContext ctx)
    {
        return new SimpleViewerPlugin(getValueInstance());
    }

    public void setSourceMap(final SpecMap<?, ?, ?, ?> sourceMap)
    {
        this.sourceMap = sourceMap;
    }

    public SpecMap<?, ?, ?, ?> getSourceMap()
    {
        return sourceMap;
    }

    /**
     * Equality and hash are left entirely to the superclass, so sourceMap plays no part in them.
     */
    @Override
    public boolean equals(final Object o)
    {
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    protected void fillJsonSchema(final JSONObject schema) throws JSONException
    {
        schema.put("type", "string");
        schema.put("$hint", "mapkey");
        schema.put("$mapkey", sourceMap.getTag());
    }

    @Override
    public void readFromJsonObject(final Object object) throws LisaException, JSONException
    {
        // Only strings are accepted; null also fails the instanceof test and is reported as was:
        // "null".
        if (!(object instanceof String))
        {
            throw new LisaException("Expected string value, was: \"" + object + '\"', null);
        }
        setValueInstance(object);
    }

    @Override
    public Object writeToJsonObject() throws JSONException, LisaException
    {
        return getValueInstance();
    }

    /**
     * Inner class, so it reads the enclosing spec's sourceMap and tag. keyContainer must hold,
     * under this spec's tag, the plugin made by getEditorPlugin, because the lookup result is cast
     * to SpecMapKeySelectorPlugin.
     */
    public class SyncListener implements PayloadEditorPluginState.Listener
    {
        private final SpecPayloadEditorPluginImpl keyContainer;

        public SyncListener(final SpecPayloadEditorPluginImpl keyContainer)
        {
            this.keyContainer = keyContainer;
        }

        @Override
        public void valueChanged(final Object source, final Object value)
        {
            // Events from any other source, or from a map with a different tag, are ignored; the
            // source map is matched by tag, not by identity.
            if (source instanceof SpecMap<?, ?, ?, ?> && ((SpecMap) source).getTag().equals(sourceMap.getTag()))
            {
                final SpecMapKeySelectorPlugin plugin = (SpecMapKeySelectorPlugin) keyContainer.getEditorPlugin(getTag());
                if (value instanceof SpecMapEditorPluginImpl.KeyChangeValue)
                {
                    final SpecMapEditorPluginImpl.KeyChangeValue kcv = (SpecMapEditorPluginImpl.KeyChangeValue) value;
                    plugin.updateComboKey(kcv.getIndex(), kcv.getOldKey(), kcv.getNewKey());
                }
                else if (value instanceof List)
                {
                    // Items may be bare keys or key/value pairs. Pairs are reduced to their key
                    // and anything not a String is dropped, so [pair("a", x), "b", 5] becomes
                    // ["a", "b"].
                    final List<?> items = (List) value;
                    final List<String> list = new ArrayList<String>(items.size());
                    for (Object item : items)
                    {
                        if (item instanceof KeyValuePair)
                        {
                            item = ((KeyValuePair) item).getKey();
                        }
                        if (item instanceof String)
                        {
                            list.add((String) item);
                        }
                    }
                    plugin.updateCombo(list);
                }
            }
        }
    }
}
