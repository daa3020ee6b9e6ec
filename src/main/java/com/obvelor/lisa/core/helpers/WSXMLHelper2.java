/*
 * Declares web-service and XML operations that core code calls as a ModuleHelper. Axis message
 * elements travel as Object, and their classes as Class<?>, so callers never name the element
 * types. Axis FieldDesc and Text still appear directly in signatures. The methods fall into
 * groups: type tests, factories and string conversions for message elements; FieldDesc queries;
 * XML diff option handling; and factories for dialogs, actions, editors and steps used by the UI.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.editor.SSLInfoEditorBase;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.net.DataSetClient;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.suitemon.ExecutionResult;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.lisa.xml.ui.DiffViewerPanelBase;
import com.obvelor.util.ParameterList;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.undo.UndoableEditSupport;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.message.Text;
import org.slf4j.Logger;
import org.w3c.dom.Element;

public interface WSXMLHelper2 extends ModuleHelper {
  
  public boolean isWSComplexObjEditor(ComplexObjEditor coe);
  
  /**
   * Takes Object, so any stub can be tested. It pairs with getDataSetClient, which takes the same
   * impl argument.
   */
  public boolean isApacheClientStub(Object impl);


  public JDialog getWSDLTestAutoGeneratorInstance(TestCaseEditor tcEditor, String uri, String url);
  
  public boolean isGraphicalXMLDiffAssertion(Assertion aAssert, ExecutionResult exresult);
  
  /**
   * Takes both the original and the edited value plus an UndoableEditSupport, which are the inputs
   * needed to post a change that can be reverted.
   */
  public void executeXmlDiffOptionsChangeCommand(ExecutionResultDiffPanel erdp, String key, Object origValue, Object editedObject, UndoableEditSupport support);
  
  public Object convertJavaEnumType(String strInst, boolean doXML);
  
  /**
   * The caller supplies its own slf4j Logger, so any output goes to the caller's log.
   */
  public Object handleMessageElement(Object value, Logger logApp);
  
  /**
   * The FieldDesc queries come in two sets: the attribute queries go with isAttributeDesc, and the
   * element queries go with isElementDesc.
   */
  public boolean isAttributeDesc(FieldDesc fd);
  
  public boolean isAttributeDescOptional(FieldDesc fd);
  
  public String getAttributeDescDefaultValue(FieldDesc fd);
  
  public boolean isElementDesc(FieldDesc fd);
  
  public String getElementDescDefaultValue(FieldDesc fd);
  
  /**
   * A single boolean covers both conditions in the name, so callers cannot ask about either one
   * alone.
   */
  public boolean isElementDescNotNillableAndMinOccoursNotZero(FieldDesc fd);
  
  public DataSetClient getDataSetClient(Object impl);
  
  public boolean isWSXMLTestNode(TestNode step);
  
  public ParameterList getStaticHeaders(TestExec te, boolean isJmsTestStep, String urlInputString);
  
  public void configureUtilitiesAdapter();
  
  public void loadDefaultWSSConfig();
  
  public Action createEditProjectXMLDiffOptionsAction(JTable table, int xmlDiffColIndex, String columnName);

  public boolean isIgnoredNodesCompanion(CompanionInterface ci);
  
  public ParameterList createFilterXMLXPathParameterList(String s, String origin);
  
  public JDialog createUDDIBrowserBrowserDialog(Component c, boolean modalDialog);
  
  public JDialog getWSDLTestAutoGeneratorDialog(TestCaseEditor tcEditor);
  
  public Action createShowDiffViewerPanelAction();
  
  public AttachmentsViewerBase createAttachmentsViewer();
  
  public Assertion createGraphicalXMLDiffAssertion(TestNode tn, String message, String xml);

  public TestNode createSOAPCallStep(Project currentProject, String stepNameBase, String soapAction, String address);
  
  /**
   * The single and array forms run in parallel: each has a type test, a Class getter, factories
   * and a string conversion.
   */
  public boolean isMessageElement(Object o);
  
  public boolean isMessageElementArray(Object o);
  
  public Class<?> getMessageElementClass();
  
  public Class<?> getMessageElementArrayClass();
  
  /**
   * Each factory has an org.w3c.dom Element overload and an Axis Text overload, in both the single
   * and the array form.
   */
  public Object createMessageElement(Element e);
  
  public Object createMessageElementArray(Element e);
  
  public Object createMessageElement(Text text);
  
  public Object createMessageElementArray(Text text);
  
  /**
   * Both string conversions throw a checked Exception, which callers must handle.
   */
  public String getMessageElementAsString(Object value) throws Exception;
  
  public String getMessageElementArrayAsString(Object value) throws Exception;
  
  public SSLInfoEditorBase createSSLInfoEditor(TestCaseInfo tci);
  
  /**
   * This pairs with convertXMLDiffOptionsToXML: one creates an options object, and the other turns
   * an options object into XML text.
   */
  public XMLDiffOptions createXMLDiffOptions();
  
  public String convertXMLDiffOptionsToXML(XMLDiffOptions mainXMLDiffOptions);
  
  public DiffViewerPanelBase createDiffViewerPanel();
  
  /**
   * The bounded wildcard guarantees a Payload subtype, so callers can use it as a Payload without
   * naming the XML class.
   */
  public Class<? extends Payload<?>> getXMLPayloadClass();


}
