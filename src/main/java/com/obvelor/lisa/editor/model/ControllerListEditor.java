package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPActions;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;
import com.obvelor.lisa.gui.CollapsibleBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.dnd.DragPane;
import com.obvelor.lisa.gui.dnd.DragRecognizer;
import com.obvelor.lisa.gui.dnd.DragSource;
import com.obvelor.lisa.gui.dnd.DropTarget;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Lists controllers in a vertical list.  This is the base class for other sorts of
 * model editors and the listing can be enhanced by insetting or appending other
 * components into the container.  The items may also be collapsible tracks with
 * attached editor components or popup dialogs with editing capability.
 */
class ControllerListEditor 
		extends JComponent
		implements 
			Editor,
			PropertyChangeListener, 
			ListSelectionListener, 
			ActionListener, 
			InPlaceRenamer.Target,
			ObjectNameChangeListener, 
			StepReferenceChangeListener,
			EditorUtils.AddItemFilter,
			DragSource,
			DropTarget {
	private static final Logger log = Logger.getLogger(ControllerListEditor.class);

	/** empty list of controllers */
	protected static final List<Controller> EMPTY_CONTROLLER_LIST = new LinkedList<Controller>();
	
	/** color of foreground text */
	private static final Color FOREGROUND_COLOR = UIManager.getColor("List.foreground");
	
	/** color of foreground text on selection */
	private static final Color SELECTED_FOREGROUND_COLOR = UIManager.getColor("List.selectionForeground");
	
	/** color of background on selection */
	private static final Color SELECTED_BACKGROUND_COLOR = UIManager.getColor("List.selectionBackground");
	
	/** warning icon for collapsed controllers that have validation errors */
	private static Icon WARNING_SIGN;
	
	static {
		if (Inspector.SCALE_FACTOR == 1.0f) {
			WARNING_SIGN = GraphRenderer.SMALL_WARNING_SIGN;
		} else {
			Image warning = ((ImageIcon)GraphRenderer.SMALL_WARNING_SIGN).getImage();
			int width  = (int)StrictMath.round(StrictMath.ceil(warning.getWidth(null)  * Inspector.SCALE_FACTOR));
			int height = (int)StrictMath.round(StrictMath.ceil(warning.getHeight(null) * Inspector.SCALE_FACTOR));
			WARNING_SIGN = new ImageIcon(warning.getScaledInstance(width, height, 0));
		}
	}
	
	/** cut-copy-paste code and storage */
	private CCPActions ccpActions;
	
	/** key for the resource that holds the noun for this editor */
	private String nounKey;
	
	/** test step assigned to us as our container */
	private TestNodeInfo step;
	
	/** the controllers that we are editing */
	private List<Controller> dataList;
	
	/** if tool-tips are turned on or not */
	private boolean showToolTips;
	
	/** type category for adding new controllers */ 
	private String typeCategory;

	/** mapping of types-to-classes for adding new controllers */ 
	private Map<String, List<FullTypeExplain>> typeMap;

	/** list of components per controller - one per collapsible bar and/or one per editor */
	private List<Entry> componentList;

	/** selection model for who is selected (could be used for multiselections) */
	private DefaultListSelectionModel selectionModel;
	
	/** the button bar at the bottom of the list */
	private ButtonBar buttonBar;

	/** popup menu for adding controllers */
	private JPopupMenu addContext;
	
	/** popup menu for editing the selected controller or adding one */
	private JPopupMenu itemContext;
	
	/** addMenu from popup menu */
	private JMenu addMenu;

	/** renmame from popup menu */
	private JMenuItem rename;

	/** delete from popup menu */
	private JMenuItem delete;

	/** optional graph rebuilder that will get object-name change events */
	private PropertyChangeListener graphRebuilder;

	/** lock for when we access the dataList */
	private final Object lock = new Object();

	/**
	 * Construct the editor.
	 * @param nounKey key for the resource that holds our base noun name (Actions, Filters, etc.)
	 * @param step containing TestNodeInfo / Test Step; may be null if there isn't one
	 * @param dataList list of Controller objects to be edited by this component
	 * @param showToolTips true if tool tips should be shown when rendering controllers
	 * @param allowRename true if the items may be manually renamed (no aliases for model elements)
	 * @param typeCategory String with the category of controllers for the "Add" functionality
	 * @param typeMap map of the available types available under the category
	 * @param bbToolTips tool tips to put on the button bar buttons
	 * @param ccpHelper helper for cut-copy-paste related activities
	 * @param flavor wanted data flavor; may be null if nothing specific
	 */
	protected ControllerListEditor(String nounKey, TestNodeInfo step, List<Controller> dataList, boolean showToolTips, boolean allowRename,
				String typeCategory, Map<String, List<FullTypeExplain>> typeMap, String bbToolTips,
				CCPHelper ccpHelper, DataFlavors flavor) {
		ccpActions = ccpHelper.getActionsFor(this);
		this.nounKey = nounKey;
		this.step = step;
		this.showToolTips = showToolTips;
		this.typeCategory = typeCategory;
		this.typeMap = typeMap;
		int flags = ButtonBar.STANDARD + (allowRename ? ButtonBar.RENAME : 0);	// add, move up, move down and delete; rename if allowed
		// Initial capacity only; a null list gives 10. A null dataList will still fail later in
		// display or crossVerify, which read its size.
		componentList = new ArrayList<Entry>(dataList == null ? 10 : dataList.size());
		selectionModel = new DefaultListSelectionModel();
		buttonBar = new ButtonBar(flags, bbToolTips, this);
		ccpActions.setCutEnabled(true);
		ccpActions.setCopyEnabled(true);
		ccpActions.setFlavorWeLike(flavor);
		selectionModel.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		createPopupMenuStuff(allowRename);
		// Must run before crossVerify, which reads dataList.size() when something is selected.
		setContainerInfo(step, dataList);
		setToolTipText("");
		setFocusable(true);
		setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		// The selection model is empty here, so only add (1) is enabled at construction.
		crossVerify();
		
		/*
		 * Up and down keys move the selection; with ctrl or meta they move the selected controller.
		 */
		getInputMap().put(KeyStroke.getKeyStroke("pressed UP"), "moveSelectionUp");
		getInputMap().put(KeyStroke.getKeyStroke("pressed DOWN"), "moveSelectionDown");
		getInputMap().put(KeyStroke.getKeyStroke("ctrl pressed UP"), "moveSelectedControllerUp");
		getInputMap().put(KeyStroke.getKeyStroke("meta pressed UP"), "moveSelectedControllerUp");
		getInputMap().put(KeyStroke.getKeyStroke("ctrl pressed DOWN"), "moveSelectedControllerDown");
		getInputMap().put(KeyStroke.getKeyStroke("meta pressed DOWN"), "moveSelectedControllerDown");
		getActionMap().put("moveSelectionUp", new SelectAction(-1));
		getActionMap().put("moveSelectionDown", new SelectAction(1));
		getActionMap().put("moveSelectedControllerUp", new MoveAction(-1));
		getActionMap().put("moveSelectedControllerDown", new MoveAction(1));
		
		// The rename item exists only when allowRename is true, so it is null-checked; delete
		// always exists.
		delete.addActionListener(this);
		if (rename != null) {
			rename.addActionListener(this);
		}
		selectionModel.addListSelectionListener(this);
		addMouseListener(new MouseHandler());
		new DragRecognizer().register(this);
	}

	
	/**
	 * Create and start managing our popup menu stuff.
	 * @param allowRename true if renaming is allowed
	 */
	private void createPopupMenuStuff(boolean allowRename) {
		addContext = new JPopupMenu();
		itemContext = new JPopupMenu();
		addMenu = new JMenu(ModuleLegacy.resources.get("model.editor.add"));
		delete = new JMenuItem(ModuleLegacy.resources.get("model.editor.delete"), ModuleLegacy.resources.getIcon("icon.trash"));
		addMenu.setIcon(ModuleLegacy.resources.getIcon("icon.addnode"));
		itemContext.add(addMenu);
		if (allowRename) {
			itemContext.add(rename = new JMenuItem(ModuleLegacy.resources.get("model.editor.rename"), ModuleLegacy.resources.getIcon("icon.rename.b")));
		}
		itemContext.add(ccpActions.getCutAction());
		itemContext.add(ccpActions.getCopyAction());
		itemContext.add(ccpActions.getPasteAction());
		itemContext.add(delete);
	}

	/**
	 * Set the button bar enables based upon our current status.
	 */
	private void crossVerify() {
		// Rebuilt from scratch on every call: add is always enabled, the others only when a
		// selection exists.
		int flags = ButtonBar.ADD;
		if (!selectionModel.isSelectionEmpty()) {
			int selected = selectionModel.getMinSelectionIndex();
			// Rename is enabled here even when the button bar was built without it.
			flags += ButtonBar.RENAME | ButtonBar.DELETE;
			// Index 0 cannot move up; the last index cannot move down. With three items and index
			// 2 selected, the flags come to 1+40+2 = 43.
			if (selected > 0) {
				flags += ButtonBar.UP;
			}
			synchronized (lock) {
				if (selected < dataList.size() - 1) {
					flags += ButtonBar.DOWN;
				}
			}
		}
		buttonBar.setEnabled(flags);
	}
	/**
	 * Get the selected controller.
	 * @return the Controller that is selected; null if there isn't one
	 */
	Controller getSelectedController() {
		int index = selectionModel.getMinSelectionIndex();
		Controller controller;
		synchronized (lock) {
			controller = index < 0 ? null : dataList.get(index);
		}
		return controller;
	}
	
	/**
	 * Get the editors selection model.
	 * @return the selection model
	 */
	protected ListSelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	/**
	 * Change contained objects.
	 * @param step the container (may be same as existing)
	 * @param dataList list of <code>Controller</code> objects to edit (may be the same or a different list)
	 */
	protected final void setContainerInfo(TestNodeInfo step, List<Controller> dataList) {
		this.step = step;
		synchronized (lock) {
			this.dataList = dataList;
		}
	}
	
	/**
	 * Append a listener
	 * @param graphRebuilder the listener
	 */
	void setGraphRebuilder(PropertyChangeListener graphRebuilder) {
		addPropertyChangeListener("ObjectNameProperty", graphRebuilder);
		this.graphRebuilder = graphRebuilder;
	}

	/**
	 * Put up the editor.  We completely rebuild the set of components and create new
	 * collapsible bars and editors as needed.  The old ones are removed.
	 */
	@Override
	public void display() {
		// componentList is cleared before the children are removed, so layout and painting running
		// meanwhile see an empty list rather than stale bars.
		synchronized (lock) {
			componentList.clear();
		}
		selectionModel.clearSelection();
		// Listeners are detached from the old bars and editors before removeAll, so discarded
		// components no longer call back into this editor.
		for (Component comp : getComponents()) {
			if (comp instanceof CollapsibleBar) {
				((CollapsibleBar)comp).removePropertyChangeListener("ExpandedProperty", this);
			} else if (comp instanceof CustomEditor) {
				removePropertyListeners((CustomEditor)comp);
			}
		}
		removeAll();
		synchronized (lock) {
			// componentList is rebuilt in dataList order, so index i in one list always matches
			// index i in the other. Every index-based lookup in this class relies on that pairing.
			for (Controller controller : dataList) {
				addControllerComponents(controller);
			}
		}
		// The button bar is added last so that it stays the final child after every rebuild.
		add(buttonBar);
	}

	/**
	 * Add the collapsible bar and the compact editor if applicable for the passed controller.
	 * @param controller the Controller in question
	 * @return a reference to the new collapsible bar attached
	 */
	private CollapsibleBar addControllerComponents(Controller controller) {
		String name = EditorUtils.getName(controller);
		CollapsibleBar bar = new CollapsibleBar(name, false);
		CustomEditor editor = null;
		bar.setScale(Inspector.SCALE_FACTOR);
		bar.addPropertyChangeListener("ExpandedProperty", this);
		add(bar);
		// Only compact editors are embedded, and they start hidden; expanding the bar shows them.
		// Non-compact controllers get a bar alone and a null editor in their Entry.
		if (controller.isEditorCompact()) {
			editor = controller.showEditor();
			addPropertyListeners(editor);
			Inspector.applyScaleDeeply(editor);
			add(editor);
			editor.setVisible(false);
		}
		// Collapsed bars show the warning icon when the controller reports an error.
		bar.setRightIcon(controller.getLastErrorMessage() == null ? null : WARNING_SIGN);
		synchronized (lock) {
			componentList.add(new Entry(bar, editor));
		}
		revalidate();
		repaint();
		return bar;
	}

	/**
	 * Add any property change listeners for <code>ObjectNameChangeListener</code>
	 * and <code>StepReferenceChangeListener</code> as needed.
	 * @param editor the new CustomEditor
	 */
	private void addPropertyListeners(CustomEditor editor) {
		if (editor instanceof ObjectNameChangeListener) {
			editor.addPropertyChangeListener("ObjectNameProperty", this);
			if (graphRebuilder != null) {
				editor.addPropertyChangeListener("ObjectNameProperty", graphRebuilder);
			}
		}
		if (editor instanceof StepReferenceChangeListener) {
			if (graphRebuilder != null) {
				editor.addPropertyChangeListener("StepReferenceProperty", graphRebuilder);
			}
		}
	}

	/**
	 * Remove any property change listeners for <code>ObjectNameChangeListener</code>
	 * and <code>StepReferenceChangeListener</code> as needed.
	 * @param removeMe editor to remove from
	 */
	private void removePropertyListeners(CustomEditor removeMe) {
		if (removeMe instanceof ObjectNameChangeListener) {
			removeMe.removePropertyChangeListener("ObjectNameProperty", this);
			if (graphRebuilder != null) {
				removeMe.removePropertyChangeListener("ObjectNameProperty", graphRebuilder);
			}
		}
		if (removeMe instanceof StepReferenceChangeListener) {
			if (graphRebuilder != null) {
				removeMe.removePropertyChangeListener("StepReferenceProperty", graphRebuilder);
			}
		}
	}


	/**
	 * Verify that everything is okay.
	 * @return an error message if there is a problem, null if everything is okay
	 */
	@Override
	public String getErrorMessage() {
		synchronized (lock) {
			// Walks the controllers in order and returns the first error found. For an expanded
			// bar with an editor, the live editor state is checked rather than the controller's
			// last recorded error.
			if (componentList.size() > 0) {
				for (int loop=0; loop < dataList.size(); loop++) {
					Controller controller = dataList.get(loop);
					// Guards the case where dataList has grown but the display has not been
					// rebuilt yet.
					if (componentList.size() > loop) {
						Entry entry = componentList.get(loop);
						CollapsibleBar bar = entry.getBar();
						CustomEditor editor = entry.getEditor();
						String message;
						if (editor == null || bar == null || !bar.isExpanded()) {
							message = controller.getLastErrorMessage();
						} else {
							message = editor.getController().isEditorValid();
						}
						if (message != null) {
							return message;
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * Save any changes.
	 */
	@Override
	public void save() {
		synchronized (lock) {
			for (Controller controller : dataList) {
				controller.save();
			}
		}
	}

	/**
	 * Destroy the visible child editors.
	 */
	@Override
	public void destroy() {
		// Only visible children are destroyed, so hidden compact editors are left untouched.
		for (Component component : getComponents()) {
			if (component.isVisible()) {
				if (component instanceof Editor) {
					((Editor)component).destroy();
				} else if (component instanceof CustomEditor) {
					((CustomEditor)component).destroy();
				}
			}
		}
	}

	/**
	 * Respond to user events.
	 * @param event the ActionEvent
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Button-bar commands use the same bit values as the enable flags; 0 means the event came
		// from a menu item.
		int cmd = ButtonBar.getSourceType(event);
		switch (cmd) {
			case ButtonBar.ADD:
				showPopupMenu((JButton)event.getSource());
				break;
			case ButtonBar.RENAME:
				renameSelectedController();
				break;
			case ButtonBar.UP:
				moveSelectedController(-1);
				break;
			case ButtonBar.DOWN:
				moveSelectedController(1);
				break;
			case ButtonBar.DELETE:
				deleteSelectedController(true);
				break;
			case 0: {	// not from the button bar
				Object source = event.getSource();
				String command = event.getActionCommand();
				// rename may be null, so the comparison is made on source and not on rename.
				if (source.equals(rename)) {
					renameSelectedController();
				} else if (source.equals(delete)) {
					deleteSelectedController(true);
				} else if (EditorUtils.isCreateControllerCmd(command)) {
					addNewController(command);
				} else if ("cut".equals(command)) {
					cutCopy(true);
				} else if ("copy".equals(command)) {
					cutCopy(false);
				} else if ("paste".equals(command)) {
					paste();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Rename the selected controller (if possible).
	 */
	protected void renameSelectedController() {
		int index = selectionModel.getMinSelectionIndex();
		synchronized (lock) {
			if (index >= 0) {
				Controller controller = dataList.get(index);
				if (controller.isRenamingAllowed()) {
					// The bar is hidden while the in-place renamer covers its bounds;
					// renamerDismissed shows it again.
					Entry entry = componentList.get(index);
					Rectangle bounds = entry.getBar().getBounds();
					entry.getBar().setVisible(false);
					new InPlaceRenamer(this, controller.getElementName(), 
										bounds.x, bounds.y, bounds.width, bounds.height, this, true);
				}
			}
		}
	}

	/**
	 * Check if the new name is valid.
	 * @param newName the new name
	 * @return an error message if there's an issue with this name, null if all good
	 */
	@Override
	public String isNameValid(String newName) {
		// Reads dataList outside the lock. The message names the noun in lower case, for example
		// "actions".
		return EditorUtils.isNameUsed(dataList, newName) 
					? MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"), 
								ModuleLegacy.resources.get(nounKey).toLowerCase()) 
					: null;
	}

	/**
	 * Make the collapsible bar visible once again.
	 */
	@Override
	public void renamerDismissed() {
		synchronized (lock) {
			// Assumes the selection has not changed while renaming; if the selection is empty, an
			// index of -1 here throws.
			Entry entry = componentList.get(selectionModel.getMinSelectionIndex());
			entry.getBar().setVisible(true);
		}
	}
	
	/**
	 * Handle renaming in place.
	 * @param newName the new name for the selected item
	 */
	@Override
	public void setNewName(String newName) {
		int index = selectionModel.getMinSelectionIndex();
		if (index >= 0) {
			Controller controller;
			synchronized (lock) {
				controller = dataList.get(index);
			}
			String oldName = controller.getElementName();
			controller.renameElement(newName);
			// objectNameChanged rebuilds the display and reselects the same index, so the
			// selection survives the rename.
			objectNameChanged(oldName, controller);
			if (step != null) {
				step.getTestCaseInfo().pushAllNodesAnEvent(controller);
			}
			// Also reaches graphRebuilder, which setGraphRebuilder registered on this component
			// for this property.
			firePropertyChange("ObjectNameProperty", oldName, newName);
		}
	}
	
	/**
	 * A controller has changed its name.
	 * @param oldName the old name for this controller
	 * @param controller the controller that has changed name
	 */
	@Override
	public void objectNameChanged(String oldName, Controller controller) {
		int index;
		synchronized (lock) {
			index = dataList.indexOf(controller);
		}
		if (index < 0) {
			return;
		}
		updateMappingsForNameChange(oldName, controller);
		// The full rebuild clears the selection, which is why the index is captured first and
		// restored afterwards.
		display();	// rebuild
		for (Component component : getComponents()) {
			if (component instanceof ObjectNameChangeListener) {
				((ObjectNameChangeListener)component).objectNameChanged(oldName, controller);
			}
		}
		// Restores the selection that the rebuild in display() cleared.
		selectionModel.setSelectionInterval(index, index);
		revalidate();
		repaint();
	}

	/**
	 * Update our mappings for a new name for an existing controller.
	 * @param oldName the old name for the controller
	 * @param controller the controller
	 */
	private void updateMappingsForNameChange(String oldName, Controller controller) {
		synchronized (lock) {
			// Only the bar title is updated here, with no rebuild; this is the lighter path used
			// for property events coming from editors.
			int index = dataList.indexOf(controller);
			if (index >= 0) {
				CollapsibleBar bar = componentList.get(index).getBar();
				bar.setTitle(controller.getElementName());
				repaint();
			}
		}
	}

	/**
	 * Inform the step-reference-change listeners of this change.
	 * @param connection the connection whose reference changed
	 * @param newTargetStep the new target for this reference
	 */
	@Override
	public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
		for (Component component : getComponents()) {
			if (component instanceof StepReferenceChangeListener) {
				((StepReferenceChangeListener)component).stepReferenceChanged(connection, newTargetStep);
			}
		}
	}

	/**
	 * Add a new test case thingie.
	 * @param command the command that includes the type of thingie to add
	 * @return the newly added controller
	 */
	protected Controller addNewController(String command) {
		// Assumes the parent is a TwistyEditor and that a ModelEditor ancestor exists; otherwise
		// this fails with a ClassCastException or NullPointerException.
		TwistyEditor twisty = (TwistyEditor)getParent();
		ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		Controller controller = EditorUtils.createController(typeCategory, typeMap, command, modelEditor.getModelInfo(), step);
		twisty.setExpanded(true);
		addController(controller, true);
		return controller;
	}

	/**
	 * Add a controller to our list, update the mapping and rebuild the display.
	 * @param controller the new controller to add
	 * @param openEditor true if we should open the editor for this controller
	 */
	private void addController(Controller controller, boolean openEditor) {
		ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		int index;
		synchronized (lock) {
			// The new controller always goes at the end, so its index equals the size before the
			// add.
			index = dataList.size();
			dataList.add(controller);
		}

		// register data sets with the test case
		if (controller instanceof DataSetController) {
			// The step must be non-null for data-set controllers, or this throws.
			TestCaseInfo tci = step.getTestCaseInfo();
			// Guards against registering the same data set twice with the test case.
			if (!tci.dataSets.contains(controller)) {
				tci.dataSets.add(controller);
			}
		}
		
		// The selection is set before the components exist; crossVerify reads only dataList, so
		// the button flags are already correct.
		selectionModel.setSelectionInterval(index, index);
		CollapsibleBar bar = addControllerComponents(controller);
		modelEditor.getGraph().rebuild();
		if (openEditor) {
			// Expanding fires ExpandedProperty, which shows the compact editor or opens the full
			// one.
			bar.setExpanded(true);
		}
		modelEditor.revalidate();
		modelEditor.repaint();
	}

	/**
	 * Move the selection by a +-1 delta.
	 * @param delta the direction to move
	 */
	private void moveSelection(int delta) {
		if (!selectionModel.isSelectionEmpty()) {
			int next = selectionModel.getMinSelectionIndex() + delta;
			synchronized (lock) {
				if (next >= 0 && next < dataList.size()) {
					selectionModel.setSelectionInterval(next, next);
				}
			}
		}
	}

	/**
	 * Move the selected item up or down.
	 * @param delta +1 to swap down, -1 to swap up
	 */
	protected void moveSelectedController(int delta) {
		ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		int selected = selectionModel.getMinSelectionIndex();
		int next = selected + delta;
		int listSize;
		synchronized (lock) {
			listSize = dataList.size();
		}

		// Ignores moves past either end and moves with no selection. For example, with 3 items,
		// moving index 2 by +1 gives 3, which is out of range.
		if (selected >= 0 && next >= 0 && next < listSize) {
			moveController(delta, selected);
			// Rebuild clears the selection; it is then set to the item's new position.
			display();	// rebuild
			selectionModel.setSelectionInterval(next, next);
			modelEditor.getGraph().rebuild();
			revalidate();
			repaint();
		}
	}

	/**
	 * Move the controller selected by +-1 indicated by delta.
	 * @param delta +1 to move one "down", -1 to move one "up"
	 * @param selected the index of the item to move
	 */
	protected void moveController(int delta, int selected) {
		int next = selected + delta;
		synchronized (lock) {
			Collections.swap(dataList, selected, next);
		}
	}
	
	/**
	 * Delete the selected controller, optionally asking the user first.
	 * @param confirm true if we are to confirm first
	 */
	void deleteSelectedController(boolean confirm) {
		int selected = selectionModel.getMinSelectionIndex();
		if (selected >= 0) {
			Controller controller;
			synchronized (lock) {
				controller = dataList.get(selected);
			}
			String noun = ModuleLegacy.resources.get(nounKey).toLowerCase();
			String name = controller.getDisplayName();
			String title = MessageFormat.format(ModuleLegacy.resources.get("model.editor.confirm.title"), noun);
			String message = MessageFormat.format(ModuleLegacy.resources.get("model.editor.confirm.delete"), name, noun);
			// When confirm is false, the item is deleted without asking; drag moves use that path.
			if (!confirm || LisaGuiPanel.askYesNo(this, title, message)) {
				deleteController(controller);
			}
		}
	}

	/**
	 * Delete provided controller.
	 * @param controller controller to delete
	 * @return true if the controller was actually deleted
	 */
	protected boolean deleteController(Controller controller) {
		boolean found = false;
		synchronized (lock) {
			// Removal goes by identity lookup, so a controller that is not in the list leaves
			// everything unchanged and returns false.
			int which = dataList.indexOf(controller);
			if (which >= 0) {
				dataList.remove(which);
				found = true;
			}
		}
		if (found) {
			ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			// Runs after removal from the list and before the display rebuild.
			controller.objectDeleted();
			controller.destroy();
			display();	// rebuild
			modelEditor.controllerDeleted(controller);
			modelEditor.getGraph().rebuild();
			modelEditor.revalidate();
			modelEditor.repaint();
			return true;
		}
		return false;
	}
	
	/**
	 * Cut or copy the selected controller to the clipboard.
	 * @param cut if true, do a cut else do a copy
	 */
	private void cutCopy(boolean cut) {
		Controller controller = getSelectedController();
		if (controller != null) {
			// Controllers with a pending error cannot be cut or copied; an error dialog is shown
			// instead.
			if (controller.getLastErrorMessage() == null) {
				BaseCarrier carrier = createCarrier(controller);
				if (carrier != null) {
					ccpActions.copyToClipboard(carrier);
					if (cut) {
						// A cut deletes only after the carrier has been placed on the clipboard,
						// and it skips confirmation.
						deleteController(controller);
					}
				}
			} else {
				LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("model.editor.title"),
						MessageFormat.format(ModuleLegacy.resources.get("model.editor.graph.cant.cut.copy"), EditorUtils.getName(controller)));
			}
		}
	}

	/**
	 * Create a controller carrier.
	 * @param controller the controller to encapsulate
	 * @return the resulting carrier or null if there isn't one
	 */
	protected BaseCarrier createCarrier(Controller controller) {
		// Returns null here, which disables cut, copy and drop in this class.
		return null;
	}

	/**
	 * Handle paste into the list.
	 */
	private void paste() {
		BaseCarrier carrier = ccpActions.getClipboardData();
		if (carrier != null) {
			pasteController(carrier);
		}
	}
	
	/**
	 * Do what it takes to paste the next action.
	 * @param carrier actual data from the clipboard
	 */
	void pasteController(BaseCarrier carrier) {
		ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		Controller controller = unloadCarrier(carrier, modelEditor.getModelInfo(), step);
		if (controller != null) {
			// On a name clash, "-1", "-2", and so on are tried until a free name is found. For
			// example, "X" taken and "X-1" taken gives "X-2".
			if (controller.isRenamingAllowed()) {
				String name = EditorUtils.getName(controller);
				String message = isNameValid(name);
				if (message != null) {
					int suffix = 1;
					message = isNameValid(name + "-" + suffix);
					while (message != null) {
						++suffix;
						message = isNameValid(name + "-" + suffix);
					}
					controller.renameElement(name + "-" + suffix);
				}
			}
			// Pasted controllers are added collapsed, with no editor opened.
			addController(controller, false);
		}
	}

	/**
	 * Unload the actual object from a chunk of data representing it.
	 * @param carrier the data in question
	 * @param modelInfo container for the controller if needed
	 * @param stepInfo the test step or other if needed
	 * @return the loaded object
	 */
	protected Controller unloadCarrier(BaseCarrier carrier, TestCaseInfo modelInfo, TestNodeInfo stepInfo) {
		return null;
	}

	/**
	 * Update the button bar whenever our selection changes.
	 * @param event the ListSelectionEvent thingie
	 */
	@Override
	public void valueChanged(ListSelectionEvent event) {
		// Ignores intermediate events while the selection is still adjusting.
		if (!event.getValueIsAdjusting()) {
			crossVerify();
			// Assertion and data-set selection affects how the graph draws, so the graph is
			// repainted too.
			if (step != null && (this instanceof AssertsEditor || this instanceof DataSetsEditor)) {
				ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
				modelEditor.getGraph().repaint();
			}
			repaint();
		}
	}
	
	/**
	 * Check for a changing object name from a sub-editor component.
	 * @param event the PropertyChangeEvent from a sub-component
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getPropertyName();
		if ("ObjectNameProperty".equals(property)) {
			Controller controller = getSelectedController();
			String oldName = (String)event.getOldValue();
			// A null old name means there is no real rename to reflect.
			if (controller != null && oldName != null) {
				updateMappingsForNameChange(oldName, controller);
			}
		} else if ("ExpandedProperty".equals(property)) {
			CollapsibleBar bar = (CollapsibleBar)event.getSource();
			boolean state = ((Boolean)event.getNewValue()).booleanValue();
			expansionStateChanged(bar, state);
		}
	}

	/**
	 * Expand or collapse the part.
	 * @param bar the collapsible bar that expanded or collapsed
	 * @param state new state of the bar; true if expanded
	 */
	private void expansionStateChanged(CollapsibleBar bar, boolean state) {
		ModelEditor modelEditor = (ModelEditor)SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		int index = getIndex(bar);
		Controller controller;
		CustomEditor editor;
		synchronized (lock) {
			// A bar that is not found gives a null controller; the line at the end would then
			// throw.
			controller = index < 0 ? null : dataList.get(index);
			editor = index < 0 ? null : componentList.get(index).getEditor();
		}
		selectController(controller);
		if (editor == null) {	// no compact editor
			if (state) {
				modelEditor.showEditor(controller);
			}
		} else {				// compact editor style
			boolean update = true;
			if (state) {
				// Opening a compact editor first closes any open tray. If it refuses, the editor
				// stays hidden.
				update = modelEditor.closeTray();
			} else {
				// Collapsing with an invalid editor asks the user first; declining keeps the
				// editor open. The controller is saved only when the collapse goes ahead.
				String message = editor.getController().isEditorValid();
				if (message != null) {
					update = confirmCollapse(EditorUtils.getType(controller), message);
				}
				if (update) {
					editor.getController().save();
				}
			}
			if (update) {
				editor.setVisible(state);
				revalidate();
				repaint();
			}
		}
		modelEditor.getGraph().repaint();
		// The warning icon shows only while collapsed and only when an error is recorded.
		bar.setRightIcon(state || controller.getLastErrorMessage() == null ? null : WARNING_SIGN);
	}

	/**
	 * Get the index associated with a collapsible bar.
	 * @param bar the collapsible bar
	 * @return its index; -1 if not found
	 */
	private int getIndex(CollapsibleBar bar) {
		synchronized (lock) {
			for (int loop=0; loop < componentList.size(); loop++) {
				if (componentList.get(loop).getBar().equals(bar)) {
					return loop;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Confirm if we should really just close the editor, even if there's an error.
	 * @param title the title for the dialog
	 * @param message the message describing what's amiss
	 * @return true if we should continue and collapse the editor
	 */
	private boolean confirmCollapse(String title, String message) {
		message = StrUtil.wrapText(
				MessageFormat.format(ModuleLegacy.resources.get("model.editor.continue.anyway"), message), 175).toString();
		// Setting this system property skips the dialog and always allows the collapse.
		return System.getProperty("lisa.internal.bypass.model.error") != null ||
					LisaGuiPanel.askYesNoError(this, title, message);
	}

	/**
	 * Get the controller under the mouse and select it.  If the meta or shift key is pressed, 
	 * we move the lead of the selection rather than simply selecting it.  If none, we deselect all.
	 * @param mouseEvent the mouse event of the click
	 */
	void handleLeftClick(MouseEvent mouseEvent) {
		Controller controller = getControllerUnder(mouseEvent);
		if (controller == null) {
			selectionModel.clearSelection();
		} else {
			// Meta is treated like shift; both move the lead instead of replacing the selection.
			// The model is SINGLE_SELECTION, so this still selects a single item.
			boolean shift = (mouseEvent.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK ||
							(mouseEvent.getModifiersEx() & MouseEvent.META_DOWN_MASK) == MouseEvent.META_DOWN_MASK;
			int index;
			synchronized (lock) {
				index = dataList.indexOf(controller);
			}
			if (shift) {
				selectionModel.setLeadSelectionIndex(index);
			} else {
				selectionModel.setSelectionInterval(index, index);
			}
		}
	}

	/**
	 * Trays open and close depending on their current state.  If this wasnt a compact 
	 * editor, we show it as s popup dialog for editing.
	 * @param mouseEvent the mouse event of the double click
	 */
	void handleDblClick(MouseEvent mouseEvent) {
		Controller controller = getControllerUnder(mouseEvent);
		if (controller != null) {
			CollapsibleBar bar;
			synchronized (lock) {
				int index = dataList.indexOf(controller);
				// Relies on componentList matching dataList by index.
				bar = componentList.get(index).getBar();
			}
			if (bar.isExpanded()) {
				bar.setExpanded(false);
			} else {
				editController(controller);
			}
		}
	}

	/**
	 * Show the popup menu for adding a new controller above the button.  The menu is
	 * shifted left if it would not fit to the right of the button.
	 * @param addButton the Add button from the button bar
	 */
	void showPopupMenu(JButton addButton) {
		// The add popup is built lazily once and reused afterwards.
		if (addContext.getComponentCount() == 0) {
			buildAddPopup();
		}
		Dimension pref = addContext.getPreferredSize();
		Dimension size = addButton.getParent().getSize();
		int abX = addButton.getX();
		int available = size.width - abX;
		// If the popup does not fit to the right of the button, it is pushed left so its right
		// edge meets the parent's edge. For example, width 200, button at 150 and popup 120 gives
		// x = 80.
		int x = available >= pref.width ? abX : size.width - pref.width;
		// A negative y places the popup above the button.
		addContext.show(addButton.getParent(), x, -pref.height);
	}

	/**
	 * Construct the menu items for the add controller function.
	 */
	private void buildAddPopup() {
		for (JMenu menu : EditorUtils.createAddMenus(typeMap, this, this)) {	// we are our own AddItemFilter
			addContext.add(menu);
		}
		addContext.pack();
	}
	
	/**
	 * Accept all add items.  If needed a subclass can override this.
	 * @param type the type that would be added
	 * @return true if this item can be added; false if it should be blocked
	 */
	@Override
	public boolean canBeAdded(FullTypeExplain type) {
		return true;
	}

	/**
	 * Show the popup menu for editing a controller at the mouse point.
	 * @param mouseEvent the mouse point marker
	 */
	void showPopupMenu(MouseEvent mouseEvent) {
		Controller controller = getControllerUnder(mouseEvent);
		int index = -1;
		if (controller == null) {
			selectionModel.clearSelection();
		} else {
			synchronized (lock) {
				index = dataList.indexOf(controller);
			}
			selectionModel.setSelectionInterval(index, index);
		}
		// The context Add submenu is also filled lazily, on first use.
		if (addMenu.getItemCount() == 0) {
			buildAddMenu(addMenu);
		}
		if (rename != null) {
			// controller is non-null whenever index is 0 or more.
			rename.setEnabled(index >= 0 && controller.isRenamingAllowed());
		}
		delete.setEnabled(index >= 0);
		ccpActions.getCutAction().setEnabled(index >= 0);
		ccpActions.getCopyAction().setEnabled(index >= 0);
		itemContext.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
	}

	/**
	 * Create a fresh (unattached) "Add" menu for the add button.
	 * @return the "Add" menu
	 */
	JMenu createAddMenu() {
		String key = ModuleLegacy.resources.get(nounKey);
		String assertion = ModuleLegacy.resources.get("model.editor.assert");
		String filter = ModuleLegacy.resources.get("model.editor.filter");
		String dataset = ModuleLegacy.resources.get("model.editor.dataset");
		JMenu result;
		if (key.equalsIgnoreCase(assertion)) {
			result = new JMenu(ModuleLegacy.resources.get("model.editor.add.assertion"));
		} else if (key.equalsIgnoreCase(filter)) {
			result = new JMenu(ModuleLegacy.resources.get("model.editor.add.filter"));
		} else if (key.equalsIgnoreCase(dataset)) {
			result = new JMenu(ModuleLegacy.resources.get("model.editor.add.dataset"));
		} else {
			result = new JMenu(ModuleLegacy.resources.get("model.editor.add.asset", key));
		}
		buildAddMenu(result);
		return result;
	}

	/**
	 * Create the add controller menu options for an existing menu.  This menu actually
	 * is more applicable when its part of a popup menu, not from the button/flylock on 
	 * the button bar.
	 * @param menu the menu that needs actual items in it
	 */
	private void buildAddMenu(JMenu menu) {
		for (JMenu add : EditorUtils.createAddMenus(typeMap, this, this)) {		// we are our own AddItemFilter
			menu.add(add);
		}
	}

	/**
	 * Get the controller under the mouse point or null if no collapsible bar.
	 * @param mouseEvent the mouse point marker
	 * @return the controller under the mouse; null if no collapsible bar
	 */
	Controller getControllerUnder(MouseEvent mouseEvent) {
		return getControllerUnder(mouseEvent.getPoint());
	}

	/**
	 * Get the controller under the mouse point or null if no collapsible bar.
	 * @param point the point to check
	 * @return the controller under the mouse; null if no collapsible bar
	 */
	Controller getControllerUnder(Point point) {
		CollapsibleBar bar = getBarUnder(point);
		Controller controller;
		synchronized (lock) {
			// getIndex cannot be -1 here, because the bar came from componentList under the same
			// lock.
			controller = bar == null ? null : dataList.get(getIndex(bar));
		}
		return controller;
	}

	/**
	 * Get the collapsible bar under the mouse point or null if none.
	 * @param point the point to check
	 * @return the collapsible bar; null if no collapsible bar
	 */
	CollapsibleBar getBarUnder(Point point) {
		synchronized (lock) {
			for (Entry entry : componentList) {
				if (entry.getBar().getBounds().contains(point)) {
					return entry.getBar();
				}
			}
			return null;
		}
	}

	/**
	 * Select the provided controller.
	 * @param controller a Controller that must be part of our list
	 */
	void selectController(Controller controller) {
		int index;
		synchronized (lock) {
			index = dataList.indexOf(controller);
		}
		if (index < 0) {
			selectionModel.clearSelection();
		} else {
			selectionModel.setSelectionInterval(index, index);
		}
	}

	/**
	 * Expand the tray for this controller editor.  Will pop-up the full editor
	 * dialog otherwise.
	 * @param controller the controller who's editor should be opened
	 */
	void editController(Controller controller) {
		synchronized (lock) {
			if (controller != null) {
				int index = dataList.indexOf(controller);
				CollapsibleBar bar = componentList.get(index).getBar();
				bar.setExpanded(true);
			}
		}
	}
	
	/**
	 * Get the object that should be moved as a result of a drag operation.
	 * @param atPoint the point where the mouse-down was pressed for the draging
	 * @param dragOffset instance that receives the drag offset when a bar is under the point
	 * @return the object that was determined to be dragging; null if we couldn't decide yet
	 */
	@Override
	public Object getObjectToDrag(Point atPoint, Point dragOffset) {
		CollapsibleBar bar = getBarUnder(atPoint);
		if (bar != null) {
			// The offset is from the press point to the bar's corner, so it is zero or negative.
			dragOffset.x = bar.getX() - atPoint.x;
			dragOffset.y = bar.getY() - atPoint.y;
		}
		Controller controller;
		synchronized (lock) {
			controller = bar == null ? null : dataList.get(getIndex(bar));
		}
		return controller;
	}

	/**
	 * Get the <code>DragPane</code> that we'll draw when rendering the image being
	 * dragged.
	 * @param object the object that will be rendered on the drag pane
	 * @return the DragPane that can depict the dragging image
	 */
	@Override
	public Class<? extends DragPane> getDragPaneClass(Object object) {
		return ControllerDragPane.class;
	}

	/**
	 * Delete the original object that was dragged away from this location.
	 * @param dragged the object that was dragged and is now at a new location
	 * @see DragSource#deleteDraggedObject(Object) for more information
	 */
	@Override
	public void deleteDraggedObject(Object dragged) {
		// Drag moves delete without confirmation.
		deleteController((Controller)dragged);	// no confirmation
	}
	
	/**
	 * Done with dragging.
	 * @param dropped true if the dragged object was dropped
	 */
	@Override
	public void dragEnded(boolean dropped) {
		// do nothing here
	}
	
	/**
	 * If the object should be dropped in this container.<br>
	 * Note: there are a set of drag-drop util methods that are pretty useful!
	 * @param object the object in question
	 * @param atPoint the point in this container's coordinates where the object
	 * 					was dropped or currently is at while dragging
	 * @param move true if the object is being moved
	 * @return true if you like the object and where it is right now
	 */
	@Override
	public boolean canDrop(Object object, Point atPoint, boolean move) {
		if (object instanceof Controller && isTypeAppropriate((Controller)object)) {
			boolean absent;
			synchronized (lock) {
				int index = dataList.indexOf((Controller)object);
				// Only controllers not already in this list may be dropped, so a drag within the
				// same list is refused.
				absent = index < 0;
			}
			return absent;
		}
		return false;
	}

	/**
	 * Drop the object in its new location that we told you earlier was ok.
	 * @param draggedObject the thingie you were asking about before
	 * @param atPoint the place where it was dropped in this container
	 * @param move true if the object is being moved
	 * @param internalDrop true for an internal drop
	 * @see DropTarget#drop for more information
	 */
	@Override
	public void drop(Object draggedObject, Point atPoint, boolean move, boolean internalDrop) { 
		BaseCarrier carrier = createCarrier((Controller)draggedObject);
		if (carrier != null) {
			// A drop adds a copy made through a carrier; the source removes the original through
			// deleteDraggedObject.
			pasteController(carrier);	// we want to make a copy anyway, try to add the same thing
		}
	}
	
	/**
	 * We are no longer allowed to perform drop operations for the drag that had
	 * once had been accepted by us.
	 */
	@Override
	public void dropScopeLost() {
	}

	/**
	 * Check if a dropped controller is appropriate for this editor.  Subclasses
	 * override this; by default nothing is accepted.
	 * @param object the object in question
	 * @return true if you're kosher
	 */
	protected boolean isTypeAppropriate(Controller object) {
		// Default false, so canDrop rejects everything in this class.
		return false;
	}

	/**
	 * Complete the closing process of the tray associated for the provided Controller.
	 * @param controller the controller whose tray was collapsed
	 */
	void trayClosed(Controller controller) {
		synchronized (lock) {
			int index = dataList.indexOf(controller);
			if (index >= 0) {
				componentList.get(index).getBar().setExpanded(false);
			}
		}
	}
	/**
	 * Get the tool tip for this area of the graph.
	 * @param event mouse event
	 * @return the tool tip text
	 */
	@Override
	public String getToolTipText(MouseEvent event) {
		Controller controller = getControllerUnder(event);
		return EditorUtils.getToolTipText(controller, showToolTips);
	}
	
	/**
	 * Get the editor's preferred size.
	 * @return width must accomodate the widest widget, height must be the sum of the others
	 */
	@Override
	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		Dimension buttonBarPref = buttonBar.getPreferredSize();
		int width = buttonBarPref.width;
		int height = buttonBarPref.height;
		synchronized (lock) {
			if (componentList.size() > 0) {
				// The extra pixel matches the y++ in doLayout, and the +2 widths match the
				// one-pixel inset on each side there; keep all three in step.
				height ++;
			}
			for (Entry entry : componentList) {
				CollapsibleBar bar = entry.getBar();
				CustomEditor editor = entry.getEditor();
				Dimension pref = bar.getPreferredSize();
				width = StrictMath.max(width, pref.width + 2);
				height += pref.height;
				if (editor != null && editor.isVisible()) {
					pref = editor.getPreferredSize();
					width = StrictMath.max(width, pref.width + 2);
					height += pref.height;
				}
			}
		}
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	/**
	 * Position and scale the children of the editor.
	 */
	@Override
	public void doLayout() {
		Insets insets = getInsets();
		int y = insets.top;
		int width = getWidth() - insets.left - insets.right;
		synchronized (lock) {
			if (componentList.size() > 0) {
				y++;
			}
			for (Entry entry : componentList) {
				CollapsibleBar bar = entry.getBar();
				CustomEditor editor = entry.getEditor();
				int height = bar.getPreferredSize().height;
				// Bars and editors are inset by one pixel on each side, inside the border drawn in
				// paintComponent.
				bar.setBounds(insets.left + 1, y, width - 2, height);
				y += height;
				if (editor != null && editor.isVisible()) {
					height = editor.getPreferredSize().height;
					editor.setBounds(insets.left + 1, y, width - 2, height);
					y += height;
				}
			}
		}
		buttonBar.setBounds(insets.left, y, width, buttonBar.getPreferredSize().height);
	}
	
	/**
	 * Paint the backgrounds behind the collapsible bars and the border around them.
	 * @param g the Graphics adapter
	 */
	@Override
	protected void paintComponent(Graphics g) {
		int index = 0;
		super.paintComponent(g);
		synchronized (lock) {
			if (componentList.size() > 0) {
				Insets insets = getInsets();
				int w = getWidth() - insets.left - insets.right;
				// The border covers everything from the top inset down to the button bar.
				int h = buttonBar.getY() - insets.top;

				// paint bar backgrounds
				for (Entry entry : componentList) {
					CollapsibleBar bar = entry.getBar();
					if (selectionModel.isSelectedIndex(index)) {
						// Title colours are set during painting so that they follow the current
						// selection.
						bar.setTitleColor(SELECTED_FOREGROUND_COLOR);
						g.setColor(SELECTED_BACKGROUND_COLOR);
					} else {
						bar.setTitleColor(FOREGROUND_COLOR);
						// Unselected rows alternate background by index, giving the striped list
						// look.
						g.setColor(StripedListRenderer.getBackground("List", index));
					}
					((Graphics2D)g).fill(bar.getBounds());
					index++;
				}
	
				// draw outside border
				g.setColor(Inspector.BORDER);
				g.drawRect(insets.left, insets.top, w - 1, h - 1);
			}
		}
	}

	/*
	 * AbstractAction for selection moves.
	 */
    private final class SelectAction extends AbstractAction {
    	
    	private int delta;
    	
    	SelectAction(int delta) {
    		this.delta = delta;
    	}
    	
    	@Override
		public void actionPerformed(ActionEvent event) {
			moveSelection(delta);
		}
    }
	
	/*
	 * AbstractAction for moving thingies.
	 */
    private final class MoveAction extends AbstractAction {
    	
    	private int delta;
    	
    	MoveAction(int delta) {
    		this.delta = delta;
    	}
    	
    	@Override
		public void actionPerformed(ActionEvent event) {
			moveSelectedController(delta);
		}
    }

	/*
	 * How we respond to mouse events.
	 */
	private final class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent mouseEvent) {
			mouseEvent.getComponent().requestFocusInWindow();
		}
		
		@Override
		public void mouseClicked(MouseEvent mouseEvent) {
			// Events coming from children are converted to this component's coordinates, so that
			// bar hit-testing works.
			if (!ControllerListEditor.this.equals(mouseEvent.getSource())) {
				mouseEvent = SwingUtilities.convertMouseEvent(
								mouseEvent.getComponent(), mouseEvent, ControllerListEditor.this);
			}
			int count = mouseEvent.getClickCount();
			if (SwingUtilities.isLeftMouseButton(mouseEvent)) {
				switch (count) {
					case 1:
						handleLeftClick(mouseEvent);
						break;
					case 2:
						handleDblClick(mouseEvent);
						break;
				}
			} else if (SwingUtilities.isRightMouseButton(mouseEvent)) {
				if (count == 1) {
					showPopupMenu(mouseEvent);
					// Consumed so that no other handler shows a second menu.
					mouseEvent.consume();
				}
			}
		}
	}
	
	/*
	 * Manager for associating the collapsible bar with its associated
	 * compact CustomEditor, if any.
	 */
	private final static class Entry {
		/**
		 * Each Entry pairs a bar with its compact editor; the editor is null for controllers that
		 * are not compact.
		 */
		private CollapsibleBar bar;
		private CustomEditor editor;
		
		Entry(CollapsibleBar bar, CustomEditor editor) {
			this.bar = bar;
			this.editor = editor;
		}
		
		CollapsibleBar getBar() {
			return bar;
		}
		
		CustomEditor getEditor() {
			return editor;
		}
	}
}
