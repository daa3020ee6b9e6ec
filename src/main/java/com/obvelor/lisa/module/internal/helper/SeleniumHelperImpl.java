package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.SeleniumHelper;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core module's answers to the Selenium questions of the model editor. The Selenium dialog
 * drives a browser through the Selenium module, which is not part of this build: its dialog is the
 * stand-in {@link NoBrowserSeleniumDlg}, saying so.
 */
public class SeleniumHelperImpl implements SeleniumHelper {

    private static final Log log = LogFactory.getLog(SeleniumHelperImpl.class);

    public AbstractSeleniumDlg createSeleniumDlg(TestCaseEditor parent) {
        log.warn("No browser integration is installed: the Selenium dialog only says so");
        return new NoBrowserSeleniumDlg(parent);
    }

    /** @return the browser types named by lisa.selenium.browsers (comma separated) */
    public List<String> getAvailableSeBrowserTypes() throws LisaException {
        List<String> result = new ArrayList<String>();
        // Entries are trimmed and blank ones dropped, so "firefox, ,chrome " gives [firefox,
        // chrome].
        for (String b : StrUtil.safeString(Environment.getProperty("lisa.selenium.browsers")).split(",")) {
            if (b.trim().length() > 0) {
                result.add(b.trim());
            }
        }
        return result;
    }

    /**
     * Stand-in for the Selenium dialog, which drives a browser through a browser integration this
     * build does not have: it only says that none is installed. Closing it lets the next request
     * make a new one.
     */
    static class NoBrowserSeleniumDlg extends AbstractSeleniumDlg {
        private static final long serialVersionUID = 1L;

        private final TestCaseEditor parent;

        /**
         * Nothing is shown until setup is called.
         */
        NoBrowserSeleniumDlg(TestCaseEditor parent) {
            this.parent = parent;
        }

        public void setup() {
            setTitle(ModuleLegacy.resources.get("editor.selenium.title"));
            setModal(true);
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            // Dispose rather than hide: only a disposed window fires windowClosed, which hands
            // control back to the model editor.
            ok.addActionListener(e -> dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            JLabel message = new JLabel(ModuleLegacy.resources.get("editor.selenium.noBrowserMsg"));
            message.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
            getContentPane().add(message, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            // The title-bar close takes the same path as the OK button.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // With no model editor, the dialog closes without a callback.
                    if (parent.getModelEditor() != null) {
                        parent.getModelEditor().postSeleniumDialog();
                    }
                }
            });
            pack();
            setLocationRelativeTo(parent);
            // The dialog is modal, so this call blocks until it is disposed. pack comes first so
            // the centring uses the real size.
            setVisible(true);
        }
    }
}
