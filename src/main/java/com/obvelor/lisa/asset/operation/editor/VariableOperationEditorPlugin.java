/*
 * Edits or views one Operation inside a grid-based asset editor, either bound to a SpecOperation
 * that holds the value and a disabled flag, or standalone with no spec. The title bar from
 * getOuterControl can offer a popup of operation types from the registry, an enable checkbox for
 * optional spec values and, when standalone, an advanced-options toggle. addToGrid places the
 * operation's own viewer or editor plugin in a sub-grid under that bar. Picking a new type builds
 * or reuses an instance, copies parameters across and rebuilds the sub-grid through setOperation.
 * updatePayload pushes edits into the operation and then into the spec.
 */
package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorDialog;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.ui.AssetContextChangeListener;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.exception.InformativeException;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * Acts as the Convertible callback handed to AssetUtils.copyParameters when the operation type is
 * switched; runEditorPlugin and shouldCancel answer that callback.
 */
@SuppressWarnings("serial")
public class VariableOperationEditorPlugin<T, O extends Operation<T>> extends AbstractEditorPluginState implements SpecPayloadEditorPlugin, Convertible.ConvertibleCallback {
	/**
	 * Client property key under which each type menu item carries its OperationClassEntry, read
	 * back in handleMenuItem.
	 */
	private static final String OPERATION_CLASS_PROPERTY = "OperationClass";
	private static final String CHANGE_OPERATION_TYPE = "ChangeOperationType";
	
	private final static ImageIcon changeIcon = ModuleAsset.resources.getIcon("payload.editor.change.icon");
	private final static ImageIcon proOnIcon = ModuleAsset.resources.getIcon("asset.ui.AssetEditor.str.2");
	private final static ImageIcon proOffIcon = ModuleAsset.resources.getIcon("asset.ui.AssetEditor.str.3");
	private final static ImageIcon OPERATION_ICON = ModuleAsset.resources.getIcon("operation.icon");

	/**
	 * Current operation; may be null when an optional spec value is unset, and is replaced by
	 * setOperation on a type switch.
	 */
	private O operation;
	private final OperationClassEntryFilter filter;
	private final SpecOperation<T, O> specOperation;
	/**
	 * Inner plugin supplied by the operation, rebuilt in addToGrid each time the operation
	 * changes; most delegating methods return defaults while it is null.
	 */
	private PayloadViewerPlugin operationPlugin;
	private OperationEditor operationEditor;
	private JPanel title;
	private JLabel titleLabel;
	private AbstractButton changeButton;
        private AbstractButton proButton;
        /**
         * True when no spec backs this editor; then the title bar is a titled panel with the
         * advanced toggle and is added to the grid by addToGrid itself.
         */
        private boolean standalone;
	private boolean enabled;
	private final boolean readOnly;
	private boolean pro;
	private JCheckBox enabledCB;
	
	/**
	 * Sub-grid holding only the inner plugin's controls, so clearing it leaves the title bar in
	 * place.
	 */
	private MutableGrid<Component> grid;
	private MutableGridManager manager;

	/**
	 * Spec-bound form: the initial operation comes from the spec, enabled mirrors the spec's
	 * disabled flag, and pro starts from the persisted "nxws.showadvanced" preference, defaulting
	 * to false.
	 */
	public VariableOperationEditorPlugin(AssetContext assetContext, SpecOperation<T, O> specOperation, OperationClassEntryFilter filter, boolean readOnly) {
	    super(assetContext);
	    this.specOperation = specOperation;
	    this.standalone = false;
	    this.pro = LisaPrefs.getBool("nxws.showadvanced", false);
	    this.operation = specOperation.getOperation();
	    this.filter = filter;
	    this.enabled = !specOperation.isDisabled();
	    this.readOnly = readOnly;
	}
 
        /**
         * Standalone form: there is no spec, so the editor is always enabled and doUpdatePayload
         * writes only into the operation.
         */
        public VariableOperationEditorPlugin (AssetContext assetContext, O operation, OperationClassEntryFilter filter, boolean readOnly) {
	    super(assetContext);
            this.specOperation=null;
            this.operation = operation;
            this.filter = filter;
            this.standalone=true;
            this.pro=LisaPrefs.getBool("nxws.showadvanced", false);
            enabled=true;
            this.readOnly = readOnly;
        }

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin#isReadOnly()
	 */
	public boolean isReadOnly() {
		// Fixed at construction; when true addToGrid asks the operation for a viewer plugin
		// instead of an editor plugin, and the change button and enable checkbox are not offered.
		return readOnly;
	}

