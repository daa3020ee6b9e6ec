/*
 * Edits a scripted assertion. The layout is a base info panel on top, then a row holding a
 * language picker, a copy-properties picker and a run button, then a script text editor in the
 * centre. The first display call builds the panel and reads the stored script, language and
 * copyprops parameters from the controller. Changing either picker rebuilds the script editor but
 * keeps its text. isEditorValid checks the script's syntax for the chosen language, and save
 * writes the three parameters back under the same names. display must run before isEditorValid or
 * save, because the controller and the widgets are set up there.
 */
package com.obvelor.lisa.editor;

import bsh.ParseException;
import bsh.Parser;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * simple editor for scripted step
 * 
 * @see BaseAssertionEditor
 * @see CustomEditor
 */
public class AssertScriptEditor extends BaseAssertionEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.AssertScriptEditor";
	/**
	 * Set only in setup, so it stays null until the first display call.
	 */
	private DefaultAssertController ctr;
	
    /**
     * Replaced by a new instance each time updateEditor runs; null means setup has not run yet.
     */
    private ScriptEditor scriptEditor;
    private JComboBox copyPropsCB;
    private JComboBox languageCB;

    public void display() {
        // One-time lazy build: scriptEditor is null only before the first call, because
        // updateEditor at the end of setup always creates it.
        if (scriptEditor == null) setup();
        getBaseInfoEditor(ctr).display();
        scriptEditor.setTestExec(ctr.getTestNode().getTestCaseInfo().getTestExec());
        // Reloads the stored script on every call, so any text typed since the last save is
        // replaced.
        scriptEditor.setScript(getScript());
    }

    private String getScript() {
        return ctr.getCustomParameters().getParameter("script").getValue();
    }

    private String getCopyProps() {
        return ctr.getCustomParameters().getParameter("copyprops").getValue();
    }

    private String getLanguage() {
        return ctr.getCustomParameters().getParameter("language").getValue();   
    }
    private void setup() {
    	ctr=(DefaultAssertController) this.getController();
        setLayout(new BorderLayout());

        final AssertBaseInfoEditor baseInfoEditor = getBaseInfoEditor(ctr);
        add(baseInfoEditor, BorderLayout.NORTH);

        List<ScriptLanguageDescriptor> flavours = UserScriptNodeEditor.getScriptLanguageDescriptors();
        languageCB = new JComboBox(flavours.toArray());
        // The match ignores case, so a stored "BeanShell" selects a descriptor whose language is
        // "beanshell"; if nothing matches, the combo keeps its first item selected.
        String language =  getLanguage();
        for(ScriptLanguageDescriptor sld: flavours) {
            if(sld.getLanguage().toLowerCase().equals(language.toLowerCase())) {
                languageCB.setSelectedItem(sld);
                break;
            }
        }
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new FlowLayout());
        subPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.AssertScriptEditor.str.0")));
        subPanel.add(languageCB);
        languageCB.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                updateEditor();    
            }
        });

        subPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.UserScriptNodeEditor.str.2")));
			copyPropsCB = new JComboBox(ScriptProperties.values());
			String copyProps = getCopyProps();
			// The stored copyprops text is looked up as a ScriptProperties constant by name.
			ScriptProperties selectedItem = ScriptProperties.valueOf(copyProps);
            copyPropsCB.setSelectedItem(selectedItem);
            subPanel.add(copyPropsCB);
                    // Both pickers rebuild the script editor, since the editor type and the
                    // copy-properties value are given only to the ScriptEditor constructor.
                    copyPropsCB.addActionListener(new ActionListener () {
                           public void actionPerformed(ActionEvent e) {
                              updateEditor();
                           }
                    });

            JButton run = new JButton(ModuleCore.resources.get("autogen.editor.AssertScriptEditor.str.1"));
            run.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent e) {
                    baseInfoEditor.executeAssertion();
                }
            });
            subPanel.add(run);

        baseInfoEditor.add(subPanel, "name = 'language'; y = logL.by + 4; x = 1");
        // The base info editor's own run button is removed, so the button added above is the only
        // one and sits in the picker row.
        baseInfoEditor.removeRunAssertButton();
        baseInfoEditor.setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
        // Creates the first script editor; it starts empty because scriptEditor is still null
        // here, and display fills it in afterwards.
        updateEditor();
    }

    /**
     * Returns null when valid; otherwise returns the first message found, in this order: the base
     * info editor's message, then a missing-script message, then a syntax message.
     */
    public String isEditorValid() {
        String message = getBaseInfoEditor(ctr).isEditorValid();
        if (message == null) {
            String script = scriptEditor.getScript();
            if (StrUtil.isEmpty(script)) message = ModuleLegacy.resources.get("editor.script.needScriptMsg");
            else {
                message = parseScript(script, getLanguageFromCombo().toLowerCase());
            }
        }
        return message;
    }

    public void save() {
        getBaseInfoEditor(ctr).save();
        ctr.getCustomParameters().getParameter("script").setValue(scriptEditor.getScript());
        ScriptLanguageDescriptor lang = (ScriptLanguageDescriptor) languageCB.getSelectedItem();
        ctr.getCustomParameters().getParameter("language").setValue(lang.getLanguage());
        ScriptProperties copyProps = (ScriptProperties) copyPropsCB.getSelectedItem();
        ctr.getCustomParameters().getParameter("copyprops").setValue(copyProps.getCodeText());

    }
    /**
     * Returns an error message, or null when no error is found. Only "beanshell" goes through the
     * BeanShell parser. A language that ScriptExecHandler reports as compilable gets a generic
     * syntax message on failure. Any other language is accepted without a check. The language is
     * expected in lower case, as isEditorValid passes it.
     */
    public static String parseScript(String script, String language) {
        if("beanshell".equals(language)) return parseBeanshellScript(script);
        else if(ScriptExecHandler.isCompilable(language)) {
             return ScriptExecHandler.isSyntacticallyCorrect(language, script) ? null: "Syntax error in script";
        }
        return null;
    }

    /**
     * Parses the script one statement at a time without running it, and stops when Line returns
     * false or popNode returns null. The first ParseException ends parsing, and its localized
     * message becomes the result, or its toString when that message is empty. Returns null when no
     * exception is thrown.
     */
    public static String parseBeanshellScript(String script) {
        String message = null;

        try {
            Parser parser = new Parser(new StringReader(script));
            while(true) { 
                if (parser.Line()) {
                    Object node = parser.popNode();
                    if (node == null) break; 
                }
                else break;
            }
        } catch(ParseException pe) {
            if (!StrUtil.isEmpty(pe.getLocalizedMessage())) message = pe.getLocalizedMessage();
            else message = pe.toString();
        }
        return message;  
    }


    private String getLanguageFromCombo() {
        ScriptLanguageDescriptor sld =  (ScriptLanguageDescriptor) languageCB.getSelectedItem();
        return sld.getLanguage().toLowerCase();

    }
    /**
     * Swaps in a new ScriptEditor that matches the selected language and copy-properties value,
     * and carries the current text across; the text is read before the old editor is removed.
     */
    private void updateEditor() {
		ScriptProperties copyProps = (ScriptProperties)copyPropsCB.getSelectedItem();
		String script = ((scriptEditor == null) ?	    
			"" : scriptEditor.getScript());				
		if (scriptEditor != null) remove(scriptEditor);
		String language= getLanguageFromCombo();
        TestExec testExec = ctr.getTestCaseInfo().getTestExec();
        // The language is lower-cased, so a descriptor "JavaScript" lands on the javascript case
        // and gets the JAVASCRIPT editor type. java shares the BEANSHELL type, while groovy and
        // any unknown language get PLAIN.
        switch(language) {
                case "groovy":
                    {
                        scriptEditor = new ScriptEditor(testExec, EditorType.PLAIN,copyProps);
                        break;
                    }
                case "javascript":
                case "ecmascript":
                    scriptEditor = new ScriptEditor(testExec, EditorType.JAVASCRIPT,copyProps);
                    break;
                case "java":
                case "beanshell":
                    scriptEditor = new ScriptEditor(testExec, EditorType.BEANSHELL,copyProps);
                    break;
                default:
                    scriptEditor = new ScriptEditor(testExec, EditorType.PLAIN,copyProps);
            }

			scriptEditor.setScript(script);
			add(scriptEditor, BorderLayout.CENTER);			
		// Needed after the remove and add so the layout picks up the new centre component.
		revalidate();
    }
}
