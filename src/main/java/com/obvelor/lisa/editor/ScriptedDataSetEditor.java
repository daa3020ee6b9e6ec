/*
 * Edits a scripted data set, whose script text, language and copy-properties mode live as the
 * string parameters "script", "language" and "copyProps" in the controller's `ParameterList`.
 * `setup` runs once on the first `display`. It builds the language and copy-properties combos from
 * the stored parameters and swaps them, with a run button, into the base info editor in place of
 * its test button. Changing either combo writes all three parameters back and rebuilds the
 * `ScriptEditor` with an editor type that matches the language, carrying the current text into the
 * new editor. `save` saves the base info first and then writes the parameters.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.ScriptedDataSet;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.netbeans.EditorType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Allows editing of a data set script using selectable script specific formatting and syntax 
 *
 */
public class ScriptedDataSetEditor extends BaseDataSetEditor
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.ScriptedDataSetEditor";
    private static final Logger logger = LoggerFactory.getLogger( ScriptedDataSet.class);

    private DataSetController dataSetController;
    private ScriptEditor scriptEditor;

    private JComboBox copyPropsCB;
    private JComboBox languageCB;
    
    /**
     * Called every time the editor is to be displayed.
     */
    @Override
    public void display()
    {
        // A null `scriptEditor` means `setup` has not run yet, because `setup` always ends by
        // creating one through `updateEditor`.
        if (scriptEditor == null) setup();
        getBaseInfoEditor(dataSetController).display();
        scriptEditor.setTestExec(dataSetController.getTestNode().getTestCaseInfo().getTestExec());
        // The text is reloaded from the "script" parameter on every display, replacing anything
        // typed but not yet written back.
        scriptEditor.setScript(getScript());
    }
    
    /**
     * @return the script param from {@link ScriptedDataSetEditor#dataSetController dataSetController}
     */
    private String getScript()
    {
        ParameterList pl = dataSetController.getParameters();
        return pl.getParameter("script").getValue();
    }
    
    /**
     * @return the {@link ScriptProperties} value from {@link ScriptedDataSetEditor#dataSetController dataSetController}
     */
    private ScriptProperties getCopyProps()
    {
        ParameterList pl = dataSetController.getParameters();
        String v = pl.getParameter("copyProps").getValue();
        // The stored string is turned into the constant with `valueOf`, which needs an exact
        // constant name.
        return ScriptProperties.valueOf(v);
    }
    
    private String getLanguage()
    {
        return dataSetController.getParameters().getParameter("language").getValue();
    }
    
    /** Set up the Editor. Should be called prior to first display */
    private void setup()
    {
        // Also clears the controller's `random` flag for this data set.
        dataSetController = (DataSetController) super.getController();
        dataSetController.random = false;
        setLayout(new BorderLayout());
        DataSetBaseInfoEditor baseEditor = getBaseInfoEditor(dataSetController);
        add(baseEditor, BorderLayout.NORTH);
        List<ScriptLanguageDescriptor> flavours = UserScriptNodeEditor.getScriptLanguageDescriptors();
        
        // The combo items are the descriptor objects themselves, so later selections are cast back
        // to `ScriptLanguageDescriptor`.
        languageCB = new JComboBox<>(flavours.toArray());
        
        String language = getLanguage();
     
        // The match ignores case, so a stored "Groovy" selects a descriptor whose language is
        // "groovy". With no match, the combo keeps its default first item.
        for (ScriptLanguageDescriptor sld : flavours) 
        {
        	if (sld.getLanguage().toLowerCase().equals(language.toLowerCase())) 
        	{
        		languageCB.setSelectedItem(sld);
        		break;
        	}
        }
        
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new FlowLayout());
        
        subPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.AssertScriptEditor.str.0")));
        subPanel.add(languageCB);

        // The listener is added only after the initial selection, so selecting the stored language
        // does not call `updateParams` while `scriptEditor` is still null.
        languageCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The parameters are written before the editor is rebuilt, so the new language and
                // mode are stored as soon as they are picked.
                updateParams();
                updateEditor();
            }
        }
                                       );

        subPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.UserScriptNodeEditor.str.2")));
        copyPropsCB = new JComboBox<>(ScriptProperties.values());
        // As with the language combo, the initial selection is made before the listener exists, so
        // it writes nothing back.
        copyPropsCB.setSelectedItem(getCopyProps());
        copyPropsCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                updateParams();
                updateEditor();
            }
        }
                                      );
        subPanel.add(copyPropsCB);
        
        JButton run = new JButton(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.3"));
        run.setToolTipText(ModuleLegacy.resources.get("editor.dataset.testhep"));
        // The run button hands the whole test and save to the base info editor.
        run.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent e) { baseEditor.testAndSave(); }});
        subPanel.add(run);
        // The panel takes the place of the base editor's own test button.
        baseEditor.replaceTestButton(subPanel);
        baseEditor.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        // Builds the first `ScriptEditor`, which needs both combos to exist already. The script
        // text is set afterwards by `display`.
        updateEditor();
    }

    /**
     * Tests if the editor was filled in correctly.
     *
     * @return error message if there is a problem, null if not
     */
    @Override
    public String isEditorValid()
    {
        return null;
    }

    /**
     * Saves data from this editor to the editor's DataSetController
     */
    @Override
    public void save()
    {
        // The base info is saved first, then the three script parameters.
        getBaseInfoEditor(dataSetController).save();
        updateParams();
    }

    /**
     * updates parameters in underlying Controller with values from {@link ScriptedDataSetEditor#scriptEditor scriptEditor},
     * {@link ScriptedDataSetEditor#languageCB languageCB} and {@link ScriptedDataSetEditor#copyPropsCB copyPropsCB} 
     */
    private void updateParams()
    {
        dataSetController.getParameters().getParameter("script").setValue(scriptEditor.getScript());
        ScriptLanguageDescriptor lang = (ScriptLanguageDescriptor) languageCB.getSelectedItem();
        dataSetController.getParameters().getParameter("language").setValue(lang.getLanguage());
        ScriptProperties copyProps = (ScriptProperties) copyPropsCB.getSelectedItem();
        // The copy mode is stored as its code text and not as the constant's name.
        dataSetController.getParameters().getParameter("copyProps").setValue(copyProps.getCodeText());
    }
    
    private String getLanguageFromCombo()
    {
        ScriptLanguageDescriptor sld = (ScriptLanguageDescriptor) languageCB.getSelectedItem();
        // Lowercased so the `switch` in `updateEditor` matches any casing, for example
        // "JavaScript" becomes "javascript".
        return sld.getLanguage().toLowerCase();
    }
    
    /** serves to build an editor appropriate for the language and properties selected
     */	
    private void updateEditor()
    {
		ScriptProperties copyProps = (ScriptProperties) copyPropsCB.getSelectedItem();
		// Text typed in the old editor is kept for the new one. On the first call from `setup`
		// there is no editor yet, so it starts empty.
		String script = (scriptEditor == null ? "" : scriptEditor.getScript());
		if (scriptEditor != null) remove(scriptEditor);

		String language = getLanguageFromCombo();
		
		TestExec te = dataSetController.getTestCaseInfo().getTestExec();
		// "java" and "beanshell" both get BEANSHELL formatting, and "ecmascript" and "javascript"
		// both get JAVASCRIPT. "groovy" and any unlisted language fall back to PLAIN.
		switch (language)
		{
		    case "groovy":
		        scriptEditor = new ScriptEditor(te, EditorType.PLAIN, copyProps);
                break;
		        
		    case "java":
		    case "beanshell":
		        scriptEditor = new ScriptEditor(te, EditorType.BEANSHELL, copyProps);
                break;
                
		    case "ecmascript":
		    case "javascript":
		        scriptEditor = new ScriptEditor(te, EditorType.JAVASCRIPT, copyProps);
		        break;
                
		    default:
		        scriptEditor = new ScriptEditor(te, EditorType.PLAIN, copyProps);
		        break;
		}
		scriptEditor.setScript(script);
		
		add(scriptEditor, BorderLayout.CENTER);
		// `revalidate` is needed so the layout picks up the newly added component in the centre
		// slot.
		revalidate();
    }

}