	public void setStandalone(boolean standalone) {
	    this.standalone = standalone;
	}
	
	public O getOperation() {
	    return this.operation;
	}
	
	/**
	 * Forwards the new context to the inner plugin as well, when it listens for context changes.
	 */
	@Override
	public void assetContextChanged(AssetContext newContext) {
		super.assetContextChanged(newContext);
		if (operationPlugin instanceof AssetContextChangeListener)
			((AssetContextChangeListener)operationPlugin).assetContextChanged(newContext);
	}

	/**
	 * Relays the inner plugin's value changes as changes of this plugin; setOperation calls this
	 * again because each new inner plugin starts with no listener.
	 */
	@Override
	protected void registerFireChange() {
		if (operationPlugin instanceof PayloadEditorPluginState) {
			((PayloadEditorPluginState)operationPlugin).addListener(new PayloadEditorPluginState.Listener() {
				public void valueChanged(Object source, Object value) {
					fireChange(source, value);
				}
			});
		}
	}
	
	@Override
	public Object getValue() {
		if (operationPlugin instanceof PayloadEditorPluginState) {
			return ((PayloadEditorPluginState)operationPlugin).getValue();
		}
		return null;
	}

	/**
	 * Pro support depends only on the inner plugin, so it is false until addToGrid has created
	 * one.
	 */
	public boolean isProSupported() {
		return (operationPlugin instanceof SpecPayloadEditorPlugin) && ((SpecPayloadEditorPlugin)operationPlugin).isProSupported();
	}
	
	/**
	 * The "lisa.pro" event passes !pro as the old value, so it always differs from the new value
	 * and always fires; it goes to the editor component if built, otherwise to the grid panel.
	 */
	public void setPro(boolean pro) {
		this.pro = pro;
		if (operationPlugin instanceof SpecPayloadEditorPlugin) {
			((SpecPayloadEditorPlugin)operationPlugin).setPro(pro);
		}
		if (operationEditor != null) {
                    operationEditor.firePropertyChange("lisa.pro", !pro, pro);
                } else if (manager != null && manager.getPanel() != null){
                    manager.getPanel().firePropertyChange("lisa.pro", !pro, pro);
                }
	}

	public boolean isPro() {
		return pro;
	}

	/**
	 * Built lazily on first call and reused until clearComponent drops it; may still return null
	 * when buildTitleBar decides no bar is needed.
	 */
	public JComponent getOuterControl(boolean darkBackground) {
		if (title == null)
			buildTitleBar(darkBackground);
		return title;
	}
        
        
	/**
	 * Standalone editors put their own title bar above the content with a 5 pixel gap; spec-bound
	 * ones leave the bar to the caller via getOuterControl.
	 */
	public void addToGrid(MutableGridManager manager) {
	    MutableGrid<Component> gp = manager.getGrid();
                    if (this.standalone) {
                        JComponent outerControl = getOuterControl(true); 
	                gp.addFullWidthComponent(outerControl);
	                gp.add(Box.createVerticalStrut(5));
	            }
	            // add a dumb area if it is not added,
	            // just so that we can clear it later.
	            // do this in a sub so that we don't overwrite the titlebar
	            this.grid = gp.subGrid(); 
	            this.manager = new DelegateMutableGridManager(manager, this.grid);
	            addToGrid();
            }
	
	/**
	 * Rebuilds the sub-grid from scratch: clear, create the inner plugin, and lay it out either as
	 * a nested spec plugin with its own outer control and pro state, or as a single full-height
	 * component.
	 */
	@SuppressWarnings("unchecked")
	private void addToGrid() {
		if (manager == null)
			return;

		manager.clear();
		manager.getPanel().repaint();
		if (operation != null) {
			operationPlugin = readOnly ? operation.getViewerPlugin(assetContext) : operation.getEditorPlugin(assetContext);
			if (operationPlugin instanceof SpecPayloadEditorPlugin) {
			    DelegateMutableGridManager pluginManager = new DelegateMutableGridManager(this.manager, this.grid);
                            SpecPayloadEditorPlugin specPlugin = (SpecPayloadEditorPlugin)operationPlugin; 
				JComponent outerControl = specPlugin.getOuterControl(false);
				if (outerControl != null)
					pluginManager.getGrid().addFullWidthComponent(outerControl);
		        specPlugin.addToGrid(pluginManager);
		        specPlugin.setPro(this.pro);
		    } else {
		        grid.addFullHeightComponent(operationPlugin.getComponent(false));
		    }
			if (!standalone) {
				setEnabled(enabled);
			}
		}
		if (proButton != null)
		    proButton.setVisible(isProSupported());
		gotComponent();
	}

