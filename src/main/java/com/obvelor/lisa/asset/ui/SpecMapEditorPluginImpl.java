/*
 * Builds and manages a Swing editor for a SpecMap, in which each map entry becomes a PluginEntry
 * holding its template entry, its parameter spec, its own subgrid and a viewer or editor plugin
 * chosen by read-only mode. addToGrid lays out optional column labels, then one row group per
 * entry via addEntry, then an add button whose popup (buildAddMenu) creates further entries from
 * templates; deleteEntry removes entries again. After every add or delete, checkAddEnabled works
 * out the add and delete button state again from the size limits, the key rules and pro mode.
 * Validation, change detection and write-back all walk internalPlugins in order, and
 * doUpdatePayload clears the SpecMap and re-adds the listed entries, so the list decides the map's
 * contents once the component is built.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.AbstractNoncompactEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorType;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.MutableGrid;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaProLabel;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Implement the SpecPayloadEditorPlugin by using the SpecMap to build the GUI.
 */
public class SpecMapEditorPluginImpl<S extends SpecMap<S, P, V, T>, P extends SpecParameter<P, V>, V, T extends SpecMap.TemplateEntry<P, V, T>> 
		extends AbstractNoncompactEditorPluginState
		implements SpecPayloadEditorPlugin {
	
	/**
	 * Text shown in a value cell when the spec supplies no viewer or editor plugin.
	 */
	public static final String NO_EDITOR_AVAILABLE = ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.1");
	/**
	 * Width, in multiples of the width of 'm', used for the key column header (setColumns) and for
	 * the compact key editor created in initKeyEditor.
	 */
	public static final int KEY_COLUMNS = 10;
	
	/**
	 * Sent as the change value, with specMap as the source, when the user renames an entry's key;
	 * index is the entry's position in internalPlugins, or -1 if it is no longer listed.
	 */
	public static class KeyChangeValue {
		
		private final int    index;
		private final String oldKey;
		private final String newKey;
		
		public KeyChangeValue(int index, String oldKey, String newKey) {
			this.index = index;
			this.oldKey = oldKey;
			this.newKey = newKey;
		}
		
		public int getIndex() {
			return index;
		}
		
		public String getOldKey() {
			return oldKey;
		}
		
		public String getNewKey() {
			return newKey;
		}
	}
	
	/**
	 * One entry per map entry in display order, including entries with display mode NONE, which
	 * get no plugin; emptied by clearComponent.
	 */
	private final List<PluginEntry> internalPlugins = new ArrayList<>();
	private final S                 specMap;
	private       boolean           pro;
	private       JComponent        component;
	/**
	 * Wraps the grid manager given to addToGrid around a fresh subgrid; every entry's rows go into
	 * subgrids of its grid.
	 */
	private       MutableGridManager manager;
	private       JButton           addButton;
	private       JComponent        addHelp;
	/**
	 * Cached count of basic-category templates; 0 means not yet counted, so a map with no basic
	 * templates is recounted on each call.
	 */
	private       int               basicTemplateCount;
	
	public SpecMapEditorPluginImpl(AssetContext assetContext, S specMap) {
		this(assetContext, specMap, false);
	}

	public SpecMapEditorPluginImpl(AssetContext assetContext, S specMap, boolean readOnly) {
		super(assetContext, readOnly);
		this.specMap = specMap;
	}
	
	/**
	 * Forwards the new context to every child plugin that listens for it, so nested editors follow
	 * context switches.
	 */
	@Override
	public void assetContextChanged(AssetContext newContext) {
		super.assetContextChanged(newContext);
		if(!internalPlugins.isEmpty()) {
			for(PluginEntry entry : internalPlugins) {
				if(entry.plugin instanceof AssetContextChangeListener) {
					((AssetContextChangeListener)entry.plugin).assetContextChanged(newContext);
				}
			}
		}
	}

	/**
	 * Returns a new list pairing each entry's map key with its plugin,
	 * in entry order.
	 */
	public List<KeyValuePair<String, PayloadViewerPlugin>> getEditorPlugins() {
		List<KeyValuePair<String, PayloadViewerPlugin>> list = new ArrayList<>(internalPlugins.size());
		for(PluginEntry entry : internalPlugins){
			String key = entry.key.getMapKey();
			PayloadViewerPlugin plugin = entry.plugin;
			list.add(new KeyValuePair<>(key, plugin));
		}
		return list;
	}
	
	/**
	 * Unlike getEditorPlugins, this uses entry.getKey(), which returns the edited key text before
	 * it has been written back to the template.
	 */
	@Override
	public Object getValue() {
		ArrayList<KeyValuePair<String, PayloadViewerPlugin>> list = new ArrayList<>(internalPlugins.size());
		for (PluginEntry entry : internalPlugins) {
			list.add(new KeyValuePair<String, PayloadViewerPlugin>(
					entry.getKey(),
					entry.plugin));
		}
		return list;
	}

	@Override
	protected Object getSource() {
		return specMap;
	}

	@Override
	public JComponent getOuterControl(boolean darkBackground) {
		// Returning null means a nesting editor adds no outer-control row for this map unless its
		// separator is a title bar.
		return null;
	}

	@Override
	public boolean isProSupported() {
		return true;
	}

	protected boolean isPro() {
		return pro;
	}

	/**
	 * Pushes the flag into nested spec editors, shows or hides the grids of non-basic entries,
	 * then rechecks the add button because the usable template count depends on pro mode.
	 */
	@Override
	public void setPro(boolean pro) {
		this.pro = pro;
		for (SpecMapEditorPluginImpl<S, P, V, T>.PluginEntry entry : internalPlugins) {
			if (entry.plugin instanceof SpecPayloadEditorPlugin) {
				((SpecPayloadEditorPlugin) entry.plugin).setPro(pro);
			}
			if (isPro(entry.spec)) {
				entry.grid.setVisible(pro);
			}
		}
		checkAddEnabled();
	}
	
	protected JComponent createLabel(String s, String tooltip) {
		return new SimpleViewerPlugin(s, tooltip).getComponent(true);
	}
	
	/**
	 * Any category other than basic, including a null category, counts as pro.
	 */
	protected boolean isPro(Spec spec) {
		return !Spec.CATEGORY_BASIC.equals(spec.getCategory());
	}
	
	@Override
	protected boolean isEmpty() {
		return specMap.isEmpty();
	}

	/**
	 * Built once in standalone layout and cached until clearComponent drops it.
	 */
	@Override
	protected JComponent getComponent() {
		if (component != null) {
			return component;
		}
		DefaultMutableGridManager gm = new DefaultMutableGridManager();
		addToGrid(gm, true);
		component = gm.getPanel();
		return component;
	}

	/**
	 * Drops all entries and widgets so the next getComponent rebuilds from specMap; edits held
	 * only in the dropped entries are discarded.
	 */
	@Override
	protected void clearComponent() {
		internalPlugins.clear();
		manager = null;
		addButton = null;
		addHelp = null;
		component = null;
	}
	
	@Override
	public void addToGrid(MutableGridManager gp) {
		addToGrid(gp, false);
	}

	/**
	 * Builds header, entry rows and the add line; standAlone only changes how the add button and
	 * its help text are laid out.
	 */
	private void addToGrid(MutableGridManager gp, boolean standAlone) {
		// The delegate keeps this map's rows together in one subgrid of the caller's grid.
		this.manager = new DelegateMutableGridManager(gp, gp.getGrid().subGrid());
		if(specMap.getValueSpec() != null) {
			addColumnLabels(manager, specMap.getValueSpec(), specMap.getKeySpec());
		}
		
		// Each existing entry gets its own subgrid, so deleteEntry can clear exactly that entry's
		// rows.
		for (KeyValuePair<T, P> specMapEntry : specMap.getMapList()) {
			PluginEntry entry = new PluginEntry(specMapEntry.getKey(), specMapEntry.getValue(),
													manager.getGrid().subGrid());
			addEntry(entry);
		}
		if (!isReadOnly()) {
			addButton = ButtonManager.makeIconButton(addIcon);
			addButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					doAddEntryPopup(addButton);
				}
			});
			// The current row is saved here and restored after the add line is built, so later
			// rows are positioned relative to the row before the add line.
			final int insertRow = manager.getGrid().getCurrentRow();
			final MaxPreferredWidthLabel addHelpLabel = new MaxPreferredWidthLabel(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.9"), 10);
			addHelpLabel.setForeground(ClientUtils.generalThemeStart);
			addHelp = addHelpLabel;
			MutableGrid<Component> lineGrid = manager.getGrid().subGrid();
			// Asked with no parameter and position LAST; drawn only if a rule supplies one, since
			// no default separator is used here.
			GridSeparator separator = manager.getSeparator(specMap, null, GridSeparatorRule.Position.LAST, GridDisplayMode.EMBEDDED, null);
			if(separator != null) {
				addStandaloneSeparator(lineGrid, separator);
			}
			// Standalone puts the button at the right after glue, with the help text centered in a
			// full-height panel; embedded puts the right-aligned help text in the same row as the
			// button.
			if(standAlone) {
				addHelpLabel.setHorizontalAlignment(JLabel.CENTER);
				lineGrid.add(null, null, Box.createGlue(), null, addButton);
				JPanel addHelpPanel = new JPanel(new BorderLayout());
				addHelpPanel.add(addHelp, BorderLayout.CENTER);
				lineGrid.addFullHeightComponent(addHelpPanel);
			} else {
				addHelpLabel.setHorizontalAlignment(JLabel.RIGHT);
				lineGrid.add(null, null, addHelp, null, addButton);
			}
			manager.getGrid().setCurrentRow(insertRow);
			checkAddEnabled();
		}
		setGotComponent(true);
	}
	
	/**
	 * Adds one header row with the key name in column 0 and the value name in column 2, leaving a
	 * cell null when its spec is missing; it is called only when a value spec exists.
	 */
	private static void addColumnLabels(MutableGridManager gp, Spec valueSpec, Spec keySpec) {
		JLabel keyLabel;
		if (keySpec != null) {
			keyLabel = new JLabel(keySpec.getName());
			AssetEditorUtils.setToolTip(keyLabel, keySpec.getDescription());
			LisaLabel.updateFontAndColor(keyLabel);
			setColumns(keyLabel, KEY_COLUMNS);
		} else {
			keyLabel = null;
		}
		
		JLabel valueLabel;
		if(valueSpec != null) {
			valueLabel = new JLabel(valueSpec.getName());
			AssetEditorUtils.setToolTip(valueLabel, valueSpec.getDescription());
			LisaLabel.updateFontAndColor(valueLabel);
		} else {
			valueLabel = null;
		}
		gp.getGrid().add(keyLabel, null, valueLabel);
	}
	
	/**
	 * helper method for setting the number of columns in the key label
	 */
	private static void setColumns(JLabel keyLabel, int columns) {
		// Width is columns times the width of 'm', e.g. 10 × 8 px = 80 px; the height stays the
		// preferred height, and minimum, preferred and maximum are all set so the layout can
		// neither stretch nor shrink it.
		FontMetrics metrics = keyLabel.getFontMetrics(keyLabel.getFont());
		int width = columns * metrics.charWidth('m');
		Dimension dim = new Dimension(width, (int) keyLabel.getPreferredSize().getHeight());
		keyLabel.setMinimumSize(dim);
		keyLabel.setPreferredSize(dim);
		keyLabel.setMaximumSize(dim);
	}
	
	/**
	 * Checks in order: the maximum size cap, then maps that allow duplicate or custom keys
	 * (templates reusable, so always enabled), then counting the templates still unused; the
	 * delete buttons and help label are updated afterwards.
	 */
	private void checkAddEnabled() {
		if (addButton == null) {
			return;
		}
		// A maximum of 0 or less means no cap; e.g. with a maximum of 5 and 5 entries, the button
		// is disabled and the tooltip shows the limit.
		if (specMap.getMaximumSize() > 0 && internalPlugins.size() >= specMap.getMaximumSize()) {
			addButton.setEnabled(false);
			addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.5", specMap.getMaximumSize()));
		} else if (specMap.isAllowDuplicateKeys() || specMap.isAllowCustomKeys()) {
			// When duplicate or custom keys are allowed, templates can be reused, so the button
			// is enabled and its tooltip changes.
			addButton.setEnabled(true);
			if (isPro()) {
				int availableTemplateCount = specMap.getTemplates().size();
				setAddButtonToolTipProMode(availableTemplateCount, addButton);
			} else {
				int availableTemplateCount = getAvailableBasicTemplateCount();
				setAddButtonToolTipNotProMode(availableTemplateCount, addButton);
			}
		} else {
			if (isPro()) {
				int availableTemplateCount = specMap.getTemplates().size();
				// In pro mode each template may be used once, so the button stays enabled while
				// there are more templates than entries, e.g. 4 templates and 3 entries.
				boolean enabled = availableTemplateCount > internalPlugins.size();
				addButton.setEnabled(enabled);
				if (enabled) {
					setAddButtonToolTipProMode(availableTemplateCount, addButton);
				} else {
					addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.6"));
				}
			} else {
				int availableTemplateCount = getAvailableBasicTemplateCount();
				// Only entries created from basic templates use up basic slots; e.g. 3 basic
				// templates and 2 basic entries keeps the button enabled, while a third basic
				// entry disables it.
				int usedBasicTemplateCount = 0;
				for (SpecMapEditorPluginImpl<S, P, V, T>.PluginEntry pe : internalPlugins) {
					P template = pe.key.getTemplateParameter();
					if (Spec.CATEGORY_BASIC.equals(template.getCategory())) {
						usedBasicTemplateCount++;
					}
				}
				boolean enabled = availableTemplateCount > usedBasicTemplateCount;
				addButton.setEnabled(enabled);
				if (enabled) {
					setAddButtonToolTipNotProMode(availableTemplateCount, addButton);
				} else {
					addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.6"));
				}
			}
		}
		// At or below the minimum, every delete button is disabled, e.g. with a minimum of 2, two
		// entries lock deletion and three allow it; a minimum of 0 leaves the buttons untouched.
		if (specMap.getMinimumSize() > 0) {
			if (internalPlugins.size() <= specMap.getMinimumSize()) {
				for (SpecMapEditorPluginImpl<S, P, V, T>.PluginEntry pe : internalPlugins) {
					if (pe.deleteButton != null) {
						pe.deleteButton.setEnabled(false);
						pe.deleteButton.setToolTipText(
							specMap.getMinimumSize() == 1 ? ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.7") :
								ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.8", specMap.getMinimumSize()));
					}
				}
			} else {
				for (SpecMapEditorPluginImpl<S, P, V, T>.PluginEntry pe : internalPlugins) {
					if (pe.deleteButton != null) {
						pe.deleteButton.setEnabled(true);
						pe.updateDeleteButtonTooltip();
					}
				}
			}
		}
		// The help text is shown only while the list is empty and adding is possible.
		if (addHelp != null) {
			addHelp.setVisible(addButton.isEnabled() && internalPlugins.isEmpty());
		}
	}
	
	/**
	 * With exactly one template its name goes in the tooltip; the name comes from the first
	 * template in the map's template collection.
	 */
	private void setAddButtonToolTipProMode(int availableTemplateCount, JButton addButton) {
		if (availableTemplateCount == 1) {
			T template = specMap.getTemplates().values().iterator().next();
			String templateName = template.getTemplateParameter().getName();
			addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.3", templateName));
		} else {
			addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.4"));
		}
	}
	
	/**
	 * With one basic template available, the first basic template found supplies the name;
	 * otherwise a generic tooltip is used.
	 */
	private void setAddButtonToolTipNotProMode(int availableTemplateCount, JButton addButton) {
		if (availableTemplateCount == 1) {
			for (T template : specMap.getTemplates().values()) {
				if (Spec.CATEGORY_BASIC.equals(template.getTemplateParameter().getCategory())) {
					String templateName = template.getTemplateParameter().getName();
					addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.3", templateName));
					break;
				}
			}
		} else {
			addButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.4"));
		}
	}
	
	/**
	 * Counts basic-category templates on first use and caches a nonzero result in
	 * basicTemplateCount.
	 */
	private int getAvailableBasicTemplateCount() {
		int count = basicTemplateCount;
		if (count == 0) {
			for (T template : specMap.getTemplates().values()) {
				if (Spec.CATEGORY_BASIC.equals(template.getTemplateParameter().getCategory())) {
					count++;
				}
			}
			basicTemplateCount = count;
		}
		return count;
	}
	
	/**
	 * Chooses a display mode and separator for the entry, creates its plugin, lays out its rows in
	 * entry.grid and registers it in internalPlugins.
	 */
	private void addEntry(final PluginEntry entry) {
		final P spec = entry.spec;
		final MutableGrid<Component> gp = entry.grid;
		
		// If no rule applies, the default display mode is used. NONE shows nothing for the entry,
		// but it is still added to internalPlugins so doUpdatePayload keeps it.
		GridDisplayMode displayMode = manager.getDisplayMode(spec, specMap, null);
		// With no matching rule the default display mode applies.
		if (displayMode == null) {
			displayMode = GridDisplayRule.DEFAULT;
		}
		if (displayMode == GridDisplayMode.NONE) {
			internalPlugins.add(entry);
			return;
		}
		
		// Position is FIRST only when no entries exist yet, and that count includes NONE entries;
		// without a matching rule the default separator is used.
		GridSeparator separator = manager.getSeparator(specMap, spec,
			internalPlugins.size() == 0 ? GridSeparatorRule.Position.FIRST : GridSeparatorRule.Position.MIDDLE,
			displayMode, null);
		if (separator == null) {
			separator = GridSeparatorRule.DEFAULT;
		}
		addStandaloneSeparator(gp, separator);
		
		// Records the entry's main row, whose column 3 later holds the warning icon or a spacer.
		entry.iconRow = gp.getCurrentRow();
		
		PayloadViewerPlugin editorPlugin;
		// Read-only maps get viewer plugins, editable maps get editor plugins; either may be null,
		// which shows NO_EDITOR_AVAILABLE.
		if (isReadOnly()) {
			editorPlugin = spec.getViewerPlugin(assetContext);
		} else {
			editorPlugin = spec.getEditorPlugin(assetContext);
		}
		// Also subscribes the entry to the plugin's value changes when the plugin holds editor
		// state.
		entry.setPlugin(editorPlugin);
		
		internalPlugins.add(entry);
		
		// Locked keys and read-only maps get no delete button; the null button leaves the last
		// cell of the row empty.
		if (!isReadOnly() && !entry.key.isLocked()) {
			entry.deleteButton = ButtonManager.makeIconButton(deleteIcon);
			entry.updateDeleteButtonTooltip();
			entry.deleteButton.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					deleteEntry(entry);
				}
			});
		}
		
		boolean isPro = isPro(spec);
		// Non-basic entries show the pro badge in column 1.
		JComponent proLabel = isPro ?  new LisaLabel(LisaProLabel.PRO_LABEL_ICON) : null;
		
		// Compact mode puts the whole entry on one row: key cell, pro badge, value editor, then
		// the delete button.
		if(displayMode == null || displayMode == GridDisplayMode.COMPACT) {
			JComponent keyField;
			// With custom keys the key cell is a label for locked keys or a narrow key editor
			// otherwise; without custom keys it shows the spec name.
			if (specMap.isAllowCustomKeys()) {
				if (entry.key.isLocked()) {
					keyField = createLabel(entry.key.getMapKey(), spec.getDescription());
				} else {
					entry.initKeyEditor(false, isReadOnly());
					keyField = entry.keyEditorPlugin.getComponent(true);
				}
			} else {
				keyField = new LisaLabel(spec.getName());
				AssetEditorUtils.setToolTip(keyField, spec.getDescription());
			}
			JComponent valueComponent = editorPlugin != null ? editorPlugin.getComponent(true) : new JLabel(NO_EDITOR_AVAILABLE);
			gp.add(keyField, proLabel, valueComponent, null, entry.deleteButton);
		} else {
			// Embedded modes use a title row, an optional outer-control row and a subgrid that
			// holds the value editor below them.
			JComponent title;
			if (specMap.isAllowCustomKeys()) {
				if (entry.key.isLocked()) {
					title = createLabel(entry.key.getMapKey(), spec.getDescription());
					// White text keeps the title readable on a title bar background.
					if(separator.getType() == GridSeparatorType.TITLE_BAR) {
						title.setForeground(Color.WHITE);
					}
				} else {
					entry.initKeyEditor(true, isReadOnly());
					
					title = entry.keyEditorPlugin.getComponent(true);
				}
			} else {
				title = createLabel(spec.getName(), spec.getDescription()); 
				if(separator.getType() == GridSeparatorType.TITLE_BAR) {
					title.setForeground(Color.WHITE);
				}
			}
			LisaLabel keyLabel;
			if (specMap.getKeySpec() != null) {
				keyLabel = new LisaLabel(specMap.getKeySpec().getName());
				AssetEditorUtils.setToolTip(keyLabel, specMap.getKeySpec().getDescription());
			} else {
				keyLabel = new LisaLabel(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.0"));
			}
			gp.add(keyLabel, proLabel, title, null, entry.deleteButton);

			// Nested spec editors supply their own outer control, which may be null; other plugins
			// get glue.
			Component outerControl = editorPlugin instanceof SpecPayloadEditorPlugin ?
					((SpecPayloadEditorPlugin)editorPlugin).getOuterControl(false) :
					Box.createGlue();
			// A title bar always gets an outer-control row, so its background can extend there.
			if(outerControl == null && separator.getType() == GridSeparatorType.TITLE_BAR) {
				outerControl = Box.createGlue();
			}
			if(outerControl != null) {
				gp.add(null, null, outerControl);
				// For a title bar, the background is enabled on the two most recent rows and the
				// control is made non-opaque so that background shows through it.
				if(separator.getType() == GridSeparatorType.TITLE_BAR) {
					gp.add(null, null, outerControl);
					((JComponent)outerControl).setOpaque(false);
					gp.setBackgroundEnabled(gp.getCurrentRow() - 2, true);
					gp.setBackgroundEnabled(gp.getCurrentRow() - 1, true);
				}
			}
			// Nested spec editors lay themselves out in the subgrid through a delegate whose
			// prepended rule returns HIDE unless it receives an earlier result.
			MutableGrid<Component> subgrid = gp.subGrid();
			if(editorPlugin instanceof SpecPayloadEditorPlugin) {
				DelegateMutableGridManager subManager = new DelegateMutableGridManager(manager, subgrid);
				subManager.prependSeparatorRule(HIDE_NESTED_SEPARATORS_RULE);
				((SpecPayloadEditorPlugin)editorPlugin).addToGrid(subManager);
			} else {
				JComponent editor = editorPlugin != null ? editorPlugin.getComponent(false) : new JLabel(NO_EDITOR_AVAILABLE);
				// EMBEDDED_FULLHEIGHT lets a plain editor take full height; other embedded modes
				// add it at full width.
				if(displayMode == GridDisplayMode.EMBEDDED_FULLHEIGHT) {
					subgrid.addFullHeightComponent(editor);
				} else {
					subgrid.addFullWidthComponent(editor);
				}
			}
		}
		
		if(editorPlugin instanceof SpecPayloadEditorPlugin) {
			((SpecPayloadEditorPlugin)editorPlugin).setPro(isPro());
		}
		// While pro mode is off, entries from non-basic specs are added hidden; setPro shows them
		// later.
		if(isPro && !isPro()) {
			entry.grid.setVisible(pro);
		}
		
		// Reserves the warning-icon cell for editor-state plugins, so validate can later swap in
		// the icon.
		entry.postInit();
		
		if(manager.getPanel() != null) {
			manager.getPanel().firePropertyChange("lisa.pro", isPro(), isPro());
		}
	}
	
	/**
	 * LINE adds a grid separator and CUSTOM renders the separator's plugin; any other type adds
	 * nothing here.
	 */
	private void addStandaloneSeparator(MutableGrid<Component> gp, GridSeparator separator) {
		if(separator.getType() == GridSeparatorType.LINE) {
			gp.addSeparator();
		} else if(separator.getType() == GridSeparatorType.CUSTOM) {
			PayloadEditorPlugin customPlugin = separator.getCustomPlugin();
			// A custom spec editor is laid out through a delegate with no parent manager, directly
			// in the given grid.
			if(customPlugin instanceof SpecPayloadEditorPlugin) {
				((SpecPayloadEditorPlugin)customPlugin).addToGrid(new DelegateMutableGridManager(null, gp));
			} else {
				gp.addFullWidthComponent(customPlugin.getComponent(true));
			}
		}
	}
	
	// makes popup for each available entry. Single item adds directly.
	private void doAddEntryPopup(JComponent source) {
		JPopupMenu menu = new JPopupMenu();
		// buildAddMenu returns false when there is nothing to offer or when it already added the
		// single choice directly; the menu is right-aligned just below the button.
		if (buildAddMenu(menu)) {
			menu.pack();
			menu.show(source, source.getWidth() - menu.getPreferredSize().width, source.getHeight() + 1);
		}
	}
	
	/**
	 * Creates an entry from a template; returns false for an unsupported template, which the menu
	 * listener reports as an error.
	 */
	private boolean addEntry(String templateKey) {
		// The first argument is the empty string when custom keys are allowed, otherwise the
		// template key itself.
		T template = specMap.getTemplate(specMap.isAllowCustomKeys() ? "" : templateKey, templateKey);
		if (!template.isSupported()) {
			return false;
		}
		P spec = template.getTemplateParameter().cloneMetaData();
		
		PluginEntry entry = new PluginEntry(template, spec, manager.getGrid().subGrid());
		
		if (specMap.isAllowCustomKeys()) {
			// The generated key is based on the entry count; when duplicates are forbidden it is
			// made unique with a numeric suffix.
			String key = specMap.generateKey(assetContext, template, spec, internalPlugins.size());
			if (!specMap.isAllowDuplicateKeys()) {
				key = findUniqueKey(key);
			}
			entry.setTemplateKey(key);
		}
		// After the rows are added, the buttons are rechecked, listeners notified and the panel
		// laid out again to show the new rows.
		addEntry(entry);
		checkAddEnabled();
		fireChange();
		manager.getPanel().revalidate();
		manager.getPanel().repaint();
		return true;
	}
	
	/**
	 * Appends 1, 2, ... until a key is free, e.g. with "param" and "param1" taken it returns
	 * "param2"; the loop ends because the list is finite.
	 */
	private String findUniqueKey(String key) {
		if (!hasKey(key)) {
			return key;
		}
		int i = 1;
		while(true) {
			String candidate = key + i;
			if (!hasKey(candidate)) {
				return candidate;
			}
			i++;
		}
	}
	
	/**
	 * Compares against getKey, so it sees edited key text; a null key matches only a null key.
	 */
	private boolean hasKey(String key) {
		for (PluginEntry existing : internalPlugins) {
			String ekey = existing.getKey();
			if (key == null ? ekey == null : key.equals(ekey)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Groups one item per offerable template by category, in template order, and returns whether a
	 * menu should be shown.
	 */
	private boolean buildAddMenu(JPopupMenu menu) {
		final ActionListener al = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				JMenuItem mi = (JMenuItem)e.getSource();
				String cmd = mi.getActionCommand();
				if ("addEntry".equals(cmd)) {
					String templateKey = (String) mi.getClientProperty("templateKey");
					// An unsupported template shows an error titled with the item's name.
					if(!addEntry(templateKey)) {
						LisaGuiPanel.errorMsg(component, mi.getName(), 
								ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.1"));
					}
				} else if ("addAll".equals(cmd)) {
					// Adds each unused template in turn; unsupported ones are skipped silently.
					List<String> templateKeys = (List<String>)mi.getClientProperty("templateKeys");
					for (String templateKey : templateKeys) {
						addEntry(templateKey);
					}
				}
			}
		};
		
		Map<String, List<JMenuItem>> work = new LinkedHashMap<String, List<JMenuItem>>();
		List<String> allList = new LinkedList<String>();
		for (T template : specMap.getTemplates().values()) {
			// Pro templates are hidden while pro mode is off.
			if (isPro(template.getTemplateParameter()) && !isPro()) {
				continue;
			}
			// When keys must be unique and fixed, templates already used by an entry are skipped
			// and the rest are collected for the add-all item.
			if (!specMap.isAllowDuplicateKeys() && !specMap.isAllowCustomKeys()) {
				boolean skip = false;
				for (PluginEntry pe : internalPlugins) {
					if (pe.key.equals(template)) {
						skip = true;
						break;
					}
				}
				if (skip) {
					continue;
				}
				allList.add(template.getTemplateKey());
			}
			P spec = template.getTemplateParameter();
			String category = spec.getCategory();
			List<JMenuItem> list = work.get(category);
			if (list == null) {
				list = new LinkedList<JMenuItem>();
				work.put(category, list);
			}
			JMenuItem mi = new JMenuItem(spec.getName());
			if (spec.getDescription() != null) {
				AssetEditorUtils.setToolTip(mi, spec.getDescription());
			}
			mi.setActionCommand("addEntry");
			mi.putClientProperty("templateKey", template.getTemplateKey());
			mi.addActionListener(al);
			list.add(mi);
		}
		if (work.isEmpty()) {
			return false;
		}
		// One category gives a flat menu, and a single item is added at once with no menu; several
		// categories each get a submenu.
		if (work.size() == 1) {
			List<JMenuItem> flat = work.values().iterator().next();
			if (flat.size() == 1) {
				addEntry((String) flat.get(0).getClientProperty("templateKey"));
				return false;
			} else {
				for (JMenuItem mi : flat) {
					menu.add(mi);
				}
			}
		} else {
			for(Iterator<Map.Entry<String, List<JMenuItem>>> it=work.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, List<JMenuItem>> entry = it.next();
				JMenu subMenu = new JMenu(entry.getKey());
				for (JMenuItem mi : entry.getValue()) {
					subMenu.add(mi);
				}
				menu.add(subMenu);
			}
		}
		// Add-all is offered only when each template may be used once.
		if (!specMap.isAllowDuplicateKeys() && !specMap.isAllowCustomKeys()){
			JMenuItem mi = new JMenuItem(
				ModuleAsset.resources.get("asset.field.spec.category.addall"));
			AssetEditorUtils.setToolTip(mi,
				ModuleAsset.resources.get("asset.field.spec.category.addall.tooltip"));
			mi.setActionCommand("addAll");
			mi.putClientProperty("templateKeys", allList);
			mi.addActionListener(al);
			menu.add(mi);
		}
		return true;
	}
	
	/**
	 * Removes the entry, clears its subgrid rows, rechecks the add and delete buttons and notifies
	 * listeners.
	 */
	private void deleteEntry(PluginEntry entry) {
		internalPlugins.remove(entry);
		entry.grid.clear();
		checkAddEnabled();
		fireChange();
	}
	
	/**
	 * Returns null when everything is valid, otherwise error lines joined with newlines; checking
	 * each entry also refreshes its warning icon.
	 */
	@Override
	protected String doIsEditorValid() {
		String ret = null;
		// Duplicate custom keys are reported first; their order comes from a HashSet and so is not
		// fixed.
		if (!isReadOnly() && !specMap.isAllowDuplicateKeys() && specMap.isAllowCustomKeys()) {
			Set<String> keys = new HashSet<String>();
			Set<String> duplicateKeys = new HashSet<String>();
			for (PluginEntry pe : internalPlugins) {
				String key = pe.getKey();
				if (!keys.add(key)) {
					duplicateKeys.add(key);
				}
			}
			if (!duplicateKeys.isEmpty()) {
				for (String duplicateKey : duplicateKeys) {
					String fullError = "Duplicate name: " + duplicateKey;
					if (ret == null) {
						ret = fullError;
					} else {
						ret += "\n" + fullError;
					}
				}
			}
		}
		for (PluginEntry entry : internalPlugins) {
			// Viewer-only plugins, including a null plugin, are not checked.
			if (!(entry.plugin instanceof PayloadEditorPlugin)) {
				continue; // assumed to be always valid
			}
			String editorValid = entry.validate();
			if (editorValid != null) {
				String fullError = ModuleAsset.resources.get("autogen.asset.ui.SpecPayloadEditorPluginImpl.str.0", entry.spec.getName(), editorValid);
				if (ret == null) {
					ret = fullError;
				} else {
					ret += "\n" + fullError;
				}
			}
		}
		return ret;
	}
	
	@Override
	protected boolean doHasChanged() {
		if(internalPlugins.size() != specMap.size()) {
			return true;
		}
		Iterator<KeyValuePair<T, P>> iter1 = specMap.getMapList().iterator();
		Iterator<SpecMapEditorPluginImpl<S, P, V, T>.PluginEntry> iter2 = internalPlugins.iterator();
		while (iter1.hasNext() && iter2.hasNext()) {
			KeyValuePair<T, P> entry = iter1.next();
			PluginEntry pe = iter2.next();
			if (!pe.key.equals(entry.getKey())) {
				return true;
			}
			if (pe.keyPayload != null && !Objects.equals(pe.keyPayload.getString(), pe.key.getKey())) {
				return true;
			}
			if (pe.plugin instanceof PayloadEditorPlugin) {
				if (((PayloadEditorPlugin)pe.plugin).hasChanged()) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void doUpdatePayload() {
		specMap.clear();
		for (PluginEntry pe : internalPlugins) {
			pe.update();
			specMap.setValue(pe.key, pe.spec);
		}
	}
	
	/**
	 * Listens both to its value plugin and to its key editor, so edits to either trigger
	 * validation and change events.
	 */
	private class PluginEntry implements PayloadEditorPluginState.Listener {
		
		private final T                        key;
		private final P                        spec;
		private final MutableGrid<Component>    grid;
		private PayloadViewerPlugin             plugin;
		private JButton                        deleteButton;
		/**
		 * Row whose column 3 holds the warning icon or the spacer.
		 */
		private int                            iconRow;
		private String                         editorValid;
		/**
		 * Set only when an editable key editor exists; it then holds the live key text that getKey
		 * returns.
		 */
		private StringPayload                  keyPayload;
		private PayloadViewerPlugin             keyEditorPlugin;
		
		private PluginEntry(T key, P spec, MutableGrid<Component> grid) {
			this.key = key;
			this.spec = spec;
			this.grid = grid;
			this.iconRow = grid.getCurrentRow();
		}

		public synchronized String getKey() {
			return keyPayload != null ? keyPayload.getString() : key.getKey();
		}
		
		/**
		 * Can be set only once; a second non-null set throws.
		 */
		private synchronized void setPlugin(PayloadViewerPlugin plugin) {
			if (this.plugin != null) {
				throw new IllegalStateException("Plugin already set");
			}
			this.plugin = plugin;
			if(plugin instanceof PayloadEditorPluginState) {
				((PayloadEditorPluginState)plugin).addListener(this);
			}
		}
		
		/**
		 * Read-only shows the key as plain text; otherwise the key is copied into a StringPayload
		 * edited by a full-width or KEY_COLUMNS-wide StringPlugin that reports to this entry.
		 */
		private synchronized void initKeyEditor(boolean fullWidth, boolean readOnly) {
			if (readOnly) {
				keyEditorPlugin = new SimpleViewerPlugin(key.getKey());
			} else {
				keyPayload = new StringPayload(key.getKey());
				StringPlugin ep;
				if (fullWidth) {
					ep = new StringPlugin(assetContext, keyPayload);
				} else {
					ep = new StringPlugin(assetContext, keyPayload, KEY_COLUMNS);
				}
				ep.addListener(this);
				keyEditorPlugin = ep;
			}
		}
		
		public synchronized void postInit() {
			if(plugin instanceof PayloadEditorPluginState) {
				grid.changeValue(iconRow, 3, createWarningIconSpace());
			}
		}
		
		/**
		 * Validates the plugin's current value, or null when the plugin holds no editor state.
		 */
		public synchronized String validate() {
			return validate(plugin instanceof PayloadEditorPluginState ? ((PayloadEditorPluginState)plugin).getValue() : null);
		}
		
		private synchronized String validate(Object value) {
			// key validation first, then the editor and the spec's validators
			String newEditorValid = null;
			if (keyPayload != null && keyPayload.getString() == null && !specMap.isAllowEmptyKeys()) {
				newEditorValid = ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.PluginEntry.str.0");
			}
			if (newEditorValid == null) {
				// plugin is cast here, so callers must only reach this with a PayloadEditorPlugin.
				newEditorValid = ((PayloadEditorPlugin) plugin).isEditorValid(); 
				if (newEditorValid == null) {
					List<SpecParameterValidator> validators = spec.getValidators();
					if (!validators.isEmpty() && plugin instanceof PayloadEditorPluginState) { 
						for (SpecParameterValidator validator : validators) {
							String valid = validator.isValueValid(spec, (PayloadEditorPluginState)plugin, value);
							// All validators run, but only the first failure message is kept.
							if(valid != null && newEditorValid == null) {
								newEditorValid = valid;
							}
						}
					}
				}
			}
			// When the result is unchanged the grid is left alone, so the icon cell is not
			// replaced on every keystroke.
			if((editorValid == null) ? (newEditorValid == null) : editorValid.equals(newEditorValid)) {
				return editorValid;
			}
			editorValid = newEditorValid;
			if(editorValid == null) {
				grid.changeValue(iconRow, 3, createWarningIconSpace());
			} else {
				JLabel l = new JLabel(warnIcon);
				AssetEditorUtils.setToolTip(l, editorValid);
				grid.changeValue(iconRow, 3, l);
			}
			return editorValid;
		}

		/**
		 * A key edit writes the key text into keyPayload, refreshes the delete tooltip and is
		 * reported as a KeyChangeValue from specMap; other edits are reported with the spec as
		 * source.
		 */
		@Override
		public void valueChanged(Object source, Object value) {
			KeyChangeValue kcv = null;
			synchronized (this) {
				if (source == keyEditorPlugin) {
					if (keyPayload != null) {
						if (keyEditorPlugin instanceof PayloadEditorPlugin) {
							if (((PayloadEditorPlugin)keyEditorPlugin).hasChanged()) {
								String oldKey = getKey();
								((PayloadEditorPlugin)keyEditorPlugin).updatePayload();
								updateDeleteButtonTooltip(value);
								kcv = new KeyChangeValue(getIndex(), oldKey, getKey());
							}
						}
					}
				}

				// The value is passed to validation only when it comes from the value plugin or
				// the spec; key edits validate with null.
				validate(
					(source == plugin || source == spec) ?
					value :
					null);
			}
			// Listeners are notified outside the synchronized block.
			if (kcv != null) {
				fireChange(specMap, kcv);
			} else {
				fireChange(source == plugin ? spec : source, value);
			}
		}
		
		/**
		 * Identity search, so equal entries are not confused; returns -1 once the entry has been
		 * deleted.
		 */
		private int getIndex() {
			for (int i = 0; i < internalPlugins.size(); i++) {
				if (internalPlugins.get(i) == this) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * With custom keys the tooltip names the current key text, otherwise the spec name.
		 */
		protected void updateDeleteButtonTooltip() {
			updateDeleteButtonTooltip(specMap.isAllowCustomKeys() ? getKey() : spec.getName());
		}

		private void updateDeleteButtonTooltip(Object value) {
			if (deleteButton != null) {
				// A null or empty name falls back to a generic delete tooltip.
				if (value != null && value.toString().length() > 0) {
					deleteButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.2",
							value));
				} else {
					deleteButton.setToolTipText(ModuleAsset.resources.get("autogen.asset.ui.AssetListPanel.str.15"));
				}
			}
		}
		
		/**
		 * Writes the value editor into its payload, then copies an edited key into the template
		 * when it differs, null-aware; e.g. key "a" renamed to "b" calls setKey("b").
		 */
		public synchronized void update() {
			if (plugin instanceof PayloadEditorPlugin) {
				((PayloadEditorPlugin)plugin).updatePayload();
			}
			if (keyPayload != null) {
				if (keyEditorPlugin instanceof PayloadEditorPlugin) {
					if (((PayloadEditorPlugin)keyEditorPlugin).hasChanged()) {
						((PayloadEditorPlugin)keyEditorPlugin).updatePayload();
					}
					boolean updateKey = keyPayload.getString() == null ? key.getKey() != null : !keyPayload.getString().equals(key.getKey());
					if (updateKey) {
						setTemplateKey(keyPayload.getString());
					}
				}
			}
		}
		
		private void setTemplateKey(String key2) {
			key.setKey(key2);
		} 
	}
	
	/**
	 * Left empty; this class fires changes itself from addEntry, deleteEntry and
	 * PluginEntry.valueChanged.
	 */
	@Override
	protected void registerFireChange() {}
	
	/**
	 * A 16-pixel strut keeps column 3 as wide as the warning icon when there is no warning.
	 */
	private static Component createWarningIconSpace() {
		return Box.createHorizontalStrut(16);
	}

	/**
	 * Returns any earlier result unchanged and HIDE otherwise.
	 */
	private static final GridSeparatorRule HIDE_NESTED_SEPARATORS_RULE = new GridSeparatorRule() {
		@Override
		public GridSeparator getSeparator(SpecParameterContainer container, @Nullable SpecParameter parameter,
				GridSeparatorRule.Position position, GridDisplayMode displayMode, @Nullable GridSeparator previousResult) {
			if(previousResult != null) {
				return previousResult;
			}
			return HIDE;
		}
	};

	/**
	 * Icons are loaded once and shared by all instances.
	 */
	private static final ImageIcon warnIcon    = ModuleAsset.resources.getIcon("asset.ui.SpecEditor.warn.icon");
	private static final ImageIcon addIcon     = ModuleAsset.resources.getIcon("asset.ui.MapEditor.add.icon");
	private static final ImageIcon deleteIcon  = ModuleAsset.resources.getIcon("asset.ui.MapEditor.delete.icon");
}
