package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.ViewPayloadResult;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.dynexec.ViewObjResult;
import com.obvelor.lisa.editor.ListDropdown;
import com.obvelor.lisa.editor.NodeDropdownCallback;
import com.obvelor.lisa.editor.NodeUIInterface;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.WalkThruNodeExecInfo;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.resultset.ResultSetCache;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.lang.ref.SoftReference;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This panel shows the results that are associated with a test case and a
 * test case node.
 */
public class ViewResultMasterPanel extends JPanel implements NodeUIInterface, Zoomable {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    private static final HttpWebHelper HTTP_WEB_HELPER =
        ModuleUtils.getModuleHelper(HttpWebHelper.class);
    private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);
    
	/** logger */
	protected static Log cat =
		LogFactory.getLog("com.obvelor.lisa.gui.ViewResultMasterPanel");

	/** the results for this resultant test case (may be null) */
	private TestCaseInfo tc = null;
	/** the node currently displayed */
	private TestNodeInfo node = null;

	private WalkThruNodeExecInfo nei;
	/** the results viewer currently shown */
	private ViewResultsPanel resPane;
	/** the panel to show when there are no results */
	private ViewResultsPanel emptyViewer = new ViewUnknownResult(this,
			ModuleLegacy.resources.get("gui.vresmaster.nores")); //$NON-NLS-1$
	/** the most recently seen results pane */
	private ViewResultsPanel lastPane;

	private ViewHTMLResults cachedHTMLRes;
	private ViewReallyLargeTextResults cachedLargeResults;

    private static 	SoftReference<ViewHTMLResults> lastCachedHTMLResRef;

    /** an optional drop-down for selecting the node */
	private ListDropdown vd = null;

	/** should we show the node drop-down list? */
	private boolean showNodeDropdown = false;

	private boolean editorMode;

	// forces display() to re-add the results pane once
	private boolean reloadHTMLResultsPane = false;

    private int compCount = 1;

    private boolean forceReadOnlyFormat = false;

	/**
	 * @param showNodeDropdown show the node drop-down list?
	 * @param editorMode is this to be shown in the Editor (true) or elsewhere
	 *        LISA?
	 */
	public ViewResultMasterPanel(boolean showNodeDropdown, boolean editorMode) {
		this.showNodeDropdown = showNodeDropdown;
		this.editorMode = editorMode;

		setup();
	}

	public void destroy()
	{
		// Removing the children is queued on the event thread, so it runs after the viewers below
		// are already destroyed.
		SwingUtilities.invokeLater(
				new Runnable(){
					public void run(){
						removeAll();
					}
				}
				);

		if(resPane != null)
			resPane.destroy();

		if(emptyViewer != null)
			emptyViewer.destroy();

		if(lastPane != null)
			lastPane.destroy();

		if(cachedHTMLRes != null){
			cachedHTMLRes.destroy();
		}

		// The static HTML viewer reference may point at a viewer owned by another panel instance;
		// it is cleared only when it points at this panel's viewer.
		if(lastCachedHTMLResRef != null){
			ViewHTMLResults vhr = lastCachedHTMLResRef.get();
			if(vhr != null && vhr == cachedHTMLRes)
				lastCachedHTMLResRef = null;
		}
		cachedHTMLRes = null;

		if(nei != null)
			nei.destroy();

		tc = null;
		node = null;
		lastPane = null;
		resPane = null;
		vd = null;
	}

	/**
	 * get the test case these results are associated with
	 *
	 * @return the test case these results are associated with
	 */
	public TestCaseInfo getTc() {
		return tc;
	}

	public TestNodeInfo getNode() {
		return node;
	}

	public WalkThruNodeExecInfo getNei() {
		return nei;
	}

	/**
	 * is this panel being shown for an editor?
	 *
	 * @return is this panel being shown for an editor?
	 */
	public boolean isEditorMode() {
		return editorMode;
	}

	/**
	 * force a reload of the html results pane the next time display() is
	 * called. Yeah it is a hack
	 *
	 * @param reload force a reload of the html results pane the next time
	 *        display() is called.
	 */
	public void setReloadHTMLResultsPane(boolean reload) {
		reloadHTMLResultsPane = reload;
	}

	public void setNoResultMsg(String msg) {
		// Only later uses of the empty viewer see the new message; a pane already showing the old
		// one keeps it.
		emptyViewer = new ViewUnknownResult(this, msg);
	}
	/**
	 * when we get an event
	 *
	 * @param ev the new event
	 */
	public void eventReceipt(Object ev) {
		return;
	}

	/**
	 * Sets up the panel.
	 */
	private void setup() {
		setLayout(new BorderLayout());

		if (showNodeDropdown) {
			vd = new ListDropdown(
					ModuleLegacy.resources.get("gui.vresmaster.viewwhatnode"), //$NON-NLS-1$
					new NodeDropdownCallback() {
						public void newItemSelected(Object o) {
							TestNodeInfo ti = (TestNodeInfo) o;
							setNodeInfo(tc, ti);
						}

						public String makeLE(Object o) {
							TestNodeInfo ti = (TestNodeInfo) o;
							return ti.getName();
						}
					}, null);
			add(vd, BorderLayout.NORTH);
			compCount++;
		}

		// The empty viewer is shown initially so the first display() has something to add.
		resPane = emptyViewer;

		display();
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.gui.results"); //$NON-NLS-1$
	}

	/** clears the last shown result */
	public void clearOldResult() {
		// Only resets which viewer is current; nothing is removed from the panel until display()
		// runs.
		resPane = emptyViewer;
		if (node == null)
			return;

		node.removeAttribute("ViewResultMasterPanel.res");
	}

	public void removeLastResult() {
		if (lastPane != null) {
			remove(lastPane);
		}
		lastPane = null;
	}

	public void setNodeInfo(TestCaseInfo tc, TestNodeInfo node) {
		if (cat.isDebugEnabled()) {
			cat.debug("setNode() " //$NON-NLS-1$
					+ (node == null ? ModuleCore.resources.get("autogen.gui.ViewResultMasterPanel.str.0") //$NON-NLS-1$
							: ModuleCore.resources.get("autogen.gui.ViewResultMasterPanel.str.1",node.getName())));
		}
		this.tc = tc;
		this.node = node;

		if (showNodeDropdown && tc != null && vd != null) {
			vd.setList(tc.getNodes());
		}

		if (node == null) {
			resPane = emptyViewer;
		} else {
			// The viewer is cached on the node under "ViewResultMasterPanel.res" so revisiting a
			// node reuses it; clearOldResult removes this entry.
			resPane = (ViewResultsPanel) node
					.getAttribute("ViewResultMasterPanel.res");
			if (resPane == null) {
				cat.debug("We didn't have a viewer, so we'll make one");

				// A node with no result gets a fresh placeholder that is not cached, so a later
				// result builds a real viewer.
				if (node.getRet() == null) {
					resPane = new ViewUnknownResult(this,
							ModuleLegacy.resources.get("gui.vresmaster.nores")); //$NON-NLS-1$
				} else {
					resPane = getResultPanel(node.getRet());

					node.putTransientAttribute("ViewResultMasterPanel.res",
							resPane); //$NON-NLS-1$
				}
			}
			// Charset is set before the result so the viewer can decode the result with it.
			resPane.setResultCharset(node.getResponseCharset());
			resPane.setResult(node.getRet());
		}
		display();
	}

	/**
	 * Refreshes the view from the given walk-through execution info.
	 */
	public void refresh(WalkThruNodeExecInfo nei) {
		if (cat.isDebugEnabled()) {
			cat.debug("refresh() " //$NON-NLS-1$
					);
		}
		try {
			this.nei = nei;
			if (nei == null) {
				resPane = emptyViewer;
			} else {
				if (!nei.executedYet) {
					resPane = new ViewUnknownResult(this, ModuleLegacy.resources.get("gui.vresmaster.execthenseehere")); //$NON-NLS-1$
				} else if (nei.result == null) {
					resPane = new ViewUnknownResult(this,
							ModuleLegacy.resources.get("gui.vresmaster.nores")); //$NON-NLS-1$
				} else {
					// The viewer is cached on the execution info itself, created only on first
					// refresh after execution.
					resPane = (ViewResultsPanel) nei.resultViewerObj;
					if (resPane == null) {
						resPane = getResultPanel(nei.result);
						nei.resultViewerObj = resPane;
					}
					resPane.setResultCharset(nei.resultCharset);
					resPane.setResult(nei.result);
				}
			}

			display();
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("gui.vresmaster.refreshex"), ex); //$NON-NLS-1$
		}
	}

	/**
	 * Besides returning it, this assigns the chosen viewer to resPane, except when result is null.
	 */
	private ViewResultsPanel getResultPanel(Object result) {
		Class resCls = null;
		if (result != null) {
			resCls = result.getClass();
		}
		if (resCls == null) {
			// yeesh! No results?
			return emptyViewer;
		} else if (resCls.equals(String.class)) {
			// Exact class checks are used for String, HtmlResponseWrapper and byte[], so
			// subclasses fall to the instanceof branches or the generic object viewer.
			resPane = figureOutResult((String) result);
		} else if (resCls.equals(HtmlResponseWrapper.class)) {
			resPane = figureOutResult(((HtmlResponseWrapper) result).getBody());
		} else if (result instanceof ResultSetCache) {
			resPane = new ViewResultSetCache(this);
		} else if (result instanceof XMLResultsCache) {
			resPane = new ViewXMLResults(this, true, true);
            ((ViewXMLResults)resPane).setForceReadOnlyFormat(forceReadOnlyFormat);
		} else if (resCls.equals(byte[].class)) {
			resPane = new ViewBinaryResult(this, (byte[]) result);
		} else if (result instanceof IDataWrapperBase) {
			resPane = ESB_HELPER.createViewIDataResult(this);
		} else if (result instanceof Payload) {
			resPane = new ViewPayloadResult(this);
		} else {
			resPane = new ViewObjResult(this);
		}
		return resPane;
	}

	/**
	 * Takes a String as input and decides what the correct results object is.
	 *
	 * @param result the result to conjecture about
	 * @return what this result is
	 */
	private ViewResultsPanel figureOutResult(String result) {
		// Strings longer than StringPayload.MAX_TEXT_LENGTH_MEDIUM always go to one shared
		// large-text viewer, before any XML or HTML check.
		if (result.length() > StringPayload.MAX_TEXT_LENGTH_MEDIUM) {
			if (cachedLargeResults == null) {
				cachedLargeResults = new ViewReallyLargeTextResults(this);
			}
			return cachedLargeResults;
		}

		// Only a case-insensitive "<?xml" prefix counts as XML, and only the first 256 characters
		// are scanned for an HTML doctype, so an XHTML page with that doctype goes to the HTML
		// viewer.
		boolean xml = result.regionMatches(true, 0, "<?xml", 0, "<?xml".length());
		if (xml) {
			String part = result.substring(0, Math.min(256, result.length()));
			part = part.toUpperCase();
			if (part.indexOf("<!DOCTYPE HTML") == -1) {
				ViewXMLResults results = new ViewXMLResults(this, true, true);
                results.setForceReadOnlyFormat(forceReadOnlyFormat);
                return results;
			}
		}

		// Every remaining string, including plain text, shares one HTML viewer per panel; XML
		// viewers are created anew each call.
		if (cachedHTMLRes != null)
			return cachedHTMLRes;

		cachedHTMLRes = HTTP_WEB_HELPER.createViewHTMLResults(this);

		return cachedHTMLRes;
	}

	/**
	 * Displays the panel
	 */
	public void display() {
		// Swaps the center component only when the viewer changed, a reload was requested, or the
		// center slot is empty; otherwise the same pane stays attached and is only redisplayed.
		if (lastPane != null) {
			if (!lastPane.equals(resPane) || reloadHTMLResultsPane || isResponseCenterEmpty()) {

				// remove the last one
                try {
                    // A failure while removing the previous viewer is logged and ignored so the
                    // new viewer is still added.
                    remove(lastPane);
                } catch (Throwable e) {
                	cat.debug("NON FATAL: Error removing browser view: ", e);
                }
                add(resPane, BorderLayout.CENTER);

				// The reload flag is consumed here, so setReloadHTMLResultsPane(true) forces
				// exactly one re-add.
				reloadHTMLResultsPane = false;
			}
		} else {
			if (resPane != null) {
				// first add
				add(resPane, BorderLayout.CENTER);
			}
		}

		if (resPane != null) {
			// reset the web view when a different HTML viewer is shown
			if(resPane instanceof ViewHTMLResults){
				// A different HTML viewer than the one last shown gets its web view reset;
				// re-showing the same cached viewer keeps its state. The reference is static, so
				// this compares across every instance of this panel.
				if(lastCachedHTMLResRef == null || lastCachedHTMLResRef.get() == null || lastCachedHTMLResRef.get() != resPane)
					((ViewHTMLResults)resPane).forceWebViewReset();

				lastCachedHTMLResRef = new SoftReference<ViewHTMLResults>((ViewHTMLResults)resPane);
			}


			resPane.display();
			lastPane = resPane;
			SwingMisc.repaintContainer(this);
		}
	}

    public void removeExistingWebView(){
    	if(lastPane != null)
    		this.remove(lastPane);
    }

    public boolean isResponseCenterEmpty(){
    	// compCount is 1, or 2 when the node drop-down sits in NORTH, so a count below it means
    	// nothing occupies CENTER.
    	return getComponentCount()<compCount;
    }

	/**
	 * Returns null if valid for the editor, or a message if it is not
	 *
	 * @return the validity of this editor
	 */
	public String isEditorValid() {
		return null;
	}
	public String makeLE(Object o) {
		TestNodeInfo ti = (TestNodeInfo) o;
		return ti.getName();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.obvelor.lisa.gui.NodeUIInterface#save()
	 */
	public void save() {
		// nothing
	}

	Container homeHold_zz = null;    // my parent
	String homeTabName_zz = null;    // my home tab name
	int tabPanePOS = 0;              // my parent tab position
	Component leftComp_zz = null;    // left component of my parent split pane
	Component rightComp_zz = null;   // right component of my parent split pane
	int zoomablePosition_zz = 0;     // the saved divider location

	/**
     * will be notified before a component is zoomed
     */
	public void aboutToZoom()
	{
		// The parent is remembered so finishedZoom can put this panel back; only a tabbed pane or
		// split pane parent is restored.
		homeHold_zz   = getParent(); // who had me before I zoomed?

		if(homeHold_zz instanceof JTabbedPane) // we could be in a tabbed pane
		{
			JTabbedPane jt = (JTabbedPane)homeHold_zz;
			tabPanePOS      = jt.getSelectedIndex();
			homeTabName_zz  = jt.getTitleAt(tabPanePOS);
			// Removing this panel from the tab frees it to be placed in the zoomed view; its index
			// and title are kept for reinsertion.
			jt.remove(this);
			// allow this panel to zoom fully
		}
		else
		if(homeHold_zz instanceof JSplitPane) // we could be in a split pane
		{
			JSplitPane jsp = (JSplitPane)homeHold_zz;
			leftComp_zz    = jsp.getLeftComponent();
			rightComp_zz   = jsp.getRightComponent();

			zoomablePosition_zz = jsp.getDividerLocation();    // remember the divider

		}
	}
	/**
     * will be notified after a component is zoomed
     */
	public void finishedZoom()
	{

		if(homeHold_zz != null)
		{
			if(homeHold_zz instanceof JTabbedPane)
			{
				JTabbedPane jt = (JTabbedPane)homeHold_zz;
				// restore me
				jt.add(this,tabPanePOS);
				jt.setTitleAt(tabPanePOS,homeTabName_zz);
				jt.setSelectedComponent(this);
			}
			else
			if(homeHold_zz instanceof JSplitPane)
			{
				JSplitPane jsp = (JSplitPane)homeHold_zz;
				// Both sides are removed and re-added so the split pane gets its original left and
				// right components back in order.
				if(leftComp_zz != null && leftComp_zz != this)
					jsp.remove(leftComp_zz);
				if(rightComp_zz != null && rightComp_zz != this)
					jsp.remove(rightComp_zz);

				if(leftComp_zz != null)
					jsp.add(leftComp_zz);
				if(rightComp_zz != null)
					jsp.add(rightComp_zz);

				// reset the divider
				jsp.setDividerLocation(zoomablePosition_zz);
			}
		}

		// null out my vars
		homeHold_zz         = null;
		homeTabName_zz      = null;
		leftComp_zz         = null;
		rightComp_zz        = null;
		tabPanePOS          = 0;
		zoomablePosition_zz = 0;

	}

	public void setTC(TestCaseInfo tc) {
		this.tc = tc;
	}

	public void cleanUpViewFromITRTabSwitch(String selected) {
		if(resPane != null)
			resPane.cleanUpViewFromITRTabSwitch(selected);
	}

    /**
     * Sets whether XML result viewers created by this panel force the read-only format.
     */
    public void setForceReadOnlyFormat(boolean forceReadOnlyFormat) {
        this.forceReadOnlyFormat = forceReadOnlyFormat;
    }
}