	protected boolean isEditorCompactblarg() {
		return false;
	}

	/**
	 * Drops every cached control and the inner plugin so the next getOuterControl or addToGrid
	 * call builds them afresh.
	 */
	protected void clearComponent() {
		operationPlugin = null;
		operationEditor = null;
		title = null;
		titleLabel = null;
		changeButton = null;
		proButton = null;
		enabledCB = null;
		grid = null;
		manager = null;
	}

	protected JComponent getComponent() {
		if (this.operationEditor == null) {
			this.operationEditor = new OperationEditor(assetContext, this);
		}
		return this.operationEditor;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin#hasChanged()
	 */
	public boolean hasChanged() {
            // Changed when the spec holds a different operation instance, when the spec's disabled
            // flag disagrees with enabled (isDisabled()==enabled means they disagree), or when the
            // inner plugin reports its own changes.
            return (this.specOperation != null && (
                                (this.specOperation.getOperation() != this.operation) || (this.specOperation.isDisabled()==this.enabled)
                    ) 
            ) 
			|| (operationPlugin instanceof PayloadEditorPlugin && ((PayloadEditorPlugin)operationPlugin).hasChanged());
	}
	
	@Override
	public String isEditorValid() {
	    if (operationPlugin instanceof PayloadEditorPlugin) {
	        String editorValid = ((PayloadEditorPlugin)operationPlugin).isEditorValid();
	        // A disabled optional value is not validated: inner errors are dropped and null is
	        // returned.
	        return enabled ? editorValid : null;
	    } else {
	        return super.isEditorValid();
	    }
	}

	/**
	 * Enabling an unset optional value clears the spec's disabled flag and loads the spec's
	 * operation through setOperation, whose addToGrid then calls back here with operation no
	 * longer null, so the recursion stops after one level.
	 */
	private void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled && (this.operation == null)) {
		    specOperation.setDisabled(false);
		    setOperation(specOperation.getOperation());
		}
		this.manager.setEnabled(enabled);
		if (titleLabel != null)
			titleLabel.setEnabled(enabled);
		if (changeButton != null)
			changeButton.setEnabled(enabled);
                if (proButton != null)
                        proButton.setEnabled(enabled);
		fireChange();
	}
	
	/**
	 * Goes through the editor component when it exists, otherwise writes directly.
	 */
	public void updatePayload() {
	    if (operationEditor != null) {
	        operationEditor.save();
	    } else {
	        doUpdatePayload();
	    }
	}
	
	/**
	 * The inner plugin must flush first so the operation holds the latest edits before it and the
	 * disabled flag are stored into the spec.
	 */
	public void doUpdatePayload() {
		if (this.operationPlugin instanceof PayloadEditorPlugin) {
				((PayloadEditorPlugin)this.operationPlugin).updatePayload();
		}
		if (this.specOperation != null) {
			this.specOperation.setValue(this.operation);
			this.specOperation.setDisabled(!this.enabled);
		}
	} 
	

	private void buildTitleBar(boolean darkBackground) {
            // No bar is built, and title stays null, unless the type can be changed (filter set
            // and not read-only), the editor is standalone, or the spec value is optional and
            // needs the enable checkbox.
            if (!((this.filter != null && !this.readOnly) || this.standalone || !this.specOperation.isRequiresValue())) return;

            JPanel titleRightPanel = new BaselinePanel(new GridBagLayout());
		titleRightPanel.setOpaque(false);
		if (this.filter != null && !this.readOnly) {
		    titleLabel = new MaxPreferredWidthLabel("", 10);
		    this.titleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		    if (darkBackground)
		        titleLabel.setForeground(Color.LIGHT_GRAY);
		    else
		        titleLabel.setForeground(ClientUtils.generalThemeStart);
			titleRightPanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			changeButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("operation.editor.change.tip"), changeIcon);
			ActionListener listener= new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showChangeMenu();
				}
			};
			changeButton.addActionListener(listener);
			// Clicking the type name acts like pressing the change button.
			titleLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					changeButton.doClick();
				}
			});
			titleRightPanel.add(changeButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		} else {
		    titleRightPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));				
		}                
		// Standalone bars get the advanced toggle, whose state is saved to the persistent
		// preference on each click, and are wrapped in a titled panel.
		if (standalone) {
	                proButton = ButtonManager.makeIconToggleButton(ModuleAsset.resources.get("asset.ui.AssetEditor.str.1"), proOnIcon, proOffIcon, "toggleadvancedoptions");
	                proButton.setSelected(isPro());
	                proButton.addActionListener(new ActionListener(){
	                    public void actionPerformed(ActionEvent e){
	                        boolean isPro=proButton.isSelected();
	                        LisaPrefs.setPersistentPref("nxws.showadvanced", isPro);
	        		setPro(isPro);
	                    }
	                });
	                titleRightPanel.add(proButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 1.0, GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			// Pushes the toggle's initial state into this editor and the inner plugin.
			setPro(proButton.isSelected());

			ClientUtils.LisaTitlePanel lisaTitlePanel = new ClientUtils.LisaTitlePanel("Operation", 150);
			lisaTitlePanel.setTitleIcon(OPERATION_ICON);
                        lisaTitlePanel.setComponent(titleRightPanel, "Center");
		    title = lisaTitlePanel; 
		} else {
		    // Spec-bound bars put the enable checkbox, if any, on the left and the type name and
		    // change button on the right.
		    title = new BaselinePanel(new GridBagLayout());					
			    if (!this.specOperation.isRequiresValue()) {
                                    enabledCB = new JCheckBox(ModuleAsset.resources.get("asset.ui.AssetEditor.str.4"));
                                    if (darkBackground)
		                        enabledCB.setForeground(Color.WHITE);
			    	enabledCB.addActionListener(new ActionListener () {
			    	    public void actionPerformed(ActionEvent e) {
			    		setEnabled(enabledCB.isSelected());
			    	    }
			    	});
			    	enabledCB.setSelected(enabled);
				enabledCB.setEnabled(!readOnly);
				enabledCB.setOpaque(false);
				title.add(enabledCB, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			    }
			    title.add(titleRightPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.BASELINE_TRAILING, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));				

			// When the whole bar is enabled or disabled, the label and buttons follow it but stay
			// off while the enable checkbox is present and unchecked; the checkbox itself follows
			// the bar alone.
			title.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					if ("enabled".equals(evt.getPropertyName())) {
						Boolean enabled = (Boolean)evt.getNewValue();
						if (titleLabel != null)
							titleLabel.setEnabled(enabled && (enabledCB == null || enabledCB.isSelected()));
						if (changeButton != null)
							changeButton.setEnabled(enabled && (enabledCB == null || enabledCB.isSelected()));
						if (proButton != null)
						    proButton.setEnabled(enabled && (enabledCB == null || enabledCB.isSelected()));
						if (enabledCB != null)
							enabledCB.setEnabled(enabled);
					}
				}
			});
		}
		updateTitle();
	}
	
	/**
	 * Stores the new operation in the spec at once, then refreshes the title, rebuilds the
	 * sub-grid with a fresh inner plugin and re-attaches change forwarding if anyone is listening.
	 */
	public void setOperation(O operation) {
		this.operation = operation;
		this.operationPlugin = null;
		if (this.specOperation!= null)
			this.specOperation.setValue(this.operation);
		updateTitle();
		addToGrid();
		if (hasListeners())
			registerFireChange();
	}
	
	/**
	 * Shows the registry class name for the operation, falling back to the operation's own
	 * description when the registry has no entry; the tooltip repeats the same text.
	 */
	private void updateTitle() {
	    if (title == null)
	        return;
		if (operation == null) {
			if (titleLabel != null) {
				titleLabel.setText("");
				AssetEditorUtils.setToolTip(titleLabel, null);
			}
			operationPlugin = null;
		} else {
			OperationClassEntry entry = assetContext.getOperationClassRegistry().getEntryForOperation(operation);
			if (titleLabel != null) {
				String text = entry != null ? entry.getClassName() : operation.getDescription();
				titleLabel.setText(text);
				AssetEditorUtils.setToolTip(titleLabel, text);
			}
		}
	}
	
	private void showChangeMenu() {
	    // Flushes pending edits first so the parameters copied into a newly chosen type are
	    // current.
	    updatePayload();
		JPopupMenu popup = new JPopupMenu();
		if (buildChangeTypeMenu(popup)) {
			popup.pack();
			// Right-aligns the popup under the button: for a 24 pixel wide button and a 180 pixel
			// wide popup the x offset is 24 − 180 = −156, and y is one pixel below the button.
			popup.show(changeButton, changeButton.getWidth() - popup.getPreferredSize().width, changeButton.getHeight() + 1);
		} else {
			LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleAsset.resources.get("operation.editor.switch.title"), ModuleAsset.resources.get("operation.editor.no.operations"));
		}
	}
	
	/**
	 * Returns false only when the registry lists no operation types for this filter; the entry of
	 * the current operation is left out of the menu.
	 */
	private boolean buildChangeTypeMenu(JPopupMenu popup) {
	    OperationClassEntry currentEntry;
	    OperationClassEntry entryForOperation = operation == null ? null : assetContext.getOperationClassRegistry().getEntryForOperation(operation);
	        currentEntry = entryForOperation;
	        List<OperationClassEntry> entries = assetContext.getOperationClassRegistry().listOperations(assetContext, filter);
	        if (entries.isEmpty())
	            return false;
	        Map<String, List<JMenuItem>> work = new HashMap();
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleMenuItem((JMenuItem)e.getSource());
			}
		};
		for (OperationClassEntry entry : entries) {
		    if (entry.equals(currentEntry))
		        continue;
		    String category = entry.getCategoryName();
		    List list = work.get(category);
		    JMenuItem item = new JMenuItem(entry.getClassName());
		    AssetEditorUtils.setToolTip(item, entry.getClassDescription());
		    if (list == null) {
		        list = new LinkedList();
		        work.put(category, list);
		    }
			item.setActionCommand(CHANGE_OPERATION_TYPE);
			item.putClientProperty(OPERATION_CLASS_PROPERTY, entry);
			item.addActionListener(listener);
			list.add(item);
		}
		// A single category is shown as a flat list; otherwise each category becomes a submenu, in
		// the HashMap's iteration order.
		if (work.size() == 1) {
		    for (JMenuItem item : work.values().iterator().next()) {
		        popup.add(item);
		    }
		} else {
		    for (Map.Entry<String, List<JMenuItem>> entry : work.entrySet()) {
		        JMenu menu = new JMenu(entry.getKey());
		        for (JMenuItem item : entry.getValue()) {
		            menu.add(item);
		        }
		        popup.add(menu);
		    }
		}
		return true;
	}
	
	/**
	 * Keeps the last instance of each type switched away from, keyed by its registry entry, so
	 * switching back restores that instance with its earlier parameters.
	 */
	private final Map<OperationClassEntry, O> operationClassCache = new HashMap<OperationClassEntry, O>(1);
	
	@SuppressWarnings("unchecked")
	private void handleMenuItem(JMenuItem item) {
		String cmd = item.getActionCommand();
		if (CHANGE_OPERATION_TYPE.equals(cmd)) {
			OperationClassEntry entry = (OperationClassEntry)item.getClientProperty(OPERATION_CLASS_PROPERTY);
			try {
			    O oldOperation = operation;
			    // Nothing happens when the chosen entry builds the same class as the current
			    // operation.
			    if ((oldOperation == null) || (oldOperation.getClass() != entry.getTypeModelClass())) {
				// A cached instance is reused as is, without copying parameters; only a freshly
				// created one receives the old operation's parameters. Example: switching A to B
				// creates B from A and caches A; switching back to A reuses the cached A and
				// caches B.
				O newOperation = operationClassCache.get(entry);
				if (newOperation == null) {
						newOperation = (O)entry.newInstance();
						if (oldOperation != null) {
							AssetUtils.copyParameters(assetContext, oldOperation, newOperation, this);
						}
				}
				if (oldOperation != null)
					operationClassCache.put(assetContext.getOperationClassRegistry().getEntryForOperation(oldOperation), oldOperation);
				if (newOperation != null)
					setOperation(newOperation);
			    }
			} catch (LisaException ex) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleAsset.resources.get("operation.editor.switch.title"), ex.getMessage());
			} catch (InformativeException ex) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleAsset.resources.get("operation.editor.switch.title"), ex.getMessage());
			} catch (Exception ex) {
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleAsset.resources.get("operation.editor.switch.title"), ModuleAsset.resources.get("operation.editor.switch.error", entry.getClassName()), ex);
			}
		}
	}

	/**
	 * Shows the editor plugin in a dialog owned by the window that holds the title bar.
	 */
	public boolean runEditorPlugin(AssetContext assetContext, PayloadEditorPlugin editorPlugin) {
	    return PayloadEditorDialog.showDialog(SwingMisc.getOwnerWindow(title), ModuleAsset.resources.get("operation.editor.convert.title"), editorPlugin);
	}

	/**
	 * Always false, so a parameter conversion is never cancelled from here.
	 */
	public boolean shouldCancel(AssetContext assetContext, Object originalParameter, String failureReason) {
	    return false;
	}
}
