/*
 * Holds one parameter whose value is a payload, plus the metadata needed to build a default
 * payload when none is set. The default comes from the default field value if it has a non-null
 * value, else from a reflectively created default payload class, else from the context's payload
 * class registry looked up by type; it is cached in a transient field until setValue clears it.
 * Most readers go through getOrPopulateValue, which either only returns the default or also stores
 * it as the value. Other specs receive values by deep clone when the type sets match, or else
 * through copy and conversion steps. The value is read and written as XML through the registry and
 * as JSON, where "{{...}}" strings become reference payloads.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.ConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A model for parameters that are represented by payloads.
 */
public class SpecPayload<T> extends AbstractSpecParameterImpl<SpecPayload<T>, Payload<? extends T>> {
    private static final Log logger = LogFactory.getLog(SpecPayload.class);

    /**
     * Payload type name: passed to the registry to create and read payloads, the only member of
     * getTypeSet, and matched against the type of a payload produced by evaluation.
     */
    private String                                type;
    private Class<?>                              typeClass;
    /**
     * Instantiated through its no-argument constructor to produce default payloads; null means the
     * registry is used instead.
     */
    private Class<? extends Payload<? extends T>> defaultPayloadClass;

    /**
     * Default value used to build the payload when none is set.
     */
    private FieldValueSpec<? extends T> defaultFieldValue;

    /**
     * Currently set payload value.
     */
    private Payload<? extends T> payload;
    /**
     * Cached value of {@link #getDefaultPayloadValue(AssetContext)} method call.
     */
    private transient Payload<? extends T> cachedDefaultPayload;

    public SpecPayload() {
    }

