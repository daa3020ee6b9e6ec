package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.ui.AssetContextChangeListener;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The operation editor will automatically take care of either creating the
 * instance variables for the selected operation type and using them for showing
 * by adding the {@link Component}s to the {@link MutableGridManager} , or by
 * holding on to an existing set of instance variables and presenting it.
 */
public class OperationEditor extends JPanel implements AssetContextChangeListener, TypeModelEditor<Operation<?>> {

	private AssetContext assetContext;

	/**
	 * The editor plugin for this operation
	 */
	private final VariableOperationEditorPlugin<?, ?> plugin;

	private final MutableGridManager manager;

	public <M> OperationEditor(AssetContext assetContext, Operation<M> operation, MutableGridManager gridMgr,
		boolean readOnlyMode) {
		// The panel is double buffered and the scroll pane always sits in the center.
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		// Builds its own plugin from the operation; a null grid manager is replaced by a default
		// one.
		this.plugin = new VariableOperationEditorPlugin<>(assetContext, operation, null, readOnlyMode);
		this.manager = (gridMgr != null ? gridMgr : new DefaultMutableGridManager());
		init();
	}

	public OperationEditor(AssetContext assetContext, VariableOperationEditorPlugin<?, ?> plugin) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		this.plugin = plugin;
		this.manager = new DefaultMutableGridManager();
		init();
	}

	public OperationEditor(AssetContext assetContext, SpecOperation<?, ?> specOperation, boolean standalone) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		// Editor plugin obtained from the spec operation; if it returns null, setStandalone fails
		// here.
		this.plugin = specOperation.getEditorPlugin(assetContext, false);
		plugin.setStandalone(standalone);
		this.manager = new DefaultMutableGridManager();
		init();
	}

	public OperationEditor(AssetContext assetContext, SpecOperation<?, ?> specOperation, MutableGridManager gridMgr,
		boolean standalone) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		this.plugin = specOperation.getEditorPlugin(assetContext, false);
		plugin.setStandalone(standalone);
		// Unlike the operation constructor, a null grid manager is kept as given and would fail in
		// init.
		this.manager = gridMgr;
		init();
	}

	/**
	 * Runs after plugin and manager are set, because building the panel adds the plugin's
	 * components to the grid.
	 */
	private void init() {
		add(buildMainPanel(), BorderLayout.CENTER);
	}

	public VariableOperationEditorPlugin<?, ?> getPlugin() {
		return plugin;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * Returns the plugin's {@link Operation}
	 */
	@Override
	public Operation<?> getValue() {
		return plugin.getOperation();
	}

	@Override
	public void assetContextChanged(AssetContext newContext) {
		// The new context is stored here and also passed on to the plugin.
		assetContext = newContext;
		if (plugin != null) {
			plugin.assetContextChanged(newContext);
		}
	}

	private JComponent buildMainPanel() {
		this.plugin.addToGrid(manager);
		JScrollPane scroll = new JScrollPane(manager.getPanel());
		scroll.setBorder(null);
		return scroll;
	}

	/**
	 * Returns true, if {@link Component}s with variable inputs were changed.</br>
	 * This is decided by the plugin.
	 **/
	@Override
	public boolean hasChanged() {
		// Without a plugin the editor reports no changes.
		return (plugin != null && plugin.hasChanged());
	}

	@Override
	public String isEditorValid() {
		// Null means valid, matching the editor contract; no plugin means no complaint.
		String ret = null;
		if (this.plugin != null) {
			ret = this.plugin.isEditorValid();
		}
		return ret;
	}

	@Override
	public boolean commit() {
		// Committing is the same as saving here.
		return save();
	}

	@Override
	public boolean save() {
		if (plugin != null) {
			// Saving always reports success; it pushes the plugin's values into its payload.
			plugin.doUpdatePayload();
		}
		return true;
	}

}
