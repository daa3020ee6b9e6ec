/*
 * Swing editor for a user script step. setup builds a dropdown for the error step, a language
 * combo filled from the installed javax.script engines, a property-copy combo and a script editor.
 * display loads the node's script and error step into these controls, and save writes them back to
 * the UserScriptNode stored under the "scriptObj" attribute. Changing either combo rebuilds the
 * script editor through updateEditorType, which carries the typed text across. The test button
 * validates, saves and runs the script against the test case's TestExec, then shows the result or
 * error in a message. setup must run before isEditorValid, save or execute, because they read
 * fields it creates.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.UserScriptNode;
import com.obvelor.util.netbeans.EditorType;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Presents the user object editor for a user script node.
 *
 */
public class UserScriptNodeEditor extends CustomEditor {
  /**
   * Fully qualified class name
   */
  public static final String CLASS = "com.obvelor.lisa.editor.UserScriptNodeEditor"; //$NON-NLS-1$
  private static final long serialVersionUID = 1L;
  private static final Log cat = LogFactory.getLog(CLASS);

  /**
   * Set in setup; its "scriptObj" attribute holds the UserScriptNode that display, save and
   * execute all read and write.
   */
  private TestNodeInfo ni;
  /**
   * Null until setup; updateEditorType replaces it each time the language or copy mode changes.
   */
  private ScriptEditor scriptEditor;
  private JButton test;

  /**
   * Select the node to move to when the script throws an error.
   */
  protected NodeListDropdown onError = new NodeListDropdown(false, true);
  private JComboBox scriptFlavourCB;
  private JPanel mainPanel;
  private JComboBox copyPropsCB;

