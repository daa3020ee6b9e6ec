/*
 * Builds a modal dialog that lists the installed patches as plain text. describePatches turns the
 * patch list into newline-separated lines of localized text, and showDialog puts that text in a
 * read-only scrolling area with an OK button, centred on the main frame. Nothing is shared between
 * calls; each call builds a fresh dialog.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.patches.Patch;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Lists the patches installed in this workstation (see {@link LisaProductInfo#getPatches()}) with
 * their versions and the issues they fix, or the reason a patch file could not be read.
 */
final class InstalledPatchesDialog {

    private InstalledPatchesDialog() {
    }

    static void showDialog() {
        // The dialog is modal, so showDialog returns only after the user closes it.
        final JDialog dialog = new JDialog(LisaFrame.getInstance(), ModuleLegacy.resources.get("menu.help.installed.patches"), true);

        JTextArea text = new JTextArea(describePatches(LisaProductInfo.getPatches()));
        text.setEditable(false);
        // Moving the caret to the start makes the scroll pane open at the first line.
        text.setCaretPosition(0);

        JButton close = new JButton(UIManager.getString("OptionPane.okButtonText"));
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);

        JPanel content = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(520, 300));
        content.add(scroll, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        // As the default button, OK also closes the dialog when Enter is pressed.
        dialog.getRootPane().setDefaultButton(close);
        dialog.pack();
        dialog.setLocationRelativeTo(LisaFrame.getInstance());
        dialog.setVisible(true);
    }

    /**
     * An empty list gives just the no-patches line; otherwise a header line comes first, followed
     * by the lines for each patch in list order.
     */
    private static String describePatches(List<Patch> patches) {
        StringBuilder sb = new StringBuilder();
        if (patches.isEmpty()) {
            sb.append(ModuleCore.resources.get("lisa.product.no.patches", new String[0])).append('\n');
            return sb.toString();
        }
        sb.append(ModuleCore.resources.get("lisa.product.patches", new String[0])).append('\n');
        for (Patch patch : patches) {
            if (patch.getStatus() == Patch.Status.GOOD) {
                String version = patch.getVersion();
                // A null version selects the unknown-version message key, though the null is still
                // passed as the third argument.
                String key = version == null ? "lisa.product.patch.unknown.version" : "lisa.product.patch";
                sb.append(ModuleCore.resources.get(key, new Object[] { patch.getName(), patch.getIteration(), version })).append('\n');
                // Each issue adds one line, so a good patch with two issues gives three lines.
                for (Map.Entry<String, String> entry : patch.getIssues().entrySet()) {
                    sb.append(ModuleCore.resources.get("lisa.product.patch.issue", new String[] { entry.getKey(), entry.getValue() })).append('\n');
                }
            } else {
                // A patch whose status is not GOOD gives one line with its name and the exception.
                sb.append(ModuleCore.resources.get("lisa.product.bad.patch.file", new Object[] { patch.getName(), patch.getException() })).append('\n');
            }
        }
        return sb.toString();
    }
}
