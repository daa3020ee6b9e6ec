package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.TypeModel;

import java.awt.Component;

/**
 * Interface to support editing a {@link TypeModel} type in the UI
 */
public interface TypeModelEditor<T extends TypeModel<?, ?>> {

	/**
	 * The UI component that displays this editor.
	 */
	Component getComponent();

	/** Returns the TypeModel for this editor */
	T getValue();

	/** whether this part has changed based on previous save() */
	boolean hasChanged();

	/**
	 * @return null, if it is valid else a String - message describing the problem
	 */
	String isEditorValid();

	/**
	 * Commit the contents, e.g. update backing variables and update payload (only
	 * for {@link VariableOperationEditorPlugin}) . Called from UI
	 */
	boolean commit();

	/**
	 * Save contents. Called by the caller in {@link #commit()}
	 */
	boolean save();
}
