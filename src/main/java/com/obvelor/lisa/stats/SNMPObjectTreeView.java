/*
 * Shows MIB metadata as a Swing tree, with one group node per mib element and one leaf per object
 * element inside it. The constructor first reads a MIB XML file from the LISA home into mibsdoc
 * through getMIBs, and only then calls getNodes to parse it, so that order must be kept. A
 * selection in the tree goes through TableTreeListener to showSelectedObject, which hands object
 * leaves to the IObjectNodeViewer supplied at construction.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.controls.ITKOTree;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * SNMPObjectTreeView

 * View to get MIB metadata
 * 
 * 
 * SNMP tree model is created from parsed MIBs
 */
public class SNMPObjectTreeView extends JPanel {
	// logging category 
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SNMPObjectTreeView");

	/* Viewer that shows the selected object */
	protected IObjectNodeViewer viewer;

	/**
	 * Raw XML text of the MIB file, filled by getMIBs and parsed by getNodes.
	 */
	protected String mibsdoc;

	/**
	 * SNMPObjectTreeView
	 * setup the tree view
	 */
	public SNMPObjectTreeView(IObjectNodeViewer viewer) {
		JScrollPane jp;
		JTree tree;
		this.viewer = viewer;
		// A load failure has already been logged by getMIBs and is ignored here, so the panel is
		// still built with mibsdoc left as it was.
		try {
			getMIBs();
		} catch (Exception e) {
		}

		// build tree viewer
		tree = new ITKOTree(getNodes());

		tree.setToolTipText(ModuleLegacy.resources.get("stats.snmpobjtv.treehelp"));
		// Group nodes use one icon whether open or closed, and leaves use a second icon.
		DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
		r.setOpenIcon(ModuleLegacy.resources.getIcon("autogen.stats.SNMPObjectTreeView.str.0"));
		r.setClosedIcon(ModuleLegacy.resources.getIcon("autogen.stats.SNMPObjectTreeView.str.0"));
		r.setLeafIcon(ModuleLegacy.resources.getIcon("autogen.stats.SNMPObjectTreeView.str.1"));
		tree.setCellRenderer(r);

		// not initially editable
		tree.setEditable(false);

		// Root handles let the user expand each mib group directly under the top node.
		tree.setShowsRootHandles(true);

		// selections
		tree.addTreeSelectionListener(new TableTreeListener());

		// put it in a scroller here
		this.setLayout(new java.awt.BorderLayout());
		jp = new JScrollPane(tree);
		this.add(jp, java.awt.BorderLayout.CENTER);
	}

