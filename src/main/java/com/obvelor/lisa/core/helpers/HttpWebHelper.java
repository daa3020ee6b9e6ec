package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WebProxyCompEditor;
import com.obvelor.lisa.editor.replay.ReplayEngine;
import com.obvelor.lisa.gui.GenFilterInfoPanel;
import com.obvelor.lisa.gui.GenRandomInfoPanel;
import com.obvelor.lisa.gui.GenXMLXPathFilterInfoPanel;
import com.obvelor.lisa.gui.ViewHTMLResults;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.web.BrowserUtils;
import com.obvelor.lisa.web.recorder.base.WebRecorder;
import com.obvelor.util.Parameter;

import java.awt.Component;
import java.awt.Frame;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The implementation named below is loaded from a separate module, so every web-specific type
 * reaches core code through these methods.
 */
public interface HttpWebHelper extends ModuleHelper {

	/**
	 * The class instance is loaded from a specific module
	 */
	public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.web.internal.helpers.HttpWebHelperImpl";

	public Class<?> getAssertionLinkCheckerClass();
	
	/**
	 * A new BrowserUtils is created on each call.
	 */
	public BrowserUtils createJxBrowserUtils();

	
	public GenFilterInfoPanel doGenFilterInfoPanelDialog(Component parent, TestCaseInfo tci);
	public GenRandomInfoPanel doGenRandomInfoPanelDialog(Component parent, Element node, String url, Document doc, TestNodeInfo ni);
	/**
	 * The xpathNode argument marks the element the generated XPath filter starts from.
	 */
	public GenXMLXPathFilterInfoPanel doGenXMLXPathFilterInfoPanelDialog(Component parent, TestCaseInfo tci,  Node xpathNode);
	
	/**
	 * Returns whether dynamic content was found and parsed into the given parameter.
	 */
	public boolean performDynamicWebContentParse(TestNodeInfo ni, Parameter dynParameter, String content,String entireScreen);
	
	
	/**
	 * Invoke replay test
	 * @param parent (IN) - parent component
	 * @param testCaseEditor (IN) Instance of the test case panel that triggers  the action.
	 * @return ReplayEngine
	 */
	public ReplayEngine doInstantReplay(java.awt.Component parent, TestCaseEditor testCaseEditor);
	
	/**
	 * Invoke replay test
	 * @param parent (IN) - parent component
	 * @param testCaseEditor (IN)  Instance of the test case panel that triggers the action.
	 * @param engine_name (IN)  name to assign to the engine for logging/output purposes
	 * @return ReplayEngine
	 */
	public ReplayEngine doInstantReplay(java.awt.Component parent, TestCaseEditor testCaseEditor, String engine_name);
	
	/**
	 * Extracts the HTTP-Request boundary.
	 * @param src (IN) - String source
	 * @return String source boundary
	 */
	public String parseRequestForBoundary(String src);
	
	/**
	 * Passing true limits the proxy to HTML responses.
	 */
	public void setProxyHtmlOnlyFilter(boolean yn);


	public ViewHTMLResults createViewHTMLResults(ViewResultMasterPanel master);

	
	/**
	 * Each meta name can map to several values, which is why the values are lists.
	 */
	public Map<String, List<String>> parseMetaTags(String content);
    public String[] parseMetaRefresh(String content);


	/**
	 * Builds a text spec locating the given node under theRoot; executeDOMSearchEngineSearch
	 * resolves it again against a root.
	 */
	public String buildDOMSearchSpec(Element theRoot, Node location, boolean unique);
	public Element executeDOMSearchEngineSearch(Element theRoot, String spec);
	/**
	 * One overload is for recording from a frame and a test editor, the other for the web proxy
	 * panel.
	 */
	public WebRecorder createWebRecorder(Frame frame, TestCaseEditor tce);

	public WebRecorder createWebRecorder(WebProxyCompEditor.WebProxyPanel wpp);
	
	
}
