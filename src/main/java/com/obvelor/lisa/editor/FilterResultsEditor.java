/*
 * Shows a filter result below a title label, picking the view by the runtime type of the value
 * passed to displayFilterResults. A String goes to a read-only XML-mode text editor, and a Map
 * goes to a two-column key/value table. Each call empties the shared resultHold panel, puts the
 * new view in its center and repaints it, so only the latest result is visible.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class displays filter result data.
 *
 */
public class FilterResultsEditor extends CustomEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.FilterResultsEditor";
	protected static Log cat = LogFactory.getLog(CLASS);
	/**
	 * Holds whichever result view is current; every display path empties it before adding, so it
	 * never keeps more than one child.
	 */
	private JPanel resultHold = new JPanel(new BorderLayout(0,0));

	public FilterResultsEditor () {
		//set up the panel
		setup();
	}
	
	/**
	 * Title label on top, result area filling the rest.
	 */
	private void setup() {
		setLayout(new BorderLayout(0,0));
		add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.editor.FilterResultsEditor.str.0")), BorderLayout.NORTH); //$NON-NLS-1$
		add(resultHold, BorderLayout.CENTER);		
	}

	public void display() {
	}

	public String isEditorValid() {
		return null;
	}

	public void save() {
	}
	
	/**
	 * Display filter type specific results
	 */
	@SuppressWarnings("unchecked")
	public void displayFilterResults(Object o) {
		// Null and any type other than String or Map are ignored, leaving the previous result on
		// screen.
		if (null != o) {
			if (o instanceof String) {
				displayTEXT((String)o);
			} else if (o instanceof Map) {
				// The cast is unchecked, so keys and values are assumed to be Strings.
				displayProperties((Map<String, String>)o);
			}
		}	
	}
	
	/**
	 * Display TEXT type filter results.
	 * 
	 */
	private void displayTEXT(String result) {
		NetBeansEditorPanel sp = new NetBeansEditorPanel(EditorType.XML);
		sp.setEditable(false);
		sp.setText(result);
		// A fresh editor panel is built on each call and swapped in; removing first stops the old
		// view from staying behind it.
		resultHold.removeAll();
		resultHold.add(sp, BorderLayout.CENTER);	
		// Repaint is needed because the children change after the panel may already be laid out
		// and shown.
		SwingMisc.repaintContainer(resultHold);
		
	}	
	
	/**
	 * Display PROPERTIES type filter results.
	 * 
	 */
	private void displayProperties(Map<String, String> data) {
		// A null map changes nothing; an empty map replaces any old table with an empty scroll
		// pane.
		if (data != null)  {
			resultHold.removeAll();			
			if (data.size() > 0) {
				ITKOJTable propTable = new ITKOJTable(showPropertyResults(data));
				NonHTMLTableCellRenderer.installInTable(propTable);
				StripedTableCellRenderer.installInTable(propTable);
				//wrap with pop-up editor				
				PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(), ModuleLegacy.resources.get("gui.vpwdlg.expand.title"), propTable, true, false, LisaPrefs.getLisaPrefsObj(), false, 80);
				JScrollPane jsp = new JScrollPane(propTable);
				resultHold.add(jsp, BorderLayout.CENTER);
			} else {
				JScrollPane jsp = new JScrollPane();
				resultHold.add(jsp, BorderLayout.CENTER);
			}
			
			SwingMisc.repaintContainer(resultHold);
		}
		
	}	
	
	@NonNls
	public static void main(String[] args) {
		// Standalone harness; it shows only the title and an empty result area, since nothing is
		// passed to displayFilterResults.
		JFrame f = new JFrame("Filter Result Editor");
		FilterResultsEditor fs = new FilterResultsEditor();
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(fs, BorderLayout.CENTER);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setSize(500,700);
		f.setVisible(true);
	}	 	

	/**
	 * Show property results
	 */
	private TableModel showPropertyResults(Map<String, String> map) {
		String columNames[] = {ModuleCore.resources.get("autogen.editor.FilterResultsEditor.str.1"), ModuleCore.resources.get("autogen.editor.FilterResultsEditor.str.2")};


		Set<String> keys = map.keySet();
		// One row per key and two columns; for {a=1, b=2} this gives rows [a, 1] and [b, 2] in the
		// key set's iteration order, with i counting the rows filled.
		Object[][] data = new Object[keys.size()][columNames.length];
		int i = 0;
		
		for(String key : keys) {
			data[i][0] = key;
			data[i][1] = map.get(key);
			i++;
		}
		return new SortedTableModel(new DefaultTableModel(data, columNames));
	}	
	
}
