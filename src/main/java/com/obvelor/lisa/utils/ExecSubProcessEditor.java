/*
 * Builds the Swing editor for a step node that runs another test case, keeping its widgets in step
 * with that node through a controller obtained in setup. init lays out a test case combo with
 * browse, open and refresh buttons, a collapsed advanced section, an expanded documentation area,
 * and a split pane of parameters beside properties to keep. display copies the node into the
 * widgets and save writes them back through saveToNode. refreshParams has the controller reload
 * the sub test, then merges its required parameters with values already entered. Most data lookups
 * pass through small protected methods that only delegate to the controller, so subclasses can
 * replace them.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.ListOfCheckboxes;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecSubProcessEditor extends CustomEditor implements NodeDropdownCallback 
{
    @NonNls public static final String CLASS = "com.obvelor.lisa.utils.ExecSubProcessEditor";
    protected static Log cat = LogFactory.getLog(CLASS);
	public static final String NAME = ExecSubProcessController.NAME;

	/**
	 * Taken from the editor's test node in setup, so every method that uses it must run after
	 * setup; display calls setup when the widgets do not yet exist.
	 */
	private ExecSubProcessController controller;
    
    @NonNls public static final String SPACE_STRING = "<html>&nbsp;&nbsp;&nbsp;&nbsp;</html>";

    protected PrefillCombo fileTF;
    protected JButton open;
    protected JButton refresh;
    private JScrollPane djsp;
    protected JTextArea docTF;
    protected JCheckBox fullyParse;
    protected JCheckBox sendCommonState;
    protected JCheckBox getCommonState;
    protected NodeListDropdown onFail;
    protected ParametersJTablePanel paramsEditor;
    protected ListOfCheckboxes propsToSave;
    
    /**
     * Raised for the duration of display and cleared in its finally block, so it is false again
     * even if loading the node throws.
     */
    private boolean inDisplay;
    
    /**
     * The cast assumes the node behind this editor is an ExecSubProcessController, and it must be
     * made before init because the listeners created there reach the controller through save.
     */
    protected void setup() {
    	controller = (ExecSubProcessController) getController().getTestNode();
    	
    	init();
    }
    
    public void init() {

        // pieces and parts
        JPanel info = new JPanel(new ExpressionLayout());
        JPanel advanced = new JPanel(new ExpressionLayout());
        Box optionsBox = Box.createVerticalBox();
        Box cookiesBox = Box.createVerticalBox();

        // the file and its opener
        fileTF = new PrefillCombo("Test Case", null, null, LisaPrefs.getLisaPrefsObj(), false, this);
        fileTF.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent focusEvent)
        	{
        		// Temporary focus loss, such as switching to another window, is ignored so the
        		// node is not saved and its parameters reloaded while the user is still editing
        		// the field.
        		if(focusEvent.isTemporary())
        			return;
                onFocusLost();
            }
        });

        fileTF.setPreferredAndMinComboWidth(40);
        fileTF.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e) 
            {
				// Reacts only when a real item was chosen and the combo holds non-blank text, so
				// clearing the field does not trigger a reload.
				if(e.getItem() != null && StringUtils.isNotBlank(fileTF.getText()))
				{
					// Deferred to the event queue so the combo has finished updating its text
					// before save reads it.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
					        onFocusLost();
						}
					});
				}
            }
        });
        
        LisaBrowseForStreamButton browser = new LisaBrowseForStreamButton(
                true, TestCaseEditor.fileFilter, fileTF.getComponent());
        browser.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        // With classpath and URL browsing switched off, the browse button offers only file system
        // locations.
        browser.setDoClasspath(false);
        browser.setDoURL(false);
        open = ButtonManager.makeIconButton(
        		ModuleLegacy.resources.get("editor.subp.open.tip"), ModuleLegacy.resources.getIcon("editor.subp.open"), "OPEN");
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Saving first stores the current combo text on the node before the sub test is
                // opened.
                save();
                openSubProcess();
            }
        });
        refresh = ButtonManager.makeIconButton(
        		ModuleLegacy.resources.get("editor.subp.refresh.tip"), ModuleLegacy.resources.getIcon("editor.subp.refresh"), "REF");
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Passes force as true, unlike the focus and display paths, which pass false when
                // asking the controller to reload the sub test.
                save();
                refreshParams(true);
            }
        });

        // sub test doco
        docTF = new JTextArea(5, 20);
        djsp = new JScrollPane(docTF);
        docTF.setEditable(false);
        docTF.setLineWrap(true);
        docTF.setWrapStyleWord(true);
        
        // options box: fully parse on send
        fullyParse = new JCheckBox(ModuleLegacy.resources.get("editor.subp.fullyParseL"));
        fullyParse.setToolTipText(ModuleLegacy.resources.get("editor.subp.fullyParseTT"));
        optionsBox.add(fullyParse);
        optionsBox.setBorder(BorderFactory.createTitledBorder(ModuleCore.resources.get("autogen.util.text.SearchAndReplacePanel.str.7")));
        
        // options for cookie sharing
        sendCommonState = new JCheckBox(ModuleLegacy.resources.get("editor.subp.sendcommonL"));
        sendCommonState.setToolTipText(ModuleLegacy.resources.get("editor.subp.sendcommonTT"));
        getCommonState = new JCheckBox(ModuleLegacy.resources.get("editor.subp.getcommonL"));
        getCommonState.setToolTipText(ModuleLegacy.resources.get("editor.subp.getcommonTT"));
        cookiesBox.add(sendCommonState);
        cookiesBox.add(getCommonState);
        cookiesBox.setBorder(BorderFactory.createTitledBorder("HTTP Cookies"));

        // node for unexpected error
        onFail = new NodeListDropdown(false, true);
        
        // add it to info
        info.add(new JLabel(ModuleLegacy.resources.get("editor.subp.subpLocL"), JLabel.RIGHT), 
                 "name = 'spL'; h = max(h, sp.h, browse.h, open.h, refresh.h)");
        info.add(fileTF.getComponent(), 
                 "name = 'sp'; x = spL.rx + 4; h = spL.h; place: rx = browse.x - 4");
        info.add(browser.getComponent(), 
                 "name = 'browse'; h = spL.h; size: x = sp.rx + 4; place: x = open.x - w - 4");
        info.add(open, 
                 "name = 'open'; h = spL.h; size: x = browse.rx + 4; place: x = refresh.x - w - 4");
        info.add(refresh, 
                 "name = 'refresh'; h = spL.h; size: x = open.rx + 4; place: x = parent.rx - w");
        info.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 2));
        
        // advanced: options, cookies and the on-failure node
        advanced.add(optionsBox, "name = 'opts'; h = max(h, cookies.h)");
        advanced.add(cookiesBox, "name = 'cookies'; x = opts.rx + 8; y = opts.y; h = opts.h");

        advanced.add(new JLabel(ModuleLegacy.resources.get("editor.subp.onfailL"), JLabel.RIGHT), 
                 "name = 'oeL'; y = opts.by + 4; h = max(h, oe.h)");
        advanced.add(onFail, 
                 "name = 'oe'; x = oeL.rx + 4; y = oeL.y; h = oeL.h; place: rx = parent.rx");
        advanced.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 2));
        
        // the sub process parameters editor - on the left
        paramsEditor = new ParametersJTablePanel(false);
        paramsEditor.getTableModel().setDescriptionCol(true);
        // Rows cannot be added or removed, because the parameter list always comes from the sub
        // test's required parameters in refreshParams.
        paramsEditor.getTableModel().setEditable(false, false, true);
        paramsEditor.setCanAddRemove(false);
        JPanel paramTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.subp.paramsL"));
        JPanel paramHolder = new JPanel(new BorderLayout());
        paramHolder.add(paramTitle, BorderLayout.NORTH);
        paramHolder.add(paramsEditor, BorderLayout.CENTER);
        
        // the properties to save - at the right
        propsToSave = new ListOfCheckboxes(ModuleLegacy.resources.get("editor.subp.resL"));
        
        // set them into a splitter
        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paramHolder, propsToSave);
        // DividerSetter is given the proportion 0.7 for the divider between the parameters on the
        // left and the property checkboxes on the right.
        jsp.addComponentListener(new DividerSetter(0.7));
        
        // set it all together
        CollapsiblePanel advancedPanel = new CollapsiblePanel(ModuleLegacy.resources.get("editor.subp.advanced"), advanced);
        CollapsiblePanel docPanel = new CollapsiblePanel(ModuleLegacy.resources.get("editor.subp.subpdocL"), djsp);
        
        advancedPanel.setExpanded(false);
        docPanel.setExpanded(true);
        
        this.setLayout(new ExpressionLayout());
        this.add(info,         "name = 'info'; place: rx = parent.rx");
        this.add(advancedPanel, "name = 'advanced'; y = info.by; place: rx = parent.rx");
        this.add(docPanel, "name = 'doc'; y = advanced.by; place: rx = parent.rx");
        // The parameter split pane is the only piece whose bottom is tied to the parent, so it
        // takes any extra height left after the info row and the two collapsible panels.
        this.add(jsp,          "name = 'parmStuff'; y = doc.by; place: rx = parent.rx; by = parent.by");
    }
    
    /**
     * Shared by the focus and item listeners: save pushes the chosen file to the node, then the
     * sub test is reloaded without forcing.
     */
    private void onFocusLost()
    {
        save();
        refreshParams(false);
    }
    
    public void display() {
        if (fileTF == null) {
        	setup();
        }
        inDisplay = true;
        try {
	        // The node is read fresh from the controller each time, so display reflects any
	        // changes save has made since the last call.
	        ExecSubProcessNode n = getNode();
	        fileTF.setSelectedItem(n.getTcFile());
	        fullyParse.setSelected(n.isFullyParseOnSend());
            sendCommonState.setSelected(n.isSendCommonStateVars());
            getCommonState.setSelected(n.isGetCommonStateVars());
	        onFail.setList(getOnFailList());
	        // A missing on-error target is written back to the node as "fail" before the dropdown
	        // selects it, so the node and the widget agree.
	        if (StrUtil.isEmpty(n.getOnError()))
	            n.setOnError("fail");
	        onFail.setCurrElement(n.getOnError());
	        // Loading the node's stored parameters first matters because refreshParams reads them
	        // back from the table as existing values and keeps the non-empty ones.
	        paramsEditor.setParameters(n.getParams());
	        refreshParams(false);
        }
        finally 
        {
        	inDisplay = false;
        }
    }
    
    protected void openSubProcess() {
        // Any state references in the combo text are resolved through the test exec's parseInState
        // before the path is checked, so the open button works with paths built from properties.
        String f = controller.getTestCaseInfo().getTestExec().parseInState(fileTF.getText());
        openSubProcessFile(f);
    }

    protected void openSubProcessFile(String f) {
        // Shows an error when the resolved path is empty and another when it does not name an
        // existing regular file; only an existing file opens in a test case editor.
        if (StrUtil.isEmpty(f))
            LisaGuiPanel.errorMsg(this, getEditorName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessEditor.str.4"));
        else {
            File file = new File(f);
            if (file.isFile())
                TestCaseEditor.showEditor(f);
            else
                LisaGuiPanel.errorMsg(this, getEditorName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessEditor.str.5"));
        }
    }

    public void refreshParams(boolean force) {
    	// Events deferred with invokeLater can arrive before init has built the table; in that
    	// case the call is logged at debug level and skipped.
    	if (paramsEditor == null) {
    		if (cat.isDebugEnabled()) { cat.debug("IGNORE: Parameters cannot be refreshed now, since ExecSubProcessEditor is not well formed. Will be refreshed in the next invoke event."); }
    		return;
    	}
        // make sure the saved test case is current and get which parameters
        // have been set on this node
        ParameterList existing = paramsEditor.getTableModel().getParameters();
        // The clone keeps the current entries, because setParameters below replaces the table's
        // contents with the required list.
        existing = (ParameterList) existing.clone();
        refreshSubTest(force, fileTF.getText());

        // set the doco
        String doco = getSubTestDoco();
        docTF.setText(doco);
        docTF.setCaretPosition(0);
        djsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        djsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        
        // set Parameters
        ParameterList required = getRequiredParams();
        ParameterList akps = getAllStateVariables();
        // Each required parameter keeps a non-empty value the user already entered; otherwise, if
        // a state variable has the same key, it gets a reference to it; otherwise it keeps the
        // value the controller supplied. For example, required key user with an empty current
        // value and a state variable user becomes "{{user}}".
        for (int i = 0; i < required.size(); i++) {
            Parameter p = required.get(i);
            Parameter ep = existing.getParameter(p.getKey());
            if (ep != null && !ep.getValue().equals(""))
                p.setValue(ep.getValue());
            else if (akps.containsKey(p.getKey()))
                p.setValue("{{" + p.getKey() + "}}");
        }
        paramsEditor.setParameters(required);
        
        // what properties to save
        ParameterList allProps = getAllPropertiesSet();
        ParameterList propsset = getPropertiesWanted();
        Vector<String> all = new Vector<String>();
        Vector<String> tips = new Vector<String>();
        Vector<String> checked = new Vector<String>();
        // Each property key becomes a checkbox entry with the property's name as its tooltip. An
        // entry is pre-checked when its key is among the properties the node already asks to keep.
        for (int i = 0; i < allProps.size(); i++) {
            Parameter p = allProps.get(i);
            String entry = p.getKey();
            all.add(entry);
            tips.add(p.getName());
            if (propsset.containsKey(p.getKey()))
                checked.add(entry);
        }
        propsToSave.setList(all, checked, tips);
        
        // make sure it all fits OK
        SwingMisc.repaintContainer(this);
    }

    /**
     * Returns null when the editor is valid, or else the message for the first failed check: no
     * file, no on-error node, or a workflow the controller cannot validate after an unforced
     * reload, with the file text appended to that last message.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(fileTF.getText()))
            return ModuleLegacy.resources.get("editor.subp.needflErr");
        if (StrUtil.isEmpty(onFail.getCurrentNodeName()))
            return ModuleLegacy.resources.get("editor.subp.needErrNodeErr");
        refreshSubTest(false, fileTF.getText());
        if (!validWorkflow())
            return ModuleLegacy.resources.get("editor.subp.noOpenErr") + " " + fileTF.getText();
        return null;
    }

    public void save() 
    {
    	ExecSubProcessNode n = controller.getStep();
        saveToNode(n);
    }
    
    /**
     * Copies every widget's state to the given node, including the checked property keys to keep.
     * Call it after refreshParams so the table holds the merged parameters rather than stale ones.
     */
    public void saveToNode(ExecSubProcessNode n) 
    {
        n.setTcFile(fileTF.getText());
        n.setFullyParseOnSend(fullyParse.isSelected());
        n.setSendCommonStateVars(sendCommonState.isSelected());
        n.setGetCommonStateVars(getCommonState.isSelected());
        n.setOnError(onFail.getCurrentNodeName());
        n.setParams(paramsEditor.getTableModel().getParameters());
        n.setSaveProps(propsToSave.getCheckedList());
    }
    
    public String toString() {
        return "ExecSubProcessEditor: " + controller.getStep() + "";
    }

    public void newItemSelected(Object o) {
    }

    /**
     * Labels each entry in the on-error dropdown with its node's name; the cast assumes the
     * dropdown supplies TestNode objects.
     */
    public String makeLE(Object o) {
        TestNode n = (TestNode) o;
        return n.getName();
    }

    /**
     * Delegates to the controller. The refresh and validation paths depend on this reload before
     * they read the documentation, required parameters, properties or workflow state.
     */
    protected void refreshSubTest(boolean force, String tcFile) {
    	controller.refreshSubTest(force, fileTF.getText());
    }
    
    protected String getSubTestDoco() {
        return controller.getSubTestDoco();
    }
    
    protected ExecSubProcessNode getNode()
    {
        return controller.getStep();
    }
    
    /**
     * The on-error choices are the nodes of the test case that holds this step.
     */
    protected List<TestNodeInfo> getOnFailList()
    {
        return controller.getTestCaseInfo().getNodes();
    }
    
    protected ParameterList getRequiredParams() 
    {
        return controller.getRequiredParams();
    }

    /**
     * These are the state variables of the enclosing test case; refreshParams matches required
     * parameter keys against them to decide which values become references.
     */
    protected ParameterList getAllStateVariables()
    {
        return controller.getTestCaseInfo().getAllStateVariables();
    }

    protected ParameterList getAllPropertiesSet() {
        return controller.getAllPropertiesSet();
    }

    protected ParameterList getPropertiesWanted() {
        return controller.getPropertiesWanted();
    }

    protected boolean validWorkflow() 
    {
        return controller.validWorkflow();
    }
    
    protected String getEditorName() {
        return controller.getEditorName();
    }    
}
