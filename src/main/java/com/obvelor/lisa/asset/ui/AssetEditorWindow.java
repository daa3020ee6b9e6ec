package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.editor.TypeModelEditor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JLabel;

/**
 * Display an asset editor in a window.  The asset is edited as a copy; OK saves the copy in the
 * asset database of the context, and {@link #getSavedValue()} returns the saved asset.
 */
public class AssetEditorWindow extends AbstractTypeModelEditorWindow<Asset<?>> {

	private AssetContext assetContext;

	/** Constructor for edit */
	public AssetEditorWindow() {
		super();
	}

	/** Constructor for edit or view */
	public AssetEditorWindow(boolean readOnlyMode) {
		super(readOnlyMode);
	}

	@Override
	protected String getTitle(boolean readOnlyMode) {
		return (readOnlyMode ? ModuleAsset.resources.get("asset.ui.AssetEditorWindow.view")
			: ModuleAsset.resources.get("asset.ui.AssetEditorWindow.edit"));
	}

	/** displays an asset */
	public void show(Window parent, AssetContext assetContext, Asset<?> asset, Point p) {
		// A null asset opens nothing.
		if (asset == null) {
			return;
		}
		this.assetContext = assetContext;
		// An edit works on a deep copy, so cancelling leaves the given asset untouched. A view
		// shows the asset itself.
		show(parent, new PluginEditor(assetContext, isReadOnly() ? asset : (Asset<?>) asset.deepClone(), isReadOnly()), p);
	}

	@Override
	protected Asset<?> saveValue(TypeModelEditor<Asset<?>> editor) throws Exception {
		// The saved value is whatever the database returns from saving, not necessarily the edited
		// copy.
		return assetContext.getAssetDatabase().saveAsset(assetContext, editor.getValue());
	}

	/**
	 * Edits an asset through its editor (or viewer) plugin.
	 */
	private static final class PluginEditor implements TypeModelEditor<Asset<?>> {
		private final Asset<?> asset;
		private final PayloadEditorPlugin editor;
		private final PayloadViewerPlugin viewer;

		private PluginEditor(AssetContext context, Asset<?> asset, boolean readOnly) {
			this.asset = asset;
			// Read only uses the viewer plugin and no editor. In edit mode the editor plugin also
			// serves as the viewer.
			this.editor = readOnly ? null : asset.getEditorPlugin(context);
			this.viewer = readOnly ? asset.getViewerPlugin(context) : editor;
		}

		public Component getComponent() {
			if (viewer == null) {
				// An asset without a viewer is shown as its string form.
				return new JLabel(asset.toString());
			}
			// The component is editable only when an editor exists.
			return viewer.getComponent(editor != null);
		}

		public Asset<?> getValue() {
			return asset;
		}

		public boolean hasChanged() {
			return editor != null && editor.hasChanged();
		}

		public String isEditorValid() {
			return editor == null ? null : editor.isEditorValid();
		}

		public boolean commit() {
			if (editor != null) {
				// Moves the editor's state into the asset before the window saves it.
				editor.updatePayload();
			}
			return save();
		}

		public boolean save() {
			// Always succeeds; the window's saveValue does the actual storing.
			return true;
		}
	}
}
