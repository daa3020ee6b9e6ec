package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.editor.SSLInfoEditor;
import com.obvelor.lisa.editor.SSLInfoEditorBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewer;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.net.DataSetClient;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.xml.FilterXMLXPath;
import com.obvelor.lisa.xml.SimpleXMLDiffOptions;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.lisa.xml.ui.DiffViewerPanel;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.undo.UndoableEditSupport;

import org.apache.axis.client.Stub;
import org.apache.axis.description.AttributeDesc;
import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.FieldDesc;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.Text;
import org.apache.axis.utils.JavaUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * The core module's answers to the web-services questions of the steps, data sets and the Java
 * execution: static transport headers, Axis message elements, field descriptions and client
 * stubs (Axis is on the class path), and the XML and text diff viewer with its options. The
 * web-services steps, the WSDL and UDDI wizards and the graphical XML diff assertion belong to
 * the web-services module, which is not part of this build: no node, editor or assertion is one
 * of its, its UDDI browser and WSDL test generator are the stand-in {@link NotInstalledDlg},
 * saying so, and there is no such editor or action (null).
 */
public class WSXMLHelper2Impl implements WSXMLHelper2 {

    /** the package of the web-services module's steps and editors */
    @NonNls private static final String WS_MODULE_PACKAGE = "com.obvelor.lisa.ws.";

    public boolean isWSComplexObjEditor(ComplexObjEditor coe) {
        return isOfWSModule(coe);
    }

    public boolean isApacheClientStub(Object impl) {
        return impl instanceof Stub;
    }

    public JDialog getWSDLTestAutoGeneratorInstance(TestCaseEditor tcEditor, String uri, String url) {
        // The URI and URL are not used; the dialog is the same as from
        // getWSDLTestAutoGeneratorDialog.
        return getWSDLTestAutoGeneratorDialog(tcEditor);
    }

    public boolean isGraphicalXMLDiffAssertion(Assertion aAssert, ExecutionResult exresult) {
        return isOfWSModule(aAssert);
    }

    /**
     * No edit is made and no undo entry is posted.
     */
    public void executeXmlDiffOptionsChangeCommand(ExecutionResultDiffPanel erdp, String key, Object origValue, Object editedObject, UndoableEditSupport support) {
    }

    /**
     * @return for XML, the Java name Axis gives an enumeration value (as in its generated enum
     *         classes); else the value itself
     */
    public Object convertJavaEnumType(String strInst, boolean doXML) {
        return doXML ? JavaUtils.xmlNameToJava(strInst) : strInst;
    }

    /**
     * @param value the XML text of one element
     * @return it as a message element array, or null when it is not XML
     */
    public Object handleMessageElement(Object value, Logger logApp) {
        try {
            // Any failure, a parse error included, gives null; a null value is parsed as the text
            // "null". The array holds one element: the document's root.
            return createMessageElementArray(XMLUtils.openXMLDocFromStrBuffer(String.valueOf(value)).getDocumentElement());
        } catch (Exception e) {
            // With its one placeholder used, SLF4J logs the trailing exception with its stack
            // trace.
            logApp.warn("Could not make a message element of {}", value, e);
            return null;
        }
    }

    public boolean isAttributeDesc(FieldDesc fd) {
        return fd instanceof AttributeDesc;
    }

    public boolean isAttributeDescOptional(FieldDesc fd) {
        return fd.isMinOccursZero();
    }

    /** @return null: Axis field descriptions carry no default value */
    public String getAttributeDescDefaultValue(FieldDesc fd) {
        return null;
    }

    public boolean isElementDesc(FieldDesc fd) {
        return fd instanceof ElementDesc;
    }

    /** @return null: Axis field descriptions carry no default value */
    public String getElementDescDefaultValue(FieldDesc fd) {
        return null;
    }

    public boolean isElementDescNotNillableAndMinOccoursNotZero(FieldDesc fd) {
        // The cast fails for a field that is not an element, so test isElementDesc first.
        ElementDesc ed = (ElementDesc) fd;
        // For example, minOccurs 1 and not nillable gives true; minOccurs 0 gives false whatever
        // the nillable flag.
        return !ed.isNillable() && ed.getMinOccurs() != 0;
    }

    /** @return the client through which the registered data set is reached */
    public DataSetClient getDataSetClient(Object impl) {
        // The impl is not used; each call makes a new client.
        return new DataSetClient();
    }

    public boolean isWSXMLTestNode(TestNode step) {
        return isOfWSModule(step);
    }

