/*
 * Lets the user rename something, either by laying a bordered text field over a component or by
 * opening a modal dialog. The dialog is used when that component is a Graph drawn at a scale other
 * than 1.0 that has not been pre-scaled. The Target callback validates a candidate name, receives
 * an accepted name and, on the in-place path only, is told when the field goes away. On the
 * in-place path, Enter, focus loss and Escape all end in finish, and finish detaches the field
 * from its parent. The dialog path runs from the constructor and reads the dialog's result right
 * after showing it.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

final class InPlaceRenamer extends JTextField implements FocusListener,
        ActionListener {
    /**
     * isNameValid returns null for an acceptable name; anything else is an error message that is
     * shown to the user. renamerDismissed is called only from finish, so the dialog path never
     * calls it.
     */
    public interface Target {
        public void setNewName(String newName);

        public String isNameValid(String name);

        public void renamerDismissed();
    }

    /**
     * The starting name. If the trimmed text still equals it, Target is not asked to validate or
     * store anything.
     */
    private String currentName;

    private Target target;

    InPlaceRenamer(JComponent cmp, String name, int x, int y, int w, int h,
            Target tgt, boolean isAlreadyScaled) {
        super(name);
        currentName = name;
        target = tgt;
        // The exact comparison with 1.0 picks the path. A Graph at scale 1.5 gets the dialog; a
        // Graph at scale 1.0, a non-Graph, or an already scaled caller gets the in-place field.
        double zoomFactor = (cmp instanceof Graph) && !isAlreadyScaled ? ((Graph) cmp).getScale() : 1.0D;
        if (zoomFactor == 1.0D) {
            // Fonts are enlarged before getPreferredSize is read, so the height measured below
            // uses the scaled font.
            if (isAlreadyScaled) {
                Inspector.applyScaleDeeply(this);
            }
            cmp.add(this);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color.black),
                    BorderFactory.createEmptyBorder(1, 2, 1, 2)));
            Dimension ps = getPreferredSize();
            // Centres the field vertically in the h-high cell. For example, h=30 and a preferred
            // height of 20 give y += 5. A field taller than the cell gets a negative offset and
            // overhangs it.
            y += (h - ps.height) / 2;
            setBounds(x, y, w, ps.height);
            requestFocusInWindow();
            addFocusListener(this);
            addActionListener(this);
            // Escape goes to finish(false): the typed text is discarded, but Target is still told
            // the renamer was dismissed.
            getInputMap().put(KeyStroke.getKeyStroke("pressed ESCAPE"),
                    "dismiss");
            getActionMap().put("dismiss", new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    finish(false);
                }
            });
        } else {
            renameWithDialog(cmp);
        }
    }

    private void renameWithDialog(JComponent cmp) {
        RenameDialog ren = new RenameDialog(cmp, getText());
        SwingMisc.showDialogBox(ren);
        String newName = ren.getNewName();
        // Empty and unchanged names are ignored here. Validation already happened in
        // RenameDialog.verify, so the name is passed straight to setNewName.
        if (newName != null && newName.length() > 0 && !newName.equals(getText().trim())) {
            target.setNewName(newName);
        }
    }

    public void focusGained(FocusEvent fe) {
    }

    /**
     * Losing focus commits the edit just as Enter does.
     */
    public void focusLost(FocusEvent fe) {
        finish(true);
    }

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == this) {
            finish(true);
        }
    }

    private void finish(boolean updateIfChanged) {
        JComponent parent = (JComponent) getParent();
        // A null parent means finish already ran. Removing the field can cause a focus loss, and
        // Enter followed by focus loss reaches this method twice; this guard turns the second call
        // into a no-op.
        if (parent == null) {
            return;
        }
        parent.remove(this);
        if (target != null) {
            if (updateIfChanged) {
                // A blank or unchanged name skips validation and storing, yet renamerDismissed
                // below still runs. A rejected name is reported and dropped, because the field is
                // already gone.
                String newName = getText().trim();
                if (newName.length() > 0) {
                    if (!currentName.equals(newName)) {
                        String err = target.isNameValid(newName);
                        if (err == null) {
                            target.setNewName(newName);
                        } else {
                            LisaGuiPanel.errorMsg(
                                    this,
                                    ModuleLegacy.resources.get(
                                            "model.editor.rename.error.title",
                                            new String[0]), err);
                        }
                    }
                }
            }
            target.renamerDismissed();
        }
        // Re-lays out and repaints the parent so the area the removed field covered is redrawn.
        parent.revalidate();
        parent.repaint();
    }

    /**
     * Modal dialog whose newName stays null unless OK passes verify. Closing the window or
     * pressing Cancel forces it back to null.
     */
    private final class RenameDialog extends JDialog implements ActionListener {
        private String oldName;

        private String newName;

        private JTextField name;

        RenameDialog(JComponent cmp, String curName) {
            // The window ancestor of cmp is cast to JFrame, so cmp must sit inside a frame.
            super(
                    (JFrame) SwingUtilities.getWindowAncestor(cmp),
                    ModuleLegacy.resources.get(
                            "model.editor.rename.title",
                            new String[0]), true);
            oldName = curName;
            newName = null;
            name = new JTextField(curName, 16);
            JComponent pane = (JComponent) getContentPane();
            OkCancelPanel okc = new OkCancelPanel(this);
            pane.setLayout(new BorderLayout(6, 6));
            pane.add(new JLabel(ModuleLegacy.resources.get("model.editor.rename.name", new String[0]), SwingConstants.RIGHT), "West");
            pane.add(name, "Center");
            pane.add(okc, "South");
            pane.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            // The window listener below clears the result and disposes instead.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    newName = null;
                    dispose();
                }
            });
            ITKODialog.assignEnterEscButtons(pane, okc.getOk(), okc.getCancel());
        }

        public void actionPerformed(ActionEvent ae) {
            String cmd = ae.getActionCommand();
            // Buttons are told apart by comparing the action command with the localized OK and
            // Cancel labels.
            if (cmd.equals(ModuleLegacy.resources
                    .get("common.ok.b", new String[0]))) {
                // A failed check shows the error and keeps the dialog open so the user can correct
                // the name.
                String err = verify();
                if (err == null) {
                    dispose();
                } else {
                    LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("model.editor.rename.title", new String[0]), err);
                }
            } else if (cmd.equals(ModuleLegacy.resources.get(
                    "common.cancel.b", new String[0]))) {
                newName = null;
                dispose();
            }
        }

        /**
         * Only a changed, non-empty name is validated. An empty name returns no error and stores
         * "", which renameWithDialog then ignores. An unchanged name is stored as is and likewise
         * skipped there because it equals the field text.
         */
        private String verify() {
            String nn = name.getText().trim();
            String err = null;
            if (nn.length() > 0) {
                if (!oldName.equals(nn)) {
                    err = target.isNameValid(nn);
                }
            }
            if (err == null) {
                newName = nn;
            }
            return (err);
        }

        String getNewName() {
            return (newName);
        }
    }
}
