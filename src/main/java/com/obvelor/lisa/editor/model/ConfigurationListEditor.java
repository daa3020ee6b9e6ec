/*
 * Shows the test case's configurations as a vertical stack of collapsible bars, one per entry in
 * modelInfo.configs, with a button bar and a popup menu to add, rename, delete, cut, copy, paste,
 * make active or make default. The uis map and the single-selection model follow the same order as
 * the configuration list, so a selection index is also a list index. display rebuilds both from
 * the list whenever its order or names change. Expanding a bar opens a shared ConfigurationEditor
 * in the enclosing ModelEditor, and list changes end with a graph rebuild there, while layout,
 * preferred size and painting are computed here by hand.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.model.ccp.CCPActions;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.ConfigurationCarrier;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.gui.CollapsibleBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.ParameterList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConfigurationListEditor extends JComponent implements Editor, PropertyChangeListener, ListSelectionListener,
		ActionListener, InPlaceRenamer.Target {

	private static final Color FOREGROUND_COLOR = UIManager.getColor("List.foreground");
	/**
	 * Title color for the bar of the active configuration when that bar is not selected.
	 */
	private static final Color ACTIVE_COLOR = Color.blue;
	private static final Color SELECTED_FOREGROUND_COLOR = UIManager.getColor("List.selectionForeground");
	private static final Color SELECTED_BACKGROUND_COLOR = UIManager.getColor("List.selectionBackground");

	/**
	 * A press takes focus; a single left click selects, a double left click expands the bar under
	 * the pointer, which opens its editor through propertyChange, and a single right click shows
	 * the context menu and consumes the event.
	 */
	private final class MouseHandler extends MouseAdapter {
		public void mousePressed(MouseEvent evt) {
			evt.getComponent().requestFocusInWindow();
		}

		public void mouseClicked(MouseEvent evt) {
			int cc = evt.getClickCount();
			if (SwingUtilities.isLeftMouseButton(evt)) {
				switch (cc) {
				case 1:
					handleLeftClick(evt);
					break;
				case 2:
					editConfiguration(getConfigurationUnder(evt));
					break;
				default:
					break;
				}
			} else if (SwingUtilities.isRightMouseButton(evt) && (cc == 1)) {
				showPopupMenu(evt);
				evt.consume();
			}
		}
	}

	private TestCaseInfo modelInfo;
	private CCPActions ccpActions;
	/**
	 * Created on the first expand and then reused for every configuration.
	 */
	private ConfigurationEditor configurationEditor;
	/**
	 * Bars keyed by configuration name; the insertion order matches modelInfo.configs, and names
	 * must stay unique for each configuration to keep its own bar.
	 */
	private Map<String, CollapsibleBar> uis;
	private DefaultListSelectionModel selectionModel;
	private ButtonBar buttonBar;
	private JPopupMenu itemContext;
	private JMenuItem makeActive;
	private JMenuItem makeDefault;
	private JMenuItem rename;
	private JMenuItem delete;

	/**
	 * display runs before the selection listener is registered, so clearing the selection during
	 * the first build fires no valueChanged; crossVerify then sets the button states for the empty
	 * selection.
	 */
	ConfigurationListEditor(TestCaseInfo mi, CCPHelper ccpHelper) {
		modelInfo = mi;
		ccpActions = ccpHelper.getActionsFor(this);
		// add, edit and delete buttons
		int flags = ButtonBar.ADD | ButtonBar.RENAME | ButtonBar.DELETE;
		uis = new LinkedHashMap<String, CollapsibleBar>();
		selectionModel = new DefaultListSelectionModel();
		buttonBar = new ButtonBar(flags, ModuleLegacy.resources.get("model.editor.configurations.tips"), this);

		ccpActions.setCutEnabled(true);
		ccpActions.setCopyEnabled(true);
		// Only configuration data is accepted from the clipboard, which paste relies on when it
		// casts the clipboard contents.
		ccpActions.setFlavorWeLike(DataFlavors.ConfigurationFlavor);

		selectionModel.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

		createPopupMenuStuff();

		setFocusable(true);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		display();
		crossVerify();

		makeActive.addActionListener(this);
		makeDefault.addActionListener(this);
		rename.addActionListener(this);
		delete.addActionListener(this);

		selectionModel.addListSelectionListener(this);
		addMouseListener(new MouseHandler());
	}

	/**
	 * The cut, copy and paste items are the shared CCPActions actions, so showPopupMenu also
	 * changes their enabled state.
	 */
	private void createPopupMenuStuff() {
		itemContext = new JPopupMenu();
		makeActive = new JMenuItem(ModuleLegacy.resources.get("model.editor.make.active"));
		makeDefault = new JMenuItem(ModuleLegacy.resources.get("model.editor.make.default"));
		rename = new JMenuItem(ModuleLegacy.resources.get("model.editor.rename"),
				ModuleLegacy.resources.getIcon("icon.rename.b"));
		delete = new JMenuItem(ModuleLegacy.resources.get("model.editor.delete"),
				ModuleLegacy.resources.getIcon("icon.trash"));

		itemContext.add(makeActive);
		itemContext.add(makeDefault);
		itemContext.addSeparator();
		itemContext.add(rename);
		itemContext.add(ccpActions.getCutAction());
		itemContext.add(ccpActions.getCopyAction());
		itemContext.add(ccpActions.getPasteAction());
		itemContext.add(delete);
		itemContext.pack();
	}

	private void crossVerify() {
		// add is always enabled, edit and delete only with a selection
		int flags = ButtonBar.ADD;
		if (!selectionModel.isSelectionEmpty()) {
			// Flags are combined by addition, which matches a bitwise OR only while the constants
			// are distinct bits.
			flags += ButtonBar.RENAME | ButtonBar.DELETE;
		}
		buttonBar.setEnabled(flags);
	}

	ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 * display clears the selection, so the index is read first and restored afterwards; it is a
	 * position, so it marks the same configuration only if the list order did not change.
	 */
	void redisplay() {
		int selected = selectionModel.getMinSelectionIndex();
		display();
		if (selected >= 0) {
			selectionModel.setSelectionInterval(selected, selected);
		}
		revalidate();
		repaint();
	}

	/**
	 * Bars are added in list order and the button bar is added last; paintComponent relies on it
	 * being the final child.
	 */
	public void display() {
		uis.clear();
		selectionModel.clearSelection();
		removeAll();

		// add ui for each configuration
		for (Configuration config : modelInfo.configs) {
			addConfigurationComponent(config);
		}

		add(buttonBar);
	}

	/**
	 * This component listens to the bar's expanded property, which is how expanding a bar opens
	 * its editor.
	 */
	private CollapsibleBar addConfigurationComponent(Configuration config) {
		String name = config.getName();
		CollapsibleBar userInterface = new CollapsibleBar(name, false);
		userInterface.setName(name);
		userInterface.setScale(Inspector.SCALE_FACTOR);
		uis.put(name, userInterface);
		userInterface.addPropertyChangeListener("ExpandedProperty", this);
		add(userInterface);
		return userInterface;
	}

	public String getErrorMessage() {
		return null;
	}

	public void save() {
	}

	/**
	 * Only visible children that are an Editor or a CustomEditor are destroyed.
	 */
	public void destroy() {
		Component[] childArray = this.getComponents();
		for (Component element : childArray) {
			if (element.isVisible()) {
				if (element instanceof Editor) {
					((Editor) element).destroy();
				} else if (element instanceof com.obvelor.lisa.editor.CustomEditor) {
					((CustomEditor) element).destroy();
				}
			}
		}
	}

	/**
	 * ButtonBar buttons report their flag; any other source reports 0 and is matched against the
	 * popup items or the cut, copy and paste action commands.
	 */
	public void actionPerformed(ActionEvent evt) {
		switch (ButtonBar.getSourceType(evt)) {
		case ButtonBar.ADD:
			addNewConfiguration();
			break;
		case ButtonBar.DELETE:
			deleteSelectedConfiguration();
			break;
		case ButtonBar.RENAME:
			renameSelectedConfiguration();
			break;
		case 0: {
			Object src = evt.getSource();
			String cmd = evt.getActionCommand();
			if (src.equals(makeActive)) {
				makeSelectedConfigurationActive();
			}
			if (src.equals(makeDefault)) {
				makeSelectedConfigurationDefault();
			} else if (src.equals(rename)) {
				renameSelectedConfiguration();
			} else if (src.equals(delete)) {
				deleteSelectedConfiguration();
			} else if ("cut".equals(cmd)) {
				cutCopy(true);
			} else if ("copy".equals(cmd)) {
				cutCopy(false);
			} else if ("paste".equals(cmd)) {
				paste();
			}
		}
			break;
		}
	}

	/**
	 * Picks the first free name: with base name B, if B and B1 are taken the loop yields B2.
	 * Properties are cloned from the first configuration for the current launch state; if that
	 * fails, the new configuration keeps its empty list.
	 */
	private void addNewConfiguration() {
		String baseName = ModuleLegacy.resources.get("model.editor.configuration");
		String name = baseName;
		int dot = 1;
		while (uis.containsKey(name)) {
			name = baseName + dot++;
		}
		Configuration example = modelInfo.configs.get(0);
		Configuration newConfig = new Configuration(name, new ParameterList());
		try {
			newConfig.setProps((ParameterList) example.getProps(modelInfo.getLaunchState()).clone());
		} catch (TestDefException tde) {
			// use empty
		}
		addConfiguration(newConfig, true);
	}

	/**
	 * Appends to both the model list and the bars so their orders stay aligned, selects the new
	 * last index and optionally expands its bar, which opens the editor. A ModelEditor ancestor is
	 * needed for the final graph rebuild.
	 */
	private void addConfiguration(Configuration newConfig, boolean triggerEditing) {
		ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		int insertAt = modelInfo.configs.size();
		modelInfo.configs.add(newConfig);
		CollapsibleBar streamlined = addConfigurationComponent(newConfig);
		selectionModel.setSelectionInterval(insertAt, insertAt);
		revalidate();
		repaint();
		if (triggerEditing) {
			streamlined.setExpanded(true);
		}
		editor.rebuildGraph();
	}

	/**
	 * Sets the selected configuration as the model's active one; the repaint recolors its title.
	 */
	private void makeSelectedConfigurationActive() {
		int idx = selectionModel.getMinSelectionIndex();
		if (idx >= 0) {
			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			modelInfo.setConfig(modelInfo.configs.get(idx));
			editor.rebuildGraph();
			repaint();
		}
	}

	/**
	 * Moves the selected configuration to the front of the list; index 0 is skipped since it is
	 * already first. display rebuilds the bars in the new order, then the moved item is selected
	 * at 0.
	 */
	private void makeSelectedConfigurationDefault() {
		int idx = selectionModel.getMinSelectionIndex();
		if (idx > 0) {
			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			Configuration config = modelInfo.configs.remove(idx);
			modelInfo.configs.add(0, config);
			display();
			selectionModel.setSelectionInterval(0, 0);
			revalidate();
			repaint();
		}
	}

	/**
	 * Hides the bar and lays an InPlaceRenamer over its bounds, with this component passed as the
	 * renamer's target.
	 */
	private void renameSelectedConfiguration() {
		int selected = selectionModel.getMinSelectionIndex();
		if (selected >= 0) {
			Configuration config = modelInfo.configs.get(selected);
			String oldName = config.getName();
			Rectangle r = uis.get(oldName).getBounds();

			// hide while editing
			uis.get(oldName).setVisible(false);
			new InPlaceRenamer(this, oldName, r.x, r.y, r.width, r.height, this, true);
		}
	}

	/**
	 * Returns an error message when any configuration already has the name, or null when it is
	 * free; the current name of the one being renamed counts as taken as well.
	 */
	public String isNameValid(String newName) {
		int count = 0;
		for (Configuration config : modelInfo.configs) {
			if (newName.equals(config.getName())) {
				count++;
			}
		}
		return (count > 0) ?
				MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"),
						ModuleLegacy.resources.get("model.editor.configuration").toLowerCase())
				: null;
	}

	/**
	 * Finds the bar by the selected configuration's current name, so the selection must still
	 * point at the item being renamed.
	 */
	public void renamerDismissed() {
		Configuration config = modelInfo.configs.get(selectionModel.getMinSelectionIndex());
		String oldName = config.getName();

		// show us again
		uis.get(oldName).setVisible(true);
	}

	/**
	 * The bars are still keyed by the old name after setName, so redisplay rebuilds the map from
	 * the list before the graph is rebuilt.
	 */
	public void setNewName(String newName) {
		int idx = selectionModel.getMinSelectionIndex();
		if (idx >= 0) {
			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			Configuration config = modelInfo.configs.get(idx);
			config.setName(newName);
			redisplay();
			editor.rebuildGraph();
		}
	}

	/**
	 * The last remaining configuration cannot be deleted; otherwise the user must confirm before
	 * deleteCurrentConfiguration removes it.
	 */
	void deleteSelectedConfiguration() {
		int selected = selectionModel.getMinSelectionIndex();
		if (selected >= 0 && (modelInfo.configs.size() > 1)) {
			Configuration config = modelInfo.configs.get(selected);
			String configNoun = ModuleLegacy.resources.get("model.editor.configuration").toLowerCase();
			String configName = config.getName();
			String title = MessageFormat.format(ModuleLegacy.resources.get("model.editor.confirm.title"), configNoun);
			String answer = MessageFormat.format(ModuleLegacy.resources.get("model.editor.confirm.delete"),
					configName, configNoun);

			if (LisaGuiPanel.askYesNo(this, title, answer)) {
				deleteCurrentConfiguration();
			}
		}
	}

	/**
	 * Deletes without asking, so callers must keep at least one configuration. If the removed one
	 * was active, the one now at the same index takes over, or the new last one: deleting index 2
	 * of three gives min(2, 1), so index 1 becomes active.
	 */
	private void deleteCurrentConfiguration() {
		int selected = selectionModel.getMinSelectionIndex();
		if (selected >= 0) {
			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			boolean wasActive = modelInfo.getConfig().equals(modelInfo.configs.get(selected));
			modelInfo.configs.remove(selected);
			if (wasActive) {
				// make the configuration at the same index, or the last one, active
				modelInfo.setConfig(modelInfo.configs.get(StrictMath.min(selected, modelInfo.configs.size() - 1)));
			}
			display();
			editor.getGraph().rebuild();
			revalidate();
			repaint();
		}
	}

	/**
	 * Copies the selected configuration to the clipboard; a cut also removes it without
	 * confirmation, unless it is the only one, in which case it acts as a copy.
	 */
	private void cutCopy(boolean cut) {
		int selected = selectionModel.getMinSelectionIndex();
		if (selected >= 0) {
			ccpActions.copyToClipboard(new ConfigurationCarrier(modelInfo.configs.get(selected)));
			if (cut && (modelInfo.configs.size() > 1)) {
				deleteCurrentConfiguration();
			}
		}
	}

	/**
	 * A pasted name that is taken gets the first free numeric suffix: if N and N-1 exist, the loop
	 * settles on N-2. The pasted configuration is added without expanding its bar.
	 */
	private void paste() {
		ConfigurationCarrier cc = (ConfigurationCarrier) ccpActions.getClipboardData();
		if (cc != null) {
			Configuration config = cc.getConfiguration();
			if (config != null) {
				String name = config.getName();
				if (uis.containsKey(name)) {
					int dot = 1;
					while (uis.containsKey(name + "-" + dot)) {
						dot++;
					}
					config.setName(name + "-" + dot);
				}
				addConfiguration(config, false);
			}
		}
	}

	/**
	 * Ignores events in the middle of an adjusting sequence, then refreshes the button states and
	 * repaints the selection highlight.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			crossVerify();
			repaint();
		}
	}

	/**
	 * Only expanding opens an editor; collapsing does nothing here. The shared editor is pointed
	 * at the configuration named by the bar and shown with a title of the editor name, a dash and
	 * the configuration name.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		CollapsibleBar source = (CollapsibleBar) evt.getSource();
		boolean expanded = ((Boolean) evt.getNewValue()).booleanValue();
		if (expanded) {
			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			if (configurationEditor == null) {
				configurationEditor = new ConfigurationEditor(modelInfo);
			}
			String title = configurationEditor.getEditorName() + " - " + source.getName();
			configurationEditor.setConfiguration(getConfiguration(source.getName()));
			editor.showEditor(title, configurationEditor);
		}
	}

	/**
	 * Linear search by name; returns null when no configuration has that name.
	 */
	private Configuration getConfiguration(String named) {
		for (Configuration config : modelInfo.configs) {
			if (named.equals(config.getName())) {
				return config;
			}
		}
		return null;
	}

	/**
	 * Clicking outside every bar clears the selection; with Shift or Meta held only the lead index
	 * moves, instead of selecting the clicked item outright.
	 */
	void handleLeftClick(MouseEvent evt) {
		Configuration config = getConfigurationUnder(evt);
		if (config == null) {
			selectionModel.clearSelection();
		} else {
			boolean isShiftDown = (evt.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK
					|| (evt.getModifiersEx() & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK;
			int index = modelInfo.configs.indexOf(config);
			if (isShiftDown) {
				selectionModel.setLeadSelectionIndex(index);
			} else {
				selectionModel.setSelectionInterval(index, index);
			}
		}
	}

	/**
	 * Selects the item under the pointer, or clears the selection on empty space, then enables
	 * items: make default only above index 0, rename and copy with a selection, and delete and cut
	 * only when more than one configuration also exists.
	 */
	void showPopupMenu(MouseEvent evt) {
		Configuration config = getConfigurationUnder(evt);
		boolean tooFew = modelInfo.configs.size() <= 1;
		int selected = -1;
		if (config == null) {
			selectionModel.clearSelection();
		} else {
			selected = modelInfo.configs.indexOf(config);
			selectionModel.setSelectionInterval(selected, selected);
		}
		makeDefault.setEnabled(selected > 0);
		rename.setEnabled(selected >= 0);
		delete.setEnabled(selected >= 0 && !tooFew);
		ccpActions.getCutAction().setEnabled(selected >= 0 && !tooFew);
		ccpActions.getCopyAction().setEnabled(selected >= 0);
		itemContext.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	void editConfiguration(Configuration config) {
		if (config != null) {
			String name = config.getName();
			CollapsibleBar ui = uis.get(name);
			if (ui != null) {
				ui.setExpanded(true);
			}
		}
	}

	/**
	 * Tests the point, in this component's coordinates, against each bar's bounds; returns null
	 * over the button bar, the border or gaps.
	 */
	Configuration getConfigurationUnder(MouseEvent evt) {
		Configuration rc = null;
		Point p = evt.getPoint();
		for (CollapsibleBar ui : uis.values()) {
			if (ui.getBounds().contains(p)) {
				rc = getConfiguration(ui.getName());
				break;
			}
		}
		return rc;
	}

	/**
	 * After a configuration editor's tray closes, the bars are rebuilt to show changed data, the
	 * edited one is collapsed and the graph rebuilt; the editor's element name must match a bar
	 * after the rebuild.
	 */
	void trayClosed(Controller controller) {
		if (controller instanceof ConfigurationEditor) {
			String configName = controller.getElementName();
			redisplay();
			uis.get(configName).setExpanded(false);

			ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			editor.rebuildGraph();
		}
	}

	/**
	 * Width is the widest of the button bar and each bar plus 2 for the one-pixel side margins
	 * used in doLayout; height is the button bar plus all bar heights plus one row for the top
	 * border line, with insets added. Here y accumulates the width and x the height.
	 */
	public Dimension getPreferredSize() {
		Insets ins = getInsets();
		Dimension rc = buttonBar.getPreferredSize();
		int y = rc.width;
		int x = rc.height;

		if (uis.size() > 0) {
			x++; // top border has 1px line
		}
		for (String name : uis.keySet()) {
			CollapsibleBar streamlined = uis.get(name);
			Dimension pref = streamlined.getPreferredSize();
			y = StrictMath.max(y, pref.width + 2);
			x += pref.height;
		}
		return new Dimension(y + ins.left + ins.right, x + ins.top + ins.bottom);
	}

	/**
	 * Stacks the bars below a one-pixel row for the top line, inset one pixel on each side, and
	 * puts the button bar under the last bar at full width; x holds the inner width.
	 */
	public void doLayout() {
		Insets ins = getInsets();
		int y = ins.top;
		int x = getWidth() - ins.left - ins.right;

		if (uis.size() > 0) {
			y++; // empty row for top border line
		}

		for (String name : uis.keySet()) {
			CollapsibleBar streamlined = uis.get(name);
			Dimension pref = streamlined.getPreferredSize();
			streamlined.setBounds(ins.left + 1, y, x - 2, pref.height);
			y += pref.height;
		}

		buttonBar.setBounds(ins.left, y, x, buttonBar.getPreferredSize().height);
	}

	/**
	 * Fills each bar's bounds with the selection color or the striped row background and sets its
	 * title color. The counter i is used as a list index, which holds because uis iterates in list
	 * order. The border reaches the bottom of the last bar, the second-to-last child, since the
	 * button bar is last.
	 */
	protected void paintComponent(Graphics g) {
		int i = 0;
		super.paintComponent(g);
		if (uis.size() > 0) {
			Insets ins = getInsets();
			Component last = getComponent(getComponentCount() - 2);
			int wid = getWidth() - ins.left - ins.right;
			int hig = (last.getY() + last.getHeight()) - ins.top;

			// paint the background for the individual bars
			for (CollapsibleBar userInterface : uis.values()) {
				if (selectionModel.isSelectedIndex(i)) {
					userInterface.setTitleColor(SELECTED_FOREGROUND_COLOR);
					g.setColor(SELECTED_BACKGROUND_COLOR);
				} else {
					boolean isActive = modelInfo.getConfig().equals(getConfiguration(userInterface.getName()));
					userInterface.setTitleColor(isActive ? ACTIVE_COLOR : FOREGROUND_COLOR);
					g.setColor(StripedListRenderer.getBackground("List", i));
				}
				((Graphics2D) g).fill(userInterface.getBounds());
				i++;
			}

			// draw the border around everything
			g.setColor(Inspector.BORDER);
			g.drawRect(ins.left, ins.top, wid - 1, hig - 1);
		}
	}
}
