/*
 * Swing editor panel for a parse-text-content step: the user types or loads text into an XML
 * editor, names a property key, and can preview that text parsed against the current test state.
 * The UI is built lazily on the first display call, which then copies the step's text and key into
 * the fields. save writes them back and records the parsed result as the node's return value and
 * response. The preview dialog is built once and reused, and it also stores the parsed text in
 * test state under the property key when both are non-empty.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for ParseTextContentNodes.
 *
 */
public class ParseTextContentNodeEditor extends CustomEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.utils.ParseTextContentNodeEditor";

    protected static Log cat = LogFactory.getLog(CLASS);

    /**
     * Set from getController() in setup, so it is null until display has run once.
     */
    protected ParseTextContentNodeController ni;

    /** The text field to edit the property key */
    protected JTextField propKeyTF;


    private NetBeansEditorPanel textTF = null;


    private NetBeansEditorPanel parsedTextTF = null;



    /**
     * Builds the widgets and layout. The key label, key field and button row sit west, centre and
     * east across the top group box, and the editable XML editor fills the rest. Each of the three
     * cells uses a one-by-one GridLayout so its component stretches to fill it.
     */
    private void setup() throws BadLocationException {
        ni = (ParseTextContentNodeController)getController();
        textTF = new NetBeansEditorPanel(EditorType.XML); 
        propKeyTF = new JTextField(20);

        textTF.setEditable(true);

        JPanel textPanel = new JPanel(new BorderLayout(0, 0));
        textPanel.add(textTF, BorderLayout.CENTER);

        JButton fillButton = new JButton(ModuleLegacy.resources.get("ptcn.editor.button.read.fileL"));
        fillButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                readFileIntoTA();
            }
        });

        JButton parseButton = new JButton(ModuleLegacy.resources.get("ptcn.editor.button.parseL"));
        parseButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) {
                doParseDialog();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.add(fillButton);
        buttons.add(parseButton);


        JPanel pa = new JPanel(new GridLayout(1, 1, 0, 0));
        JPanel pb = new JPanel(new GridLayout(1, 1, 0, 0));
        JPanel pc = new JPanel(new GridLayout(1, 1, 0, 0));
        JPanel top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(Borders.createGroupBox(null));
        JPanel ftf = new JPanel(new BorderLayout(0, 0));
        ftf.add(propKeyTF, BorderLayout.NORTH);
        pa.add(new JLabel(ModuleLegacy.resources.get("ptcn.editor.propkeyL") + " ", JLabel.RIGHT));
        pb.add(ftf);
        pc.add(buttons);

        JPanel hold = new JPanel(new BorderLayout());
        hold.add(pa, BorderLayout.WEST);
        hold.add(pb, BorderLayout.CENTER);
        hold.add(pc, BorderLayout.EAST);
        top.add(hold, BorderLayout.NORTH);

        setLayout(new BorderLayout(0, 0));
        add(top, BorderLayout.NORTH);
        add(textPanel, BorderLayout.CENTER);
    }



    /**
     * Lets the user pick a file and replaces the editor's text with its contents. A null path
     * means the browse was cancelled and leaves the text untouched. A read failure is only logged
     * at debug level, so the user sees no change.
     */
    private void readFileIntoTA() {
        try {
            String path =
                BrowseForStreamButton.browseFilesystem(true,
                                                       ModuleLegacy.resources.get("ptcn.editor.loadfile.title"),
                                                       new SimpleFileFilter(new String[] {""},
                                                                            ModuleCore.resources.get("autogen.utils.ParseTextContentNodeEditor.str.0")),
                                                       textTF);
            if (path == null)
                return;

            String file = StreamHelp.readFileIntoString(path);
            textTF.setText(file);

            // Moving the caret to the start shows the top of a long file rather than its end; this
            // is skipped for empty content.
            if (file != null && file.length() > 0)
                textTF.setCaretPosition(0);
        }
        catch (IOException e) {
            cat.debug("Error getting file: " + e.getMessage(), e);
        }
    }



    /**
     * textTF doubles as the built-once flag, so setup runs on the first call only. Null text or a
     * null key from the step is shown as an empty field.
     */
    public void display() {
        if (textTF == null) {
            try {
				setup();
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
        }

        String t = ni.getStep().getText();
        if (t == null)
            t = "";

        if (textTF != null) {
            textTF.setText(t);
        }

        t = ni.getStep().getPropKey();
        if (t == null)
            t = "";

        propKeyTF.setText(t);
    }



    /**
     * Returns a localized message when the editor text is empty and null when it is acceptable, so
     * any non-empty text passes.
     */
    public String isEditorValid() {
        if (textTF.getText().length() < 1)
            return ModuleLegacy.resources.get("ptcn.editor.needTextContent");

        return null;
    }



    /**
     * Stores the text and key on the step, then parses the text against the test state and saves
     * that result as the node's response under the node's name. The property key is stored here,
     * but save itself does not put anything into state.
     */
    public void save() {
        ParseTextContentNode n = ni.getStep();


        n.setText(this.textTF.getText());
        n.setPropKey(this.propKeyTF.getText());
        ni.setRet(ni.getTestCaseInfo().getTestExec().parseInState(this.textTF.getText()));
        ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
    }

    /**
     * Cached preview dialog, created on the first parse request and reused after each dispose.
     */
    JDialog parsedJD = null;

    private void doParseDialog() {
        String text = textTF.getText();

        String parsed = ni.getTestCaseInfo().getTestExec().parseInState(text);

        if (parsedJD == null) {
            parsedJD = new JDialog(LisaFrame.getMe());
            OkCancelPanel ok = new OkCancelPanel(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parsedJD.dispose();
                }
            });
            // The dialog needs only one button, so Cancel is removed and Enter is bound to OK,
            // which disposes the dialog.
            ok.remove(ok.getCancel());
			ITKODialog.addEnterToButton(ok.getOk());
            parsedTextTF = new NetBeansEditorPanel(EditorType.XML); 

            JPanel textPanel = new JPanel(new BorderLayout(0, 0));
            textPanel.add(parsedTextTF, BorderLayout.CENTER);

            parsedJD.getContentPane().add(textPanel, BorderLayout.CENTER);
            parsedJD.getContentPane().add(ok, BorderLayout.SOUTH);
        }

        parsedTextTF.setText(parsed);
        parsedTextTF.setEditable(false);

        if (parsed != null && parsed.length() > 0)
            parsedTextTF.setCaretPosition(0);

        // For example, with key resp and parsed text abc, state gets resp=abc. An empty key or an
        // empty result leaves state unchanged, though the return value is still set below.
        if (!StrUtil.isEmpty(parsed) && !StrUtil.isEmpty(this.propKeyTF.getText())) {
            ni.getTestCaseInfo().getTestExec().setStateValue(this.propKeyTF.getText(), parsed);
        }
        ni.setRet(parsed);
        parsedJD.setPreferredSize(new Dimension(500, 700));
        SwingMisc.showDialogBox(this, parsedJD, false);
    }
}
