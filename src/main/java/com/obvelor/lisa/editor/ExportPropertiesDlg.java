/*
 * Shows a modal checklist of property keys, sorted by name, and copies the ticked ones into the
 * test's execution state or onto steps as responses. The constructor stores the property map, test
 * case and owner, then setup builds the list, the check-all toggle and the export and close
 * buttons. Each row is a CheckableItem that keeps its own tick and is drawn by one shared checkbox
 * renderer. When doExport runs, getSelectedProperties and saveSelectedProperties read those ticks
 * back. doExport asks the user how to export, and either of the two handled answers disposes the
 * dialog.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportPropertiesDlg extends JDialog {
    
    protected static Log cat = LogFactory.getLog(ExportPropertiesDlg.class);

    private Map newPropValues;
    private Frame owner;
    private JList lstProps;
    private TestCaseInfo tc;
    
    /**
     * Builds the dialog and hands it to SwingMisc to show; the map passed in is held by reference,
     * and its values are what gets exported.
     */
    public static void showExportPropertyDlg(Map properties,TestCaseInfo tc, Frame owner) {
        SwingMisc.showDialogBox(owner, (new ExportPropertiesDlg(properties,tc,owner)),true);
    }
    
	private ExportPropertiesDlg(Map properties,TestCaseInfo tc, Frame owner) {
		super(owner,ModuleLegacy.resources.get("itr.prop-export.title"));
		this.owner=owner;
		this.tc=tc;
		newPropValues=properties;
		setup();
	}
	
	private void setup() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(ModuleCore.resources.get("autogen.editor.ExportPropertiesDlg.str.0")), BorderLayout.NORTH);
		
        // Keys are copied and sorted so the rows appear in natural string order rather than in the
        // map's own order.
        List propKeys = new ArrayList(newPropValues.keySet());
        java.util.Collections.sort(propKeys);
		lstProps=new JList(createData(propKeys.toArray()));
		lstProps.setCellRenderer(new MyListCellRenderer());
		// A click on a row flips that item's tick and repaints only that cell; the renderer reads
		// the tick from the item, not from the list selection, so the repaint is what makes the
		// change visible.
		lstProps.addMouseListener(new MouseAdapter() {
			// el "handler" que tendrá el CheckBox de la lista
			// para poder seleccionar
			public void mouseClicked(MouseEvent e) {
				int index = lstProps.locationToIndex(e.getPoint());
				CheckableItem item = (CheckableItem) lstProps.getModel().getElementAt(index);
				item.setSelected(!item.isSelected());
				Rectangle rect = lstProps.getCellBounds(index, index);
				lstProps.repaint(rect);
			}
		});
		
		panel.add(new JScrollPane(lstProps), BorderLayout.CENTER);
		
		final String unchk=ModuleCore.resources.get("autogen.editor.ExportPropertiesDlg.str.1");
		final String chk=ModuleCore.resources.get("autogen.editor.ExportPropertiesDlg.str.2");
		JPanel pnlBtn=new JPanel(new FlowLayout(FlowLayout.CENTER));
		// The button label doubles as its state: while it reads chk a press ticks every row, while
		// it reads unchk a press clears every row, and the label then swaps. For example, the
		// first press ticks all rows and relabels the button unchk.
		final JButton btnCheckAll=new JButton(chk);//check all
		pnlBtn.add(btnCheckAll);
		panel.add(pnlBtn, BorderLayout.SOUTH);
		btnCheckAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i = 0; i < lstProps.getModel().getSize(); i++) {
					CheckableItem item = (CheckableItem) lstProps.getModel().getElementAt(i);
					item.setSelected(!btnCheckAll.getText().equals(unchk));
					Rectangle rect = lstProps.getCellBounds(i, i);
					lstProps.repaint(rect);
				}
				btnCheckAll.setText(btnCheckAll.getText().equals(unchk)?chk:unchk);
			}
        });
		
		final OkCancelPanel okcp = new OkCancelPanel();
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(okcp, BorderLayout.SOUTH);
		// The OK button is relabelled as the export action and runs doExport; Cancel is relabelled
		// as close and only disposes.
		okcp.getOk().setText(ModuleLegacy.resources.get("itr.prop-export"));
		okcp.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	doExport();
            }
        });
		okcp.getCancel().setText(ModuleLegacy.resources.get("common.close.b"));
		okcp.getCancel().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){dispose();}
		});
	}
	
	private void doExport() {
		int userOption = LisaGuiPanel.askYesNoClose(owner,ModuleLegacy.resources.get("itr.prop-export.title"), ModuleLegacy.resources.get("itr.prop-export.warn"));
		// Answer 0 first writes every ticked key into the execution state. Then, for each step
		// whose response key lisa.<step name>.rsp is ticked, it also sets that value as the step's
		// response, so such keys end up in both places.
		if (userOption == 0) {
			saveSelectedProperties();
			List selectedProps=getSelectedProperties();
			List nodes = tc.getNodes();
			for (int i = 0; i < nodes.size(); i++) {
				TestNodeInfo tni = (TestNodeInfo)nodes.get(i);
				String stepRespPropKey= "lisa." + tni.getName() + ".rsp";
				if (selectedProps.contains(stepRespPropKey)) {
					tni.setRet(newPropValues.get(stepRespPropKey));
					cat.info(stepRespPropKey + " property exported and added as step response");
				}
			}
			dispose();
		} else
			if (userOption == 1) {
				List selectedProps=getSelectedProperties();
				for (Object aSelectedProps : selectedProps) {
					String propKey = (String)aSelectedProps;
					if (propKey.indexOf("lisa.")!=-1 && propKey.indexOf(".rsp")!=-1) {
						// The step name is the text between lisa. and .rsp, so lisa.Login.rsp
						// yields Login.
						String stepName=propKey.substring(propKey.indexOf("lisa.")+"lisa.".length(),propKey.indexOf(".rsp"));
						TestNodeInfo tni = tc.findNode(stepName);
						if (tni==null) {
							tc.getTestExec().setStateValue(propKey, newPropValues.get(propKey));
							cat.info(propKey + " property exported");
						}
					} else {
						tc.getTestExec().setStateValue(propKey, newPropValues.get(propKey));
						cat.info(propKey + " property exported");
					}
				}
				dispose();
	}
	}
	
	/**
	 * Writes each ticked key, with its value from the property map, into the test's execution
	 * state and logs it.
	 */
	private void saveSelectedProperties() {
		for (int i = 0; i < lstProps.getModel().getSize(); i++) {
			CheckableItem item = (CheckableItem) lstProps.getModel().getElementAt(i);
			if (item.isSelected) {
				String propKey=item.str;
				tc.getTestExec().setStateValue(propKey, newPropValues.get(propKey));
				cat.info(propKey + " property exported");
			}
		}
	}
	
	/**
	 * Returns the ticked keys in list order, which is the sorted key order, or an empty list if
	 * nothing is ticked.
	 */
	private List getSelectedProperties() {
		List selProps=new ArrayList();
		for (int i = 0; i < lstProps.getModel().getSize(); i++) {
			CheckableItem item = (CheckableItem) lstProps.getModel().getElementAt(i);
			if (item.isSelected) {
				selProps.add(item.str);
			}
		}
		return selProps;
	}
    //el Renderer para el Checkbox dentro de la lista
	final class MyListCellRenderer extends JCheckBox implements ListCellRenderer {
		/**
		 * One JCheckBox instance paints every row; it is made opaque so its background fills the
		 * cell.
		 */
		public MyListCellRenderer() {
			setOpaque(true);
		}
		/**
		 * Sets the text and tick from the CheckableItem for this row; the list's selection and
		 * focus flags are not used, and every value must be a CheckableItem.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			setText(value.toString());
			setSelected(((CheckableItem) value).isSelected());
			return this;
		}
	}

	/**
	 * Removes all child components before the normal dispose.
	 */
	public void dispose() {
		removeAll();
		super.dispose();
	}
	
	/**
	 * Wraps each key's string form in an unticked CheckableItem, keeping the input order; an empty
	 * array gives an empty list.
	 */
	private CheckableItem[] createData(Object[] strs) {
		int n = strs.length;
		CheckableItem[] items = new CheckableItem[n];
		for (int i = 0; i < n; i++)
			items[i] = new CheckableItem(strs[i].toString());
		return items;
	}
	
	/**
	 * Row model holding the key text, which toString shows, and a tick flag that starts false and
	 * is read directly by the dialog's export methods.
	 */
	class CheckableItem {
		private String str;
		private boolean isSelected;
		public CheckableItem(String str) {
			this.str = str;
			isSelected = false;
		}
		public void setSelected(boolean selected) {
			isSelected = selected;
		}
		public boolean isSelected() {
			return isSelected;
		}
		public String toString() {
			return str;
		}
	}
}
