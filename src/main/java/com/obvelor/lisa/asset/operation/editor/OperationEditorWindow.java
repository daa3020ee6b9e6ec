/*
 * Window that hosts an OperationEditor for one operation. It titles itself View or Edit from the
 * read-only flag and places the editor at a given point over a parent window.
 */
package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.ui.AbstractTypeModelEditorWindow;

import java.awt.Point;
import java.awt.Window;

/**
 * Display an operation editor in a window
 */
public class OperationEditorWindow extends AbstractTypeModelEditorWindow<Operation<?>> {

	/** Constructor for edit */
	public OperationEditorWindow() {
		super();
	}

	/** Constructor for edit or view */
	public OperationEditorWindow(boolean readOnlyMode) {
		super(readOnlyMode);
	}

	@Override
	protected String getTitle(boolean readOnlyMode) {
		return (readOnlyMode ? ModuleAsset.resources.get("asset.ui.AssetEditorWindow.view")
			: ModuleAsset.resources.get("asset.ui.AssetEditorWindow.edit"));
	}

	/** displays an operation */
	public void show(Window parent, AssetContext assetContext, Operation<?> operation, Point p) {
		// A null operation opens no window and gives no error.
		if (operation == null) {
			return;
		}
		// Passing a null grid manager lets OperationEditor create a default one; the read-only
		// flag set in the constructor carries through to the editor plugin.
		OperationEditor comp = new OperationEditor(assetContext, operation, null, isReadOnly());
		show(parent, comp, p);
	}

}
