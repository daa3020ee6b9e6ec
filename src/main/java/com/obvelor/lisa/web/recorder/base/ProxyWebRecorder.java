/*
 * Runs a two-card dialog that records web traffic into test steps. The prep card takes a start
 * URL, the HTML-only choice and the upstream proxy settings. Next checks the URL, starts a
 * RecordingProxy with this dialog as its listener and shows the recording card. The proxy's
 * threads report each transaction, and newTrans moves it onto the Swing thread, where it is added
 * to nodes and to the table. Finish stops the proxy and migrates nodes into the editor's test
 * after the step that was selected when the dialog opened. Cancel, or closing the window, stops
 * the proxy and drops everything recorded.
 */
package com.obvelor.lisa.web.recorder.base;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisa.web.recorder.RecordingProxy;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The web recorder: after the start page is given it runs a {@link RecordingProxy} on a local
 * port (lisa.webrecorder.port, default 8010). A browser or other HTTP client set to use that
 * proxy records each page it fetches; Finish turns the recorded transactions into HTTP steps of
 * the editor's test.
 */
public class ProxyWebRecorder extends WebRecorder {
    private static final long serialVersionUID = 1L;

    private static final Log cat = LogFactory.getLog(ProxyWebRecorder.class);

    public static final int MODE_PREP = 0;
    public static final int MODE_RECORDING = 1;

    private static final String PORT_PROPERTY = "lisa.webrecorder.port";
    private static final String DEFAULT_PORT = "8010";
    private static final String PREP_CARD = "prep";
    private static final String RECORDING_CARD = "recording";

