/*
 * Builds a Swing form for the multipart upload step: a companion-node dropdown, a POST parameter
 * dropdown filled from that node, a file field with a browse button, a content-type field and a
 * result view. display builds the components on first use and copies the step's settings in,
 * isEditorValid checks that each field is filled, and save writes the fields back through the
 * step's setters, which trim the location, parameter and MIME type. The try button encodes the
 * chosen file so its Base64 text can be previewed before the test runs.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.ListDropdown;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.URLTransParams;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.util.Base64;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom editor for {@link MultipartMimeNode}
 * 
 * @see CustomEditor
 */
public class MultipartMimeNodeEditor extends CustomEditor implements NodeDropdownCallback {
    
    @NonNls public static final String CLASS = "com.obvelor.lisa.utils.MultipartMimeNodeEditor";
	@SuppressWarnings("hiding") protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.MultipartMimeNodeEditor");

	private NodeListDropdown nodeDropdown;
	private MultipartMimeNodeController ni;
	private JTextField fileTF;
	private ListDropdown paramDropdown;
	private JTextField mimeTypeTF;
	private ViewResultMasterPanel rv;

	/**
	 * Builds the editor's components.
	 */
	private void setup() {
		// The controller is kept in ni and every later method reaches the step through it, so
		// setup has to run before tryLoad, isEditorValid or save.
		ni = (MultipartMimeNodeController) getController().getTestNode();
		nodeDropdown = new NodeListDropdown(true, false, false);
		nodeDropdown.setAllowEmpty(false);
		nodeDropdown.setAllowProperty(false);
		paramDropdown = new ListDropdown(null, this);
		// Choosing another companion node replaces the parameter choices with that node's POST
		// parameter names and selects the first; with an empty list no element is selected here.
		nodeDropdown.getComboBox().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				List params = getPostParams(ni.getTestCaseInfo(), nodeDropdown.getCurrentNodeName());
				paramDropdown.setList(params);
				if (params.size() > 0)
					paramDropdown.setCurrElement(params.get(0).toString());
			}
		});

		fileTF = new ITKOTextField(30);
		mimeTypeTF = new JTextField(20);

		LisaBrowseForStreamButton dotdotdot = new LisaBrowseForStreamButton(true, SimpleFileFilter.allFilesFilter, fileTF);
		dotdotdot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		JButton tryIt = new JButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.1"));
		tryIt.setContentAreaFilled(false);
		tryIt.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				tryLoad();
			}
		});
		GridPanel gp = new GridPanel();
		gp.add(ModuleLegacy.resources.get("editor.multipartmimed.nodename"), nodeDropdown);
		gp.add(ModuleLegacy.resources.get("editor.multipartmimed.paramname"), paramDropdown);
		gp.add(ModuleLegacy.resources.get("editor.multipartmimed.filename"), fileTF, dotdotdot.getComponent());
		gp.add(ModuleLegacy.resources.get("editor.multipartmimed.contenttype"), mimeTypeTF, tryIt);
		JPanel top = new JPanel(new BorderLayout(0, 0));
		top.setBorder(Borders.createGroupBox(null)); // NON-NLS
		top.add(gp.getPanel(), BorderLayout.NORTH);
		rv = new ViewResultMasterPanel(false, true);
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(rv, BorderLayout.CENTER);
	}

	protected void tryLoad() {
		// The file name may contain state properties, which are resolved against the test case's
		// TestExec before the file is opened.
		String fn = ni.getTestCaseInfo().getTestExec().parseInState(fileTF.getText());
		try {
			// On success the encoded text becomes the controller's return value so the result
			// panel can show it; any failure, such as a missing file, goes to an error dialog and
			// leaves the previous result in place.
			String s = StrUtil.safeString(MultipartMimeNode.loadFile(fn, Base64.ENCODE));
			ni.setRet(s);
			rv.setNodeInfo(ni.getTestCaseInfo(), ni);
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(MultipartMimeNodeEditor.this, MultipartMimeNode.NODE_NAME, ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.4", new String[] { ex
					.getMessage() }), ex); // NON-NLS
		}
	}

	@Override
	public void display() {
		// fileTF marks that the components exist, so setup runs only on the first display.
		if (fileTF == null)
			setup();
		MultipartMimeNode m = ni.getStep();
		nodeDropdown.setList(ni.getTestCaseInfo().getNodes());

		// The node is chosen before the parameter, so if choosing it refills the parameter list,
		// the step's saved parameter is still selected afterwards.
		nodeDropdown.setCurrentNodeName(m.getPostNode());
		nodeDropdown.getComboBox().setEnabled(true);
		nodeDropdown.setEnabled(true);

		paramDropdown.setCurrElement(m.getPostParam());
		fileTF.setText(m.getLocation());
		paramDropdown.getComboBox().setEnabled(true);
		paramDropdown.setEnabled(true);
		mimeTypeTF.setText(m.getMimeType());
		rv.setNodeInfo(ni.getTestCaseInfo(), ni);
	}

	/**
	 * Gets the list of post parameters available for a given test node.
	 * 
	 * @param nodename
	 *            the name of the node
	 * @return a List of the parameter names
	 */
	private List getPostParams(TestCaseInfo tc, String nodename) {
		// Gives an empty list when the node is not found or has no URLTRANS._PARTS attribute;
		// otherwise a fixed-size list view of the POST parameter keys in the order getKeyArray
		// returns them.
		List params = new ArrayList();
		TestNodeInfo ni = tc.findNode(nodename);
		if (ni != null) {
			URLTransParams parts = (URLTransParams) ni.getAttribute("URLTRANS._PARTS");
			if (parts != null) {
				String[] keys = parts.getPOSTParams().getKeyArray();
				params = Arrays.asList(keys);
			}
		}
		return params;
	}

	@Override
	public String isEditorValid() {
		// Checks run in form order and the message for the first empty field is returned; null
		// means every field is filled.
		if (nodeDropdown.getCurrentNodeName().length() < 1)
			return ModuleLegacy.resources.get("editor.multipartmimed.neednodeMsg");
		if (paramDropdown.getCurrElement() == null || paramDropdown.getCurrElement().length() < 1)
			return ModuleLegacy.resources.get("editor.multipartmimed.needparamMsg");
		if (fileTF.getText().length() < 1)
			return ModuleLegacy.resources.get("editor.multipartmimed.needlocationMsg");
		if (mimeTypeTF.getText().length() < 1)
			return ModuleLegacy.resources.get("editor.multipartmimed.needmimeMsg");
		return null;
	}

	@Override
	public void save() {
		// The dropdown and field values are stored as they are, so callers should check
		// isEditorValid first.
		MultipartMimeNode m = ni.getStep();
		m.setLocation(fileTF.getText());
		m.setPostNode(nodeDropdown.getCurrentNodeName());
		m.setPostParam(paramDropdown.getCurrElement());
		m.setMimeType(mimeTypeTF.getText());
	}

	@Override
	public String toString() {
		return ModuleCore.resources.get("autogen.utils.MultipartMimeNodeEditor.str.0", new Object[] { ni.getStep() });
	}

	@Override
	public void newItemSelected(Object o) {
	}

	/**
	 * Returns the display text for a list element.
	 */
	@Override
	public String makeLE(Object o) {
		// List entries are shown by their toString value, which for getPostParams results is the
		// parameter name itself.
		return o.toString();
	}
}