  /**
   * Create and add the UI components to the UI.
   */
  private void setup() {
    ni = getController().getTestNode();
    final UserScriptNode userScriptNode = (UserScriptNode) ni.getAttribute("scriptObj"); //$NON-NLS-1$
    test = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.9")); //$NON-NLS-1$
    test.setOpaque(false);
    test.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { execute(); }
    });

    JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(test);

    JPanel top = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    top.setBorder(BorderFactory.createEtchedBorder());

    gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.EAST;
    top.add(new JLabel(ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.2")), gbc); //$NON-NLS-1$
    gbc.gridx = 1; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
    top.add(onError, gbc);


    gbc.gridx = 2; gbc.gridy = 0; gbc.anchor = GridBagConstraints.EAST;
    top.add(new JLabel(ModuleCore.resources.get("autogen.editor.UserScriptNodeEditor.str.0")), gbc); //$NON-NLS-1$
    List<ScriptLanguageDescriptor> flavours = getScriptLanguageDescriptors();
    scriptFlavourCB = new JComboBox(flavours.toArray());
    // The first entry of the sorted list is the default when the node has no language or its
    // language matches no installed engine.
    scriptFlavourCB.setSelectedIndex(0);
    boolean foundLanguage = false;
    String lang = userScriptNode.getLanguage();
    if (lang != null) {
      for (ScriptLanguageDescriptor sld: flavours) {
        // The match ignores case, so a stored "JavaScript" selects a descriptor whose language is
        // "javascript". The first match wins.
        if (sld.getLanguage().toLowerCase().equals(lang.toLowerCase())) {
          scriptFlavourCB.setSelectedItem(sld);
          foundLanguage = true;
          break;
        }
      }
    }
    // This listener is added only after the initial selection, so the preselection does not call
    // updateEditorType while copyPropsCB and mainPanel are still null.
    scriptFlavourCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { updateEditorType(); }
    });
    gbc.gridx = 3; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
    top.add(scriptFlavourCB, gbc);

    gbc.gridx = 0; gbc.gridy = 1; gbc.anchor = GridBagConstraints.EAST;
    top.add(new JLabel(ModuleCore.resources.get("autogen.editor.UserScriptNodeEditor.str.2")), gbc); //$NON-NLS-1$
    copyPropsCB = new JComboBox(ScriptProperties.values());
    copyPropsCB.setSelectedItem(userScriptNode.getCopyProps());
    // Unlike the language, which is written only in save, the copy mode is written to the node as
    // soon as it changes.
    copyPropsCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        userScriptNode.setCopyProps((ScriptProperties) copyPropsCB.getSelectedItem());
        updateEditorType();
      }
    });
    gbc.gridx = 1; gbc.gridy = 1; gbc.anchor = GridBagConstraints.WEST;
    top.add(copyPropsCB, gbc);

    // If the stored language is not installed, the combo stays on its first entry, and a later
    // save replaces the node's language with that entry.
    if (!foundLanguage && lang != null) {
      LisaGuiPanel.infoMsg(this, UserScriptNodeController.NAME, ModuleCore.resources.get("autogen.editor.UserScriptNodeEditor.str.1", lang)); //$NON-NLS-1$
    }

    // mainPanel must exist before updateEditorType runs, because that method adds the editor to
    // its center.
    mainPanel = new JPanel(new BorderLayout(0, 0));
    mainPanel.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.10")), BorderLayout.NORTH); //$NON-NLS-1$
    updateEditorType();

    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
    add(mainPanel, BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
  }

  /**
   * Get the sorted list of Script Language Descriptors, one for each
   * available script engine factory.
   */
  public static List<ScriptLanguageDescriptor> getScriptLanguageDescriptors() {
    // A new manager is built on each call, so the list reflects whichever engine factories it
    // finds now. There is one descriptor per factory, sorted by the descriptor's own ordering.
    ScriptEngineManager sem = new ScriptEngineManager();
    List<ScriptEngineFactory> sefs = sem.getEngineFactories();
    List<ScriptLanguageDescriptor> flavours = new ArrayList<ScriptLanguageDescriptor>();
    for (ScriptEngineFactory f: sefs) flavours.add(new ScriptLanguageDescriptor(f));
    Collections.sort(flavours);
    return flavours;
  }

  /**
   * Replace the script editor with one suited to the selected language and
   * property copy mode, carrying over the current script being edited.
   */
  private void updateEditorType() {
    ScriptLanguageDescriptor sld = (ScriptLanguageDescriptor) scriptFlavourCB.getSelectedItem();
    ScriptProperties copyProps = (ScriptProperties) copyPropsCB.getSelectedItem();
    // On the first call there is no editor yet, so the new editor starts empty. Later calls copy
    // the old editor's text into the new one.
    String script = (scriptEditor == null) ? "" : scriptEditor.getScript(); //$NON-NLS-1$
    if (scriptEditor != null) mainPanel.remove(scriptEditor);
    // Lowercased names map to syntax modes: javascript and ecmascript use JAVASCRIPT, java and
    // beanshell use BEANSHELL, and any other name, for example "Groovy", falls to PLAIN.
    switch(sld.getLanguage().toLowerCase()) {    
    case "javascript": //$NON-NLS-1$
    case "ecmascript":  //$NON-NLS-1$
      scriptEditor = new ScriptEditor(ni.getTestCaseInfo().getTestExec(), EditorType.JAVASCRIPT, copyProps);  
      break;
    
    case "java":  //$NON-NLS-1$
    case "beanshell": //$NON-NLS-1$
      scriptEditor = new ScriptEditor(ni.getTestCaseInfo().getTestExec(), EditorType.BEANSHELL, copyProps);  
      break;
      
    case "groovy": //$NON-NLS-1$
    default:
      scriptEditor = new ScriptEditor(ni.getTestCaseInfo().getTestExec(), EditorType.PLAIN, copyProps);  
    }
    scriptEditor.setScript(script);
    mainPanel.add(scriptEditor, BorderLayout.CENTER);
    // The swapped-in component only appears after the panel is laid out again.
    mainPanel.revalidate();
  }

  /**
   * Pressing the "execute" button let's the user run the script once they've
   * made a change.
   */
  private void execute() {
    // The run is blocked on a validation message, so an empty script is never saved or run from
    // here.
    String msg = isEditorValid();
    if (msg != null) {
      LisaGuiPanel.errorMsg(this, UserScriptNodeController.NAME, msg);
      return;
    }

    // Saving first makes the node hold the text on screen, so the run uses what the user just
    // typed.
    save();
    UserScriptNode n = (UserScriptNode) ni.getAttribute("scriptObj"); //$NON-NLS-1$
    Object response = null;

    try {
      TestExec ts = ni.getTestCaseInfo().getTestExec();
      n.flagScriptForRecompile(ts);
      response = n._execute(ts);

      // A null result gets its own message. Any other result is shown through toString.
      if (response == null) {
        LisaGuiPanel.infoMsg(this, UserScriptNodeController.NAME,
          ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.1")); //$NON-NLS-1$

      } else {
        String s = "<exception>"; //$NON-NLS-1$
        // If toString throws, the message shows the placeholder "<exception>" instead.
        try { s = response.toString(); } catch (Throwable tw) {}
        LisaGuiPanel.infoMsg(this,
          UserScriptNodeController.NAME,
          ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.2", s)); //$NON-NLS-1$
      }


    } catch (Throwable tw) {
      // Any Throwable from recompiling or running is caught and shown with the step name, its
      // message and the throwable itself.
      LisaGuiPanel.errorMsg(this, UserScriptNodeController.NAME,
        LisaException.exceptionToString(
          ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.2"), //$NON-NLS-1$
        ni.getName(), tw.getMessage(), tw));
    }

    // Only a non-null result is stored on the node. A null result or a failed run leaves the
    // previous value in place.
    if (response != null) ni.setRet(response);

  }

  /** {@inheritDoc} */
  public void display() {
    // Lazy setup on first display. The later check covers the case where the editor still does not
    // exist.
    if (ni == null) setup();

    UserScriptNode n = (UserScriptNode) ni.getAttribute("scriptObj"); //$NON-NLS-1$
    if (scriptEditor == null) setup(); 
    // This replaces any text left in the editor with the node's stored script.
    scriptEditor.setScript(n.getScript());
    onError.setList(ni.getTestCaseInfo().getNodes());
    // With no stored error step, "fail" is selected.
    if (n.getOnExNode() != null) {
      onError.setCurrElement(n.getOnExNode());
    } else {
      onError.setCurrElement("fail"); //$NON-NLS-1$
    }
  }

  /** {@inheritDoc} */
  public String isEditorValid() {
    // Only a zero-length script is rejected, so whitespace alone passes. A null result means the
    // editor is valid.
    if (scriptEditor.getScript().length() < 1) {
      return ModuleLegacy.resources.get("editor.script.needScriptMsg"); //$NON-NLS-1$
    }
    return null;
  }

  /** {@inheritDoc} */
  public void save() {
    UserScriptNode n = (UserScriptNode) ni.getAttribute("scriptObj"); //$NON-NLS-1$
    // Check to see if the script has changed.
    if (n.getScript() != null && n.getScript().equals(scriptEditor.getScript())) {
      ScriptExecHandler.setHasChanged(false);         // The script has NOT changed.
    } else {
      ScriptExecHandler.setHasChanged(true);          // The script HAS changed.
    }

    n.setScript(scriptEditor.getScript());
    // The language and error step are written here, while the copy mode was already written by its
    // combo listener.
    ScriptLanguageDescriptor sld = (ScriptLanguageDescriptor) scriptFlavourCB.getSelectedItem();
    n.setLanguage(sld.getLanguage());
    n.setOnExNode(onError.getCurrentNodeName());
  }

  @Override
  /** {@inheritDoc} */
  public String toString() { return "UserScriptNodeEditor: " + ni.getAttribute("scriptObj"); } //$NON-NLS-1$ //$NON-NLS-2$
}