    /**
     * The recorded transactions, in arrival order. They are only added on the Swing thread through
     * newTrans, and are handed to TestNodeInfo.migrate on Finish.
     */
    private final Vector<ProxyTrans> nodes = new Vector<ProxyTrans>();
    private final WebProxyCompEditor.WebProxyPanel proxyPanel;
    private final ProxyPrepPanel prepPanel = new ProxyPrepPanel();
    private final CardLayout cards = new CardLayout();
    private final JPanel deck = new JPanel(cards);
    private final JLabel recordingInfo = new JLabel();
    private final JLabel status = new JLabel(" ");
    private final JButton next = new JButton(ModuleLegacy.resources.get("editor.webrecorder.next"));
    /**
     * The table is read-only: every cell refuses editing, so it only mirrors what is in nodes.
     */
    private final DefaultTableModel recorded = new DefaultTableModel(new Object[] {
            ModuleLegacy.resources.get("editor.webrecorder.col.name"), ModuleLegacy.resources.get("editor.webrecorder.col.method"),
            ModuleLegacy.resources.get("editor.webrecorder.col.url") }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private TestCaseEditor tce;
    private RecordingProxy proxy;
    private int mode = MODE_PREP;
    /**
     * The name of the step selected when the editor was attached; it stays null when nothing was
     * selected or when the editor has no model editor.
     */
    private String appendToNode;

    /** The recorder of a test case editor's record entry. */
    public ProxyWebRecorder(Frame owner, TestCaseEditor tce) {
        // The editor's recorder gets its own proxy panel, while the quick start passes in the
        // panel it already configured.
        this.proxyPanel = new WebProxyCompEditor.WebProxyPanel(true);
        setTestCaseEditor(tce);
        setup();
        setLocationRelativeTo(owner);
    }

    /** The recorder of the quick start, using the proxy settings of its panel. */
    public ProxyWebRecorder(WebProxyCompEditor.WebProxyPanel proxyPanel) {
        this.proxyPanel = proxyPanel;
        setup();
    }

    private void setup() {
        setTitle(title);
        // Closing the window is routed to cancelRecording, so the proxy is stopped and the editor
        // notified exactly as with the Cancel button.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelRecording();
            }
        });

        JPanel recording = new JPanel(new BorderLayout(5, 5));
        recording.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        recording.add(recordingInfo, BorderLayout.NORTH);
        recording.add(new JScrollPane(new JTable(recorded)), BorderLayout.CENTER);
        recording.add(status, BorderLayout.SOUTH);
        deck.add(prepPanel, PREP_CARD);
        deck.add(recording, RECORDING_CARD);

        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doNextStep();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelRecording();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(next);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(deck, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(640, 420));
    }

    public void setTestCaseEditor(TestCaseEditor tce) {
        this.tce = tce;
        TestNodeInfo selected = tce.getModelEditor() == null ? null : tce.getModelEditor().getSelectedStep();
        appendToNode = selected == null ? null : selected.getName();
    }

    public TestCaseInfo getTestCase() {
        return tce.getTestCaseInfo();
    }

    public int getMode() {
        return mode;
    }

    /**
     * From the start page, starts recording; while recording, finishes: the recorded transactions
     * become steps of the editor's test.
     */
    public void doNextStep() {
        if (mode == MODE_PREP) {
            // Stays on the prep card when the URL is rejected or the proxy fails to start; both
            // paths have already shown their own error message.
            if (!prepPanel.isEditorValid() || !startProxy()) {
                return;
            }
            mode = MODE_RECORDING;
            next.setText(ModuleLegacy.resources.get("editor.webrecorder.finish"));
            cards.show(deck, RECORDING_CARD);
        } else {
            // The proxy is stopped first, so no transaction arrives while nodes is being migrated;
            // any still queued for the Swing thread is dropped by the check in newTrans.
            stopProxy();
            // With an upstream proxy in use, the test also gets a companion built from the same
            // proxy settings.
            if (proxyPanel.isProxyOn()) {
                WebProxyCompEditor.generateWebProxyCompanion(getTestCase(), proxyPanel);
            }
            TestNodeInfo.migrate(nodes, getTestCase(), getAppendToNode());
            // The editor is told the recorder is done before the dialog is disposed, on both
            // Finish and Cancel.
            tce.postRecorder(this);
            dispose();
        }
    }

    private boolean startProxy() {
        // The port is read as text so that the error message can quote exactly what was
        // configured.
        String port = Environment.getProperty(PORT_PROPERTY, DEFAULT_PORT);
        proxy = new RecordingProxy(this, prepPanel.htmlOnly.isSelected());
        if (proxyPanel.isProxyOn()) {
            // The upstream port text is converted with 80 passed as the default.
            proxy.setUpstreamProxy(proxyPanel.getHttpHost(), TestExec.convertStateInt(proxyPanel.getHttpPort(), 80));
        }
        try {
            // The configured port is converted with 8010 passed as the default; the proxy then
            // binds on localhost.
            proxy.start(TestExec.convertStateInt(port, Integer.parseInt(DEFAULT_PORT)));
        } catch (Exception e) {
            // Cleared so that stopProxy and newTrans treat the recorder as not running.
            proxy = null;
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.badstartMsg", port) + " " + e.getMessage(), e);
            return false;
        }
        // Shows the port the proxy actually bound, which can differ from the configured one when
        // that is 0. The start URL appears only in this message and is never opened by the
        // recorder.
        recordingInfo.setText(ModuleLegacy.resources.get("editor.webrecorder.recordingMsg", String.valueOf(proxy.getPort()), prepPanel.url.getText().trim()));
        return true;
    }

    private void stopProxy() {
        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
    }

    public void cancelRecording() {
        stopProxy();
        // Cancel throws away every transaction recorded so far.
        nodes.clear();
        // The quick-start constructor sets no editor, so there is none to notify in that case.
        if (tce != null) {
            tce.postRecorder(this);
        }
        dispose();
    }

    /** @return the transactions recorded so far */
    public Vector getNodes() {
        return nodes;
    }

    public void newTrans(final ProxyTrans pt) {
        // Called on a proxy thread; the work is moved to the Swing thread, where nodes, the table
        // and the proxy field are all changed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A transaction that arrives after Finish or Cancel has nulled the proxy is
                // ignored.
                if (proxy == null) {
                    return;
                }
                // The name is made unique against what is already recorded and the test case
                // before the transaction is stored, so the table shows the final name.
                ProxyTrans.ensureNewTransNameUnique(nodes, pt, getTestCase());
                nodes.add(pt);
                recorded.addRow(new Object[] { pt.getName(), pt.method == 0 ? "GET" : "POST", pt.url });
            }
        });
    }

    public void warning(String msg, Throwable tw) {
        cat.warn(msg, tw);
        showStatus(msg, tw);
    }

    /**
     * Errors and warnings are logged and shown on the status line below the table; they do not
     * stop the recording.
     */
    public void error(String msg, Throwable tw) {
        cat.error(msg, tw);
        showStatus(msg, tw);
    }

    private void showStatus(final String msg, final Throwable tw) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                status.setText(msg + (tw == null ? "" : ": " + tw.getMessage()));
            }
        });
    }

    /** The size the dialog packs to: its root pane's, as the window's own is declared abstract here */
    public void setPreferredSize(Dimension d) {
        getRootPane().setPreferredSize(d);
    }

    public WebProxyCompEditor.WebProxyPanel getProxyPanel() {
        return proxyPanel;
    }

    /** @return the step the recorded steps follow: the one selected when the recorder opened */
    public String getAppendToNode() {
        return appendToNode;
    }

    public PrepPanel getPrepPanel() {
        return prepPanel;
    }

    /**
     * The start page: the URL to begin at, whether only HTML pages are recorded, and the proxy
     * the recorded traffic goes on through. The recorder always records through its own proxy,
     * so the external browser choices need no setting here.
     */
    private final class ProxyPrepPanel extends PrepPanel {
        private static final long serialVersionUID = 1L;

        private final JTextField url = new JTextField(40);
        private final JCheckBox htmlOnly = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.htmlonly"), true);

        ProxyPrepPanel() {
            super();
            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            JButton settings = new JButton(ModuleLegacy.resources.get("editor.webrecorder.proxysettings"));
            settings.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the proxy panel's own dialog; the settings it keeps are read by
                    // startProxy and on Finish.
                    proxyPanel.doWeProxyDialog();
                }
            });
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets = new Insets(5, 5, 0, 5);
            add(new JLabel(ModuleLegacy.resources.get("editor.webrecorder.url")), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1.0d;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            add(url, gbc);
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.NONE;
            add(htmlOnly, gbc);
            gbc.gridy = 2;
            // The last row takes all extra height, which keeps the fields at the top of the card.
            gbc.weighty = 1.0d;
            add(settings, gbc);
        }

        public void configure(String startUrl, boolean responsesOnly, boolean useExternal, boolean autoConfigureIE) {
            url.setText(startUrl);
            htmlOnly.setSelected(responsesOnly);
        }

        /** @return whether the URL is an http or https URL; if not, says so */
        public boolean isEditorValid() {
            String text = url.getText().trim();
            try {
                String protocol = new URL(text).getProtocol();
                if (protocol.equals("http") || protocol.equals("https")) {
                    return true;
                }
            } catch (Exception e) {
                cat.debug("Bad start URL " + text, e);
            }
            // The message quotes the text as entered, passed through StrUtil.safeString.
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("editor.webrecorder.badurlMsg", StrUtil.safeString(text)));
            return false;
        }
    }
}
