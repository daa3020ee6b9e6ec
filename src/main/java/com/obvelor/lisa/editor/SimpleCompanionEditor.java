package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.SimpleCompanion;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a simple companion editor that edits the companion's parameters
 * in a parameter panel.
 */
public class SimpleCompanionEditor extends CustomCompanionEditor
{
    // fully qualified classname of this editor
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.SimpleCompanionEditor";

    protected static Log cat = LogFactory.getLog(CLASS);

    // companion in use
    CompanionController companionController;
    /**
     * Kept so display() can hand the test case to the parameter callback.
     */
    TestCaseInfo testCaseInfo;

    // default name. is replaced when companion is assigned
    String NAME = "";

    // panel where data is maintained
    private ParameterPanel ppanel;

    public SimpleCompanionEditor()
    {
    }

    /**
     * When this constructor is used the Companion is also initialized.
     *
     * @param tci a test case
     * @param cc  the controller
     */
    public SimpleCompanionEditor(TestCaseInfo tci, CompanionController cc)
    {
        setCompanionInfo(tci, cc);
    }

    /**
     * @see CustomCompanionEditor#setCompanionInfo(com.obvelor.lisa.editor.TestCaseInfo, com.obvelor.lisa.editor.CompanionController)
     */
    @Override
    public void setCompanionInfo(TestCaseInfo tci, CompanionController cc)
    {
        // Throws NullPointerException if cc is null.
        if (cat.isDebugEnabled()) cat.debug("setCompanionInfo() - enter: ci=" + cc.getTypeName());
        companionController = cc;
        testCaseInfo = tci;
        NAME = cc.getTypeName();

        Object customParams = cc.getCustomParameters();

        // With no stored parameters, the defaults are taken from a new instance of the companion
        // class and stored on the controller, so later calls reuse them.
        if (customParams == null)
        {
            try
            {
                Class<?> cls = Environment.getClassLoader().loadClass(cc.getType());
                // Needs a public no-arg constructor and a class that implements SimpleCompanion;
                // any failure falls back to an empty list.
                SimpleCompanion comp = (SimpleCompanion) cls.newInstance();
                customParams = comp.getParameters();
            }
            catch (Throwable ex)
            {
                cat.error("Unable to fetch parameters for Companion of type " + cc.getTypeName(), ex);
                customParams = new ParameterList();
            }

            cc.setCustomParams(customParams);
        }
    }

    public void eventReceipt(Object obj)
    {
    }

    /**
     * After this, display() and toString() no longer read the controller; display() would throw.
     */
    public void unplug()
    {
        companionController = null;
    }

    
    /** 
     * @see com.obvelor.lisa.editor.CustomCompanionEditor#getHelpString()
     */
    @Override
    public String getHelpString()
    {
        return ModuleLegacy.resources.get("gui.help.editor.simpcomphelp");
    }
    
    public String getEditorName()
    {
        return NAME;
    }

    private void setup()
    {
        setLayout(new BorderLayout());
        ppanel = new ParameterPanel();
        add(ppanel, BorderLayout.CENTER);
    }

    /**
     * @see com.obvelor.lisa.editor.CustomCompanionEditor#display()
     */
    @Override
    public void display()
    {
        if (ppanel == null)
        {
            setup();
        }

        // Assumes the custom parameters are a ParameterList; setCompanionInfo() makes sure they
        // are not null.
        ParameterList params = (ParameterList) companionController.getCustomParameters();
        CECallback cb = new CECallback(NAME, this, testCaseInfo, null, params);
        ppanel.setParameterPanelCallback(cb);
        ppanel.setParameterList(params);
    }

    /**
     * returns string describing issue with editor. Call to underlying
     * {@link ParameterPanel#isEditorValid() paramPanel.isEditorValid()}
     *
     * @return see {@link ParameterPanel#isEditorValid()}
     */
    @Override
    public String isEditorValid()
    {
        // Throws NullPointerException if display() has never run.
        return ppanel.isEditorValid();
    }

    /**
     * Save all changes in this editor. Call down to underlying editor but
     * guard against a panel that was never set up.
     */
    @Override
    public void save()
    {
        if (ppanel != null)
        {
            ppanel.save();
        }
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append("SimpleCompanionEditor");

        if (companionController != null)
        {
            sb.append(companionController.getCustomParameters().toString());
        }

        return sb.toString();
    }
}
