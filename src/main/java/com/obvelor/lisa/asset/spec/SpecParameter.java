package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Stores configuration for a field in an asset.  Asset authors can use
 * this to add components to their asset editors.
 */
public interface SpecParameter<S extends SpecParameter<S, V>, V> extends Spec, Convertible<S> {
    /**
     * Element name for a payload body; the suffix form is ".Payload".
     */
    @NonNls
    String TAG_PAYLOAD_BODY = "Payload";
    @NonNls
    String TAG_PAYLOAD_BODY_SUFFIX = "." + TAG_PAYLOAD_BODY;

    String getTag();

    void setTag(String tag);

    /**
     * Gets the value of this parameter.
     *
     * @return the value set for this parameter.  May be null.
     */
    V getValue();

    /**
     * Sets the value of this parameter
     *
     * @param value the value to set.
     */
    void setValue(V value);

    /**
     * Visits this parameter with the <code>visitor</code>.
     */
    void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException;

    /**
     * Creates a new parameter with the same metadata as this parameter.
     *
     * @return a new parameter with the same metadata as this parameter
     */
    S cloneMetaData();

    /**
     * Copies only configuration, not the value.
     */
    void copyMetaDataTo(S other);

    /**
     * Copies this parameter's value to another.
     *
     * @param other the value to copy this parameter's value to
     */
    <O extends S> void copyValueTo(O other);

    /**
     * pcb may be null, so implementations must check before reporting progress.
     */
    void evaluate(AssetContext context, TestExec texec, @Nullable ProgressCallback pcb) throws LisaException;

    void writeToXml(AssetContext context, PrintWriter out);

    void readFromXml(AssetContext context, Element spec) throws LisaException;

    PayloadEditorPlugin getEditorPlugin(AssetContext context);

    PayloadViewerPlugin getViewerPlugin(AssetContext context);

    boolean isRequiresValue();

    void setRequiresValue(boolean requiresValue);

    List<SpecParameterValidator> getValidators();

    String toString();

    /**
     * Implementations may compare only the value and not the metadata; hashCode must stay
     * consistent with equals.
     */
    boolean equals(Object o);

    int hashCode();

    /**
     * Write a JSON schema document for this spec.
     *
     * @return JSONObject containing the spec schema
     * @throws org.json.JSONException if anything goes awry writing the JSONObject
     */
    JSONObject getJsonSchema() throws JSONException;

    /**
     * Read this spec from a simplified JSON object.
     *
     * @param json the JSON value to read
     * @throws LisaException if the value cannot be applied
     * @throws org.json.JSONException if the JSON cannot be read
     */
    void readFromJsonObject(Object json) throws LisaException, JSONException;

    /**
     * Write out the spec into a simplified JSON format.
     *
     * @return the JSON value of this spec
     * @throws LisaException if the value cannot be written
     */
    Object writeToJsonObject() throws JSONException, LisaException;

    /**
     * Return a JSON schema to represent the stored value.
     *
     * @return JSONObject with schema
     * @throws org.json.JSONException if it goes wrong building the schema object
     */
    JSONObject getExplicitJsonSchema() throws JSONException;

    /**
     * Set the spec from a JSON schema.
     *
     * @param js JSONSchema to follow
     * @return true if successful, false if unable to read the schema
     * @throws LisaException   if something goes wrong
     * @throws org.json.JSONException if it goes wrong reading the JSON object
     */
    boolean readFromExplicitJsonObject(JSONObject js) throws LisaException, JSONException;

    /**
     * Write out the spec into an explicit JSON format.
     *
     * @return JSONObject containing the spec
     * @throws LisaException if the value cannot be written
     */
    JSONObject writeToExplicitJsonObject() throws JSONException, LisaException;
}
