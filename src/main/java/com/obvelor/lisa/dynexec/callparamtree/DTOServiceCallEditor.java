/*
 * Builds a Swing panel for editing the parameters of a service call as a tree table, and for
 * running that call. Setup creates the call's child calls, builds a DTObject tree rooted at the
 * call and wraps it in a DTOTreeModel. A JTreeTable shows that model, and its value column gets
 * editors filled with property references and static-constructor expressions for the row's field
 * type. Selecting a row, or opening a popup on it, exposes that node's add, delete, up, down and
 * other actions, and a class chooser can change a node's type. Expansion and selection are saved
 * on table changes and replayed on model events.
 */
package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.ExecutionTreePanel;
import com.obvelor.lisa.dynexec.StaticCtor;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillMenuCombo;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.smardec.asc.treetable.JTreeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;

/**
 * The panel registers itself as listener on both the tree-table model and the DTOTreeModel. Model
 * changes are caught in tableChanged, which saves the expansion state. Value and creation events
 * then restore that state and reselect the last selected row.
 */
public class DTOServiceCallEditor extends JPanel implements TableModelListener, DTOTreeModel.DTOTreeModelListener {
	static Log log = DTObject.log;

	/**
	 * Used as the title of the class-chooser messages and error dialogs.
	 */
	public final static String title = ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOServiceCallEditor.str.0");

	private Call serviceCall;
	private Component owner;
	private JTreeTable tree;
	private TestExec ts;
	private TestNodeInfo tni;
	private DTOTreeModel model;
	private TableButtonBar buttons;
	private AbstractAction disabledAction;
	private AbstractAction cpDlgAction;
	/**
	 * Point of the last mouse press or release that landed on a real cell. launchClassPathGetter
	 * reads it to find the row the popup was opened on.
	 */
	private Point lastPoint;
	private ExecutionTreePanel executionTreePanel;
	/**
	 * Expanded-row offsets, each preceded by a comma, such as ",0,2", as produced by
	 * getExpansionState.
	 */
	private String expansionState;
	/**
	 * Last non-negative minimum selection index. It stays -1 until a row is first selected, and
	 * while it is -1 no reselection happens after model events.
	 */
	private int selectionState = -1;
	/**
	 * Only set when a test case info was available during setup, and refreshPropCombos refills it.
	 */
	private PrefillCombo valueCombo;

	/**
	 * Stores the collaborators and builds the whole UI at once. DynExecEx from creating child
	 * calls or building the root propagates out of the constructor.
	 */
	public DTOServiceCallEditor(Component owner, TestExec ts, TestNodeInfo tni, Call call, ExecutionTreePanel executionTreePanel) throws DynExecEx {
		this.serviceCall = call;
		this.owner = owner;
		this.ts = ts;
		this.tni = tni;
		this.executionTreePanel = executionTreePanel;
		setup();
	}

	public Call getCall() {
		return serviceCall;
	}

	/**
	 * Parameters are rebuilt from the edited tree before execution, so the call runs with the
	 * current edits rather than the values it had before.
	 */
	public void invoke() throws DynExecEx {
		invokeSetters();
		serviceCall.execute(ts);
	}

	/**
	 * Reconstitutes each parameter in index order against the same TestExec that later executes
	 * the call.
	 */
	private void invokeSetters() throws DynExecEx {
		for (int i = 0; i < serviceCall.getNumParameters(); ++i) {
			DynObject d = serviceCall.getParameter(i);
			d.reconstitute(ts);
		}
	}

	/**
	 * Ends whatever cell edit is active in the tree table.
	 */
	public void finishEditMode() {
		SwingMisc.endTableCellEditing(tree);
	}

