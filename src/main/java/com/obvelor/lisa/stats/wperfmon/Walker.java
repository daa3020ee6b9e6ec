/*
 * Lets the user browse one performance category at a time on the machine chosen in SetupPanel and
 * gather counters into a list. The constructor copies the connection fields and category names
 * from the SetupPanel, builds the UI and loads counters for the first category. Choosing a
 * category calls updateCounters, which gets a CounterTreeModel from a static cache or from
 * WPerfmon. Selecting a tree node shows its description. Double-clicking or the add button calls
 * addCounter, which appends CounterInfo objects to selected, the list that CounterInfoTM also
 * displays. doDialog returns that list on OK and null otherwise.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTree;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.win32.wperfmon.CounterInfo;
import com.obvelor.util.win32.wperfmon.CounterTreeModel;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class Walker extends JPanel {

	/**
	 * Returns the walker's own selected list, the same object the table model uses, not a copy.
	 */
	public static List doDialog(Component owner, SetupPanel sp) {
		JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle(PerfmonIntegration.title);

		final Walker walker = new Walker(sp);
		OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout(0,0));
		p.add(walker, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);

		final ObjectHolder holder = new ObjectHolder();
		holder.setO(Boolean.FALSE);
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				List l = walker.getSelected();
				// An empty selection needs a yes answer to close with OK; a no keeps the dialog
				// open.
				if (l.size() == 0) {
					if (! LisaGuiPanel.askYesNo(dlg, PerfmonIntegration.title, ModuleLegacy.resources.get("autogen.stats.jmx.Walker.str.1")))
						return;
				}
				holder.setO(Boolean.TRUE);
				dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				holder.setO(Boolean.FALSE);
				dlg.dispose();
			}
		});

		dlg.setSize(640, 480);
		SwingMisc.showDialogBox(dlg, true);
		Boolean ok = (Boolean) holder.getO();
		if (ok.booleanValue()) {
			return walker.getSelected();
		}
		return null;
	}

	// instance vars from panel setup
	private String machineName;
	private String userName;
	private String password;
	private String domain;
	/**
	 * Order follows the key set iteration of the map returned by getPerformanceCategories.
	 */
	private String[] categories;

	private JComboBox categoryCB;

	private JTree tree;
	private CounterTreeModel treeModel;

	private JTextPane descPane;
	/**
	 * Shared with CounterInfoTM; after addCounter changes it, model.refresh updates the table.
	 */
	private List selected=new ArrayList(); // CounterInfo

	private CounterInfoTM model;
	private BrandedTable selectTable;
	private JSplitPane whole;
	private JSplitPane rhs;
	
	/**
	 * Static, so cached models survive across dialogs and Walker instances; a hit skips the
	 * WPerfmon call entirely.
	 */
	private static Map modelCache=new HashMap(); // string machine+catname -> CounterTreeModel
	
	public Walker(SetupPanel sp) {
		machineName = sp.getMachineName();
		userName = sp.getUserName();
		password = sp.getPassword();
		domain = sp.getDomain();
		categories = (String[]) sp.getPerformanceCategories().keySet().toArray(new String[0]);
		setup();
		// JComboBox built from an array already selects its first item, so setSelectedIndex(0)
		// fires no SELECTED event; the explicit updateCounters call loads the first category. With
		// no categories the tree gets no model, treeModel stays null, and addCounter and
		// handleSelect return early.
		if (categories.length > 0) {
			categoryCB.setSelectedIndex(0);
			updateCounters();
		}
	}

	public List getSelected() {
		return selected;
	}


	private void setup() {
		JPanel top = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		Borders.createOuterBox();
		top.add(new JLabel(ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.0")));
		categoryCB = new JComboBox(categories);
		categoryCB.setEditable(false);
		categoryCB.addItemListener( new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A change fires both a DESELECTED and a SELECTED event; acting on SELECTED only
				// avoids fetching twice.
				if (e.getStateChange() != ItemEvent.SELECTED)
					return;
				updateCounters();
			}
		});
		top.add(categoryCB);

		JPanel lhs = new JPanel(new BorderLayout());
		tree = new ITKOTree();
		tree.addTreeSelectionListener( new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				handleSelect(e.getPath());
			}
		});
		tree.addMouseListener( new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && ! e.isPopupTrigger()) {
					addCounter();
				}
			}
		});
		JScrollPane treeScroll = new JScrollPane(tree);
		lhs.add(treeScroll, BorderLayout.CENTER);
		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		JButton go = ButtonManager.makeIconButton(ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.1"), ModuleLegacy.resources.getIcon("icon.plus-light"), ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.2"));
		go.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addCounter();
			}
		});
		buttons.add(go);
		lhs.add(buttons, BorderLayout.SOUTH);

		rhs = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		descPane = new JTextPane();
		JScrollPane descScroll = new JScrollPane(descPane);
		descScroll.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.3")));
		rhs.add(descScroll);

		model = new CounterInfoTM(selected);
		selectTable = new BrandedTable(model, model, true, ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.4"));
		selectTable.getButtonPanel().setAddTT(ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.5"));
		// Counters are added only from the tree, so the table's own add action is disabled.
		selectTable.getAddAction().setEnabled(false);
		rhs.add(selectTable);
		rhs.setDividerLocation(100);

		whole = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		whole.setBorder(Borders.createGroupBox(null));
		whole.add(lhs);
		whole.add(rhs);

		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(whole, BorderLayout.CENTER);

		// Proportional divider locations only take effect once the split panes have a size, so
		// they are applied on first display.
		OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
			public void eventReceipt(Object cookie) {
				whole.setDividerLocation(0.5);
				rhs.setDividerLocation(0.5);
			}
		});
	}

	private void updateCounters() {
		final String cat = (String) categoryCB.getSelectedItem();
		// For machine "srv1" and category "Processor" the key is "srv1:Processor".
		final String cacheKey = machineName + ":"+cat;
		CounterTreeModel m = (CounterTreeModel)modelCache.get(cacheKey);
		// if we have a cache entry, use it!
		if (m != null) {
			treeModel=m;
			tree.setModel(treeModel);
			return;
		}
		try {
			// On success the tree gets the new model, the model is cached and every row is
			// expanded. A cancel leaves the previous tree model and treeModel in place. Other
			// errors show a message with the exception text and also leave them unchanged.
			LisaGuiPanel.doProcessingDialog(PerfmonIntegration.title, this, ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.1" ), new ProcessingCallback() {
				public void doCallback(Object cookie) throws Throwable {
					WPerfmon wp = new WPerfmon();
					treeModel = wp.getCountersAsModel(machineName, userName, password, domain, cat);
					tree.setModel(treeModel);
					modelCache.put(cacheKey, treeModel);
					expandAllRows();
				}
			});
		}
		catch (ProcessingDialogCancelledException can) {
			// ignore
		}
		catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this, PerfmonIntegration.title, ModuleLegacy.resources.get("autogen.stats.wperfmon.Walker.str.6", new String[]{ tw.getMessage()} ), tw);
		}
	}
	
	private void expandAllRows() {
		// getRowCount grows as rows expand, so the loop also reaches children revealed by earlier
		// expansions and opens the whole tree.
		for (int i=0;i<tree.getRowCount();i++)
			tree.expandRow(i);
	}

	/**
	 * Converts each selected tree path with makeCounterInfoFrom and adds it unless selected
	 * already contains an equal CounterInfo. A path that yields no CounterInfo ends the method at
	 * that point, before model.refresh runs.
	 */
	private void addCounter() {
		if (treeModel == null)
			return;
		// addCounters from tree based on selected nodes/leaves
		TreePath[] paths = tree.getSelectionPaths();
		if (paths == null)
			return;  // nothing selected
		for (int i=0;i<paths.length;i++) {
			CounterInfo ci = treeModel.makeCounterInfoFrom(paths[i]);
			if (ci==null)
				return;  // no good paths selected
			if (! selected.contains(ci))
				selected.add(ci);
		}
		model.refresh();
	}

	private void handleSelect( TreePath path) {
		if (treeModel == null)
			return;
		// The description for the clicked path is passed through StrUtil.safeString before it
		// replaces the text pane's contents.
		String s = StrUtil.safeString(treeModel.getDescriptionForPath(path));
		descPane.setText(s);
	}
}
