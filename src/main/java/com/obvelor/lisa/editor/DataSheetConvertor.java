/*
 * Turns a data sheet dataset of the test case being edited into a comma-delimited CSV file, then
 * replaces it with a data file dataset that points at that file. The static dialog method wraps
 * the panel in a modal dialog; the constructor runs setup, which calls getBodyPanel to build a
 * sheet-name combo (or one fixed entry) plus a file-name field with a browse button. OK calls
 * save, which checks the path through isEditorValid and then runs convertDataSheet. That writes
 * the CSV, swaps the controllers in both the test case and its owning node, and refreshes the
 * model editor. The dataSheets map, filled by getAllDataSheets, links combo names back to their
 * controllers.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DataFile;
import com.obvelor.lisa.test.DataSheet;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLTableModel;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DataSheetConvertor extends JPanel {

	/**
	 * Shows JDialog window with the DataSheetConvertor component
	 * 
	 * @param parent
	 *            JDialog's parent window
	 */
	public static void showDataSheetConvertorDialog(Component parent) {
		// Passing null puts the panel in pick-any-sheet mode, listing every data sheet of the test
		// case.
		showDataSheetConvertorDialog(parent, null);
	}

	/**
	 * Shows JDialog window with the DataSheetConvertor component
	 * 
	 * @param parent
	 *            JDialog's parent window
	 * @param ds
	 *            data sheet to convert
	 */
	public static void showDataSheetConvertorDialog(Component parent,
			DataSetController ds) {

		// If the model editor's tray refuses to close, no dialog is shown at all.
		if (!TestCaseEditor.getShowingInstance().getModelEditor().closeTray()) {
			return;
		}

		final JDialog dlg = ITKODialog.makeDialog(parent);

		final DataSheetConvertor convertor = new DataSheetConvertor(ds);

		dlg.setTitle(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.0"));
		Container contentPane = dlg.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(convertor, BorderLayout.CENTER);

		ActionListener okAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog stays open when save returns false, so the user can change the file
				// name after an error or a declined overwrite.
				if (convertor.save()) {
					dlg.dispose();
				}
			}
		};

		OkCancelPanel okcp = new OkCancelPanel();
		okcp.getOk().setText(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.1"));
		okcp.getOk().addActionListener(okAction);
		// getAllDataSheets clears and refills the dataSheets map that the constructor already
		// filled. With no sheets, OK is disabled because the body shows only a message.
		if (ds == null) {
			String[] allSheets = convertor.getAllDataSheets();
			if (allSheets == null || allSheets.length == 0) {
				okcp.getOk().setEnabled(false);
			}
		}
		okcp.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		contentPane.add(okcp, BorderLayout.SOUTH);

		ITKODialog.assignEnterEscButtons(contentPane, okcp.getOk(), okcp
				.getCancel());

		// With the dialog modal, setVisible blocks until one of the buttons disposes the dialog.
		dlg.setModal(true);

		dlg.pack();
		dlg.setLocationRelativeTo(parent);

		dlg.setVisible(true);
		dlg.setResizable(false);
	}

	/**
	 * Shared title for the browse dialog, error boxes and the overwrite question.
	 */
	private static final String title = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.2");

	private TestCaseEditor tce;

	private TestCaseInfo tc;

	/**
	 * Maps sheet name to its DataSetController, holding only DataSheet types. Two sheets with the
	 * same name keep only the last one put, and combo order follows the HashMap key order.
	 */
	private Map dataSheets = new HashMap();

	private Component titleLB;

	private JLabel message;

	private JComboBox dataSheetsCB;

	private JTextField fileNameTF;

	/**
	 * Null means the user chooses from all sheets; otherwise only this controller is converted.
	 */
	private DataSetController inputDSController;

	public DataSheetConvertor(DataSetController ds) {

		inputDSController = ds;

		tce = TestCaseEditor.getShowingInstance();

		titleLB = ClientUtils.makeTitleLabel(ModuleLegacy.resources.get(
				"editor.wiz.ds.title", new String[0]));

		String msg = null;
		if (inputDSController == null)
			msg = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.3", new String[0]);
		else
			msg = ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.4", new String[0]);

		message = new JLabel(msg);

		// tc must be set before setup, because getBodyPanel reads tc.getTestExec().
		tc = tce.getTestCaseInfo();

		setup();
	}

	/**
	 * Build GUI on the initialization
	 */
	public void setup() {
		this.setLayout(new BorderLayout());
		JPanel holder = new JPanel(new BorderLayout(0, 0));
		holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		holder.add(message, BorderLayout.CENTER);
		add(holder, BorderLayout.NORTH);
		Component center = getBodyPanel();
		if (center != null) {
			add(center, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	/**
	 * Returns GUI body for this convertor
	 * 
	 * @return GUI body
	 */
	public Component getBodyPanel() {
		final TestExec testExec = tc.getTestExec();

		String[] allSheets = null;

		if (inputDSController == null) {

			allSheets = getAllDataSheets();
			// On this path dataSheetsCB and fileNameTF stay null. save's empty-map check stops
			// before isEditorValid would read the field.
			if (allSheets == null || allSheets.length == 0) {
				return new DocoPanel(
						null,
						ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.5"));
			}
		} else {
			// The combo shows just this one name, and save ignores the selection in this mode.
			allSheets = new String[] { inputDSController.getName() };
		}

		dataSheetsCB = new JComboBox(allSheets);

		fileNameTF = new JTextField(40);
		final JButton dotdotdot = new JButton("...");
		dotdotdot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The browser starts from the field text after testExec.parseInState, and a chosen
				// path replaces the field text.
				String s = BrowseForStreamButton.doBrowserDialog(
						1, false, title,
						testExec.parseInState(fileNameTF.getText()),
						SimpleFileFilter.allFilesFilter, dotdotdot);
				if (s != null) {
					fileNameTF.setText(s);
				}
			}
		});

		GridPanel gp = new GridPanel();
		gp.add(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.6"), dataSheetsCB);
		gp.add(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.7"), fileNameTF, dotdotdot);
		return gp.getPanel();
	}

	/**
	 * Converts the chosen data sheet into a data file
	 * 
	 * @return true if successfully converted
	 */
	public boolean save() {
		// Covers the no-sheets case, where the input widgets were never built.
		if (inputDSController == null && dataSheets.size() == 0) {
			return false;
		}
		if (!isEditorValid()) {
			return false;
		}
		try {
			DataSetController ds = null;
			if (inputDSController == null) {
				// The selected combo item is a name, resolved back to its controller through the
				// map.
				ds = (DataSetController) dataSheets.get(dataSheetsCB
						.getSelectedItem());
			} else {
				ds = inputDSController;
			}
			convertDataSheet(ds);
			return true;
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.8",
					new String[] { ex.getMessage() }), ex);
			return false;
		}
	}

	/**
	 * Converts selected data sheet into a file
	 * 
	 * @param ds
	 *            data sheet
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws LisaException
	 */
	public void convertDataSheet(DataSetController ds) throws IOException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException, LisaException {
		final TestExec testExec = tc.getTestExec();

		// find node to which these datasets belong to
		TestNodeInfo tni = ds.getTestNode();
		// The dataset's own node link may be null, so the test case's nodes are scanned for one
		// whose dataSets list holds this controller. The first match wins.
		if (tni == null) {
			Iterator iterator = tc.getNodes().iterator();
			TestNodeInfo info;
			while (iterator.hasNext()) {
				info = (TestNodeInfo) iterator.next();
				if (info.dataSets.contains(ds)) {
					tni = info;
					break;
				}
			}
		}
		if (tni == null) {
			throw new IllegalStateException(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.9"));
		}
		// save any edits made to this dataset
		ds.save();

		// write data to the file
		writeFileOfDataSheet(ds);

		// remove datasheet
		tc.dataSets.remove(ds);
		tni.dataSets.remove(ds);

		// create dataFile node
		DataSetController dataFileController = DataSetController.factory(tc,
				DataFile.class.getName());
		// A fresh DataFile controller is built through the factory. It takes the old sheet's name
		// and is pointed at the same test case and node.
		ParameterList pl = dataFileController.getParameters();
		// set dataset name and node information inside
		dataFileController.name = ds.name;
		dataFileController.setEditorTarget(tc, tni);

		// set parameter values, comma as delimiter
		pl.getParameter("delim").setValue(",");
		// The location stores the parsed path, the same one the CSV was written to, not the raw
		// field text.
		pl.getParameter("location").setValue(
				testExec.parseInState(fileNameTF.getText()));

		// add updated datasets to tc
		tc.dataSets.add(dataFileController);
		// The new controller is added to both the test case and the node, mirroring the two
		// removals above.
		tni.dataSets.add(dataFileController);
		// The graph rebuild and change notice follow the collection updates, so the editor
		// reflects the swap before the new controller is selected.
		tce.getModelEditor().rebuildGraph();
		tce.getModelEditor().dataModelChanged();
		tce.getModelEditor().selectController(dataFileController);
	}

	/**
	 * Check if parameters in valid state
	 * 
	 * @return true if all parameters are valid
	 */
	private boolean isEditorValid() {
		final TestExec testExec = tc.getTestExec();

		// An empty field, or one that parses to a directory such as an existing folder, stops the
		// save with an error.
		String fn = testExec.parseInState(fileNameTF.getText());
		File f = new File(fn);
		if (StrUtil.isEmpty(fn) || f.isDirectory()) {
			LisaGuiPanel
					.errorMsg(
							this,
							title,
							ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.10"));
			return false;
		}
		// An existing file needs confirmation. On yes, it is later opened with append false and so
		// truncated.
		if (f.exists()) {
			final boolean yep = LisaGuiPanel
					.askYesNo(
							this,
							title,
							ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.11"));
			if (!yep)
				return false;
		}

		return true;
	}

	/**
	 * Return list of all data sheets belonging to this convertor's test case
	 * 
	 * @return array of names of all datasheets
	 */
	private String[] getAllDataSheets() {
		// Cleared first so repeated calls never keep sheets that were removed from the test case.
		dataSheets.clear();
		Iterator i = tc.dataSets.iterator();
		while (i.hasNext()) {
			DataSetController dsi = (DataSetController) i.next();
			// Only datasets whose type equals the DataSheet class name exactly are listed; data
			// files and other types are skipped.
			if (dsi.getType().equals(DataSheet.class.getName())) {
				dataSheets.put(dsi.getName(), dsi);
			}
		}
		return (String[]) dataSheets.keySet().toArray(
				new String[dataSheets.size()]);
	}

	/**
	 * Writes data sheet into a file
	 * 
	 * @param ds
	 *            data sheet to write
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void writeFileOfDataSheet(DataSetController ds) throws IOException,
			ClassNotFoundException {
		final TestExec testExec = tc.getTestExec();

		// The sheet's table is held as an encoded string in the ds.table parameter and is decoded
		// back into an XMLTableModel.
		XMLTableModel tm = (XMLTableModel) StrUtil.decodeStringToObject(ds
				.getParameters().getParameterValue("ds.table"));
		FileOutputStream fos = new FileOutputStream(testExec
				.parseInState(fileNameTF.getText()), false);
		try {
			StreamHelp.writeCSVOfTableModel(fos, tm);
		} finally {
			// The stream is closed even when the CSV write throws, and the exception still reaches
			// save.
			fos.close();
		}
	}

}
