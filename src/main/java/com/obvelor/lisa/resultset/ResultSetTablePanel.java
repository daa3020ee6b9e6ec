/*
 * Lays out a banded table over a ResultSetTableModel inside a scroll pane, with an optional title
 * strip above it. The constructors only store settings; render builds the table or rebinds it to
 * the model, then installs a fresh ActionManager and, if asked, a popout cell viewer. The editable
 * flag is read only inside render, so setEditable must come before render to affect the popout.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.dynexec.TableButtonBar;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays a ResultSetCache in a table.
 * 
 */
public class ResultSetTablePanel extends JPanel {

	/** log */
	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.resultset.ResultSetTablePanel");

	private JScrollPane scrollPane;
	private ITKOJTable table;
	private ResultSetTableModel model;
	private String title;
	private BrandedTableHandler bth;
	private boolean showButtonBar;
	private TableButtonBar buttons;
	private boolean editable = false;
	private ActionManager am;

	private AbstractAction addAction;
	private AbstractAction delAction;
	private AbstractAction upAction;
	private AbstractAction downAction;

	/**
	 * ctor
	 */
	public ResultSetTablePanel(BrandedTableHandler bth, ResultSetTableModel model, boolean autoRender,
			String title) {
		this.bth = bth;
		this.model = model;
		this.title = title;
		// This constructor derives showButtonBar from whether a handler was given. The other
		// constructor takes the flag directly and leaves bth null.
		showButtonBar = bth != null;
		if (autoRender) {
			render(true);
		}
	}

	/**
	 * ctor
	 */
	public ResultSetTablePanel(ResultSetTableModel model, boolean autoRender,
			String title, boolean showButtonBar) {
		this.model = model;
		this.title = title;
		this.showButtonBar = showButtonBar;
		if (autoRender) {
			render(true);
		}
	}

	/**
	 * Indicates whether or not table is editable
	 *
	 * @return a <code>boolean</code> value
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Sets whether or not the table is editable.
	 *
	 * @param editable
	 *            a <code>boolean</code> value
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Returns a reference to the table
	 */
	public JTable getTable() {
		return table;
	}

	/**
	 * Creates the action manager and, if requested, registers the popout text
	 * view action.
	 */
	private void registerActions(boolean doDefault) {
		// A new ActionManager is made on every call, so calling render again replaces the manager
		// returned by getActionManager.
		am = new ActionManager(table, true);
		if (!doDefault)
			return;

		// The platform menu shortcut key plus Shift; the two masks are separate bits, so adding
		// them combines them.
		int mods = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()
				+ InputEvent.SHIFT_MASK;
		String tit = ModuleLegacy.resources.get("lisa.branded.popout.edit",
				new String[0]);
		// The popout's title switches between the edit and view resources to match the editable
		// flag.
		if (!editable)
			tit = ModuleLegacy.resources.get("lisa.branded.popout.view",
					new String[0]);
		Action extendedViewAction = PopoutTextView
				.makePopoutTextViewerJTableAction(am, LisaFrame.getMe(), tit,
						table, editable, LisaPrefs.getLisaPrefsObj(), true, 80);
		am.registerAction(true, extendedViewAction, KeyStroke.getKeyStroke(
				KeyEvent.VK_L, mods));
	}

	/**
	 * Get the Value of actionManager.
	 *
	 * @return Value of actionManager.
	 */
	public ActionManager getActionManager() {
		return am;
	}

	/**
	 * Put everything together
	 */
	public void render(boolean doBuiltinActions) {
		// The first call creates the table, with an empty BandedTable if there is no model. Later
		// calls keep the same table and only rebind it to the current model.
		if (table == null) {
			if (model == null) {
				table = new BandedTable();
			} else {
				table = new BandedTable(model);
			}
		} else {
			table.setModel(model);
		}

		table.setCellSelectionEnabled(true);
		registerActions(doBuiltinActions);

		// The scroll pane is created once and keeps wrapping the same table object.
		if (scrollPane == null) {
			scrollPane = new JScrollPane(table,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		}
		setLayout(new BorderLayout());
		// A title strip appears only for a non-empty title.
		if (title != null && title.length() > 0) {
			JPanel tp = ClientUtils.getTitlePanel(title);
			add(tp, "North");
		}
		add(scrollPane, "Center");
	}
}