    /**
     * Type and default class are assigned directly because their setters call checkCommitted;
     * requiresValue goes through its setter.
     */
    public SpecPayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
                       boolean requiresValue, Class<? extends Payload<? extends T>> defaultPayloadClass, FieldValueSpec<? extends T> defaultFieldValue) {
        super(tag, name, description, category);
        this.type = type;
        setRequiresValue(requiresValue);
        this.defaultPayloadClass = defaultPayloadClass;
        this.defaultFieldValue = defaultFieldValue;
    }

    /**
     * Takes only metadata from the template through copyMetaDataTo; this class's part of that copy
     * leaves the payload unset.
     */
    public SpecPayload(SpecPayload<T> template) {
        template.copyMetaDataTo(this);
    }

    @Override
    public void commit() {
        super.commit();
    }

    /**
     * The superclass clone may carry the value across, so it is cleared; setValue(null) also drops
     * any cached default on the copy.
     */
    @SuppressWarnings("unchecked")
    public SpecPayload<T> cloneMetaData() {
        SpecPayload<T> copy = super.cloneMetaData();
        copy.setValue(null);
        return copy;
    }

    public String getType() {
        return type;
    }

    /**
     * Guarded by checkCommitted, as is setDefaultPayloadClass; setDefaultFieldValue has no such
     * guard.
     */
    public void setType(String type) {
        checkCommitted();
        this.type = type;
    }

    public Class<? extends Payload<? extends T>> getDefaultPayloadClass() {
        return defaultPayloadClass;
    }

    public void setDefaultPayloadClass(Class<? extends Payload<? extends T>> defaultPayloadClass) {
        checkCommitted();
        this.defaultPayloadClass = defaultPayloadClass;
    }

    /**
     * Returns a new instance on each call, or null when no default class is configured. Both
     * reflective failures map to the same localized error, which names the class and this
     * parameter.
     */
    public Payload<? extends T> createDefaultPayload() throws LisaException {
        if (defaultPayloadClass == null) {
            return null;
        }
        try {
            return defaultPayloadClass.newInstance();
        } catch (InstantiationException e) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.AbstractFieldSpec.str.0", new Object[] { defaultPayloadClass, getName() }), null);
        } catch (IllegalAccessException e) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.AbstractFieldSpec.str.0", new Object[] { defaultPayloadClass, getName() }), null);
        }
    }

    public FieldValueSpec<? extends T> getDefaultFieldValue() {
        return defaultFieldValue;
    }

    public void setDefaultFieldValue(FieldValueSpec<? extends T> defaultFieldValue) {
        this.defaultFieldValue = defaultFieldValue;
    }

    /**
     * Tries the default class first and ignores its failures, then falls back to the registry. For
     * example, with no default class and type "x", the registry is asked to create a payload of
     * type "x".
     */
    @SuppressWarnings("unchecked")
    private Payload<? extends T> createDefaultPayload(AssetContext context) throws LisaException {
        if (defaultPayloadClass != null) {
            try {
                Payload<? extends T> defaultPayload = createDefaultPayload();
                if (defaultPayload != null) {
                    return defaultPayload;
                }
            } catch (LisaException e) {
                // ignore
            }
        }
        return (Payload<? extends T>)context.getPayloadClassRegistry().createPayload(context, type);
    }

    /**
     * Tests if the payload is equal to the default value for this parameter.
     * @return - true if it's equal
     */
    public boolean equalsDefault() {
        // An unset payload means the default would be used, so it counts as equal to it.
        if (payload == null) {
            return true;
        }
        try {
            // With a default field value, compare value instances rather than payloads;
            // getValueInstance logs and returns null on failure, which then matches only a null
            // default value.
            if (defaultFieldValue != null) {
                T valueInstance = getValueInstance();
                return valueInstance == null ? defaultFieldValue.getValue() == null : valueInstance.equals(defaultFieldValue.getValue());
            } else {
                // Otherwise compare against a freshly built default class instance; with no
                // default class this yields false.
                Payload<? extends T> defaultPayload = createDefaultPayload();
                return defaultPayload != null && defaultPayload.equals(getValue());
            }
        } catch (LisaException ex) {
            return false;
        }
    }

    /**
     * Type, requiresValue and default class go through the target's setters, so the target's
     * commit checks apply. The default field value is shared by reference, not copied.
     */
    public void copyMetaDataTo(SpecPayload<T> other) {
        super.copyMetaDataTo(other);
        other.setType(getType());
        other.setRequiresValue(isRequiresValue());
        other.setDefaultPayloadClass(getDefaultPayloadClass());
        other.defaultFieldValue = defaultFieldValue;
    }

    /**
     * Direction is this spec into newFieldSpec; returns null on success or
     * CONVERSION_NOT_SUPPORTED when no route worked.
     */
    public String copyParametersTo(AssetContext context, SpecPayload<T> newFieldSpec, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, this, newFieldSpec, callback);
    }

    /**
     * Same as copyParametersTo with the roles reversed: this spec is the target.
     */
    public String copyParametersFrom(AssetContext context, SpecPayload<T> originalObject, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, originalObject, this, callback);
    }

    /**
     * Single-element set; copyParameters compares these sets to pick a direct copy, and iterates
     * the target's set when converting.
     */
    protected Set<String> getTypeSet() {
        return Collections.singleton(type);
    }

    /**
     * Null source or target does nothing. Equal type sets copy by deep clone. Otherwise an absent
     * or empty source clears the target, and a non-empty source is moved in one of three ways.
     * First, its parameters are copied into a fresh default payload of the target. Second, the
     * source is written as an object of each target type. Third, a plain instance is built from it
     * when the target default is convertible.
     */
    private static <T> String copyParameters(AssetContext context, SpecPayload<?> from, SpecPayload<T> to, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (from != null && to != null) {
            if (from.getTypeSet().equals(to.getTypeSet())) {
                ((SpecPayload) from).copyValueTo(to);
                return null;
            } else {
                Payload<?> fromPayload = from.getValue();
                // An EmptyPayload whose isEmpty is true is treated like no value and leads to the
                // clearing branch below.
                if (fromPayload != null && (!(fromPayload instanceof EmptyPayload) || !((EmptyPayload)fromPayload).isEmpty())) {
                    // try copying into the target's default payload
                    Payload<?> toPayload = null;
                    // Any failure creating the target default leaves toPayload null, which skips
                    // both the parameter copy and the second conversion step.
                    if (to.getDefaultPayloadClass() != null) {
                        try {
                            toPayload = to.createDefaultPayload();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // Success here stores the populated default payload on the target.
                    if (toPayload != null && AssetUtils.copyPayloadParameters(context, null, fromPayload, toPayload, callback)) {
                        @SuppressWarnings("unchecked")
                        Payload<? extends T> toPayload_ = (Payload<? extends T>)toPayload;
                        to.setValue(toPayload_);
                        return null;
                    }
                    // try conversion
                    if (fromPayload instanceof ConvertiblePayload) {
                        // A null result or a LisaException for one type moves on to the next type;
                        // the first type that yields a payload wins.
                        for (String type : to.getTypeSet()) {
                            try {
                                Object object = ((ConvertiblePayload<?>)fromPayload).writeToObject(context, type, callback);
                                if (object == null) {
                                    continue;
                                }
                                @SuppressWarnings("unchecked")
                                Payload<T> convPayload = to.createPayloadToSpec(context, object, callback);
                                to.setValue(convPayload);
                                return null;
                            } catch (LisaException e) {
                                // ignore
                            }
                        }
                    }
                    // Runs only if a target default payload was created and is convertible; the
                    // target value is then rebuilt from the source's created instance.
                    if (toPayload instanceof ConvertiblePayload) {
                        // try conversion v2
                        try {
                            Object object = fromPayload.createInstance(context, null);
                            if (object != null) {
                                @SuppressWarnings("unchecked")
                                Payload<T> convPayload = to.createPayloadToSpec(context, object, callback);
                                to.setValue(convPayload);
                            }
                        } catch (LisaException e) {
                            // ignore
                        }
                    }
                    // don't convert
                    return CONVERSION_NOT_SUPPORTED;
                } else {
                    // Source is null or empty, so the target is cleared instead of reporting a
                    // failed conversion.
                    to.setValue(null);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Creates a new payload from instance of target parameter.
     * @param value value of target parameter
     * @param callback callback to inquire if conversion is needed
     * @return a payload created from the value
     * @throws LisaException if the payload cannot be created
     */
    protected Payload<T> createPayloadToSpec(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
        try {
            // Delegates to AssetUtils with this spec's type set and default class; a failure is
            // rethrown with the parameter name prefixed and the original kept as cause.
            return AssetUtils.createPayloadToSpec(context, value, getTypeSet(), defaultPayloadClass, callback);
        } catch (LisaException ex) {
            throw new LisaException("Error setting parameter " + getName() + ": " + ex.getMessage(), ex);
        }
    }

    public <O extends SpecPayload<T>> void copyValueTo(O other) {
        // Deep clone, so the two specs never share a payload; a null value is copied as null, and
        // setValue clears the target's cached default.
        other.setValue(payload == null ? null : payload.deepClone());
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // save is true, so a default payload becomes the stored value before evaluation and
        // evaluation state stays on this spec.
        Payload<? extends T> payload = getOrPopulateValue(context, true);
        if (payload != null) {
            payload.evaluate(context, testExec, progress);
            // If after evaluation we find that the expression returned another payload, and that payload type
            // matches that expected for this parameter, then we replace the value with that payload.
            if (payload instanceof RefPayload) {
                // A reference whose value is a payload of exactly this spec's type replaces the
                // reference; a payload of another type leaves the reference in place.
                Object value = ((RefPayload)payload).getValue();
                if (value instanceof Payload) {
                    @SuppressWarnings("unchecked")
                    Payload<? extends T> valuePayload = (Payload<? extends T>)value;
                    if (getType().equals(valuePayload.getType())) {
                        setValue(valuePayload);
                    }
                }
            }
        }
    }

    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // The default is stored first so edits made in the plugin land on this spec's value, not
        // on a transient default.
        Payload<? extends T> payload = getOrPopulateValue(context, true);
        PayloadEditorPlugin plugin = payload == null ? null : payload.getEditorPlugin(context);
        // Noncompact plugins are titled with the parameter name.
        if (plugin instanceof AbstractNoncompactEditorPlugin) {
            ((AbstractNoncompactEditorPlugin)plugin).setTitle(getName());
        }
        return plugin;
    }

    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        // Like getEditorPlugin: the default is stored, and the title is set when the viewer plugin
        // is noncompact.
        Payload<? extends T> payload = getOrPopulateValue(context, true);
        PayloadViewerPlugin plugin = payload == null ? null : payload.getViewerPlugin(context);
        if (plugin instanceof AbstractNoncompactEditorPlugin) {
            ((AbstractNoncompactEditorPlugin)plugin).setTitle(getName());
        }
        return plugin;
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException {
        String tag = getTag();
        // With a tag the payload sits in a child element of that name; without one the given
        // element itself holds it.
        if (tag != null) {
            element = XMLUtils.findChildElement(element, tag);
        }
        // A missing child element leaves the current value unchanged rather than clearing it.
        if (element != null) {
            setValue(context.getPayloadClassRegistry().readPayloadFromXml(context, element, getType()));
        }
    }

    public void writeToXml(AssetContext context, PrintWriter ps) {
        // Only an explicitly set payload is written, so after a round trip an unset parameter
        // falls back to its default again.
        if (payload == null) {
            return; // nothing to write
        }
        String tag = getTag();
        if (tag != null) {
            XMLUtils.streamOpenTag(ps, tag);
        }
        context.getPayloadClassRegistry().writePayloadToXml(context, ps, payload);
        if (tag != null) {
            XMLUtils.streamCloseTag(ps, tag);
        }
    }

    public void setValueInstance(Object value) {
        try {
            // Uses the root context and logs failures instead of throwing; the old value stays
            // because setValue is never reached.
            setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(), value);
        } catch (LisaException e) {
            logger.error("Error setting value for field " + getName() + " to " + value + ": " + e.getMessage(), e);
        }
    }

    public void setValueInstance(AssetContext context, Object value) throws LisaException {
        // Uses DEFAULT_CALLBACK for any conversion decisions.
        setValueInstance(context, value, DEFAULT_CALLBACK);
    }

    public void setValueInstance(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
        setValue(createPayloadToSpec(context, value, callback));
    }

    /**
     * Every value change clears the cached default, so the next default lookup rebuilds it.
     */
    public void setValue(Payload<? extends T> payload) {
        this.payload = payload;
        this.cachedDefaultPayload = null;
    }

    public T getValueInstance() {
        try {
            // Root context variant: any LisaException, including a required value being missing,
            // is logged and turned into null.
            return getValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext());
        } catch (LisaException e) {
            logger.error("Error getting value for field " + getName() + ": " + e.getMessage(), e);
            return null;
        }
    }

    public T getValueInstance(AssetContext context) throws LisaException {
        // save is false: a default is used for the instance but not stored as the value.
        Payload<? extends T> payload = getOrPopulateValue(context, false);
        Object value = payload == null ? null : payload.createInstance(context, null);
        // A required parameter with no instance, even after defaulting, fails with a localized
        // error naming the parameter.
        if (value == null && isRequiresValue()) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.0", new String[] { getName() }), null);
        }
        @SuppressWarnings("unchecked")
        T result = (T)value;
        return result;
    }

    public Payload<? extends T> getValue() {
        return payload;
    }

    /**
     * Returns the stored payload, else the default. With save true the result is stored through
     * setValue, which also clears the cache. If building the default throws, the error is logged,
     * nothing is stored, and null is returned.
     */
    public Payload<? extends T> getOrPopulateValue(AssetContext context, boolean save) {
        Payload<? extends T> payload = this.payload;
        try {
            if (payload == null) {
                payload = getDefaultPayloadValue(context);
            }
            if (save) {
                setValue(payload);
            }
        } catch (LisaException e) {
            logger.error("Unable to create default payload value", e);
        }
        return payload;
    }

    /**
     * A non-null cache is returned as is; a null result is not cached, so it is built again on the
     * next call.
     */
    protected Payload<? extends T> getDefaultPayloadValue(AssetContext context) throws LisaException {
        if (cachedDefaultPayload != null) {
            return cachedDefaultPayload;
        }
        // The default payload is cached so that repeated calls return the same instance
        // until a value is set.
        if (getDefaultFieldValue() != null && getDefaultFieldValue().getValue() != null) {
            // A non-null default field value wins over the default class and the registry, and is
            // converted with a null callback.
            cachedDefaultPayload = createPayloadToSpec(context, getDefaultFieldValue().getValue(), null);
        } else {
            cachedDefaultPayload = createDefaultPayload(context);
        }
        return cachedDefaultPayload;
    }

    public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        Payload<? extends T> value = getValue();
        if (value != null) {
            // The visitor may return a replacement; only a different instance by identity is
            // stored.
            Payload<? extends T> visitedValue = visitor.visit(context, value);
            if (visitedValue != value) {
                setValue(visitedValue);
            }
        }
    }

    @Override
    public String toString() {
        Payload<? extends T> payload = getValue();
        // Shows the stored payload only, never the default; an unset value prints a localized
        // placeholder after the name.
        return getName() + ": " + (payload != null ? payloadToString(payload) : ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1"));
    }

    protected String payloadToString(Payload<? extends T> payload) {
        return payload.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SpecPayload<?> that = (SpecPayload<?>)o;

        // Compares effective payloads, defaults included, resolved against the root context
        // without storing them; name and other metadata are not compared.
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        Payload<?> thisPayload = this.getOrPopulateValue(context, false);
        Payload<?> thatPayload = that.getOrPopulateValue(context, false);

        if (thisPayload != null ? !thisPayload.equals(thatPayload) : thatPayload != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same effective payload as equals, so equal specs hash alike; no payload hashes
        // to 0.
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        Payload<? extends T> payload = getOrPopulateValue(context, false);
        return payload != null ? payload.hashCode() : 0;
    }

    /**
     * Defines if this type builds its JSON schema as anyOf or
     * oneOf set of options.
     * 
     * @return flag if anyOf is needed instead of oneOf
     */

    protected boolean isJsonAnyOf() {
        // false selects "oneOf" in fillJsonSchema.
        return false;
    }

    /**
     * Allow type specific descendants of this type to fill in
     * any other json schema for "object" types, if needed
     * @param options JSONArray to add json options to
     * @exception JSONException see {@link JSONException}
     */
    protected void fillJsonSchemaOptions(JSONArray options) throws JSONException {
    }

    /**
     * Allow type specific descendants of this type to read in
     * specific json schema for its options, if needed
     * @param value parsed json object
     * @exception JSONException see {@link JSONException}
     * @exception LisaException see {@link LisaException}
     */
    @SuppressWarnings("unused")
    protected void readFromJsonObjectOption(Object value) throws LisaException, JSONException {
    }

    /**
     * Allow type specific descendants of this type to write in
     * specific json object for its options, if needed
     * @return json object to write, or null if not supported or not recognized
     * @exception JSONException see {@link JSONException}
     * @exception LisaException see {@link LisaException}
     */
    protected Object writeToJsonObjectOption() throws JSONException, LisaException {
        // null here means this spec adds nothing beyond a reference expression to the JSON output.
        return null;
    }

    @Override
    protected void fillJsonSchema(JSONObject jo) throws JSONException {
        // Subclass options come first and the reference schema is appended last, so a "{{...}}"
        // expression is accepted for every payload spec.
        JSONArray ja = new JSONArray();
        fillJsonSchemaOptions(ja);
        ja.put(RefPayload.getRefSchema());
        jo.put((isJsonAnyOf() ? "anyOf" : "oneOf"), ja);
    }

    @Override
    public void readFromJsonObject(Object value) throws LisaException, JSONException {
        // A string such as "{{x}}" becomes a reference payload holding that text and this spec's
        // type.
        if (value instanceof String && ((String)value).startsWith("{{") && ((String)value).endsWith("}}")) {
            this.setValue(new RefPayload((String)value, getType()));
        }
        // Called even after a reference was set, so a subclass may still override the value from
        // the same input.
        readFromJsonObjectOption(value);
    }

    @Override
    public Object writeToJsonObject() throws JSONException, LisaException {
        // A reference is written back as its expression string, mirroring readFromJsonObject;
        // other payloads go to the subclass hook.
        if (getValue() instanceof RefPayload) {
            return ((RefPayload)getValue()).getExpr();
        }
        return writeToJsonObjectOption();
    }
}