	private void setup() throws DynExecEx {
		setLayout(new BorderLayout());

		add(ClientUtils.makeTitleLabel(serviceCall.toDisplayString()), BorderLayout.NORTH);

		// Child calls are created on the call before the DTObject root is derived from it.
		serviceCall.makeAllChildCalls(ts);
		DTCallRoot root = DTObject.makeDTObjectRoot(serviceCall, ts);

		model = new DTOTreeModel(owner, ts, tni, root);
		model.addDTOTreeModelListener(this);
		// The model needs the root in its constructor, so the root's back-reference to the model
		// can only be set afterwards.
		root.setModel(model);

		// From the constructor the table is still null here, so no old listener is removed on the
		// first build.
		if (tree != null) {
			tree.getModel().removeTableModelListener(this);
		}

		// Anonymous subclass that adjusts editor removal, fills the value-column editors for the
		// edited row, and greys or colours rendered cells by node state.
		tree = new JTreeTable(model) {
			// we need to do some horrid tricks here to make the properties combo square itself away,
			// and only ONE of it.  ugh.
			public void removeEditor() {
				// Before removing the editor, checks whether keyboard focus sits inside an
				// editable combo editor, or inside a panel editor. If so, focus is requested back
				// on the table afterwards, so it does not stay on a component that has just been
				// taken out.
				boolean forceTableFocus = false;
				TableCellEditor editor = getCellEditor();
				final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				if (focusOwner != null) {
					if (editor instanceof PrefillMenuCombo.CEPropTableCellEditor) {
						PrefillMenuCombo.CEPropTableCellEditor cellEditor = (PrefillMenuCombo.CEPropTableCellEditor) editor;
						PrefillMenuCombo editorComponent = cellEditor.getComponent();
						if (editorComponent.isEditable()) {
							forceTableFocus = SwingUtilities.isDescendingFrom(focusOwner, editorComponent);
						}
					} else if (editor instanceof DefaultCellEditor) {
						DefaultCellEditor cellEditor = (DefaultCellEditor) editor;
						Component editorComponent = cellEditor.getComponent();
						if (editorComponent instanceof JComboBox) {
							JComboBox comboBox = (JComboBox) editorComponent;
							if (comboBox.isEditable()) {
								forceTableFocus = SwingUtilities.isDescendingFrom(focusOwner, editorComponent);
							}
						} else if (editorComponent instanceof JPanel) {
							forceTableFocus = SwingUtilities.isDescendingFrom(focusOwner, editorComponent);
						}
					}
				}

				// do the usual thing
				super.removeEditor();

				if (forceTableFocus) {
					// re-grab focus onto the table
					requestFocus();
				}
			}

			// Model column 4 is the value column, and the view index is converted first so this
			// still works after the user reorders columns. The editor's combo is refilled every
			// time an editor is requested, so its items always match the field type of the row
			// being edited.
			public TableCellEditor getCellEditor(int row, int column) {
				TableCellEditor cellEditor = super.getCellEditor(row, column);
				int convertedColumn = convertColumnIndexToModel(column);

				if (convertedColumn == 4) {
					if (cellEditor instanceof PrefillMenuCombo.CEPropTableCellEditor) {
						PrefillMenuCombo.CEPropTableCellEditor valEditor = (PrefillMenuCombo.CEPropTableCellEditor) cellEditor;
						PrefillMenuCombo editorComponent = valEditor.getComponent();
						populateValueComboBox(editorComponent, row);

					} else if (cellEditor instanceof DefaultCellEditor && ((DefaultCellEditor) cellEditor).getComponent() instanceof JComboBox) {
						DefaultCellEditor defaultCellEditor = (DefaultCellEditor) cellEditor;
						final JComboBox comboBox = (JComboBox) defaultCellEditor.getComponent();
						// TODO: we should probably do this only in the editor stuff created above
						comboBox.setRenderer(new DefaultListCellRenderer() {

							public Component getListCellRendererComponent(JList list, Object value, int index,
																		  boolean isSelected, boolean cellHasFocus) {
								// make the tooltip "{{X}}" instead of <combo box item>
								String valueString = value != null ? value.toString() : "null";
								list.setToolTipText(valueString);

								// now make the tooltip for the currently selected item also be dumped onto the 
								// combo box itself, so that we can see the {{X}} value in the table
								Object selectedItem = comboBox.getSelectedItem();
								valueString = selectedItem != null ? selectedItem.toString() : "null";
								comboBox.setToolTipText(valueString);

								return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
							}

						});

						populateValueComboBox(comboBox, row);
					}

				}

				return cellEditor;
			}

			// Fills a plain combo in this order: sorted state keys as "{{key}}", then static
			// constructor methods as "{{=pkg.Type.name()}}", then static fields as
			// "{{=pkg.Type.NAME}}". If the field type cannot be loaded, the method and field
			// arrays stay empty and only keys are listed.
			private void populateValueComboBox(JComboBox comboBox, int row) {
				DTObject dtObject = getDTOAtRow(row);

				Method[] methods = new Method[0];
				Field[] fields = new Field[0];

				try {
					methods = StaticCtor.getStaticConstructorMethods(dtObject.getFieldActualType(), true);
					fields = StaticCtor.getStaticConstructorFields(dtObject.getFieldActualType());
				} catch (ClassNotFoundException e) {
					log.error("An unexpected exception occurred.", e);
				}

				comboBox.removeAllItems();

				TestCaseInfo testCaseInfo = tni.getTestCaseInfo();
				TestExec testExec = testCaseInfo.getTestExec();
				// Keys are sorted so the list order does not depend on the order of the state map.
				// For example, keys "zip" and "acct" appear as {{acct}} then {{zip}}.
				String[] keys = testCaseInfo.getAllStateVariables().getKeyArray();
				Arrays.sort(keys);
				for (String key : keys) {
					Object stateValue = testExec.getStateValue(key);

					// if stateRef is not null, then this key is pointing to a real bygones
					// object.  Verify that the object type and the field type are compatible.

					// if stateRef is null, then the state has the string value.  Always add
					// that value, since all computed values by definition "can" be assigned to
					// a string.

					if (stateValue != null) {
						// A key with a real value is listed only if resolving it against the field
						// type yields non-null. Any exception while checking drops the key
						// quietly, with a debug log.
						try {
							DynObject dynObject = DynObject.makeDynObjectFrom(dtObject.getFieldActualType(), null);
							dynObject.setPropForValue(key);
							if (Call.getValueOfProperty(dynObject, dtObject.getFieldActualType(), testExec, true, true) != null) {
								comboBox.addItem("{{" + key + "}}");
							}
						} catch (Exception e) {
							log.debug("Couldn't determine whether value for LISA property '" + key + "' is assignable to actual field type.", e);
						}
					} else {
						comboBox.addItem("{{" + key + "}}");
					}
				}

				for (Method method : methods) {
					try {
						comboBox.addItem("{{=" + dtObject.getFieldActualType().getName() + "." + method.getName() + "()}}");
					} catch (ClassNotFoundException e) {
						log.error("An unexpected exception occurred.", e);
					}
				}

				for (Field field : fields) {
					// The prefix here is the field's own declared type, not the row's actual type.
					comboBox.addItem("{{=" + field.getType().getName() + "." + field.getName() + "}}");
				}
			}

			// Same filtering as the plain-combo version, but pattern entries are kept and the
			// qualifying keys are grouped under one labelled submenu. The submenu is added only
			// when at least one key qualifies, and the static methods and fields are then added as
			// top-level items.
			private void populateValueComboBox(PrefillMenuCombo comboBox, int row) {
				DTObject dtObject = getDTOAtRow(row);

				Method[] methods = new Method[0];
				Field[] fields = new Field[0];

				try {
					methods = StaticCtor.getStaticConstructorMethods(dtObject.getFieldActualType(), true);
					fields = StaticCtor.getStaticConstructorFields(dtObject.getFieldActualType());
				} catch (ClassNotFoundException e) {
					log.error("An unexpected exception occurred.", e);
				}

				comboBox.removeAllItemsExceptPatterns();

				TestCaseInfo testCaseInfo = tni.getTestCaseInfo();
				TestExec testExec = testCaseInfo.getTestExec();
				String[] keys = testCaseInfo.getAllStateVariables().getKeyArray();
				Arrays.sort(keys);

				ArrayList<String> sysDefaults = new ArrayList<String>();

				for (String key : keys) {
					Object stateValue = testExec.getStateValue(key);

					// if stateRef is not null, then this key is pointing to a real bygones
					// object.  Verify that the object type and the field type are compatible.

					// if stateRef is null, then the state has the string value.  Always add
					// that value, since all computed values by definition "can" be assigned to
					// a string.

					if (stateValue != null) {
						try {
							DynObject dynObject = DynObject.makeDynObjectFrom(dtObject.getFieldActualType(), null);
							dynObject.setPropForValue(key);
							if (Call.getValueOfProperty(dynObject, dtObject.getFieldActualType(), testExec, true, true) != null) {
								sysDefaults.add("{{" + key + "}}");
							}
						} catch (Exception e) {
							log.debug("Couldn't determine whether value for LISA property '" + key + "' is assignable to actual field type.", e);
						}
					} else {
						sysDefaults.add("{{" + key + "}}");
					}
				}

				if (sysDefaults.size() > 0) {
					comboBox.addItem(ModuleCore.resources.get("autogen.util.swing.PrefillCombo.str.10"), sysDefaults);
				}

				for (Method method : methods) {
					try {
						comboBox.addItem("{{=" + dtObject.getFieldActualType().getName() + "." + method.getName() + "()}}");
					} catch (ClassNotFoundException e) {
						log.error("An unexpected exception occurred.", e);
					}
				}

				for (Field field : fields) {
					comboBox.addItem("{{=" + field.getType().getName() + "." + field.getName() + "}}");
				}
			}

			// The tree column is skipped because the JTree draws it. Other cells are disabled
			// under an ancestor that is a property-for-value, and drawn red when the target
			// object's class was not found.
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				Component component = super.prepareRenderer(renderer, row, column);
				if (!(component instanceof JTree)) {
					DTObject dtObject = getDTOAtRow(row);

					component.setEnabled(!DTObject.isAncestorPropertyForValue(dtObject));

					if (dtObject.getTargetObject().isClassNotFound()) {
						component.setForeground(Color.red);
					}
				}
				return component;
			}
		};

