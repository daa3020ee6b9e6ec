/*
 * Panel with a read-only text view plus Load and Save buttons; the panel itself listens to both.
 * Load reads the whole chosen file into the view, and Save writes the view's text to a chosen
 * file, both using StreamHelp.DEFAULT_READ_ENCODING. Save is enabled only while the view holds
 * non-empty text and the panel is enabled.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.ReadOnlyTextView;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class ReallyLargeTextEditor extends JPanel implements ActionListener {
    private ReadOnlyTextView editor;
    private JButton load, save;

    public ReallyLargeTextEditor() {
        super(new ExpressionLayout());
        editor = new ReadOnlyTextView();
        load = new JButton(ModuleCore.resources.get("editor.ReallyLargeTextEditor.load"));
        save = new JButton(ModuleCore.resources.get("editor.ReallyLargeTextEditor.save"));

        // The text view fills the width and stops 4 pixels above the Load button.
        add(new JScrollPane(editor), "name = 'content'; place: rx = parent.rx; by = load.y - 4");
        // Centers both buttons as a pair along the bottom edge: with parent width 400 and each
        // button 80 wide, Load sits at x = (400 - 80 - 80 - 4) / 2 = 118 and Save at 202.
        add(load, "name = 'load'; size: y = content.by + 4; place: x = (parent.w - w - save.w - 4) / 2; y = parent.by - h");
        add(save, "name = 'save'; x = load.rx + 4; y = load.y");

        // Nothing to save until setText supplies non-empty text.
        save.setEnabled(false);
        load.addActionListener(this);
        save.addActionListener(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        load.setEnabled(enabled);
        // Save needs both an enabled panel and non-empty text.
        save.setEnabled(enabled && !StrUtil.isEmpty(editor.getText()));
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == load) {
            loadFile();
        } else if (source == save) {
            saveFile();
        }
    }

    private void loadFile() {
        String name = BrowseForStreamButton.browseFilesystem(true,
                ModuleCore.resources.get("editor.ReallyLargeTextEditor.load.title"),
                SimpleFileFilter.allFilesFilter,
                LisaFrame.getInstance()
        );
        // An empty name means no file was picked, so nothing happens.
        if (!StrUtil.isEmpty(name)) {
            SwingMisc.setBusy(this, true);
            File file = new File(name);
            // The buffer holds as many chars as the file has bytes; the loop reads until it is
            // full or the stream ends, and only the offset chars actually read become the text.
            int toRead = (int) file.length();
            int offset = 0;
            char[] buffer = new char[toRead];
            try (BufferedReader in = new BufferedReader(
                    StreamHelp.toSafeReader(new FileInputStream(file), StreamHelp.DEFAULT_READ_ENCODING))) {
                while (toRead > 0) {
                    int count = in.read(buffer, offset, toRead);
                    if (count < 0) {
                        break;
                    }
                    offset += count;
                    toRead -= count;
                }
                setText(new String(buffer, 0, offset));
            } catch (Throwable t) {
                LisaGuiPanel.errorMsg(
                        LisaFrame.getInstance(),
                        ModuleCore.resources.get("editor.ReallyLargeTextEditor.load.title"),
                        ModuleCore.resources.get("editor.ReallyLargeTextEditor.load.error", name),
                        t
                );
            }
            SwingMisc.setBusy(this, false);
        }
    }

    private void saveFile() {
        String name = BrowseForStreamButton.browseFilesystem(false,
                ModuleCore.resources.get("editor.ReallyLargeTextEditor.save.title"),
                SimpleFileFilter.allFilesFilter,
                LisaFrame.getInstance()
        );
        // The text is read before checking the name; if no file is chosen nothing is written.
        String text = editor.getText();
        if (!StrUtil.isEmpty(name)) {
            SwingMisc.setBusy(this, true);
            // The text is written in the same encoding that is used for loading.
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(name),
                    StreamHelp.DEFAULT_READ_ENCODING)) {
                // A null text leaves an empty file.
                if (text != null) {
                    out.write(text, 0, text.length());
                }
            } catch (Throwable t) {
                LisaGuiPanel.errorMsg(
                        LisaFrame.getInstance(),
                        ModuleCore.resources.get("editor.ReallyLargeTextEditor.save.title"),
                        ModuleCore.resources.get("editor.ReallyLargeTextEditor.save.error", name),
                        t
                );
            }
            SwingMisc.setBusy(this, false);
        }
    }

    public String getText() {
        return editor.getText();
    }

    /**
     * Also re-enables Save from the new text alone, without checking whether the panel is enabled.
     */
    public void setText(String text) {
        editor.setText(text);
        save.setEnabled(!StrUtil.isEmpty(text));
    }
}
