package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.ExceptionInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.netbeans.actions.FormatReadOnlyTextEditorSupport;
import com.obvelor.util.netbeans.actions.ReadOnlyTextFormatter;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;

/**
 * Composite display of the data lisaint collects.
 * 
 */
public class CompInfoPanel extends JTabbedPane {
    private static final long serialVersionUID = 1L;
    private BaseInfoPanel base;
    private LogMessagesPanel logs;
    private LisaIntEventsPanel events;
    private SQLInfoPanel sqls;
    private SQLSummaryPanel sqlsumm;
    private NetBeansEditorPanel request;
    private NetBeansEditorPanel response;
    private NetBeansEditorPanel rawXML;
    private JPanel parsedTreePane;
    private DOMTree parsedTree = null;

    private CompInfo comp;
    private TestExec ts;

    /**
     * Construct with nothing initially displayed.
     */
    public CompInfoPanel() {

	setup();
    }

    /**
     * Set the current displayed object.
     */
    public void setCompInfo(CompInfo comp, TestExec ts) {
	// Both are kept so display can be rerun; ts may be null, comp may not.
	this.comp = comp;
	this.ts = ts;
	display();
    }

    // init the gui
    private void setup() {

	base = new BaseInfoPanel();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.0"), base);

	logs = new LogMessagesPanel();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.1"), logs);

	events = new LisaIntEventsPanel();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.2"), events);

	sqls = new SQLInfoPanel();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.3"), sqls);

	sqlsumm = new SQLSummaryPanel();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.4"), sqlsumm);

	request = BaseInfoPanel.makeXMLEditor();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.5"), request);

	response = BaseInfoPanel.makeXMLEditor();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.6"), response);

	rawXML = BaseInfoPanel.makeXMLEditor();
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.7"), rawXML);

	// DOM tree
	parsedTreePane = new JPanel(new BorderLayout());
	addTab(ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.8"), parsedTreePane);

	// The listener does nothing on a tab change; every tab is filled eagerly by display.
	addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
	    }
	});

    }

    // display the contents
    private void display() {
	base.display(comp, ts);

	logs.display(comp, ts);

	// Agent-based runs drop the events and SQL tabs for good; later non-agent displays fill panels
	// that are no longer shown.
	if (ts != null && PathfinderSupport.isPathfinderAgentBased(ts)) {
	    // Agent based: remove the events and SQL tabs
	    if (indexOfComponent(events) > -1) {
		removeTabAt(indexOfComponent(events));
	    }
	    if (indexOfComponent(sqls) > -1) {
		removeTabAt(indexOfComponent(sqls));
	    }
	} else {
	    events.display(comp);
	    sqls.display(comp);
	}

	sqlsumm.display(comp, ts);

	String req = comp.getRequest();
	// An empty request shows a placeholder message instead of a blank editor.
	if (StrUtil.isEmpty(req)) {
	    req = ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.9");
	} else if (XMLUtils.looksMoreLikeXMLThanHTML(req)) {
	    req = XMLUtils.xmlPrettyFormatter(req);
	}
	request.setText(req);
	request.setCaretPosition(0);

	// The response text may start with the exception report, so the XML test applies to the
	// combined text.
	String resp = makeResponse(comp);
	if (XMLUtils.looksMoreLikeXMLThanHTML(resp)) {
	    resp = XMLUtils.xmlPrettyFormatter(resp);
	}
	response.setText(resp);
	response.setCaretPosition(0);

	// non-xml responses are formatted with the read-only text formatter
	if (!XMLUtils.looksMoreLikeXMLThanHTML(resp)) {
	    JTextComponent target = response.getEditorPane();
	    // The support object is fetched before formatting so the same target can be marked as
	    // formatted afterwards.
	    FormatReadOnlyTextEditorSupport editorSupport = FormatReadOnlyTextEditorSupport.getEditorSupport(target);
	    // Format the text
	    ReadOnlyTextFormatter.doFormatText(target);
	    // Mark the document as formatted to let the editor
	    // support know the text is formatted
	    editorSupport.setTextFormatted(true);
	}

	// raw xml of the comp info
	StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
	// The unformatted XML feeds the DOM tree; only the editor copy is pretty-printed.
	comp.writeXML(bw.getPW());
	String raw = bw.close();
	rawXML.setText(XMLUtils.xmlPrettyFormatter(raw));
	rawXML.setCaretPosition(0);
	setDOMTreePane(raw);
    }

    /**
     * Sets the DOM Tree Pane in the display
     * 
     * @param raw
     *            String of stringified XML from the com.obvelor.lisaint.CompInfo
     *            bean
     */
    private void setDOMTreePane(String raw) {
	// On a parse failure parsedTree keeps the previous tree, or stays null if none was ever built.
	try {
	    parsedTree = new DOMTree(XMLUtils.openXMLDocFromStrBuffer(raw, false));
	} catch (Exception exp) {
	    // keep the previous tree
	}
	// The pane is rebuilt on every display so the scroll pane wraps the current tree.
	parsedTreePane.removeAll();
	JScrollPane DOMScrollPane = new JScrollPane(parsedTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	parsedTreePane.add(DOMScrollPane, BorderLayout.CENTER);
	SwingMisc.repaintContainer(parsedTreePane);
    }

    // convert the non request data to a string
    private String makeResponse(CompInfo comp) {
	// Exception details come first, then the response or a placeholder when it is empty.
	String buff = "";
	if (comp.getException() != null) {
	    ExceptionInfo ei = comp.getException();
	    buff = ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.10", ei.getClassName(), ei.getMsg());
	    buff += ei.getStack();
	    buff += ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.11");
	}
	if (StrUtil.isEmpty(comp.getResponse())) {
	    buff += ModuleCore.resources.get("autogen.lisaint.ui.CompInfoPanel.str.12");
	} else {
	    buff += comp.getResponse();
	}
	return buff;
    }

    /**
     * Returns the internal parsed DOM tree
     * 
     * @return DOMTree instance which is built from text parsed from the
     *         com.obvelor.lisaint.CompInfo bean
     */
    public DOMTree getIntParsedTree() {
	return parsedTree;
    }

    /**
     * Get the XML Document parsed from the raw XML editor
     * 
     * @return XML Document from the XML editor, or null if it cannot be parsed
     */
    public Document getIntXML() {
	Document intXML = null; // Internal XML data representation
	try {
	    // Parses the editor text, which is the pretty-printed raw XML, not the original string;
	    // gives null on failure.
	    intXML = XMLUtils.openXMLDocFromStrBuffer(rawXML.getText(), false);
	} catch (Exception exp) {
	}
	return intXML;
    }

    public boolean isShowingRawXML() {
	return rawXML.isShowing();
    }

    public boolean isShowingDOMTree() {
	return parsedTreePane.isShowing();
    }

}
