/*
 * A single shared watch-window dialog lists state keys picked during a walk-through and shows
 * their current values in an editable table. Static methods act on the instance in WW_DIALOG.
 * showPropertyDlg creates or re-shows it only while a test case editor is showing, and hides it
 * otherwise. addToWatchList appends keys, updateState fills in values from a TestExec, and reset
 * blanks them. A table-model listener hands the cell renderer old and new state maps. Closing
 * hands the model back to the parent WalkThruPanel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

/**
 * The static methods all work through the instance held in WW_DIALOG rather than through a
 * caller's own reference.
 */
public class WatchWindowDialog extends JDialog {
	private static Logger log = Logger.getLogger(WatchWindowDialog.class);
	/**
	 * Read once at class load, so changing the logger level later does not switch the debug output
	 * in refresh on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until showPropertyDlg runs while an editor is showing, and is set back to null by
	 * disposeDialog.
	 */
	private static WatchWindowDialog WW_DIALOG = null;

	JButton btnClose = new JButton();
	ParametersJTablePanel propPanel;
	WalkThruPanel parent;
	/**
	 * Starts as a separate empty model; loadProperties rebinds it to the table panel's own model,
	 * so later edits through getPm reach the visible table.
	 */
	private ParametersTableModel pm = new ParametersTableModel();
	/**
	 * Key/value snapshot used as the "old" values for the renderer when the execution history has
	 * fewer than two entries.
	 */
	Map<String, Object> oldParams = new HashMap<String, Object>();

	/**
	 * Records that the dialog was hidden only because no editor was showing, so it can be made
	 * visible again later.
	 */
	private boolean hideScreen = false;
	final CustomTableCellRenderer tableCellRenderer = new CustomTableCellRenderer();

	public static void showPropertyDlg() {
		showPropertyDlg(false);
	}

	/**
	 * With no editor showing, a visible dialog is hidden and flagged. Otherwise the first call
	 * builds and shows the dialog, and later calls reload the table and show it again only if
	 * hidden.
	 */
	public static void showPropertyDlg(boolean displayPatterns) {
		if (TestCaseEditor.getShowingInstance() == null) {
			if (null != WW_DIALOG) {
				if (WW_DIALOG.isVisible()) {
					WW_DIALOG.setVisible(false);
					WW_DIALOG.setHideScreen(true);
				}
			}

			return;
		}
		if (WW_DIALOG == null) {
			// WW_DIALOG is still null while this constructor runs, so the constructor takes its
			// early return and skips its own visibility checks.
			WW_DIALOG = new WatchWindowDialog(LisaFrame.getMe());
			// The dialog has not been shown yet, so its size is 0x0 and getCompatibleSize falls
			// back to the preferred size.
			com.obvelor.util.swing.SwingMisc.showDialogBox(LisaFrame.getMe(),
					WW_DIALOG, false, new Dimension(getCompatibleSize(
							WW_DIALOG).width,
							getCompatibleSize(WW_DIALOG).height));
		} else {
			// Reloads before showing so that pm again refers to the panel's model.
			WW_DIALOG.loadProperties();
			if (!WW_DIALOG.isVisible()) {
				com.obvelor.util.swing.SwingMisc.showDialogBox(LisaFrame.getMe(),
						WW_DIALOG, false, new Dimension(getCompatibleSize(
								WW_DIALOG).width,
								getCompatibleSize(WW_DIALOG).height));
			}
			WW_DIALOG.setHideScreen(false);
		}
	}

	public static void reset() {
		if (WW_DIALOG != null)
			WW_DIALOG.clear();
	}

	/**
	 * <p>updateState.</p>
	 *
	 * @param ts a {@link com.obvelor.lisa.test.TestExec} object.
	 */
	public static void updateState(TestExec ts) {
		if (WW_DIALOG != null)
			WW_DIALOG.refresh(ts);
	}

