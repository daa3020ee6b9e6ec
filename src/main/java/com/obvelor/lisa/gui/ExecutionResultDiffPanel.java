/*
 * Shows one execution result's comparison in a card deck with four views: a plain message, an XML
 * diff viewer, a text diff with an expression editor above it, and a read-only abort-text editor.
 * updateDiffViewer picks the card from the result's state and the caller's flags. XML diff options
 * are kept in the active configuration under a single property, which is seeded with defaults that
 * ignore element ordering when it is empty or unreadable and then saved to the external config.
 * When the diff viewer reports new options, the panel moves the supplied listener from the old
 * options object to the new one.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TextExpressionEditor;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.util.DiffMatchPatch;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class ExecutionResultDiffPanel extends JPanel implements PropertyChangeListener {
    /**
     * One shared helper creates the options, serializes them to XML and builds the diff viewer
     * panel.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
    /**
     * Card names under which the deck's views are added and later switched by showEditor.
     */
    @NonNls private static final String ID_MESSAGE_VIEWER = "MESSAGE_VIEWER";
    @NonNls private static final String ID_XML_VIEWER = "XML_VIEWER";
    @NonNls private static final String ID_TXT_VIEWER = "TXT_VIEWER";
    @NonNls private static final String ID_ABORT_VIEWER = "ABORT_VIEWER";

    /**
     * Configuration property that holds the serialized XML diff options; the diff viewer is also
     * told to read its options from this name.
     */
    public static final String BASELINE_XMLDIFF_CONFIG = "lisa.baseline.xmldiff.config";

    private Configuration configuration;
    private XMLDiffOptions xmlDiffOptions;
    private PropertyChangeListener xmlDiffOptionsListener;

    private CardLayout dealer;
    private JPanel deck;
    private JLabel message;
    private DiffViewerPanelBase diffViewerPanel;
    private JTextPane testResultDisplay;
    private TextExpressionEditor textExpressionEditor;
    private NetBeansEditorPanel abortPanel;

    /**
     * Null options are replaced by fresh defaults that ignore element ordering. The options are
     * then written as single-line XML, updating an existing parameter or adding a new one. A
     * TestDefException from reading the properties is swallowed, which leaves the configuration
     * unchanged.
     */
    public static void addDefaultValuesToConfig(Configuration configuration, XMLDiffOptions xmlDiffOptions) {
        if (xmlDiffOptions == null) {
            xmlDiffOptions = WSXML_HELPER2.createXMLDiffOptions();
            xmlDiffOptions.setIgnoreElementOrdering(true);
        }

        try {
            ParameterList parameterList = configuration.getProps(null);
            Parameter parameter = parameterList.getParameter(BASELINE_XMLDIFF_CONFIG);
            String value = WSXML_HELPER2.
                    convertXMLDiffOptionsToXML(xmlDiffOptions).
                    replace("\n", "");

            if (parameter == null) {
                parameterList.addParameter(new Parameter(BASELINE_XMLDIFF_CONFIG, value));
            } else {
                parameter.setValue(value);
            }
        } catch (TestDefException tde) {
        }
    }

    public ExecutionResultDiffPanel(PropertyChangeListener xmlDiffOptionsListener) {
        super(new GridLayout(1, 1));

        this.xmlDiffOptionsListener = xmlDiffOptionsListener;
        // The active configuration is read once here, and the panel keeps that reference for all
        // later reads and saves.
        configuration = LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig();

        abortPanel = new NetBeansEditorPanel(EditorType.XML);
        abortPanel.setEditable(false);

        // CardLayout shows the first card added, so the empty message label is visible until
        // updateDiffViewer picks another card.
        deck = new JPanel(dealer = new CardLayout());
        deck.add(message = new JLabel("", SwingConstants.CENTER), ID_MESSAGE_VIEWER);
        deck.add(createXMLDiffViewerPanel(), ID_XML_VIEWER);
        deck.add(createTextDiffViewerPanel(), ID_TXT_VIEWER);
        deck.add(abortPanel, ID_ABORT_VIEWER);
        this.add(deck);
    }

    /**
     * Defaults are created and saved only when the stored property is empty or the properties
     * cannot be read. Otherwise xmlDiffOptions stays null until the viewer fires an xmlDiffOptions
     * change into propertyChange.
     */
    private DiffViewerPanelBase createXMLDiffViewerPanel() {
        try {
            ParameterList parameterList = configuration.getProps(null);
            String value = parameterList.getParameterValue(BASELINE_XMLDIFF_CONFIG);

            if (StrUtil.isEmpty(value)) {
                xmlDiffOptions = WSXML_HELPER2.createXMLDiffOptions();
                xmlDiffOptions.setIgnoreElementOrdering(true);

                saveConfiguration();
            }
        } catch (TestDefException e) {
            xmlDiffOptions = WSXML_HELPER2.createXMLDiffOptions();
            xmlDiffOptions.setIgnoreElementOrdering(true);

            saveConfiguration();
        }
        diffViewerPanel = WSXML_HELPER2.createDiffViewerPanel();
        diffViewerPanel.addPropertyChangeListener(this);
        diffViewerPanel.setConfiguration(configuration);
        diffViewerPanel.setLeftTitle(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.9")); //$NON-NLS-1$
        diffViewerPanel.setRightTitle(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.10")); //$NON-NLS-1$
        diffViewerPanel.setXMLDiffOptionsPropertyName(BASELINE_XMLDIFF_CONFIG);
        diffViewerPanel.setAlwaysUseXMLDiffOptionsFromProperty(true);
        diffViewerPanel.setAutoFormatSelectContentsText(true);
        return diffViewerPanel;
    }

    /**
     * Builds the text card: the expression editor on top and the styled result display below, with
     * the divider 300 pixels down.
     */
    private JSplitPane createTextDiffViewerPanel() {
        testResultDisplay = new JTextPane();
        testResultDisplay.setEditable(false);
        JScrollPane scroll = new JScrollPane(testResultDisplay,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        TestCaseInfo testCaseInfo = new TestCaseInfo();
        boolean assertMode = true;
        textExpressionEditor = new TextExpressionEditor(
                testCaseInfo,
                ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.11"),
                assertMode);
        JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, textExpressionEditor, scroll);

        jsp.setDividerLocation(300);
        return jsp;
    }

    public XMLDiffOptions getXmlDiffOptions() {
        return xmlDiffOptions;
    }
    
    public String getTextExpression(){
        return textExpressionEditor.getExpression();
    }

    /**
     * A null result shows an empty message. When there is no selection or the caller is waiting,
     * an active result shows the str.41 text. An inactive one shows an empty message on
     * noSelection, or str.40 when only waiting. For example, noSelection false, waiting true and
     * an inactive result gives str.40. Otherwise abort text takes priority over both diff views,
     * and XML assertion types go to the XML viewer.
     */
    public void updateDiffViewer(ExecutionResult result, boolean noSelection, boolean waiting) {
        if (result == null) {
            message.setText("");
            showEditor(ID_MESSAGE_VIEWER);
            return;
        }

        if (noSelection || waiting) {
            if (result.isActive()) {
                message.setText(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.41"));
            } else {
                if (noSelection) {
                    message.setText("");
                } else {
                    message.setText(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.40"));
                }
            }
            showEditor(ID_MESSAGE_VIEWER);
        } else {
            if (!StrUtil.isEmpty(result.getAbortText())){
                abortPanel.setText(result.getAbortText());
                showEditor(ID_ABORT_VIEWER);
            } else if (result.getAssertionType() == ExecutionResult.AssertionType.XML) {
                updateXmlDiffViewer(result);
            } else {
                updateTextDiffViewer(result);
            }
        }
    }

    /**
     * The XML card is made visible before its left (expected) and right (actual) texts are loaded
     * and XML comparison is switched on.
     */
    private void updateXmlDiffViewer(ExecutionResult result) {
        showEditor(ID_XML_VIEWER);
        diffViewerPanel.setLeftText(result.getExpected());
        diffViewerPanel.setRightText(result.getActual());
        diffViewerPanel.showDiffView(true);
        diffViewerPanel.setCompareAsXML(true);

        if (result.getTestResult() != null) {
        }
    }

    /**
     * The display is cleared first so repeated calls do not append. If either text is empty it
     * stays blank.
     */
    private void updateTextDiffViewer(ExecutionResult result) {
        showEditor(ID_TXT_VIEWER);
        textExpressionEditor.display(result.getExpected(), result.getParams());
        Document doc = testResultDisplay.getStyledDocument();
        try {
            doc.remove(0, doc.getLength());
        } catch (BadLocationException e1) {
            e1.printStackTrace();
        }
        // A character diff runs from expected to actual. Inserted text is cyan, deleted text is
        // pink with strikethrough, and equal text is unstyled. For example, "abc" against "abd"
        // gives equal "ab", deleted "c", inserted "d".
        if (!StrUtil.isEmpty(result.getExpected()) && !StrUtil.isEmpty(result.getActual())) {
            DiffMatchPatch dmp = new DiffMatchPatch();
            LinkedList<DiffMatchPatch.Diff> diffs = dmp.diff_main(result.getExpected(), result.getActual());
            for (DiffMatchPatch.Diff d : diffs) {
                SimpleAttributeSet set = new SimpleAttributeSet();
                switch (d.operation) {
                    case INSERT:
                        StyleConstants.setBackground(set, Color.CYAN);
                        break;
                    case DELETE:
                        StyleConstants.setBackground(set, Color.PINK);
                        StyleConstants.setStrikeThrough(set, true);
                        break;
                    default:
                }
                try {
                    // Each fragment is appended at the current end, so the styled output keeps the
                    // diff's order.
                    doc.insertString(doc.getLength(), d.text, set);
                } catch (BadLocationException e) {
                    StageRegressionRun.log.error("Error inserting text info diff viewer", e);
                }
            }
        }
        // Moves the caret to the start so the view scrolls back to the top after the insertions.
        testResultDisplay.setCaretPosition(0);
    }

    private void showEditor(String name) {
        dealer.show(deck, name);
    }

    /**
     * Writes the current options, or fresh defaults when none are set yet, into the configuration
     * and persists it. A FileNotFoundException from saving is ignored.
     */
    public void saveConfiguration() {
        try {
            addDefaultValuesToConfig(configuration, xmlDiffOptions);
            configuration.saveExternalConfig();
        } catch (FileNotFoundException e) {}
    }

    /**
     * Only the diff viewer's xmlDiffOptions events are handled. The external listener is removed
     * from the previous options before being attached to the new ones, so it is never left on a
     * replaced options object.
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent == null) { return; }

        if (diffViewerPanel == propertyChangeEvent.getSource() &&
                "xmlDiffOptions".equals(propertyChangeEvent.getPropertyName())) { //$NON-NLS-1$

            if (xmlDiffOptions != null) {
                xmlDiffOptions.removePropertyChangeListener(xmlDiffOptionsListener);
            }

            xmlDiffOptions = diffViewerPanel.getXMLDiffOptions();
            xmlDiffOptions.addPropertyChangeListener(xmlDiffOptionsListener);
        }
    }
}