		setupTreeTable(tree);

		JScrollPane jsp = new JScrollPane(tree);
		add(jsp, BorderLayout.CENTER);

		tree.getModel().addTableModelListener(this);

		tree.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Intermediate adjusting events are ignored. A cleared selection gives index -1,
		// getDTOAtRow then returns null and all four buttons fall back to the disabled action.
		// selectionState keeps its old value in that case.
		tree.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse) {
				if (lse.getValueIsAdjusting()) {
					return;
				}

				int minSelectedIndex = ((ListSelectionModel) lse.getSource()).getMinSelectionIndex();
				if (minSelectedIndex > -1) {
					selectionState = minSelectedIndex;
				}

				ListSelectionModel listSelectionModel = (ListSelectionModel) lse.getSource();
				DTObject dto = getDTOAtRow(listSelectionModel.getMinSelectionIndex());
				if (dto == null) {
					disableAllActions();
				} else {
					onSelectedObject(dto);
				}
			}
		});

		// Both press and release are checked because isPopupTrigger is true on press on some
		// platforms and on release on others.
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				doPop(e, false);
			}

			public void mouseReleased(MouseEvent e) {
				doPop(e, true);
			}

			private void doPop(MouseEvent e, boolean released) {
				Point point = e.getPoint();
				int row = tree.rowAtPoint(point);
				int col = tree.columnAtPoint(point);

				// Clicks outside any cell return before lastPoint is updated, so the class chooser
				// still targets the last real cell.
				if (row == -1 || col == -1) {
					return;
				}

				lastPoint = point;
				DTObject lpc = getDTOAtRow(row);

				log.debug("lastPathComponent = " + lpc);

				// Popups are suppressed for nodes whose class was not found. A double click only
				// toggles expansion when it is on release and in column 0, the tree column.
				if (e.isPopupTrigger() && !lpc.getTargetObject().isClassNotFound()) {
					doTreePopup(lpc, col, e.getSource(), e.getX(), e.getY());
				} else if (e.getClickCount() == 2 && released && col == 0) {
					doDblClick(lpc, row);
				}
			}
		});

		tree.addMouseMotionListener(new MouseMotionAdapter() {

			// Sets the table tooltip to the string form of the value under the pointer, or "null"
			// for a null value.
			public void mouseMoved(MouseEvent e) {
				if (!(e.getSource() instanceof JTable)) {
					return;
				}

				JTable table = (JTable) e.getSource();
				Point point = e.getPoint();
				int column = table.columnAtPoint(point);
				int row = table.rowAtPoint(point);

				TableModel tableModel = table.getModel();
				Object value = tableModel.getValueAt(row, column);
				String valueString = value != null ? value.toString() : "null";
				table.setToolTipText(valueString);
			}

		});

		// set the value column as a prop combo if we have the entry to fill our the
		// combo (and don't need to rely on just allowing for memory
		if (tni != null && tni.getTestCaseInfo() != null) {
			valueCombo = CEProperty.setTableColumnAsPropCombo(tree, 4, tni.getTestCaseInfo(), true, true);
			// a wee hack here
			tree.getTree().setRowHeight((int) (new JComboBox<String>().getPreferredSize().getHeight()));
		}

		// Shared placeholder for button slots that have no action. isEnabled always returns false,
		// so the buttons stay inactive.
		disabledAction = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				log.debug("No-op Action");
			}

			public boolean isEnabled() {
				return false;
			}
		};

		cpDlgAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOServiceCallEditor.str.3")) {
			public void actionPerformed(ActionEvent actionEvent) {
				launchClassPathGetter();
			}
		};

		// All four buttons start disabled until a row with actions is selected.
		buttons = new TableButtonBar(disabledAction, disabledAction, disabledAction, disabledAction, false);
		add(buttons, BorderLayout.SOUTH);

		tree.setRowHeight((int) (new JComboBox().getPreferredSize().getHeight()));
		StripedTableCellRenderer.installInTable(tree);

		JTree jTree = tree.getTree();
		jTree.setCellRenderer(new DTOTreeCellRenderer());
		jTree.setShowsRootHandles(true);

		// Runs last, once the renderer and row heights are set, so the first view opens fully
		// expanded.
		expandAll();
	}

	/**
	 * Shows no icon for nillable entries. For entries that are not nillable it shows a red icon
	 * when the value is null and a green one otherwise.
	 */
	static class DTOInfoRenderer extends JLabel implements TableCellRenderer, UIResource {
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
		private static final ImageIcon notNillableAndNill = ModuleLegacy.resources.getIcon("icon.small-circle-slash-red");
		private static final ImageIcon notNillable = ModuleLegacy.resources.getIcon("icon.small-circle-slash-green");

		public DTOInfoRenderer() {
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			DTOTreeModel.DTOInfo info = (DTOTreeModel.DTOInfo) value;

			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}

			if (info.isNillable()) {
				setIcon(null);
			} else {
				if (info.isNull()) {
					setIcon(notNillableAndNill);
				} else {
					setIcon(notNillable);
				}
			}

			setOpaque(true);

			return this;
		}
	}

	/**
	 * Hides the root so the call's parameters form the top-level rows. View columns 2 and 3 get
	 * fixed narrow widths, and the info renderer goes on column 3; at this point view and model
	 * indexes are still the same.
	 */
	private void setupTreeTable(JTreeTable tree) {
		tree.getTree().setRootVisible(false);
		tree.setWideSelectionBackground(true);
		SwingMisc.setAsResizable(tree);

		TableColumnModel dcm = tree.getColumnModel();
		TableColumn tc4 = dcm.getColumn(2);
		tc4.setPreferredWidth(35);
		tc4.setMaxWidth(35);
		tc4 = dcm.getColumn(3);
		tc4.setPreferredWidth(47);
		tc4.setMaxWidth(47);

		tc4.setCellRenderer(new DTOInfoRenderer());

		tree.setSelectionBackground(ClientUtils.DARK_BLUE);
		tree.setSelectionForeground(ClientUtils.WHITE);
	}

	/**
	 * Returns null for a negative row, a null tree, a row with no path, or a node that is not a
	 * DTObject, so callers only need a null check.
	 */
	public static DTObject getDTOAtRow(JTree tree, int row) {
		if (row < 0 || tree == null) {
			return null;
		}

		TreePath treePath = tree.getPathForRow(row);
		if (treePath != null) {
			Object object = treePath.getLastPathComponent();
			if (object instanceof DTObject) {
				return (DTObject) object;
			}
		}

		return null;
	}

	private DTObject getDTOAtRow(int row) {
		return getDTOAtRow(tree.getTree(), row);
	}

	/**
	 * The row count is re-read on each pass, so rows revealed by expanding are visited too. For
	 * example, if row 0 has two children, expanding it raises the count by 2 and rows 1 and 2 are
	 * expanded next.
	 */
	public void expandAll() {
		JTree realTree = tree.getTree();
		for (int i = 0; i < realTree.getRowCount(); ++i) {
			realTree.expandRow(i);
		}
	}

	/**
	 * Expands the node's path and each child's path, recursing into children that have children of
	 * their own, so the whole subtree under the node ends up open.
	 */
	private void autoExpand(DTObject dtObject) {
		JTree jTree = tree.getTree();
		TreePath treePath = new TreePath(dtObject.getPath());
		jTree.expandPath(treePath);

		int count = dtObject.getChildCount();
		for (int i = 0; i < count; i++) {
			DTObject child = (DTObject) dtObject.getChildAt(i);
			TreePath chpath = new TreePath(child.getPath());
			jTree.expandPath(chpath);
			if (child.getChildCount() > 0) {
				autoExpand(child);
			}
		}
	}

	/**
	 * Toggles the row's expansion, using the path taken from the row index.
	 */
	private void doDblClick(DTObject dto, int row) {
		JTree rtree = tree.getTree();
		TreePath treePath = rtree.getPathForRow(row);

		if (rtree.isExpanded(treePath)) {
			rtree.collapsePath(treePath);
		} else {
			rtree.expandPath(treePath);
		}
	}

	public DTOTreeModel getModel() {
		return model;
	}

	/**
	 * No menu is shown for nodes under a property-for-value ancestor, or for nodes with no
	 * actions. The add, delete, up and down actions come first, unless they are already in the
	 * node's action list, so none is listed twice. All node actions are left out when the class
	 * was not found. The class-chooser entry appears only for column 1 when the model says that
	 * cell is editable.
	 */
	private void doTreePopup(DTObject sel, int col, Object source, int x, int y) {
		if (DTObject.isAncestorPropertyForValue(sel)) {
			return;
		}

		boolean classNotFound = sel.getTargetObject().isClassNotFound();

		List<Action> actionsList = Arrays.asList(sel.getActions());

		if (actionsList.size() == 0) {
			return;
		}

		JPopupMenu pop = new JPopupMenu();

		if (sel.getAddAction() != null && !actionsList.contains(sel.getAddAction()) && !classNotFound) {
			pop.add(sel.getAddAction());
		}
		if (sel.getDelAction() != null && !actionsList.contains(sel.getDelAction()) && !classNotFound) {
			pop.add(sel.getDelAction());
		}
		if (sel.getUpAction() != null && !actionsList.contains(sel.getUpAction()) && !classNotFound) {
			pop.add(sel.getUpAction());
		}
		if (sel.getDownAction() != null && !actionsList.contains(sel.getDownAction()) && !classNotFound) {
			pop.add(sel.getDownAction());
		}

		for (Action action : actionsList) {
			if (!classNotFound) {
				pop.add(action);
			}
		}

		if (col == 1 && model.isCellEditable(sel, col)) {
			pop.add(cpDlgAction);
		}

		Component component = tree;
		if (source instanceof Component) {
			component = (Component) source;
		}

		// Clears the menu selection so no item is preselected when the menu opens.
		pop.getSelectionModel().clearSelection();
		pop.show(component, x + 1, y);
	}

	/**
	 * Any action the node lacks is replaced by the disabled placeholder, so a button never keeps a
	 * previous node's action.
	 */
	private void onSelectedObject(DTObject dto) {
		buttons.setAddAction(dto.getAddAction() == null ? disabledAction : dto.getAddAction());
		buttons.setDelAction(dto.getDelAction() == null ? disabledAction : dto.getDelAction());
		buttons.setUpAction(dto.getUpAction() == null ? disabledAction : dto.getUpAction());
		buttons.setDownAction(dto.getDownAction() == null ? disabledAction : dto.getDownAction());
	}

	private void disableAllActions() {
		buttons.setAddAction(disabledAction);
		buttons.setDelAction(disabledAction);
		buttons.setUpAction(disabledAction);
		buttons.setDownAction(disabledAction);
	}

	/**
	 * Works on the row under lastPoint and quietly does nothing if there is none. ensureWeHaveOne
	 * runs on the node before its base type is read. Any Throwable, including a class that fails
	 * to load, ends in an error dialog.
	 */
	private void launchClassPathGetter() {
		try {
			if (lastPoint == null) {
				return;
			}
			int row = tree.rowAtPoint(lastPoint);
			if (row < 0) {
				return;
			}

			DTObject dto = getDTOAtRow(row);
			if (dto == null) {
				return;
			}

			model.ensureWeHaveOne(dto);

			Class paramClass = dto.getFieldBaseType();

			ClasspathDlg cpdlg = null;
			ClasspathFilter filter;

			// Classes under com.obvelor.lisa.wsgen are limited to their first sub-package below that
			// prefix; for example com.obvelor.lisa.wsgen.abc.Foo gives the match
			// com.obvelor.lisa.wsgen.abc. If the name has no further dot after that point, indexOf
			// returns -1 and substring throws, and the catch below reports it.
			if (paramClass.getName().startsWith("com.obvelor.lisa.wsgen")) {
				String match = null;
				match = paramClass.getName().substring(0, paramClass.getName().indexOf(".",
						"com.obvelor.lisa.wsgen.".length() + 1));
				filter = new ClasspathFilter(null, "class", match, paramClass, false, PackageBrowser.getDefaultInstance());
				if (match != null) {
					filter.setFlat(true);
				}
			} else {
				filter = ClasspathFilter.getClassFilter();
			}

			cpdlg = ClasspathDlg.makeClasspathDlg(this, filter);
			String className = null;
			// Asks until a compatible class is chosen. Cancelling leaves without any change. An
			// incompatible choice shows a message and asks again, so figureOutTypeChange only
			// receives a compatible class name.
			while (cpdlg != null) {
				className = cpdlg.getClassFromUser();
				cpdlg = null;
				if (className == null) {
					return;
				}
				// The chosen class is loaded and initialised through the environment class loader,
				// and then checked for compatibility with the field's base type.
				Class typ = Class.forName(className, true, Environment.getClassLoader());
				if (Utilities.areClassesCompatible(paramClass, typ)) {
					break;
				}
				LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.todoMsg", className, JavaDocUtils.getNiceClassName(paramClass)));
				cpdlg = ClasspathDlg.makeClasspathDlg(this, filter);
			}
			model.figureOutTypeChange(dto, className);
		} catch (Throwable ex) {
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.callEditor.prepErrorMsg"), ex);
		}
	}

	/**
	 * Refreshes the execution tree panel, if one was given, and then snapshots the expansion
	 * state, so the following DTO events can restore it.
	 */
	@Override
	public void tableChanged(TableModelEvent tableModelEvent) {
		if (executionTreePanel != null) {
			executionTreePanel.refresh();
		}

		expansionState = getExpansionState(tree.getTree(), 0);
	}

	/**
	 * Replays the saved expansion, takes a new snapshot and reselects the remembered row. For
	 * example, a saved ",0,2" expands rows 0 and 2 again before row selectionState is reselected.
	 */
	@Override
	public void dtoValueChanged(DTObject dtObject) {
		if (!StrUtil.isEmpty(expansionState)) {
			restoreExpanstionState(tree.getTree(), 0, expansionState);
		}

		expansionState = getExpansionState(tree.getTree(), 0);

		if (selectionState > -1) {
			tree.setRowSelectionInterval(selectionState, selectionState);
		}
	}

	@Override
	public void dtoCreated(DTObject dto) {
		if (!StrUtil.isEmpty(expansionState)) {
			restoreExpanstionState(tree.getTree(), 0, expansionState);
		}

		// The new node's subtree is opened after the old state is restored, so its expanded rows
		// are part of the new snapshot.
		autoExpand(dto);

		expansionState = getExpansionState(tree.getTree(), 0);

		if (selectionState > -1) {
			tree.setRowSelectionInterval(selectionState, selectionState);
		}
	}

	/**
	 * Strict descendant test: path1 is cut back to path2's length and then compared. For example,
	 * [r,a,b] against [r,a] gives true, and equal lengths give false.
	 */
	private static boolean isDescendant(TreePath treePath1, TreePath treePath2) {
		int count1 = treePath1.getPathCount();
		int count2 = treePath2.getPathCount();

		if (count1 <= count2) {
			return false;
		}
		while (count1 != count2) {
			treePath1 = treePath1.getParentPath();
			count1--;
		}
		return treePath1.equals(treePath2);
	}

	/**
	 * Walks forward from rowIndex through the consecutive rows in that row's subtree and records
	 * the offset of each expanded row. It stops at the first row outside the subtree. For example,
	 * expanded rows 0 and 2 under row 0 give ",0,2", and no expanded rows give an empty string.
	 */
	private static String getExpansionState(JTree tree, int rowIndex) {
		TreePath rowPath = tree.getPathForRow(rowIndex);
		StringBuilder stringBuilder = new StringBuilder();
		int rowCount = tree.getRowCount();
		TreePath path;

		for (int i = rowIndex; i < rowCount; i++) {
			path = tree.getPathForRow(i);
			if (i == rowIndex || isDescendant(path, rowPath)) {
				if (tree.isExpanded(path)) {
					stringBuilder.append(",").append(String.valueOf(i - rowIndex));
				}
			} else {
				break;
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Expands rows in the recorded ascending order, so each earlier row is open before later
	 * offsets are applied, matching the layout at the time of recording. StringTokenizer skips the
	 * leading comma, so no empty token is parsed.
	 */
	private static void restoreExpanstionState(JTree tree, int row, String expansionState) {
		StringTokenizer stringTokenizer = new StringTokenizer(expansionState, ",");
		while (stringTokenizer.hasMoreTokens()) {
			int token = row + Integer.parseInt(stringTokenizer.nextToken());
			tree.expandRow(token);
		}
	}

	/**
	 * Refills the value-column combo from the test case info's current properties.
	 */
	public void refreshPropCombos() {
		if (tni != null) {
			CEProperty.refreshList(valueCombo, tni.getTestCaseInfo());
		}
	}
}