	private static Dimension getCompatibleSize(WatchWindowDialog propWin) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension propWindowSize = propWin.getSize();
		// && binds tighter than ||, so the preferred size is used when the size is null or when
		// both width and height are zero.
		propWindowSize = propWindowSize == null || propWindowSize.width == 0
				&& propWindowSize.height == 0 ? propWin.getPreferredSize()
				: propWindowSize;
		// Height is capped at the screen height and width at half the screen width; for a
		// 1920x1080 screen and a 1200x700 window the result is 960x700.
		if (propWindowSize.height > screenSize.height) {
			propWindowSize.height = screenSize.height;
		}
		if (propWindowSize.width > screenSize.width / 2) {
			propWindowSize.width = screenSize.width / 2;
		}

		return propWindowSize;
	}

	/**
	 * Adds one key to the watch list; the value stays empty until the next updateState call.
	 */
	public static void addToWatchList(String paramName, WalkThruPropStateTable state) {
		if (WW_DIALOG == null) {
			showPropertyDlg();
		}
		// A dialog first opened from the menu has no parent yet and still holds its own empty
		// model, so both are set before the key is added to the table's model.
		WW_DIALOG.setParent(state.getParentPanel());
		WW_DIALOG.loadProperties();
		final ParameterList existinglist = WW_DIALOG.getPm().getParameters();
		// A key already being watched is ignored, and in that case the dialog is not shown again.
		if (existinglist.containsKey(paramName))
			return;
		// The new parameter carries only the key; refresh later fills its value from the test
		// state.
		existinglist.addParameter(new Parameter(paramName));
		WW_DIALOG.getPm().setParameters(existinglist);
		// Reloads the table and brings the dialog to the front if it was hidden.
		showPropertyDlg();
	}

	WatchWindowDialog(Frame owner) {
		super(owner,ModuleLegacy.resources.get("gui.vpwdlg.title"));
		// Builds the panels before any visibility handling, and enables the menu item only while
		// an editor is showing.
		setup();
		setPropWindowItemEnable();

		if (null == WW_DIALOG) {
			return;
		}

		if (TestCaseEditor.getShowingInstance() == null) {
			if (WW_DIALOG.isVisible()) {
				WW_DIALOG.setVisible(false);
				WW_DIALOG.setHideScreen(true);
			}

			return;
		}
		if (WW_DIALOG.isHideScreen()) {
			WW_DIALOG.setVisible(true);
			WW_DIALOG.setHideScreen(false);
		}
		// Snapshots the current table contents as the baseline for change highlighting.
		oldParams = propPanel.getTableModel().getParameters()
				.getAllKeyValuePairs();
	}

	/**
	 * Keeps every watched key but empties its value, then pushes the list to both the model and
	 * the panel so the table redraws.
	 */
	private void clear() {
		ParameterList watchList = pm.getParameters();
		if (watchList != null) {
			for (Parameter p : watchList) {
				p.setValue("");
			}
			pm.setParameters(watchList);
			propPanel.setParameters(watchList);
			propPanel.getTableModel().refresh();
		}
	}

	/**
	 * <p>refresh.</p>
	 *
	 * @param ts a {@link com.obvelor.lisa.test.TestExec} object.
	 */
	public void refresh(TestExec ts) {
		if (DEBUG) {
			log.debug("(refresh) enter");
		}
		ParameterList watchList = pm.getParameters();
		if (watchList != null) {
			for (Parameter p : watchList) {
				String key = p.getKey();
				// Keys missing from the test state show an empty string instead of a null value.
				p.setValue(ts.getStateString(key, ""));
				if (DEBUG) {
					log.debug("(refresh) updated " + key + "=" + p.getValue());
				}
			}
			// The list is set on pm and on the panel, and then the table model is refreshed, so
			// the new values appear on screen.
			pm.setParameters(watchList);
			propPanel.setParameters(watchList);
			propPanel.getTableModel().refresh();
		}
		if (DEBUG) {
			log.debug("(refresh) end");
		}
	}

	// load the Property
	private void loadProperties() {
		// After this, pm and the panel share one model object.
		pm = propPanel.getTableModel();
		ParameterList paramlist = pm.getParameters();
		pm.setParameters(paramlist);
		propPanel.setParameters(paramlist);
		propPanel.getTableModel().refresh();
	}

	public ParametersTableModel getPm() {
		return pm;
	}

	public void setPm(ParametersTableModel pm) {
		this.pm = pm;
	}

	public static WatchWindowDialog getCURRENT_VPWDLG() {
		return WW_DIALOG;
	}

	/**
	 *
	 * @param current_vpwdlg the wv_dlg to set
	 */
	public static void setCURRENT_VPWDLG(WatchWindowDialog current_vpwdlg) {
		WW_DIALOG = current_vpwdlg;
	}

	private boolean isHideScreen() {
		return hideScreen;
	}

	private void setHideScreen(boolean hideScreen) {
		this.hideScreen = hideScreen;
	}

	/**
	 * Creates a property PM appropriate to represent watch window data.
	 */
	private void setup() {
		setLayout(new BorderLayout());

		JPanel pnlProps = new JPanel(new BorderLayout());
		JPanel tp = ClientUtils.getTitlePanel(ModuleCore
				.resources
				.get("autogen.editor.WatchWindowDialog.str.0"));
		pnlProps.add(tp, BorderLayout.NORTH);

		propPanel = new ParametersJTablePanel(new ParameterList(), true, false,
				true, false);

		propPanel.getTableModel().setEditable(true, true, false);
		propPanel.setPopupCommandsEnabled(true);
		int len = propPanel.getTable().getColumnCount();
		// One renderer instance serves every column, so each cell sees the same old and new maps.
		for (int i = 0; i < len; i++) {
			TableColumn tableColumn = propPanel.getTable().getColumnModel()
					.getColumn(i);
			tableColumn.setCellRenderer(tableCellRenderer);
		}
		propPanel.getTableModel().addTableModelListener(
				new TableModelListener() {

					public void tableChanged(TableModelEvent e) {
						// On each table change the renderer gets its compare maps. With two or
						// more history entries it uses the initState and postState of the
						// second-to-last entry; for example, a history of 5 gives element 3.
						// Otherwise it compares the oldParams snapshot with the table's current
						// values.
						int execlen = parent.getWalkThruInfo()
								.getNodeExecHistory().size();
						if (execlen >= 2) {
							WalkThruNodeExecInfo nei = parent
									.getWalkThruInfo().getNodeExecHistory()
									.elementAt(execlen - 2);
							tableCellRenderer.setOldParams(nei.initState);
							tableCellRenderer.setNewParams(nei.postState);
						} else {
							tableCellRenderer.setOldParams(oldParams);
							tableCellRenderer.setNewParams(propPanel
									.getTableModel().getParameters()
									.getAllKeyValuePairs());
						}
					}
				});

		pnlProps.add(propPanel, BorderLayout.CENTER);

		getContentPane().add(pnlProps, BorderLayout.CENTER);

		JPanel okPanel = new JPanel(new BorderLayout());
		btnClose.setText(ModuleLegacy.resources.get("common.close.b"));
		btnClose.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Saving first lets the parent panel keep the model and the dialog reference after
				// the window is hidden.
				save();
				close();
			}
		});
		okPanel.add(btnClose, BorderLayout.CENTER);
		getContentPane().add(okPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		SwingMisc.repaintContainer(this);
		getContentPane().setFocusable(true);
	}

	public WalkThruPanel getParent() {
		return parent;
	}

	public void setParent(WalkThruPanel parent) {
		this.parent = parent;
	}

	/**
	 * Hands the current model and the shared instance to the parent panel.
	 */
	private void save() {
		parent.setPModel(pm);
		parent.setWwd(WW_DIALOG);
	}

	/**
	 * Conduct actions when this component needs to be disposed of.
	 */
	public void dispose() {
		// Only hides the window; the full teardown is in disposeDialog.
		close();
	}

	/**
	 * Clears the shared instance and the parent's references, so the next showPropertyDlg builds a
	 * new dialog.
	 */
	public void disposeDialog() {
		save();
		WW_DIALOG = null;
		pm = null;
		propPanel = null;
		parent.setPModel(null);
		parent.setWwd(null);
		removeAll();
		super.dispose();

	}

	/**
	 * <p>close.</p>
	 */
	public void close() {
		WW_DIALOG.setVisible(false);
	}

	private static void setPropWindowItemEnable() {
		// The menu item for this window is enabled only while a test case editor is showing.
		if (TestCaseEditor.getShowingInstance() == null) {
			GuiMenuBar.setEnablePropWindowItem(false);
		} else
			GuiMenuBar.setEnablePropWindowItem(true);
	}

	/**
	 * Takes the text of the table cell under the click and adds it as a key to the watch list.
	 */
	public static class SelectPropertyToWatchAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private JTableWindowItemSource textSource;
		/**
		 * Static, so every instance of this action shares the most recently chosen text.
		 */
		private static String selectedLeftText;

		/**
		 * <p>
		 * Constructor for SelectPropertyToWatchAction.
		 * </p>
		 * 
		 * @param textSource
		 *            a
		 *            {@link com.obvelor.lisa.editor.WatchWindowDialog.JTableWindowItemSource}
		 *            object.
		 */
		public SelectPropertyToWatchAction(JTableWindowItemSource textSource) {
			super(
					ModuleCore.resources.get(
							"autogen.editor.WatchWindowDialog.SelectPropertyToWatchAction.str.0"));
			this.textSource = textSource;
		}

		/** {@inheritDoc} */
		public void actionPerformed(ActionEvent actionEvent) {
			selectedLeftText = textSource.getText();
			WatchWindowDialog.addToWatchList(selectedLeftText,
					(WalkThruPropStateTable) textSource.getTable());
		}

		/**
		 * <p>
		 * Getter for the field <code>selectedLeftText</code>.
		 * </p>
		 * 
		 * @return a {@link java.lang.String} object.
		 */
		public static String getSelectedLeftText() {
			return selectedLeftText;
		}

		/**
		 * <p>
		 * Setter for the field <code>selectedLeftText</code>.
		 * </p>
		 * 
		 * @param selectedLeftText
		 *            a {@link java.lang.String} object.
		 */
		public static void setSelectedLeftText(String selectedLeftText) {
			SelectPropertyToWatchAction.selectedLeftText = selectedLeftText;
		}

		/**
		 * <p>
		 * getTruncatedText.
		 * </p>
		 * 
		 * @return a {@link java.lang.String} object.
		 */
		public static String getTruncatedText() {
			// Text longer than 17 characters keeps its first 18 characters plus "...": a
			// 20-character key becomes 21 characters, and a 17-character key is returned
			// unchanged.
			String title = selectedLeftText;
			if (selectedLeftText != null && selectedLeftText.length() > 17) {
				title = title.substring(0, 18) + "...";
			}

			return title;
		}
	}

	/**
	 * <p>
	 * JTableWindowItemSource class.
	 * </p>
	 * 
	 */
	public static class JTableWindowItemSource {
		private JTable table;
		private java.awt.Point clickedPoint;

		/**
		 * <p>
		 * Constructor for JTableWindowItemSource.
		 * </p>
		 * 
		 * @param table
		 *            a {@link javax.swing.JTable} object.
		 * @param clickedPoint
		 *            a {@link java.awt.Point} object.
		 */
		public JTableWindowItemSource(JTable table, Point clickedPoint) {
			this.table = table;
			this.clickedPoint = clickedPoint;
		}

		/**
		 * <p>
		 * getText.
		 * </p>
		 * 
		 * @return a {@link java.lang.String} object.
		 */
		public String getText() {
			// Resolves the stored click point to a cell and returns that cell's value as text, or
			// "" when the value is null.
			int rowIndex = table.rowAtPoint(clickedPoint);
			int columnIndex = table.columnAtPoint(clickedPoint);
			Object value = table.getValueAt(rowIndex, columnIndex);
			return value != null ? value.toString() : "";
		}

		/**
		 * <p>
		 * Getter for the field <code>table</code>.
		 * </p>
		 * 
		 * @return a {@link javax.swing.JTable} object.
		 */
		public JTable getTable() {
			return table;
		}

		/**
		 * <p>
		 * Setter for the field <code>table</code>.
		 * </p>
		 * 
		 * @param table
		 *            a {@link javax.swing.JTable} object.
		 */
		public void setTable(JTable table) {
			this.table = table;
		}

	}

}
