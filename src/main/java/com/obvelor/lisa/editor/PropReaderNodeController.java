/*
 * Holds the editing state of a property file reader step: a three-entry parameter list keyed file,
 * charset and type, and the name of the on-error step. migrate fills both from an existing step,
 * and createImpl makes a new step and, when no list exists yet, a default list. The editor shows
 * and changes this list by those keys and copies it back into the step on save, so the
 * controller's copy, not the step, holds edits in progress.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.PropReaderNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.InputStream;
import java.nio.charset.Charset;

import javax.swing.Icon;

/**
 * Controller for the property file reader step
 */
public class PropReaderNodeController extends StepDelegateController<PropReaderNode> implements StepWithErrorHandler
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.PropReaderNodeController";

    /**
     * Parameter list shown by the editor, read back by the keys file, charset and type.
     */
    private ParameterList     params;
    /**
     * On-error step name kept here until the editor saves it into the step.
     */
    private String            onError;

    @Override
	public boolean isEditorCompact()
    {
        return true;
    }

    @Override
	public void migrate(Object testCaseObj)
    {
        super.migrate(testCaseObj);

        // The step's on-error value is copied into the controller before the parameter list is
        // rebuilt.
        setOnError(getStep().getOnError()); // before set up params
        ParameterList pl = new ParameterList();
        Parameter f = new Parameter(ModuleLegacy.resources.get("editor.propreader.nameDesc"),
                                    "file",
                                    StrUtil.safeString(getStep().getFileName()),
                                    InputStream.class,
                                    true);
        pl.addParameter(f);
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("editor.propreader.fileEncoding"),
                                      "charset",
                                      getStep().getCharset() == null ? "" : getStep().getCharset().name(),
                                              Charset.class));
        Parameter t = new Parameter(ModuleLegacy.resources.get("editor.propreader.typeDesc"),"type",
                                    StrUtil.safeString(getStep().getFileType()),
                                    new String[] { PropReaderNode.FILE_TYPE_XML_UI, PropReaderNode.FILE_TYPE_PROPS_UI });
        pl.addParameter(t);

        // The new list replaces any earlier one, so a migrate always discards prior edits.
        setCustomParameters(pl);
    }

    @Override
	protected PropReaderNode createImpl()
    {
        PropReaderNode n = new PropReaderNode();

        setOnError(n.getOnError()); // we save the error in the controller until
        // we save the node on exit so we can rename nodes on
        // the fly

        setNewParameters();

        setQuiet(true);

        return n;
    }

    /**
     * Builds the default list only when none exists, so a list already set by migrate or
     * setCustomParameters is kept.
     */
    private void setNewParameters()
    {
        ParameterList pl = getCustomParameters();
        if (pl == null)
        {
            pl = new ParameterList();
            Parameter f = new Parameter(ModuleLegacy.resources.get("editor.propreader.nameDesc"), "file", "", InputStream.class, true);
            pl.addParameter(f);
            pl.addParameter(new Parameter(ModuleLegacy.resources.get("editor.propreader.fileEncoding"), "charset", "", Charset.class));
            // The default type is the data-model value "XML Tags", which the editor's display
            // turns into the XML UI label.
            Parameter t = new Parameter(ModuleLegacy.resources.get("editor.propreader.typeDesc"), "type",
                                        "XML Tags" , new String[] { PropReaderNode.FILE_TYPE_XML_UI, PropReaderNode.FILE_TYPE_PROPS_UI });
            pl.addParameter(t);
            params = pl;
        }
    }

    /**
     * Returns null until migrate, setCustomParameters or setNewParameters has set a list.
     */
    public ParameterList getCustomParameters()
    {
        return params;
    }

    public void setCustomParameters(ParameterList parameters)
    {
        params = parameters;
    }

    @Override
	public String getEditorName()
    {
        return getTypeName();
    }

    @Override
	public String getHelpString()
    {
        return ModuleLegacy.resources.get("editor.hhints.companion.general");
    }

    @Override
	public Icon getSmallIcon()
    {
        return ModuleLegacy.resources.getIcon("icon.tctree.prop2file");
    }

    @Override
	public Icon getLargeIcon()
    {
        return ModuleLegacy.resources.getIcon("icon.tctree.prop2file.lg");
    }

    @Override
	public String getOnError()
    {
        return onError;
    }

    @Override
	public void setOnError(String stepName)
    {
        onError = stepName;
    }
}
