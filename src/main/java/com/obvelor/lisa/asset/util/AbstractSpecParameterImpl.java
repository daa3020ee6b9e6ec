package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract parameter class. Contains utilities and handling, for instance the JSON schema ... To be extended to get more
 * functionality.
 */
public abstract class AbstractSpecParameterImpl<S extends AbstractSpecParameterImpl<S, V>, V> extends AbstractSpecImpl implements SpecParameter<S, V>, Cloneable
{
    private String tag;
    /**
     * Set by commit; after that, setters that call checkCommitted throw IllegalStateException.
     */
    private boolean committed;
    private boolean requiresValue;
    protected List<SpecParameterValidator> validatorList;

    /**
     * Empty constructor.
     */
    public AbstractSpecParameterImpl()
    {
    }

    /**
     * Constructor.
     * 
     * @param tag Tag used to identify this parameter in more generic payloads.
     * @param name Name for the parameter.
     * @param description Description for the parameter.
     * @param category Category of the parameter.
     */
    public AbstractSpecParameterImpl(@NonNls String tag, String name, String description, String category)
    {
        super(name, description, category);

        this.tag = tag;
    }

    /**
     * Copy constructor.
     * 
     * @param copy Parameter to copy.
     */
    public AbstractSpecParameterImpl(S copy)
    {
        super(copy);

        tag = copy.getTag();
        requiresValue = copy.isRequiresValue();
        // The copy gets its own validator list, as copyMetaDataTo does.
        validatorList = copy.validatorList == null ? null : new LinkedList<>(copy.validatorList);
    }

    @Override
    public String getTag()
    {
        return tag;
    }

    @Override
    public void setTag(@NonNls String tag)
    {
        checkCommitted();
        this.tag = tag;
    }

    @Override
    public void copyMetaDataTo(S other)
    {
        super.copyTo(other);

        other.setTag(getTag());
        other.setRequiresValue(requiresValue);
        // A new list is built, but the validator objects themselves are shared.
        other.validatorList = validatorList == null ? null : new LinkedList<>(validatorList);
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    public S cloneMetaData()
    {
        try
        {
            // Object.clone is shallow, so the clone is given its own validatorList;
            // committed is reset so the clone can be changed again.
            S ap = (S)super.clone();
            ((AbstractSpecParameterImpl<S, V>)ap).committed = false;
            ((AbstractSpecParameterImpl<S, V>)ap).validatorList = validatorList == null ? null : new LinkedList<>(validatorList);
            return ap;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("Error cloning parameter spec: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isRequiresValue()
    {
        return requiresValue;
    }

    @Override
    public void setRequiresValue(boolean requiresValue)
    {
        checkCommitted();
        this.requiresValue = requiresValue;

        if (requiresValue)
        {
            // Add to the validator list
            if (validatorList == null || validatorList.isEmpty())
            {
                // A null or empty list is replaced with a new list before adding.
                validatorList = new LinkedList<>();
            }
            validatorList.add(getRequiresValueValidator());
        }
        else
        {
            // Remove from the validator list
            if (validatorList != null && !validatorList.isEmpty())
            {
                // remove drops one matching entry, so the same validator must be returned here as
                // when it was added.
                validatorList.remove(getRequiresValueValidator());
            }
        }
    }

    @Override
    public List<SpecParameterValidator> getValidators()
    {
        if (validatorList == null)
        {
            // The empty list returned here is immutable; addValidator must be used to add the
            // first validator.
            return Collections.emptyList();
        }
        return validatorList;
    }

    public void addValidator(SpecParameterValidator validator)
    {
        if (validatorList == null)
        {
            validatorList = new LinkedList<>();
        }
        validatorList.add(validator);
    }

    /**
     * Utility method that checks if the object has been committed and throws exceptions if it has.
     * 
     * @throws IllegalStateException If the object has been committed.
     */
    protected void checkCommitted() throws IllegalStateException
    {
        if (this.committed)
        {
            throw new IllegalStateException("Cannot change value");
        }
    }

    /**
     * Commit this object to avoid any further changes.
     */
    public void commit()
    {
        committed = true;
    }

    /**
     * Returns the validator used when a value is required.
     */
    protected SpecParameterValidator getRequiresValueValidator()
    {
        // setRequiresValue adds and later removes whatever this returns, so overrides must return
        // an equal validator every time.
        return REQUIRES_VALUE_VALIDATOR;
    }

    /**
     * Rejects null values.
     */
    private static final SpecParameterValidator REQUIRES_VALUE_VALIDATOR = new SpecParameterValidator()
    {
        @Override
        public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState pluginState, Object newValue)
        {
            // Returns null when the value is present and a message otherwise; only null is
            // rejected, not empty strings.
            return newValue != null ? null : ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.1");
        }
    };

    /**
     * Builds the basic things that go on the schema. To be completed by extensions when needed.
     * 
     * @return A partial JSON schema for this parameter.
     * @throws JSONException
     */
    private JSONObject getBasicJsonSchema() throws JSONException
    {
        JSONObject property = new JSONObject();
        // Only non-null name, description and category are written into the schema.
        if (getName() != null)
        {
            property.put("title", getName());
        }
        if (getDescription() != null)
        {
            property.put("description", getDescription());
        }
        if (getCategory() != null)
        {
            property.put("categoryTitle", getCategory());
        }
        return property;
    }

    @Override
    public JSONObject getJsonSchema() throws JSONException
    {
        JSONObject schema = getBasicJsonSchema();
        fillJsonSchema(schema);
        return schema;
    }

    @Override
    public JSONObject getExplicitJsonSchema() throws JSONException
    {
        JSONObject schema = getBasicJsonSchema();
        // Add the required field to the schema
        JSONArray requiredJa = new JSONArray();
        // The result has the form {"required":[tag],"properties":{tag:{...type schema...}}}.
        requiredJa.put(getTag());
        schema.put("required", requiredJa);
        // Add the object contents
        JSONObject innerSchema = new JSONObject();
        fillJsonSchema(innerSchema);
        JSONObject propertiesJo = new JSONObject();
        propertiesJo.put(getTag(), innerSchema);
        schema.put("properties", propertiesJo);
        return schema;
    }

    @Override
    public boolean readFromExplicitJsonObject(JSONObject json) throws LisaException, JSONException
    {
        // The object exists
        if (!json.has(getTag()))
        {
            // A missing tag leaves the current value unchanged and reports false.
            return false;
        }

        // Read it
        Object value = json.get(getTag());
        readFromJsonObject(value);
        return true;
    }

    @Override
    public JSONObject writeToExplicitJsonObject() throws JSONException, LisaException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(getTag(), writeToJsonObject());
        return jsonObject;
    }

    /**
     * Fills in the type-specific part of the schema. To be overridden by extensions.
     * 
     * @param schema Schema to be changed
     * @throws JSONException
     */
    protected void fillJsonSchema(JSONObject schema) throws JSONException
    {
        // Subclasses must override this, readFromJsonObject and writeToJsonObject before any JSON
        // method of this class can succeed.
        throw new UnsupportedOperationException("fillSchema: " + getTag());
    }

    @Override
    public void readFromJsonObject(Object object) throws LisaException, JSONException
    {
        throw new UnsupportedOperationException("readFromJsonObject" + getTag());
    }

    @Override
    public Object writeToJsonObject() throws JSONException, LisaException
    {
        throw new UnsupportedOperationException("writeToJsonObject" + getTag());
    }
}
