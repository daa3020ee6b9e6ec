package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Base of the Swing editors of DynObjects.  An editor is handed its object through
 * {@link #setObject}, writes its fields back in {@link #save()} and tells its listeners of each
 * change with a "DynObject" property change.
 */
public abstract class DynObjectEditorBase extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** Title of the messages the editors show. */
    protected static final String title = ModuleLegacy.resources.get("dynexec.dynobjed.title");

    /**
     * Shows the object in this editor.
     *
     * @param tni the step the object belongs to, may be <code>null</code>
     * @param d the object to edit
     */
    public abstract void setObject(TestNodeInfo tni, DynObject d);

    /**
     * Writes the editor's fields into the object.
     */
    public abstract void save();

    /**
     * @return <code>null</code> when the editor's content is valid, else a message saying why not
     */
    public abstract String isEditorValid();

    /**
     * Edits the object in a modal dialog with its own editor; closing the dialog saves the
     * editor into the object.
     *
     * @param owner the component the dialog belongs to
     * @param d the object to edit
     * @param tni the step the object belongs to, may be <code>null</code>
     */
    public static void editInDialog(final Component owner, DynObject d, TestNodeInfo tni)
    {
        // The object supplies its own editor, which is filled with the object before the dialog is
        // built.
        final DynObjectEditorBase editor = d.getSwingEditor(false);
        editor.setObject(tni, d);

        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(d.toString());

        JPanel p = new JPanel(new BorderLayout());
        p.add(new JScrollPane(editor), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(ModuleLegacy.resources.get("dynexec.viewobjres.closeB"));
        buttons.add(ok);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // the dialog stays open while the editor's content is not valid
                String invalid = editor.isEditorValid();
                if (invalid != null) {
                    LisaGuiPanel.errorMsg(dlg, dlg.getTitle(), invalid);
                    return;
                }
                // The object is written only after the content has passed validation.
                editor.save();
                dlg.dispose();
            }
        });
        p.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(p);
        // Enter and Escape both press the close button, so Escape also validates and saves rather
        // than discarding the edits.
        ITKODialog.assignEnterEscButtons(p, ok, ok);

        // Shown as modal, so the edits are in the object once the dialog has been closed with the
        // button.
        SwingMisc.showDialogBox(owner, dlg, true);
    }
}