	/**
	 * getNodes
	 * Return a model of the tree
	 */
	private DefaultTreeModel getNodes() {
		// The top node holds every mib group node, and getNodes replaces it with a single message
		// node if the XML cannot be read.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(new StatsNodeItem(ModuleLegacy.resources.get("stats.snmpobjtv.mibgrps"), null, null, null, false));
		DefaultMutableTreeNode parent = top;
		DefaultMutableTreeNode node = null;

		try {
			Document doc = XMLUtils.openXMLDocFromStrBuffer(mibsdoc);
			Element docRoot = doc.getDocumentElement();

			// get mibs
			NodeList mibs = docRoot.getElementsByTagName(ModuleLegacy.resources.get("autogen.stats.SNMPObjectTreeView.str.2"));
			NodeList objs = null;
			Element mib = null;
			Element o = null;
			NodeList descWalk = null;
			Element desc = null;
			NodeList textNodes = null;
			Node text = null;
			String sDesc = null;

			if (mibs != null) {

				// getElementsByTagName searches all descendants, so objects nested at any depth
				// inside a mib are listed under that mib.
				for (int i = 0; i < mibs.getLength(); i++) {
					// get specific mib doc
					mib = (Element) mibs.item(i);
					// get objects within mib
					objs = mib.getElementsByTagName(ModuleLegacy.resources.get("autogen.stats.SNMPObjectTreeView.str.3"));

					node = new DefaultMutableTreeNode(new StatsNodeItem(mib.getAttribute(ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0")), null, null, null, false));
					int j = 0;
					while (j < objs.getLength()) {
						// object element
						o = (Element) objs.item(j);
						sDesc = null;
						// find description field
						descWalk = o.getElementsByTagName(ModuleLegacy.resources.get("autogen.report.model.Metric.str.0"));
						// The open-ended index stops when item returns null past the end. Every
						// description element is scanned in turn, so a later one can overwrite or
						// clear a value found in an earlier one.
						for (int z = 0; true; z++) {
							desc = (Element) descWalk.item(z);
							if (desc == null)
								break;
							// now step through desc and find text or CDATA
							textNodes = desc.getChildNodes();
							// Within one description, the first non-blank text or CDATA child is
							// kept. Blank or non-text children reset sDesc to null, so the
							// whitespace between elements is never used as a description.
							for (int k = 0; true; k++) {
								text = textNodes.item(k);
								if (text == null)
									break;
								if (text.getNodeType() == Node.TEXT_NODE || text.getNodeType() == Node.CDATA_SECTION_NODE) {
									sDesc = text.getNodeValue();
								}
								if (sDesc != null && sDesc.trim().length() > 0) {
									break;
								}
								sDesc = null;
							}
						}

						// The leaf carries the object's label, two further attributes and the
						// description, which stays null when none was found.
						node.add(new DefaultMutableTreeNode(
								new StatsNodeItem(o.getAttribute(ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0")), o.getAttribute(ModuleLegacy.resources.get("autogen.stats.SNMPObjectTreeView.str.4")), 
										o.getAttribute(ModuleLegacy.resources.get("autogen.stats.SNMPCollector.str.0")), sDesc, true)));
						j++;
					}
					parent.add(node);
				}
			}
		} catch (java.io.IOException e) {
			// On a read or parse error the partly built tree is discarded in favour of one node
			// that shows the no-MIBs message.
			cat.error(ModuleLegacy.resources.get("stats.snmpobjtv.badbuild"), e);
			top = new DefaultMutableTreeNode(new StatsNodeItem(ModuleLegacy.resources.get("stats.snmpobjtv.nomibs"), null, null, null, false));
			parent = top;
		} catch (org.xml.sax.SAXException e) {
			cat.error(ModuleLegacy.resources.get("stats.snmpobjtv.badbuild"), e);
			top = new DefaultMutableTreeNode(new StatsNodeItem(ModuleLegacy.resources.get("stats.snmpobjtv.nomibs"), null, null, null, false));
			parent = top;
		}

		// parent always ends up equal to top, so the model root is either the full group tree or
		// the error node.
		return new DefaultTreeModel(parent);
	}

	/** 
	 * getMIBs
	 * private method to get mibs
	 * 
	 * @throws Exception 
	 */
	private void getMIBs() throws Exception {
		try {
			// The file path is resolved under the LISA home directory. Errors are logged and
			// rethrown so the caller decides whether to continue.
			String path = Environment.getLisaHomeFile(ModuleLegacy.resources.get("autogen.stats.SNMPObjectTreeView.str.5"));
			mibsdoc = StreamHelp.readFileIntoString(path);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.snmpobjtv.badload"), ex);
			throw ex;
		}
	}

	/**
	 * Select a node
	 * @param e
	 */
	public void showSelectedObject(TreeSelectionEvent e) {
		// get node and send to viewer
		String n = null;
		try {
			if (cat.isDebugEnabled())
				cat.debug("Clicked on a step: " + e.getPath().toString());
			TreePath tp = e.getPath();
			// The last component of the selection path is the node that was clicked.
			DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) tp.getPathComponent(tp.getPath().length - 1);
			StatsNodeItem ni = (StatsNodeItem) dmt.getUserObject();
			// Only leaves marked as objects reach the viewer, so selecting a group node does
			// nothing. Any exception, such as a user object that is not a StatsNodeItem, is caught
			// and logged.
			if (ni.isObject) {
				viewer.showObjectNode(ni);
			}

		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.snmpobjtv.showprob") + " " + n, ex);
		}
	}

	public static void main(String[] args) {
	}

	//handle a node selection.
	class TableTreeListener implements TreeSelectionListener { 
		/**
		 * Every selection change is forwarded to showSelectedObject.
		 */
		public void valueChanged(TreeSelectionEvent e) { 
			showSelectedObject(e); 
		}
	}	
}
