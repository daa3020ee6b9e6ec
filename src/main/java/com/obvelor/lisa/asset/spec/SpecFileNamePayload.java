package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.FileNameEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.SimpleFileFilter;

/**
 * Meta data for a file name parameter.
 */
public class SpecFileNamePayload extends SpecStringPayload {

	/**
	 * The plugin prefill key.
	 */
	private final String prefillKey;

	/**
	 * The plugin file filter.
	 */
	private final SimpleFileFilter fileFilter;

	/**
	 * Creates a new standard file name payload specification.
	 *
	 * @param tag           the tag in the XML that should get this parameter
	 * @param name          name
	 * @param description   description
	 * @param category      category
	 * @param requiresValue whether the parm requires a non-null value
	 */
	public SpecFileNamePayload(@NonNls String tag, String name, String description, String category, boolean requiresValue) {
		// Defaults to the "FileNamePlugin" prefill key and a filter that accepts every file.
		this(tag, name, description, category, requiresValue, "FileNamePlugin", SimpleFileFilter.allFilesFilter);
	}

	/**
	 * Creates a new file name payload specification.
	 *
	 * @param tag           the tag in the XML that should get this parameter
	 * @param name          name
	 * @param description   description
	 * @param category      category
	 * @param requiresValue whether the parm requires a non-null value
	 * @param prefillKey    prefill key
	 * @param fileFilter    file filter
	 */
	public SpecFileNamePayload(@NonNls String tag, String name, String description, String category, boolean requiresValue, String prefillKey, SimpleFileFilter fileFilter) {
		// The value is stored as a plain string payload shown as a single field, and this class
		// passes no default value. The file-name behavior comes only from the editor plugin.
		super(tag, name, description, category, requiresValue, StringPayload.class, null, DisplayType.FIELD);
		this.prefillKey = prefillKey;
		this.fileFilter = fileFilter;
	}

	/**
	 * Constructs a new file name payload from a template.
	 *
	 * @param template template to copy from
	 */
	public SpecFileNamePayload(SpecFileNamePayload template) {
		super(template);
		this.prefillKey = template.prefillKey;
		this.fileFilter = template.fileFilter;
	}

	/**
	 * Gets our editor plugin.
	 *
	 * @param context asset context
	 * @return the editor plugin
	 */
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		// A new plugin is created on every call, with the prefill key and filter given at
		// construction.
		return new FileNameEditorPlugin(context, this, prefillKey, fileFilter);
	}

	/**
	 * Checks the equality of two SpecFileNameParameters.
	 *
	 * @param o other
	 * @return true if equals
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


}
