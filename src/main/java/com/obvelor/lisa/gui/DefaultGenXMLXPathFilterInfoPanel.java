package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JTextField;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Asks for the XPath of a generated XPath filter, prefilled with the path of the node selected in
 * the response, and for its property and optional assertion as {@link DefaultGenFilterInfoPanel}
 * does.
 */
public class DefaultGenXMLXPathFilterInfoPanel extends GenXMLXPathFilterInfoPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Blocks until the dialog closes; returns null when cancelled, otherwise the panel so the
	 * caller can read the entered values.
	 */
	public static DefaultGenXMLXPathFilterInfoPanel doDialog(Component parent, TestCaseInfo tci, Node xpathNode)
	{
		final DefaultGenXMLXPathFilterInfoPanel w = new DefaultGenXMLXPathFilterInfoPanel(tci, xpathNode);
		// The XPath is checked first; the inner panel's own checks run only when an XPath is
		// given.
		return DefaultGenFilterInfoPanel.showDialog(parent, w, () -> StrUtil.isEmpty(w.getXPath())
				? ModuleCore.resources.get("autogen.gui.DefaultGenXMLXPathFilterInfoPanel.str.1") : w.filterInfo.isEditorValid()) ? w : null;
	}

	private final JTextField xpathTF;
	private final DefaultGenFilterInfoPanel filterInfo;

	DefaultGenXMLXPathFilterInfoPanel(TestCaseInfo tci, Node xpathNode)
	{
		// A null node leaves the field empty, and OK rejects that until it is filled in.
		xpathTF = new JTextField(xpathOf(xpathNode), 40);
		filterInfo = new DefaultGenFilterInfoPanel(tci);
		GridPanel gp = new GridPanel();
		gp.add(ModuleCore.resources.get("autogen.gui.DefaultGenXMLXPathFilterInfoPanel.str.0"), xpathTF);
		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.NORTH);
		add(filterInfo, BorderLayout.CENTER);
	}

	public String getXPath()
	{
		return xpathTF.getText().trim();
	}

	public String getPropKey()
	{
		return filterInfo.getPropKey();
	}

	public boolean isAssertDefined()
	{
		return filterInfo.isAssertDefined();
	}

	public String getAssert()
	{
		return filterInfo.getAssert();
	}

	public boolean isAssertTrue()
	{
		return filterInfo.isAssertTrue();
	}

	public String getAssertNode()
	{
		return filterInfo.getAssertNode();
	}

	/**
	 * The absolute path of a node: one step per element from the root, with its place among the
	 * siblings of the same name when there are several ("/a/b[2]/c"), "@name" for an attribute; a
	 * text node gives its element. An element in a default namespace is matched by its local name,
	 * as XPath 1.0 has no default namespace.
	 */
	static String xpathOf(Node n)
	{
		if (n == null)
			return "";
		if (n.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			return xpathOf(((Attr) n).getOwnerElement()) + "/@" + n.getNodeName();
		}
		if (n.getNodeType() != Node.ELEMENT_NODE)
		{
			// A text node maps to its element; the document node has no parent and gives "", so a
			// root element's path is "/root".
			return xpathOf(n.getParentNode());
		}
		int place = 1, same = 0;
		for (Node s = n.getParentNode().getFirstChild(); s != null; s = s.getNextSibling())
		{
			// Siblings are compared by their step text, so an element in a default namespace
			// matches only others with the same local name. Of three b elements under a, the
			// second gives "/a/b[2]"; a lone b gives "/a/b".
			if (stepOf(s).equals(stepOf(n)))
			{
				same++;
				if (s == n)
					place = same;
			}
		}
		return xpathOf(n.getParentNode()) + "/" + stepOf(n) + (same > 1 ? "[" + place + "]" : "");
	}

	private static String stepOf(Node n)
	{
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return "";
		if (n.getNamespaceURI() != null && n.getPrefix() == null)
			return "*[local-name()='" + n.getLocalName() + "']";
		return n.getNodeName();
	}
}
