package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.EnumPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.EnumPayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.payload.primitive.BooleanPayload;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Meta data for a payload with value enumeration.
 *
 * @param <T> value type
 */
public abstract class SpecEnumPayload<T> extends SpecSimplePayload<T> {

	/**
	 * Selection spec.
	 */
	private static final Spec SELECTION_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.0", new String[0]), ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.1", new String[0]), CATEGORY_BASIC);

	/**
	 * Direct value entry spec.
	 */
	private static final Spec DIRECT_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.2", new String[0]), ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.3", new String[0]), CATEGORY_BASIC);

	/**
	 * Reference value spec.
	 */
	private static final Spec REF_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4", new String[0]), ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5", new String[0]), CATEGORY_BASIC);

	/**
	 * Compound spec list for our custom editor.
	 */
	private static final List<Spec> SPEC_LIST = Arrays.asList(SELECTION_SPEC, DIRECT_SPEC, REF_SPEC);

	/**
	 * Enumerated values.
	 */
	private List<? extends FieldValueSpec<? extends T>> fieldValues;

	/**
	 * The enum display style. Only used in the editor,
	 * has no influence upon payload's value reading or writing.
	 */
	private EnumPlugin.DisplayType displayType;

	/**
	 * Constructs a new enumeration spec payload.
	 *
	 * @param tag                 XML tag
	 * @param name                name
	 * @param description         description
	 * @param category            category
	 * @param defaultPayloadClass the payload class
	 * @param fieldValues         values
	 */
	public SpecEnumPayload(@NonNls String tag, @NonNls String type, String name, String description, String category, Class<? extends Payload<? extends T>> defaultPayloadClass, List<? extends FieldValueSpec<? extends T>> fieldValues) {
		this(tag, type, name, description, category, defaultPayloadClass, fieldValues, getDefault(fieldValues));
	}

	/**
	 * Constructs a new enumeration spec payload.
	 *
	 * @param tag                 XML tag
	 * @param name                name
	 * @param description         description
	 * @param category            category
	 * @param defaultPayloadClass the payload class
	 * @param fieldValues         values
	 * @param defaultFieldValue   optional default field value
	 */
	public SpecEnumPayload(@NonNls String tag, @NonNls String type, String name, String description, String category, Class<? extends Payload<? extends T>> defaultPayloadClass, List<? extends FieldValueSpec<? extends T>> fieldValues, FieldValueSpec<? extends T> defaultFieldValue) {
		this(tag, type, name, description, category, defaultPayloadClass, fieldValues, defaultFieldValue, EnumPlugin.DisplayType.AUTO);
	}

	/**
	 * Constructs a new enumeration spec payload.
	 *
	 * @param tag                 XML tag
	 * @param name                name
	 * @param description         description
	 * @param category            category
	 * @param defaultPayloadClass the payload class
	 * @param fieldValues         values
	 * @param defaultFieldValue   optional default field value
	 * @param displayType         the enum display style
	 */
	public SpecEnumPayload(@NonNls String tag, @NonNls String type, String name, String description, String category, Class<? extends Payload<? extends T>> defaultPayloadClass, List<? extends FieldValueSpec<? extends T>> fieldValues, FieldValueSpec<? extends T> defaultFieldValue, EnumPlugin.DisplayType displayType) {
		// Required is computed as "no field value is null", so a list that offers a null choice
		// makes the parameter optional. hasNull runs before any null check, so a null list throws
		// here even though getDefault tolerates null. An explicit default wins; otherwise the
		// first listed value becomes the default.
		super(tag, type, name, description, category, !hasNull(fieldValues), defaultPayloadClass, defaultFieldValue != null ? defaultFieldValue : getDefault(fieldValues));
		this.fieldValues = fieldValues;
		this.displayType = displayType;
		// The validator only checks raw values set without an editor; when a plugin state is
		// present it always passes, since the editor offers free entry through the direct and
		// reference modes.
		addValidator(new SpecParameterValidator() {
			public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState plugin, Object value) {
				if (plugin != null) {
					return null;
				}
				Iterator<? extends FieldValueSpec<? extends T>> iterator = SpecEnumPayload.this.fieldValues.iterator();
				while (iterator.hasNext()) {
					FieldValueSpec<? extends T> fieldValue = iterator.next();
					// Null matches only a field value whose value is null; other values are
					// compared with equals, so an Integer 5 and a Long 5 do not match.
					if (value == null ? fieldValue.getValue() == null : value.equals(fieldValue.getValue())) {
						return null;
					}
				}
				return "Invalid value";
			}
		});
	}

	/**
	 * Gets the default value spec.
	 *
	 * @param fieldValues value spec list
	 * @param <T>         value type
	 * @return the default field value spec
	 */
	private static <T> FieldValueSpec<? extends T> getDefault(List<? extends FieldValueSpec<? extends T>> fieldValues) {
		// An empty or null list yields no default, so the superclass receives null. For example, a
		// list of [A, B] defaults to A.
		return fieldValues != null && !fieldValues.isEmpty() ? fieldValues.get(0) : null;
	}

	/**
	 * Returns true if a field list contains null.
	 *
	 * @param fieldValues field list
	 * @param <T>         value type
	 * @return true if one of the field values is null
	 */
	private static <T> boolean hasNull(List<? extends FieldValueSpec<? extends T>> fieldValues) {
		// Stops at the first null value; an empty list returns false, which makes the parameter
		// required.
		Iterator<? extends FieldValueSpec<? extends T>> iterator = fieldValues.iterator();
		while (iterator.hasNext()) {
			FieldValueSpec<? extends T> fieldValue = iterator.next();
			if (fieldValue.getValue() == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Constructs a new enumeration spec payload from a template.
	 *
	 * @param template template to copy from
	 */
	public SpecEnumPayload(SpecEnumPayload<T> template) {
		super(template);
		// The list is shared with the template, not copied. After commit it is unmodifiable, so
		// sharing it is harmless.
		this.fieldValues = template.fieldValues;
		this.displayType = template.displayType;
	}

	/**
	 * Marks the parameter as complete and immutable.
	 * Causes the parameter to be unmodifiable thereafter.
	 */
	public void commit() {
		super.commit();
		// Wrapping happens only once the spec is committed, so before commit a caller holding the
		// original list can still change the choices.
		if (fieldValues != null) {
			fieldValues = Collections.unmodifiableList(fieldValues);
		}
	}

	/**
	 * Gets the enumerated values.
	 *
	 * @return values list
	 */
	public List<? extends FieldValueSpec<? extends T>> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Gets the enum display style. Only used in the editor,
	 * has no influence upon payload's value reading or writing.
	 *
	 * @return the enum display style
	 */
	public EnumPlugin.DisplayType getDisplayType() {
		return displayType;
	}

	/**
	 * Gets the spec of current, if known.
	 *
	 * @return null if no current field value spec, otherwise a field value spec
	 */
	public FieldValueSpec<? extends T> getCurrentValueSpec() {
		// Returns the first field value whose value equals the current value. Null means the value
		// was entered by hand and matches no choice, which the editor shows as direct entry.
		T value = getValueInstance();
		Iterator<? extends FieldValueSpec<? extends T>> iterator = fieldValues.iterator();
		while (iterator.hasNext()) {
			FieldValueSpec<? extends T> spec = iterator.next();
			T specValue = spec.getValue();
			if (specValue == null ? value == null : specValue.equals(value)) {
				return spec;
			}
		}
		return null; // manual
	}

	@SuppressWarnings({"unchecked"})
	public void copyMetaDataTo(SpecPayload<T> other) {
		// Writes the field directly through a raw cast, so other must be a SpecEnumPayload or this
		// throws ClassCastException. The list object is shared, not copied.
		super.copyMetaDataTo(other);
		((SpecEnumPayload) other).fieldValues = fieldValues; // share immutable
	}

	/**
	 * Sets the value payload.
	 *
	 * @param payload the new payload
	 */
	public void setValue(Payload<? extends T> payload) {
		super.setValue(payload);
	}

	/**
	 * Gets our editor plugin.
	 *
	 * @param context asset context
	 * @return the editor plugin
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		Payload<? extends T> payload = getOrPopulateValue(context, false);
		// The starting editor mode is chosen from the current value: a reference payload gives
		// REF_SPEC, a value that matches a listed choice gives SELECTION_SPEC, and anything else
		// gives DIRECT_SPEC.
		Spec spec = payload instanceof RefPayload ? REF_SPEC : getCurrentValueSpec() != null ? SELECTION_SPEC : DIRECT_SPEC;
		return new AbstractVariableCompactEditorPlugin<T>(context, SPEC_LIST, this, payload, spec) {
			@Override
			protected Payload<? extends T> createPayload(AssetContext context, Spec editorSpec) throws LisaException {
				if (editorSpec == REF_SPEC) {
					// REF_SPEC and the other specs are compared by identity, so only the static
					// instances in SPEC_LIST select these branches.
					return new RefPayload<T>(SpecEnumPayload.this.getType());
				} else {
					return SpecEnumPayload.this.getDefaultPayloadValue(context);
				}
			}

			@Override
			protected PayloadEditorPlugin createEditorPlugin(AssetContext context, Payload<? extends T> payload, Spec editorSpec) {
				if (editorSpec == SELECTION_SPEC) {
					// The selection editor edits this spec's own value rather than the payload, so
					// the payload must be stored first for the editor to show it.
					SpecEnumPayload.this.setValue(payload);
					return new EnumPlugin<T>(context, SpecEnumPayload.this, SpecEnumPayload.this.displayType);
				} else {
					return payload.getEditorPlugin(context);
				}
			}

			@Override
			protected Payload<? extends T> updatePayload(AssetContext context, Payload<? extends T> payload, PayloadEditorPlugin editor, Spec editorSpec) {
				editor.updatePayload();
				// In selection mode the result is read back from this spec because EnumPlugin
				// wrote into it. The other modes return the payload that their own editor updated.
				return editorSpec == SELECTION_SPEC ? SpecEnumPayload.this.getValue() : payload;
			}

			@Override
			protected void savePayload(AssetContext context, SpecPayload<T> specPayload, Payload<? extends T> payload) {
				specPayload.setValue(payload);
			}
		};
	}

	/**
	 * Gets our viewer plugin.
	 *
	 * @param context asset context
	 * @return the viewer plugin
	 */
	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		// getCurrentValueSpec returns null for a hand-entered value, which is then shown by the
		// payload's own viewer.
		FieldValueSpec<? extends T> spec = getCurrentValueSpec();
		if (spec == null) {
			return getOrPopulateValue(context, false).getViewerPlugin(context);
		}
		return new SimpleViewerPlugin(spec.getName(), spec.getDescription());
	}

	/**
	 * Checks the equality of two SpecEnumParameters.
	 *
	 * @param o other
	 * @return true if equal
	 */
	public boolean equals(Object o) {
		return super.equals(o);
	}

	/**
	 * Calculates the hash code for this instance.
	 *
	 * @return the hash code.
	 */
	public int hashCode() {
		return super.hashCode();
	}


	/**
	 * Converts the given field value to a JSON literal value.
	 *
	 * @param fieldValue field value
	 * @return JSON literal value
	 */
	protected abstract Object toJsonValue(FieldValueSpec<? extends T> fieldValue);

	/**
	 * Fills the JSON schema for values.
	 *
	 * @param schema JSON Schema
	 * @throws JSONException on JSON exception
	 */
	protected abstract void fillValueSchema(JSONObject schema) throws JSONException;


	protected boolean isJsonAnyOf() {
		return true;
	}

	/**
	 * Fills the JSON schema for options.
	 *
	 * @param array anyOf option array
	 * @throws JSONException on JSON exception
	 */
	protected void fillJsonSchemaOptions(JSONArray array) throws JSONException {
		// One anyOf entry is built per choice, each holding a single enum value with a title and
		// description. A trailing "Manual" entry follows with no enum list, so any value of the
		// base type is still allowed.
		for (FieldValueSpec<? extends T> fieldValue : fieldValues) {
			JSONObject itemJson = new JSONObject();
			itemJson.putOpt("title", fieldValue.getName());
			itemJson.putOpt("description", fieldValue.getDescription());
			fillValueSchema(itemJson);
			JSONArray enumArray = new JSONArray();
			enumArray.put(toJsonValue(fieldValue));
			itemJson.put("enum", enumArray);
			array.put(itemJson);
		}
		JSONObject itemJson = new JSONObject();
		itemJson.put("title", "Manual");
		itemJson.put("description", "Specifies the value manually.");
		fillValueSchema(itemJson);
		array.put(itemJson);
	}

	/**
	 * Enumerated integer parameter.
	 */

	public static class IntSpec extends SpecEnumPayload<Integer> {

		/**
		 * Bitmask.
		 */
		private FieldValueSpec<? extends Integer> bitmask;

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param bitmask     the bitmask
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, int bitmask) {
			// Builds a two-choice list: Disabled is 0 and Enabled is the bitmask, for example [0,
			// 4] for bitmask 4. The list has no null value, so the parameter is required.
			this(tag, name, description, category, Arrays.asList(
					new FieldValueSpecImpl<Integer>("Disabled", "Disabled", Integer.valueOf(0)),
					new FieldValueSpecImpl<Integer>("Enabled", "Enabled", Integer.valueOf(bitmask))),
					true);
			// Must run after this(...), because the delegated constructor sets bitmask to null.
			// The Enabled entry is at index 1.
			this.bitmask = getFieldValues().get(1);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param bitmask     the bitmask
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, FieldValueSpec<? extends Integer> bitmask) {
			this(tag, name, description, category, Arrays.asList(
					new FieldValueSpecImpl<Integer>("Disabled", "Disabled", Integer.valueOf(0)),
					bitmask),
					true);
			// Runs after the delegated constructor has set bitmask to null, so this assignment is
			// the one that stays.
			this.bitmask = bitmask;
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends Integer>> fieldValues) {
			this(tag, name, description, category, fieldValues, false, EnumPlugin.DisplayType.AUTO);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 * @param loose       loose flag, not used
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends Integer>> fieldValues, boolean loose) {
			this(tag, name, description, category, fieldValues, loose, EnumPlugin.DisplayType.AUTO);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 * @param loose       loose flag, not used
		 * @param displayType the enum display style
		 */
		public IntSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends Integer>> fieldValues, boolean loose, EnumPlugin.DisplayType displayType) {
			super(tag, "java.lang.Integer", name, description, category, IntegerPayload.class, fieldValues, null, displayType);
			// A non-null bitmask switches the editor, the viewer and JSON handling to a single
			// true/false flag.
			bitmask = null;
		}

		/**
		 * Constructs a new enumeration spec payload from a template.
		 *
		 * @param template template to copy from
		 */
		public IntSpec(IntSpec template) {
			super(template);
			this.bitmask = template.bitmask;
		}

		/**
		 * Gets our editor plugin.
		 *
		 * @param context asset context
		 * @return the editor plugin
		 */
		public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
			if (bitmask != null) {
				return convertToBooleanPayload().getEditorPlugin(context);
			}
			return super.getEditorPlugin(context);
		}

		public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
			if (bitmask != null) {
				return convertToBooleanPayload().getViewerPlugin(context);
			}
			return super.getViewerPlugin(context);
		}

		private BooleanPayload convertToBooleanPayload() {
			Integer valueInstance = getValueInstance();
			// Only a value exactly equal to the bitmask counts as true. Any other value, such as
			// 0, 6 or null, reads as false.
			return new BooleanPayload(Boolean.valueOf(valueInstance != null && valueInstance.equals(bitmask.getValue()))) {
				public void setValue(Boolean value) {
					super.setValue(value);
					// Writes back into the spec on every change: true stores the bitmask and false
					// stores 0. The Boolean is unboxed, so a null value throws
					// NullPointerException.
					IntSpec.this.setValue(new IntegerPayload(Integer.valueOf(value.booleanValue() ? bitmask.getValue().intValue() : 0)));
				}
			};
		}

		/**
		 * Checks the equality of two SpecEnumParameters.
		 *
		 * @param o other
		 * @return true if equal
		 */
		public boolean equals(Object o) {
			return super.equals(o);
		}

		/**
		 * Calculates the hash code for this instance.
		 *
		 * @return the hash code.
		 */
		public int hashCode() {
			return super.hashCode();
		}

		protected Object toJsonValue(FieldValueSpec<? extends Integer> fieldValue) {
			return fieldValue.getValue();
		}

		protected void fillValueSchema(JSONObject schema) throws JSONException {
			schema.put("type", "integer");
		}

		@Override
		protected void fillJsonSchemaOptions(JSONArray array) throws JSONException {
			if (bitmask == null) {
				super.fillJsonSchemaOptions(array);
			} else { // special treatment for bitmask
				JSONObject schema = new JSONObject();
				schema.put("type", "boolean");
				schema.put("$hint", "bitmask");
				schema.put("$bitmask", bitmask.getValue());
				array.put(schema);
			}
		}

		protected void readFromJsonObjectOption(Object object) throws LisaException, JSONException {
			if (bitmask == null) { // non-bitmask
				if (object instanceof Number) {
					// Non-integer numbers are truncated by intValue, so 2.7 is stored as 2, and
					// the value is not checked against the listed choices.
					setValueInstance(Integer.valueOf(((Number) object).intValue()));
				} else {
					throw new LisaException("Expected numeric value, was: \"" + object + "\"", null);
				}
			} else { // bitmask
				if (object instanceof Boolean) {
					setValueInstance(Integer.valueOf(((Boolean) object).booleanValue() ? bitmask.getValue().intValue() : 0));
				} else {
					throw new LisaException("Expected boolean value, was: \"" + object + "\"", null);
				}
			}
		}

		protected Object writeToJsonObjectOption() throws JSONException {
			Integer valueInstance = getValueInstance();
			if (bitmask == null) {
				return valueInstance;
			} else {
				// Mirrors the boolean conversion: the value must equal the mask exactly to be
				// written as true.
				return valueInstance != null && valueInstance.equals(bitmask.getValue());
			}
		}

	}

	/**
	 * Enumerated string parameter.
	 */

	public static class StringSpec extends SpecEnumPayload<String> {

		/**
		 * Whether has blank field value.
		 */
		private Boolean hasBlankValue;

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 */
		public StringSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends String>> fieldValues) {
			this(tag, name, description, category, fieldValues, EnumPlugin.DisplayType.AUTO);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 * @param displayType the enum display style
		 */
		public StringSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends String>> fieldValues, EnumPlugin.DisplayType displayType) {
			super(tag, "java.lang.String", name, description, category, StringPayload.class, fieldValues, null, displayType);
		}

		/**
		 * Constructs a new enumeration spec payload from a template.
		 *
		 * @param template template to copy from
		 */
		public StringSpec(SpecEnumPayload<String> template) {
			super(template);
		}

		/**
		 * True when the spec has a blank field value.
		 *
		 * @return true if has blank value
		 */
		public boolean getHasBlankValue() {
			// The result is computed lazily and cached. It is never reset, so it assumes the field
			// values do not change after the first call.
			Boolean hasBlankValue = this.hasBlankValue;
			if (hasBlankValue != null) {
				return hasBlankValue.booleanValue();
			}
			hasBlankValue = Boolean.valueOf(false);
			for (FieldValueSpec<? extends String> valueSpec : getFieldValues()) {
				// Null values are skipped; only an empty string counts as blank.
				if (valueSpec.getValue() != null && valueSpec.getValue().length() == 0) {
					hasBlankValue = Boolean.valueOf(true);
					break;
				}
			}
			this.hasBlankValue = hasBlankValue;
			return hasBlankValue.booleanValue();
		}

		public void readFromXml(AssetContext context, Element element) throws LisaException {
			super.readFromXml(context, element);
			// A missing XML value is taken to mean the blank choice when one exists, so a round
			// trip of "" is preserved.
			if (getValue() == null && getHasBlankValue()) {
				setValueInstance(""); // set missing blank value
			}
		}

		/**
		 * Checks the equality of two SpecEnumParameters.
		 *
		 * @param o other
		 * @return true if equal
		 */
		public boolean equals(Object o) {
			return super.equals(o);
		}

		/**
		 * Calculates the hash code for this instance.
		 *
		 * @return the hash code.
		 */
		public int hashCode() {
			return super.hashCode();
		}

		protected Object toJsonValue(FieldValueSpec<? extends String> fieldValue) {
			return fieldValue.getValue();
		}

		protected void fillValueSchema(JSONObject schema) throws JSONException {
			schema.put("type", "string");
		}

		protected void readFromJsonObjectOption(Object object) throws LisaException, JSONException {
			if (object instanceof String) {
				setValueInstance(object);
			} else {
				throw new LisaException("Expected string value, was: \"" + object + "\"", null);
			}
		}

		protected Object writeToJsonObjectOption() throws JSONException {
			return getValueInstance();
		}

	}

	/**
	 * Enumerated boolean parameter.
	 */

	public static class BooleanSpec extends SpecEnumPayload<Boolean> {

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 */
		public BooleanSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends Boolean>> fieldValues) {
			this(tag, name, description, category, fieldValues, EnumPlugin.DisplayType.AUTO);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param fieldValues values
		 * @param displayType the enum display style
		 */
		public BooleanSpec(@NonNls String tag, String name, String description, String category, List<? extends FieldValueSpec<? extends Boolean>> fieldValues, EnumPlugin.DisplayType displayType) {
			super(tag, "java.lang.Boolean", name, description, category, BooleanPayload.class, fieldValues, null, displayType);
		}

		/**
		 * Constructs a new enumeration spec payload from a template.
		 *
		 * @param template template to copy from
		 */
		public BooleanSpec(SpecEnumPayload<Boolean> template) {
			super(template);
		}

		/**
		 * Checks the equality of two SpecEnumParameters.
		 *
		 * @param o other
		 * @return true if equal
		 */
		public boolean equals(Object o) {
			return super.equals(o);
		}

		/**
		 * Calculates the hash code for this instance.
		 *
		 * @return the hash code.
		 */
		public int hashCode() {
			return super.hashCode();
		}

		protected Object toJsonValue(FieldValueSpec<? extends Boolean> fieldValue) {
			return fieldValue.getValue();
		}

		protected void fillValueSchema(JSONObject schema) throws JSONException {
			schema.put("type", "boolean");
		}

		protected void readFromJsonObjectOption(Object object) throws LisaException, JSONException {
			if (object instanceof Boolean) {
				setValueInstance(object);
			} else {
				throw new LisaException("Expected boolean value, was: \"" + object + "\"", null);
			}
		}

		protected Object writeToJsonObjectOption() throws JSONException {
			return getValueInstance();
		}

	}

	/**
	 * Enum payload.
	 */

	public static class EnumSpec<E extends Enum<E>> extends SpecEnumPayload<E> {

		/**
		 * Enum class.
		 */
		private final Class<E> enumClass;

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag         XML tag
		 * @param name        name
		 * @param description description
		 * @param category    category
		 * @param enumClass   the enum class
		 */
		public EnumSpec(@NonNls String tag, String name, String description, String category, Class<E> enumClass) {
			this(tag, name, description, category, enumClass, toSpec(enumClass), null);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag               XML tag
		 * @param name              name
		 * @param description       description
		 * @param category          category
		 * @param enumClass         the enum class
		 * @param fieldValues       values
		 * @param defaultFieldValue optional default field value
		 */
		public EnumSpec(@NonNls String tag, String name, String description, String category, Class<E> enumClass, List<? extends FieldValueSpec<? extends E>> fieldValues, FieldValueSpec<? extends E> defaultFieldValue) {
			this(tag, name, description, category, enumClass, fieldValues, defaultFieldValue, EnumPlugin.DisplayType.AUTO);
		}

		/**
		 * Constructs a new enumeration spec payload.
		 *
		 * @param tag               XML tag
		 * @param name              name
		 * @param description       description
		 * @param category          category
		 * @param enumClass         the enum class
		 * @param fieldValues       values
		 * @param defaultFieldValue optional default field value
		 * @param displayType       the enum display style
		 */
		public EnumSpec(@NonNls String tag, String name, String description, String category, Class<E> enumClass, List<? extends FieldValueSpec<? extends E>> fieldValues, FieldValueSpec<? extends E> defaultFieldValue, EnumPlugin.DisplayType displayType) {
			// A null payload class is passed because createDefaultPayload builds an EnumPayload
			// for enumClass instead.
			super(tag, "java.lang.Enum", name, description, category, null, fieldValues, defaultFieldValue, displayType);
			this.enumClass = enumClass;
		}

		/**
		 * Constructs a new enumeration spec payload from a template.
		 *
		 * @param template template to copy from
		 */
		public EnumSpec(EnumSpec<E> template) {
			super(template);
			this.enumClass = template.enumClass;
		}

		public Payload<? extends E> createDefaultPayload() throws LisaException {
			return new EnumPayload<E>(enumClass);
		}

		/**
		 * Allows the parameter to recreate (and repopulate) its value payload.
		 *
		 * @param context  asset context
		 * @param value    the object value to read
		 * @param callback output callback
		 * @return payload, never null
		 * @throws LisaException causes failure
		 */
		protected Payload<E> createPayloadToSpec(AssetContext context, Object value, Convertible.ConvertibleCallback callback) throws LisaException {
			Payload<E> payload = new EnumPayload<E>(enumClass);
			String error;
			// readFromObject signals failure by returning an error message rather than throwing,
			// so a non-null result is turned into an exception here.
			if ((error = payload.readFromObject(context, value)) != null) {
				throw new LisaException(error, null);
			}
			return payload;
		}

		/**
		 * Converts an enum class into a field value spec list.
		 *
		 * @param enumClass enum class
		 * @param <E>       enum type
		 * @return field value specs
		 */
		@SuppressWarnings("unchecked")
		private static <E extends Enum<?>> List<FieldValueSpec<E>> toSpec(Class<E> enumClass) {
			List<FieldValueSpec<E>> list = new LinkedList<FieldValueSpec<E>>();
			// Constants are kept in declaration order, so the first constant becomes the default.
			// A constant that also implements Spec supplies its own name, description and
			// category.
			for (E e : enumClass.getEnumConstants()) {
				if (e instanceof Spec) {
					Spec spec = (Spec) e;
					list.add(new FieldValueSpecImpl<E>(spec.getName(), spec.getDescription(), spec.getCategory(), e));
				} else {
					list.add(new FieldValueSpecImpl<E>(e.toString(), e.toString(), e));
				}
			}
			return list;
		}

		/**
		 * Gets our editor plugin.
		 *
		 * @param context asset context
		 * @return the editor plugin
		 */
		public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
			return new EnumPlugin<E>(context, this, getDisplayType());
		}

		/**
		 * Checks the equality of two SpecEnumParameters.
		 *
		 * @param o other
		 * @return true if equal
		 */
		public boolean equals(Object o) {
			return super.equals(o);
		}

		/**
		 * Calculates the hash code for this instance.
		 *
		 * @return the hash code.
		 */
		public int hashCode() {
			return super.hashCode();
		}

		protected Object toJsonValue(FieldValueSpec<? extends E> fieldValue) {
			// JSON uses the constant name, not toString, so the value can be read back by name.
			return fieldValue.getValue().name();
		}

		protected void fillValueSchema(JSONObject schema) throws JSONException {
			schema.put("type", "string");
		}

		protected void readFromJsonObjectOption(Object object) throws LisaException, JSONException {
			if (object instanceof String) {
				Payload<? extends E> payload = createDefaultPayload();
				// Reads using the root asset context, not the caller's, because no context is
				// passed in.
				String error = payload.readFromObject(DefaultAssetContextFactory.getInstance().getRootAssetContext(), object);
				if (error != null) {
					throw new LisaException(error, null);
				}
				setValue(payload);
			} else {
				throw new LisaException("Expected string value, was: \"" + object + "\"", null);
			}
		}

		protected Object writeToJsonObjectOption() throws JSONException {
			return getValueInstance();
		}

	}

}
