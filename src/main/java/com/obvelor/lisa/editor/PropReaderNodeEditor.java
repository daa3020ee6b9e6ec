/*
 * Swing panel that edits a property file reader step through its controller. setup runs lazily on
 * the first display and builds a parameter panel plus an on-error step dropdown. display turns the
 * stored file type into its UI label before showing the list; save saves the panel and then copies
 * file, charset, type (turned back to its stored form) and the on-error step into the step, and
 * the on-error name into the controller. isEditorValid and save use the panel and dropdown that
 * setup creates.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.PropReaderNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the property file reader step
 */
public class PropReaderNodeEditor extends CustomEditor
{

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.PropReaderNodeEditor";

    protected static Log                   cat        = LogFactory.getLog("com.obvelor.lisa.editor.PropReaderCompEditor");

    private PropReaderNodeController       controller;
    private NodeListDropdown          onError    = null;
    private TestCaseInfo                   tci        = null;

    public final static String        NAME       = ModuleLegacy.resources.get("editor.propreader.title");

    ParameterPanel                    paramPanel;

	public String getHelpString()
    {
        return ModuleLegacy.resources.get("editor.propreader.helpMsg");
    }

	public String getEditorName()
    {
        return NAME;
    }

    private void setup()
    {
        // The controller comes from the editor's node and must be a PropReaderNodeController, or
        // the cast throws.
        controller = (PropReaderNodeController)getController().getTestNode();

        tci = controller.getTestCaseInfo();


        setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.propreader.attribsT")));
        paramPanel = new ParameterPanel(controller, ClientUtils.getCustomParamEditorStyleA());
        setBorder(null);

        setLayout(new BorderLayout());
        add(paramPanel, BorderLayout.CENTER);

        // The dropdown's node list is filled on each display, not here.
        onError = new NodeListDropdown(ModuleLegacy.resources.get("editor.propreader.onErrorStep"), true);

        JPanel p = new JPanel();
        p.add(onError);
        add(p, BorderLayout.SOUTH);
    }

    @Override
	public void display()
    {
        // paramPanel being null means setup has not run yet; setup runs only once.
        if (paramPanel == null)
        {
            setup();
        }


        ParameterList pl = controller.getCustomParameters();
        Enumeration<Parameter> terms = pl.terms();
        while (terms.hasMoreElements())
        {
        	Parameter item = terms.nextElement();
        	if (item.getKey().equals("type"))
        	{
        		item.setValue(getFileTypeForUI(item.getValue()));
        	}
        }
        paramPanel.setParameterList(pl);
        onError.setList(tci.getNodes());
        TestNodeInfo tni = tci.findNode(controller.getOnError());
        // When the stored on-error name matches no node, the dropdown selects "abort".
        if (tni != null)
            onError.setCurrElement(tni.getName());
        else
            onError.setCurrElement("abort");

    }

    @Override
	public String isEditorValid()
    {
        // Panel errors come first; the dropdown is checked only when the panel reports none.
        String msg = paramPanel.isEditorValid();
        if (msg == null)
        {
            String step = onError.getCurrentNodeName();
            // An empty or missing on-error step name makes the editor invalid.
            if (StrUtil.isEmpty(step))
                msg = ModuleLegacy.resources.get("editor.propreader.bad.onErrorStep");
        }
        return msg;
    }

    @Override
	public void save()
    {
        // The panel is saved before the list values below are read.
        paramPanel.save();
        PropReaderNode n = controller.getStep();
        n.setFileName(controller.getCustomParameters().get("file"));
        n.setCharset(StreamHelp.getCharset(controller.getCustomParameters().get("charset")));
        String fileTypeUI = controller.getCustomParameters().get("type");
        // The UI label is turned back into the stored form before it goes into the step.
        n.setFileType(getFileTypeForSave(fileTypeUI));


        n.setOnError(onError.getCurrentNodeName());
        // The controller's copy is updated too, so a later display selects the same step.
        controller.setOnError(onError.getCurrentNodeName());
    }


    public void writeXML(PrintWriter ps)
    {
        // Before setup the controller is null and nothing is written, though the writer is still
        // flushed.
        if (controller != null)
            controller.writeSubXML(ps);
        ps.flush();
    }


    @Override
	public String toString()
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append("PropReaderCompEditor");
        if (controller != null)
            sb.append(controller.getCustomParameters().toString());
        return sb.toString();
    }
    
    /**
     * Translates the file type in the UI to the data model
     */
    public String getFileTypeForSave(String fileTypeUI)
    {
    	// Any label other than the props UI label, including unknown text, is saved as "XML Tags";
    	// getFileTypeForUI instead passes unknown values through.
    	if (fileTypeUI.equals(PropReaderNode.FILE_TYPE_PROPS_UI))
    	{
    		return "Name-Value-Pairs"; 
    	}
    	else
    		return "XML Tags";
    	    		
    }
    
    /**
     * Translates the file type from the data model to the UI;
     * unknown types are passed through unchanged
     */
    public String getFileTypeForUI(String fileType)
    {
    	if (fileType.equals("XML Tags"))
    	{
    		return PropReaderNode.FILE_TYPE_XML_UI; 
    	}
    	else if (fileType.equals("Name-Value-Pairs"))
    	{
    		return PropReaderNode.FILE_TYPE_PROPS_UI;
    	}
    	else 
    	{
    		return fileType;
    	}
    }

}