    /**
     * The properties (system properties, then the test state over them) whose keys start with the
     * prefix, as headers named by the rest of the key, in key order; values are parsed in the
     * state.
     *
     * @param urlInputString the prefix, e.g. "lisa.http.transport-headers."
     * @return the headers, or null when there are none
     */
    public ParameterList getStaticHeaders(TestExec te, boolean isJmsTestStep, String urlInputString) {
        // A TreeMap gives the headers in key order. System properties go in first, so a test state
        // key of the same name overrides them. isJmsTestStep is not used.
        Map<String, Object> props = new TreeMap<String, Object>();
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            props.put(String.valueOf(e.getKey()), e.getValue());
        }
        props.putAll(te.getAllState());
        ParameterList headers = new ParameterList();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            String key = e.getKey();
            // A key equal to the prefix would give a header with no name, so it is skipped, as are
            // null values. For example, with prefix "lisa.http.transport-headers.", the key
            // "lisa.http.transport-headers.X-Id" gives the header X-Id.
            if (key.startsWith(urlInputString) && key.length() > urlInputString.length() && e.getValue() != null) {
                headers.addParameter(new Parameter(key.substring(urlInputString.length()), te.parseInState(String.valueOf(e.getValue()))));
            }
        }
        // Returns null, not an empty list, when nothing matches, so callers test for null.
        return headers.size() == 0 ? null : headers;
    }

    public void configureUtilitiesAdapter() {
    }

    public void loadDefaultWSSConfig() {
    }

    public Action createEditProjectXMLDiffOptionsAction(JTable table, int xmlDiffColIndex, String columnName) {
        return null;
    }

    public boolean isIgnoredNodesCompanion(CompanionInterface ci) {
        return isOfWSModule(ci);
    }

    /** @return the parameters of an XPath filter storing the XPath's value in the property */
    public ParameterList createFilterXMLXPathParameterList(String prop, String xpath) {
        // The constructor takes the XPath first and the property second, the reverse of this
        // method's order.
        return new FilterXMLXPath(xpath, prop).getParameters();
    }

    public JDialog createUDDIBrowserBrowserDialog(Component c, boolean modalDialog) {
        return new NotInstalledDlg(c, ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.10"), modalDialog);
    }

    public JDialog getWSDLTestAutoGeneratorDialog(TestCaseEditor tcEditor) {
        return new NotInstalledDlg(tcEditor, ModuleCore.resources.get("autogen.module.internal.helper.WSXMLHelper2Impl.str.1"), true);
    }

    /** @return the "graphical text diff" command: a window comparing two texts */
    public Action createShowDiffViewerPanelAction() {
        return new DiffViewerPanel.ShowAction();
    }

    public AttachmentsViewerBase createAttachmentsViewer() {
        return new AttachmentsViewer();
    }

    public Assertion createGraphicalXMLDiffAssertion(TestNode tn, String message, String xml) {
        return null;
    }

    public TestNode createSOAPCallStep(Project currentProject, String stepNameBase, String soapAction, String address) {
        return null;
    }

    public boolean isMessageElement(Object o) {
        return o instanceof MessageElement;
    }

    public boolean isMessageElementArray(Object o) {
        return o instanceof MessageElement[];
    }

    public Class<?> getMessageElementClass() {
        return MessageElement.class;
    }

    public Class<?> getMessageElementArrayClass() {
        return MessageElement[].class;
    }

    public Object createMessageElement(Element e) {
        return new MessageElement(e);
    }

    public Object createMessageElementArray(Element e) {
        return new MessageElement[] { new MessageElement(e) };
    }

    public Object createMessageElement(Text text) {
        return new MessageElement(text);
    }

    public Object createMessageElementArray(Text text) {
        return new MessageElement[] { new MessageElement(text) };
    }

    public String getMessageElementAsString(Object value) throws Exception {
        // Throws ClassCastException unless the value is a MessageElement; isMessageElement tells
        // first.
        return ((MessageElement) value).getAsString();
    }

    /** @return the elements' XML one after another */
    public String getMessageElementArrayAsString(Object value) throws Exception {
        StringBuilder sb = new StringBuilder();
        // No separator goes between elements, and an empty array gives "".
        for (MessageElement me : (MessageElement[]) value) {
            sb.append(me.getAsString());
        }
        return sb.toString();
    }

    public SSLInfoEditorBase createSSLInfoEditor(TestCaseInfo tci) {
        return new SSLInfoEditor();
    }

    public XMLDiffOptions createXMLDiffOptions() {
        return new SimpleXMLDiffOptions();
    }

    /** @return the options as the XML SimpleXMLDiffOptions.fromXML reads */
    public String convertXMLDiffOptionsToXML(XMLDiffOptions mainXMLDiffOptions) {
        // Only the SimpleXMLDiffOptions that createXMLDiffOptions makes can be converted; another
        // kind fails the cast.
        return ((SimpleXMLDiffOptions) mainXMLDiffOptions).toXML();
    }

    public DiffViewerPanelBase createDiffViewerPanel() {
        return new DiffViewerPanel();
    }

    public Class<? extends Payload<?>> getXMLPayloadClass() {
        return null;
    }

    private static boolean isOfWSModule(Object o) {
        // Matched by class name, so the module's classes need not be on the class path. A subclass
        // outside that package does not count, and null is never one.
        return o != null && o.getClass().getName().startsWith(WS_MODULE_PACKAGE);
    }

    /**
     * Stand-in for the web-services module's UDDI browser and WSDL test generator, which this
     * build does not have: it only says that the module is not installed.
     */
    static class NotInstalledDlg extends JDialog {
        private static final long serialVersionUID = 1L;

        NotInstalledDlg(Component c, String title, boolean modal) {
            // For a null component, JOptionPane gives its shared root frame as owner.
            super(JOptionPane.getFrameForComponent(c), title, modal);
            JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
            ok.addActionListener(e -> dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(ok);
            JLabel message = new JLabel(ModuleCore.resources.get("autogen.module.internal.helper.WSXMLHelper2Impl.str.0", title));
            message.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
            getContentPane().add(message, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            pack();
            // Not shown here: the caller calls setVisible, which blocks when the dialog is modal.
            setLocationRelativeTo(c);
        }
    }
}
