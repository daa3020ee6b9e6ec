/*
 * Shows one test result as a tabbed Swing view: optional headers, the XML source, a DOM tree and
 * optional attachments. Tab views are built lazily in display(), which runs on each tab change and
 * from pulse() when the panel becomes visible. setResult wraps any input in an XMLResultsCache;
 * replacing a different result discards the built views so the next display rebuilds them from the
 * new one. In editor mode, buttons turn the node selected in the DOM tree into filters or
 * assertions on the master panel's current test node, then refresh the showing TestCaseEditor. In
 * editable mode, edits made in the source editor are folded back into the result by
 * syncAsEditable.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.nx.ui.AttachmentsViewerBase;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisaint.AssertIntegrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.ui.TransInfoPanel;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.xmltree.DOMTree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds one result as an XMLResultsCache and implements PulseCallback, so Pulse can call pulse()
 * repeatedly to notice when the panel first appears on screen.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Don't synchronize Swing")
public class ViewXMLResults extends ViewResultsPanel implements PulseCallback {
    /* ----------- Helpers ----------- */
    private static final HttpWebHelper HTTP_WEB_HELPER = ModuleUtils
            .getModuleHelper(HttpWebHelper.class);
    /**
     * Supplies the attachments viewer that display() creates on first use. The HTTP helper above
     * supplies the dialogs used by the static generator methods.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils
            .getModuleHelper(WSXMLHelper2.class);

    // Logger...
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.ViewXMLResults");

    // Main title
    public static final String title = ModuleLegacy.resources.get("gui.viewxml.title");

    /*
     * Maximum size of response we will show gui.viewxml.maxResponseSize=5242880
     * 
     * 5MB max = 5242880
     */
    private static final int MAX_RESPONSE_SIZE = StrUtil.safeIntValue(Environment
            .getProperty("gui.viewxml.maxResponseSize", "default value"), 5242880);

    /**
     * The tab containers are created once in setup and stay in the tab pane, except the DOM tree
     * tab, which display removes for oversized content. display swaps their contents, and
     * clearExisting empties them.
     */
    private JPanel parsedTreePane = null;
    private JPanel sourcePane = null;
    private JPanel headersPane = null;
    /**
     * Replaced each time the DOM tree view is built. Its vertical scrollbar policy depends on
     * editableState at that moment.
     */
    private JScrollPane DOMScrollPane;

    // integrator tab support
    private TransInfoPanel integratorPane;

    // attachments support
    private JPanel attachmentPane;

    /**
     * Tabs sit at the bottom. Their order is headers (only if showHeaders), XML source, DOM tree,
     * then attachments (only if showAttachments).
     */
    private JTabbedPane theTabPane;

    // Only present if editor mode...
    private JButton genPPS;
    private JButton genXXF;
    private JButton genCR;
    private JButton genXXA;
    /**
     * The view fields below stay null until their tab is first displayed. null means the view
     * still has to be built, and clearExisting sets them back to null to force a rebuild.
     */
    private AttachmentsViewerBase attachments = null;
    private NetBeansEditorPanel headers = null;
    private NetBeansEditorPanel source = null;
    /**
     * The XML source editor. getCurrentText prefers its text over the cached result, so unsynced
     * edits are returned.
     */
    private NetBeansEditorPanel nbEditor = null;
    /**
     * Built only when the DOM tree tab is shown. Until then, the listener methods do nothing and
     * the node and document getters return null.
     */
    private DOMTree parsedTree = null;

    /**
     * Fixed at construction. setup reads it once to decide whether the attachments tab exists.
     */
    private boolean showAttachments;

    /**
     * Applied to the source editor when it is built, and passed straight to an existing editor by
     * setForceReadOnlyFormat.
     */
    private boolean forceReadOnlyFormat;

    /**
     * After setResult(null) this returns a placeholder built from noResXML, not null. It is null
     * only before any result is set.
     */
    public XMLResultsCache getResult() {
        return result;
    }

    /**
     * Goes through the Object overload, so the equality check and view reset apply to typed
     * callers too.
     */
    public void setResult(XMLResultsCache result) {
        setResult((Object) result);
    }

    // result set or an empty XML document
    private XMLResultsCache result = null;

    // Value to show in case results are null
    @NonNls
    private String noResXML = "<?xml version=\"1.0\" ?><NODATA/>";

    /**
     * Read only by setup, so it matters only at construction time.
     */
    private boolean showHeaders;

    /**
     * With no master panel, setup adds no editor-mode buttons.
     */
    public ViewXMLResults() {
        this(false);
    }

    /**
     * Chains to the master-panel constructor with no panel and attachments off. It then registers
     * with Pulse and installs the placeholder result. The constructors that take a master panel do
     * neither of these, so result stays null until setResult is called.
     */
    public ViewXMLResults(boolean showHeaders) {
        this(null, showHeaders);
        Pulse.addSwingObject(this, 1);
        setResult(null);
    }

    /**
     * Same as the one-flag constructor, but it also lets the attachments tab be shown.
     */
    public ViewXMLResults(boolean showHeaders, boolean showAttachments) {
        this(null, showHeaders, showAttachments);
        Pulse.addSwingObject(this, 1);
        setResult(null);
    }

    /**
     * Delegates with headers and attachments off.
     */
    public ViewXMLResults(ViewResultMasterPanel mp) {
        this(mp, false);
    }

    /**
     * Delegates with attachments off.
     */
    public ViewXMLResults(ViewResultMasterPanel mp, boolean showHeaders) {
        this(mp, showHeaders, false);
    }

    public ViewXMLResults(ViewResultMasterPanel mp, boolean showHeaders,
            boolean showAttachments) {
        super(mp);

        this.showHeaders = showHeaders;
        this.showAttachments = showAttachments;

        // setup reads showHeaders and showAttachments to pick the tabs, so both fields must be
        // assigned before this call.
        setup();
    }

    /**
     * Used only when setResult gets something that is not a cache, a String or an
     * HtmlResponseWrapper, including null. Changing it does not rebuild a result that is already
     * set.
     */
    public void setNoResultXML(String noResXML) {
        this.noResXML = noResXML;
    }

    public String getNoResXML() {
        return noResXML;
    }

    /**
     * Remembers whether the panel was showing at the previous pulse, so display runs once per
     * change from hidden to shown.
     */
    private boolean wasShowing = false;

    /**
     * Display our results if we are first showing..
     */
    public synchronized void pulse() {
        // Example: for the states hidden, hidden, shown, shown, hidden, shown, display runs only
        // on the third and sixth pulses.
        if (!wasShowing && isShowing()) {
            display();
            wasShowing = true;
        } else if (!isShowing())
            wasShowing = false;
    }

    // variables for makeEditable()
    boolean edited; // set when the nbEditor has been edited
    /**
     * Set only by makeEditable and never cleared here. It controls whether the source editor is
     * editable, whether the caret listener is attached, and whether the DOM tree always shows a
     * vertical scrollbar.
     */
    boolean editableState;

    /**
     * This component isn't complete until invoked.
     */
    @Override
    protected void setup() {
        // Any failure while building the UI is logged rather than thrown, so construction still
        // completes, possibly with a partial panel.
        try {
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            theTabPane = new JTabbedPane(JTabbedPane.BOTTOM);

            sourcePane = new JPanel(new GridLayout(1, 1));
            headersPane = new JPanel(new BorderLayout());
            parsedTreePane = new JPanel(new BorderLayout());
            // Created here but not added as a tab; display decides what happens to it on each
            // call.
            integratorPane = (TransInfoPanel) makeIntegratorPanel();
            attachmentPane = new JPanel(new BorderLayout());

            if (showHeaders)
                theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.headers"), headersPane);

            theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.xml"), sourcePane);
            theTabPane.add(ModuleLegacy.resources.get("gui.viewxml.domtree"), parsedTreePane);

            if (showAttachments)
                theTabPane.add(ModuleCore.resources.get(
                        "autogen.gui.ViewXMLResults.str.1", new String[0]), attachmentPane);

            // When the headers tab exists it comes first and would be selected by default, so the
            // XML source tab is selected instead.
            if (showHeaders)
                theTabPane.setSelectedComponent(sourcePane);

            // Each tab switch calls display, which builds the newly selected tab's view if it is
            // not built yet.
            theTabPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    display();
                }
            });

            add(theTabPane, BorderLayout.CENTER);

            // Only do if in editor mode...
            if ((getViewResultMasterPanel() != null)
                    && getViewResultMasterPanel().isEditorMode()) {

                // The editor-mode button bar: load a file, generate an attribute or text filter,
                // generate an XPath filter, generate a contains assertion, and save. Each button
                // delegates to a method below.
                JPanel buttons = new LisaGradientPanel(new FlowLayout(
                        FlowLayout.CENTER));

                JButton load = ButtonManager.makeIconButton(
                        ModuleLegacy.resources.get("gui.viewxml.load"), ModuleLegacy.resources
                                .getIcon("icon.folder-multi-doc"),
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                load();
                            }
                        });
                buttons.add(load);

                genPPS = ButtonManager.makeIconButton(
                        ModuleLegacy.resources.get("gui.viewxml.gengetattrortext"),
                        ModuleLegacy.resources.getIcon("icon.direction-arrows"),
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                performGenPPSAction();
                            }
                        });

                buttons.add(genPPS);

                genXXF = ButtonManager.makeIconButton(ModuleLegacy.resources
                        .get("gui.viewxml.genxmlxpathfilter"),
                        ModuleLegacy.resources.getIcon("icon.createfilter"),
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                performGenXXFAction();
                            }
                        });
                buttons.add(genXXF);

                genCR = ButtonManager.makeIconButton(ModuleLegacy.resources
                        .get("gui.viewxml.gencrcontains"), ModuleLegacy.resources
                        .getIcon("icon.merge-left"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        performGenCRAction();
                    }
                });
                buttons.add(genCR);

                JButton saveButton = ButtonManager.makeIconButton(ModuleLegacy.resources
                        .get("gui.viewxml.save"), ModuleLegacy.resources
                        .getIcon("icon.disk"), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        saveToFile();
                    }
                });
                buttons.add(saveButton);

                add(buttons, BorderLayout.SOUTH);
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.viewxml.badinit"), ex);
        }
    }

    private void performGenPPSAction() {
        // Acts only when the DOM tree tab is selected, or the integrator tab is selected and
        // showing its DOM tree. Any other tab gets an info message and no change.
        if (theTabPane.getSelectedComponent() != parsedTreePane &&
                (theTabPane.getSelectedComponent() != integratorPane ||
                        !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources
                    .get("gui.viewxml.onlyondomtree"));
            return;
        }

        // On the integrator tab, the integration XML's first child must be named LisaInt, compared
        // without regard to case. Otherwise an info message is shown and nothing is generated.
        if (theTabPane.getSelectedComponent() == integratorPane &&
                !integratorPane.getIntXML().getFirstChild().getNodeName()
                        .equalsIgnoreCase("LisaInt")) {
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get(
                    "autogen.gui.ViewXMLResults.str.3", new String[0]));
            return;
        }

        // The integrator tree is passed with isForIntResp true, so the generated filter reads the
        // integration-XML property instead of the response.
        if (theTabPane.getSelectedComponent() == integratorPane) {
            genFilterGetAttribute(this,
                    title,
                    getViewResultMasterPanel(),
                    integratorPane.getIntParsedTree(),
                    true);
        } else {
            genFilterGetAttribute(this,
                    title,
                    getViewResultMasterPanel(),
                    parsedTree,
                    false);
        }
    }

    /**
     * Same tab gating and LisaInt check as the attribute action. It also passes the text currently
     * shown, taken from the editor if built, else from the result.
     */
    private void performGenXXFAction() {
        if (theTabPane.getSelectedComponent() != parsedTreePane &&
                (theTabPane.getSelectedComponent() != integratorPane ||
                        !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources
                    .get("gui.viewxml.onlyondomtree"));
            return;
        }

        if (theTabPane.getSelectedComponent() == integratorPane &&
                !integratorPane.getIntXML().getFirstChild().getNodeName()
                        .equalsIgnoreCase("LisaInt")) {
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get(
                    "autogen.gui.ViewXMLResults.str.3", new String[0]));
            return;
        }

        if (theTabPane.getSelectedComponent() == integratorPane) {
            genFilterXMLXPath(this,
                    title,
                    getViewResultMasterPanel(),
                    integratorPane.getIntParsedTree(),
                    getCurrentText(),
                    true);
        } else {
            genFilterXMLXPath(this,
                    title,
                    getViewResultMasterPanel(),
                    parsedTree,
                    getCurrentText(),
                    false);
        }
    }

    /**
     * Same tab gating as the other generators, but without the LisaInt root-name check.
     */
    private void performGenCRAction() {
        if (theTabPane.getSelectedComponent() != parsedTreePane &&
                (theTabPane.getSelectedComponent() != integratorPane ||
                        !integratorPane.isShowingDOMTree())) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources
                    .get("gui.viewxml.onlyondomtree"));
            return;
        }

        if (theTabPane.getSelectedComponent() == integratorPane) {
            genCheckResultContains(this,
                    title,
                    getViewResultMasterPanel(),
                    integratorPane.getIntParsedTree(),
                    true);
        } else {
            genCheckResultContains(this,
                    title,
                    getViewResultMasterPanel(),
                    parsedTree,
                    false);
        }
    }

    /**
     * Normalizes the input. A cache is used as is, a String is wrapped, and an HtmlResponseWrapper
     * contributes its body and headers. Anything else, including null, becomes a cache of
     * noResXML.
     */
    public void setResult(Object o) {
        XMLResultsCache oldRes = result;
        XMLResultsCache newRes;

        if (o instanceof XMLResultsCache)
            newRes = (XMLResultsCache) o;
        else if (o != null && o instanceof String)
            newRes = new XMLResultsCache((String) o);
        else if (o != null && o instanceof HtmlResponseWrapper)
            newRes = new XMLResultsCache(((HtmlResponseWrapper) o).getBody(),
                    ((HtmlResponseWrapper) o).getHeaders());
        else
            newRes = new XMLResultsCache(noResXML);

        // If XMLResultsCache.equals reports the same result, the built views are kept and nothing
        // changes.
        if (oldRes != null && oldRes.equals(newRes)) {
            // The old result equals the new one...
            return;
        }

        // Drops every built view so the next display rebuilds from the new result. This method
        // never calls display itself, so callers such as load and syncAsEditable do that.
        if (oldRes != null) {
            clearExisting();
        }

        result = newRes;
    }

    // Builds the view of the selected tab if it hasn't been built yet...
    public void display() {
        // Only the selected tab is built, and only if its view field is null. Any Throwable is
        // logged, so display never throws to its callers.
        try {
            if (cat.isDebugEnabled())
                cat.debug("Selected component is "
                        + theTabPane.getSelectedIndex());

            // Runs first so edited source text replaces the result before a view is built from it.
            // This may re-enter display once; see syncAsEditable.
            syncAsEditable();

            if (theTabPane.getSelectedComponent() == sourcePane) {
                if (nbEditor == null) {
                    cat.debug("Building new source view...");

                    // A null result shows as empty text.
                    String content = (result == null ? ""
                            : result.getXMLString());

                    // Compares the character count against MAX_RESPONSE_SIZE, which is the
                    // gui.viewxml.maxResponseSize property or 5242880. Larger content goes into a
                    // read-only text area, and the DOM tree tab is removed; nothing in this class
                    // adds it back. nbEditor stays null in that case, so this branch runs again
                    // each time the tab is displayed.
                    if (content.length() <= MAX_RESPONSE_SIZE) {
                        nbEditor = new NetBeansEditorPanel(
                                EditorType.XML);
                        // Editability is set before addSpecialListener, which attaches the caret
                        // listener only in editable mode.
                        nbEditor.setEditable(editableState);
                        nbEditor.setForceReadOnlyFormat(forceReadOnlyFormat);
                        addSpecialListener();
                        nbEditor.setText(XMLUtils
                                .formatAsXMLIfItLooksLikeXML(content));
                        sourcePane.removeAll();
                        sourcePane.add(nbEditor);
                    } else {
                        // We will not support any GUI operations on this
                        // response (namely the DOM tree for now)...
                        theTabPane.remove(parsedTreePane);

                        JTextArea textArea = new JTextArea();
                        textArea.setEditable(false);
                        textArea.setText(XMLUtils
                                .formatAsXMLIfItLooksLikeXML(content));

                        JScrollPane scrollPane = new JScrollPane(textArea);

                        sourcePane.removeAll();
                        sourcePane.add(scrollPane);
                    }

                    SwingMisc.repaintContainer(sourcePane);

                }
            } else if (theTabPane.getSelectedComponent() == headersPane) {
                // Headers are always read-only. The caret is moved to 0 so the view opens at the
                // top.
                if (headers == null) {
                    cat.debug("Building new headers view...");
                    JPanel holder = new JPanel(new BorderLayout());
                    headers = new NetBeansEditorPanel(
                            EditorType.XML);
                    headers.setEditable(false);
                    holder.add(headers, BorderLayout.CENTER);

                    if (result == null)
                        headers.setText("");
                    else
                        headers.setText(result.getHeaders());

                    headers.setCaretPosition(0);

                    headersPane.removeAll();
                    headersPane.add(holder, BorderLayout.CENTER);

                    SwingMisc.repaintContainer(headersPane);

                }
            } else if (theTabPane.getSelectedComponent() == attachmentPane) {
                // A null result passes null to the viewer rather than an empty list.
                if (attachments == null) {
                    cat.debug("Building new attachments view...");
                    JPanel holder = new JPanel(new BorderLayout());
                    attachments = WSXML_HELPER2
                            .createAttachmentsViewer();
                    holder.add(attachments, BorderLayout.CENTER);

                    if (result == null)
                        attachments.setAttachments(null);
                    else
                        attachments.setAttachments(result
                                .getAttachments());

                    attachmentPane.removeAll();
                    attachmentPane.add(holder, BorderLayout.CENTER);

                    SwingMisc.repaintContainer(attachmentPane);

                }
            } else if (theTabPane.getSelectedComponent() == parsedTreePane) {
                if (parsedTree == null) {
                    // Parsing runs behind a cancellable processing dialog. If the result is null,
                    // the callback returns, parsedTree stays null and the pane gets an empty
                    // scroll pane.
                    try {
                        LisaGuiPanel
                                .doProcessingDialog(
                                        title,
                                        this,
                                        ModuleLegacy.resources.get("gui.viewxml.buildingxmltree"),
                                        new ProcessingCallback() {
                                            public void doCallback(Object o)
                                                    throws Throwable {
                                                XMLResultsCache r = ViewXMLResults.this.getResult();
                                                if (r == null)
                                                    return;

                                                parsedTree = new DOMTree(r.getDocument());
                                            }
                                        }, true);
                    } catch (ProcessingDialogCancelledException cancelled) {
                        // On cancel, the result field is replaced directly rather than through
                        // setResult. Other views that are already built keep showing the previous
                        // content, and the tree shows a small Usercancelled document.
                        result = new XMLResultsCache("<?xml version=\"1.0\" ?><Usercancelled/>");
                        parsedTree = new DOMTree(result.getDocument());
                    }

                    parsedTreePane.removeAll();

                    // In editable mode the vertical scrollbar is always shown; otherwise it
                    // appears only when needed.
                    if (editableState)
                        DOMScrollPane = new JScrollPane(parsedTree,
                                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    else
                        DOMScrollPane = new JScrollPane(parsedTree,
                                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                    parsedTreePane.add(DOMScrollPane, BorderLayout.CENTER);

                    SwingMisc.repaintContainer(parsedTreePane);

                }
            }
            if (integratorPane != null) {
                boolean show = updateIntegratorPanel(integratorPane);
                show = false;
                if (!show) {
                    theTabPane.remove(integratorPane);
                } else {
                    int index = theTabPane.indexOfComponent(integratorPane);
                    if (index != theTabPane.getComponentCount() - 1) {
                        if (index != -1) {
                            theTabPane.remove(index);
                        }
                        theTabPane
                                .addTab(ModuleLegacy.resources.get("pathf.title"), integratorPane);
                    }
                }
            }
        } catch (Throwable ex) {
            cat.error(ModuleLegacy.resources.get("gui.viewxml.failed"), ex);
        }
    }

    /**
     * Removes this panel from Pulse, undoing the registration made by the constructors that take
     * no master panel.
     */
    public void destroy() {
        Pulse.removeObject(this);
    }

    private void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Only sets the flag. It takes effect when the source editor is next built. For an editor that
     * already exists, addSpecialListener must be called afterwards.
     */
    public void makeEditable() {
        editableState = true;
    }

    /**
     * Any caret movement, not only a text change, marks the view as edited. syncAsEditable
     * therefore also compares lengths before it re-parses.
     */
    private CaretListener caretListener = new CaretListener() {
        @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "edited sync is OK")
        public void caretUpdate(CaretEvent caretEvent) {
            synchronized (this) {
                setEdited(true);
            }
        }
    };

    /**
     * Called by display right after the source editor is built. Calling it again on the same
     * editor adds the listener a second time, which only sets the same flag.
     */
    public void addSpecialListener() {
        if (editableState) {
            if (nbEditor != null) {
                nbEditor.setEditable(true);
                nbEditor.getEditorPane().addCaretListener(caretListener);
            } else {
                if (cat.isDebugEnabled())
                    cat.debug("The source editor is null so "
                            + "we could not make it editable. ");
            }
        }
    }

    // Call this from your TestCaseEditor to sync the ViewArea with the XML
    // results if they where edited.
    public void syncAsEditable() {
        // Does nothing until the source editor exists.
        if (nbEditor == null)
            return;

        if (editableState) {
            if (edited) {
                if (result != null) {
                    // Only a length difference triggers a sync. Replacing "a" with "b" keeps the
                    // length and is not synced, while adding one character is. setResult then
                    // clears every view, including nbEditor, so the nested display's own
                    // syncAsEditable returns at once and the recursion stops.
                    if (result.getXMLString().length() != nbEditor.getText()
                            .length()) {
                        setResult(nbEditor.getText());

                        display();
                    }
                }
            }
        }
    }

    // Returns the current text is shown currently.
    public String getCurrentText() {
        // Priority: editor text, then the cached result's XML, then "".
        if (nbEditor != null)
            return nbEditor.getText();

        if (result != null)
            return result.getXMLString();

        return "";
    }

    // Returns the NetBeans editor of the source view, or null if it hasn't
    // been built
    public NetBeansEditorPanel getNetBeansEditor() {
        // Stays null while the content exceeds MAX_RESPONSE_SIZE, because a plain text area is
        // used instead.
        return this.nbEditor;
    }

    /**
     * Null until the DOM tree tab has been displayed.
     */
    public JScrollPane getDOMScrollPane() {
        return DOMScrollPane;
    }

    // -------------------- Some code for generators...
    // ----------------------------

    public static void genCheckResultContains(Component owner,
            String title,
            ViewResultMasterPanel mp,
            DOMTree tree,
            boolean isForIntResp) {
        // Uses the master panel's current test case and node. If either is missing it returns
        // silently; a missing tree is only logged.
        TestCaseInfo tc = mp.getTc();
        TestNodeInfo node = mp.getNode();

        if (tc == null || node == null)
            return;

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }

        Node currentNode = tree.getCurrentNode();

        if (currentNode == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewxml.firstselectattrortext"));
            return;
        }

        // The asserted text is the node's value, falling back to its name. Example: a text node
        // "42" gives "42", and an element node, whose value is null, gives its tag name.
        String text = currentNode.getNodeValue();
        if (text == null || text.length() == 0)
            text = currentNode.getNodeName();

        if (text == null || text.length() == 0) {
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewxml.noattribtextortagMsg"));
            return;
        }

        AssertControllerBase assertController = null;
        // Integration responses use the AssertIntegrator variant; both return null when no
        // assertion should be added.
        if (isForIntResp) {
            assertController = AssertIntegrator.genLisaIntCheckResultContains(
                    owner, tc, node, text);
        } else {
            assertController = AssertControllerBase
                    .genCheckResultContains(owner, tc, node, text);
        }
        if (assertController == null)
            return;

        // The assertion is appended to the node's results, an event is pushed on the node's event
        // manager, and the showing editor is refreshed.
        node.results.add(assertController);
        node.evMgr
                .pushEvent(ModuleCore
                        .resources
                        .get("autogen.gui.ViewXMLResults.str.5", new String[0]));

        cat.info("Added " + assertController.getTypeName() + " Filter.");

        if (TestCaseEditor.getShowingInstance() != null)
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();

    }

    public static void genFilterXMLXPath(Component owner,
            String title,
            ViewResultMasterPanel mp,
            DOMTree tree,
            String currentText,
            boolean isForIntResp) {
        // Same preconditions as the contains generator. The selected node can be of any type,
        // because the dialog derives the XPath from it.
        TestCaseInfo testCase = mp.getTc();
        TestNodeInfo testNode = mp.getNode();

        if (testCase == null || testNode == null)
            return;

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }

        Node currDOMNode = tree.getCurrentNode();

        if (currDOMNode == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewxml.firstselectnode"));
            return;
        }

        // A null panel ends the method with no changes.
        GenXMLXPathFilterInfoPanel filterInfoPnl = HTTP_WEB_HELPER
                .doGenXMLXPathFilterInfoPanelDialog(owner, testCase, currDOMNode);

        if (filterInfoPnl == null)
            return;

        String xpath = filterInfoPnl.getXPath();

        // The filter stores the XPath result under the property key chosen in the dialog.
        FilterController filterController = FilterController.generateFilterXMLXPath(
                filterInfoPnl.getPropKey(), xpath);
        if (isForIntResp) {
            // For integration responses, the filter is pointed at the property holding the
            // integration XML, whose name is derived from the test node's name.
            filterController.setValueToFilterPropKey(LisaIntFilterBase
                    .propNameForIntegrationXML(testNode.getName()));
        }
        filterController.setEditorTarget(testCase, testNode);
        testNode.filters.add(filterController);
        cat.info("Added " + filterController.getTypeName() + " filter.");

        // See if the user wants an assert added also...

        if (filterInfoPnl.isAssertDefined()) {
            // The optional assertion checks the same property key the filter just filled.
            AssertControllerBase assertController = AssertControllerBase
                    .generateAssertPropertyExpression(testNode,
                            filterInfoPnl.getPropKey(),
                            filterInfoPnl.getAssert(),
                            filterInfoPnl.isAssertTrue(),
                            filterInfoPnl.getAssertNode());
            testNode.results.add(assertController);

            cat.info("Added assertion " + assertController.getTypeName());
        }

        // The event is pushed once, after both the filter and any assertion are added.
        testNode.evMgr.pushEvent(ModuleCore
                .resources
                .get("autogen.editor.URLTransEditor.str.9", new String[0]));

        if (TestCaseEditor.getShowingInstance() != null)
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();

    }

    public static void genFilterGetAttribute(Component owner,
            String title,
            ViewResultMasterPanel mp,
            DOMTree tree,
            boolean isForIntResp) {
        // Same preconditions as the XPath generator: a test case, a node, a tree and a selected
        // DOM node.
        TestCaseInfo tc = mp.getTc();
        TestNodeInfo node = mp.getNode();

        if (tc == null || node == null)
            return;

        if (tree == null) {
            cat.info(ModuleLegacy.resources.get("gui.viewxml.noxml"));
            return;
        }

        Node currentNode = tree.getCurrentNode();

        if (currentNode == null) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewxml.firstselectnode"));
            return;
        }

        // Only attribute, text and CDATA nodes are accepted. Selecting an element, for example,
        // shows an info message and adds nothing.
        if (currentNode.getNodeType() != Node.ATTRIBUTE_NODE &&
                currentNode.getNodeType() != Node.TEXT_NODE &&
                currentNode.getNodeType() != Node.CDATA_SECTION_NODE) {
            LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewxml.onlyattrortext"));
            return;
        }

        // Ask for the property key...
        GenFilterInfoPanel gen = HTTP_WEB_HELPER.doGenFilterInfoPanelDialog(
                owner, tc);

        if (gen == null)
            return;

        FilterController filterController = null;

        // An attribute yields a get-attribute filter built from its owning element and attribute
        // name. A text or CDATA node yields a child-text filter built from the node itself.
        if (currentNode.getNodeType() == Node.ATTRIBUTE_NODE) {
            Attr attrNode = (Attr) currentNode;
            Element tag = attrNode.getOwnerElement();
            filterController = FilterController.generateFilterGetAttribute(
                    gen.getPropKey(),
                    currentNode.getOwnerDocument(),
                    tag,
                    attrNode.getName());
        } else {
            filterController = FilterController.generateFilterGetChildText(
                    gen.getPropKey(),
                    currentNode.getOwnerDocument(),
                    currentNode);
        }
        if (isForIntResp) {
            filterController.setValueToFilterPropKey(LisaIntFilterBase
                    .propNameForIntegrationXML(node.getName()));
        }
        // The editor target is set before the filter is added to the node's filter list.
        filterController.setEditorTarget(tc, node);
        node.filters.add(filterController);
        cat.info("Added " + filterController.getTypeName() + " filter.");

        // See if the user wants an assert added also...

        if (gen.isAssertDefined()) {
            AssertControllerBase assertController = AssertControllerBase
                    .generateAssertPropertyExpression(node,
                            gen.getPropKey(),
                            gen.getAssert(),
                            gen.isAssertTrue(),
                            gen.getAssertNode());
            node.results.add(assertController);

            cat.info("Added assertion " + assertController.getTypeName());
        }

        node.evMgr.pushEvent(ModuleCore
                .resources
                .get("autogen.editor.URLTransEditor.str.9", new String[0]));

        if (TestCaseEditor.getShowingInstance() != null)
            TestCaseEditor.getShowingInstance().getModelEditor().refresh();

    }

    public static void genFilterRandSelector(Component owner,
            String title,
            ViewResultMasterPanel mp,
            Document doc,
            DOMTree tree) {
        // Any exception is shown as an error dialog. The finally block refreshes the showing
        // editor even on the early returns.
        try {
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();

            if (tc == null || node == null)
                return;

            Node currentNode = tree.getCurrentNode();

            if (currentNode == null) {
                LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                        .get("gui.viewhtmlres.selectfirst"));
                return;
            }

            // Only attribute nodes are accepted. Their owning element and attribute name drive the
            // random-selector dialog.
            if (currentNode.getNodeType() != Node.ATTRIBUTE_NODE) {
                LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources
                        .get("gui.viewhtmlres.onlyattrib"));
                return;
            }

            Attr attrNode = (Attr) currentNode;
            Element tag = attrNode.getOwnerElement();

            // An owning element with an empty tag name is rejected with an info message.
            if (StrUtil.isEmpty(tag.getTagName())) {
                LisaGuiPanel
                        .infoMsg(
                                owner,
                                title,
                                ModuleCore
                                        .resources
                                        .get("autogen.gui.ViewXMLResults.str.6", new String[0]));
                return;
            }

            String attribute = currentNode.getNodeName();

            GenRandomInfoPanel gen = HTTP_WEB_HELPER
                    .doGenRandomInfoPanelDialog(owner, tag, attribute, doc, node);

            if (gen == null)
                return;

            // The dialog panel builds the filter itself. A null filter adds nothing, and unlike
            // the other generators no assertion is offered.
            FilterController filterController = gen.makeFilterInfo();

            if (filterController == null)
                return;

            filterController.setEditorTarget(tc, node);
            node.filters.add(filterController);

            cat.info("Added " + filterController.getTypeName() + " filter.");

            node.evMgr.pushEvent(ModuleCore
                    .resources
                    .get("autogen.editor.URLTransEditor.str.9", new String[0]));
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources
                    .get("gui.viewhtmlres.filterprobMsg"), ex);
        } finally {
            if (TestCaseEditor.getShowingInstance() != null)
                TestCaseEditor.getShowingInstance().getModelEditor().refresh();
        }
    }

    /**
     * Reads the chosen file into a string, stores it as the test node's return value, then shows
     * that value.
     */
    private void load() {
        try {
            ViewResultMasterPanel mp = getViewResultMasterPanel();
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();

            if (tc == null || node == null)
                return;

            File f = ITKODialog.getAFile(ModuleLegacy.resources
                    .get("gui.viewxml.loadtitle"),
                    false,
                    this,
                    true);

            if (f == null)
                return;

            // Despite its name, this holds the chosen file's full path.
            String lastDir = f.getAbsolutePath();

            node
                    .setRet(new XMLResultsCache(StreamHelp.readFileIntoString(lastDir)));

            // Clears explicitly because setResult keeps the existing views when the new result
            // equals the old one. This guarantees display rebuilds from the loaded content.
            clearExisting();
            setResult(node.getRet());
            display();
        } catch (Exception ex) {
            // Any failure, including an unreadable file, is reported in an info dialog, not
            // thrown.
            showMsg(ModuleLegacy.resources.get("gui.viewxml.badload") + " "
                    + ex.toString());
        }
    }

    /**
     * Empties every tab container and nulls the view fields, so display rebuilds each view on
     * demand. The result, DOMScrollPane and the tab set are left as they are.
     */
    private void clearExisting() {
        sourcePane.removeAll();
        headersPane.removeAll();
        attachmentPane.removeAll();
        parsedTreePane.removeAll();

        nbEditor = null;
        headers = null;
        attachments = null;
        parsedTree = null;
    }

    /**
     * Saves the test node's return value, not the editor text, so edits not yet synced by
     * syncAsEditable are not written.
     */
    public void saveToFile() {
        try {
            ViewResultMasterPanel mp = getViewResultMasterPanel();
            TestCaseInfo tc = mp.getTc();
            TestNodeInfo node = mp.getNode();

            if (tc == null || node == null) {
                showMsg(ModuleLegacy.resources.get("gui.viewxml.nothing2save"));
                return;
            }

            // Converted before the file dialog opens. A missing return value fails here and is
            // reported through the catch below.
            String res = node.getRet().toString();

            File f = ITKODialog.getAFile(ModuleLegacy.resources
                    .get("gui.viewxml.savetitle"),
                    true,
                    this,
                    true);

            if (f == null)
                return;

            String lastDir = f.getAbsolutePath();

            // The file is written to the chosen file's full path.
            StreamHelp.writeFileOfString(lastDir, res);

        } catch (Exception ex) {
            showMsg(ModuleLegacy.resources.get("gui.viewxml.badsave") + " "
                    + ex.toString());
        }
    }

    public String makeLE(Object o) {
        // The argument must be a TestNodeInfo; any other type fails the cast.
        TestNodeInfo testNodeInfo = (TestNodeInfo) o;
        return testNodeInfo.getName();
    }

    /**
     * Empty on purpose in the shown code; nothing is persisted here.
     */
    public void save() {
    }

    private void showMsg(String message) {
        LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("gui.viewxml.titleMsg"),
                message);
    }

    /**
     * Selecting the DOM tree tab fires the change listener, which runs display and builds the tree
     * if needed.
     */
    public synchronized void showDOMView() {
        if (theTabPane != null) {
            theTabPane.setSelectedComponent(parsedTreePane);
        }
    }

    /**
     * Listeners passed before the DOM tree exists are dropped, not kept for later. Callers must
     * add them after the tree is built.
     */
    public void addTreeSelectionListener(TreeSelectionListener listener) {
        if (parsedTree != null) {
            parsedTree.addTreeSelectionListener(listener);
        }
    }

    /**
     * Does nothing while the DOM tree has not been built.
     */
    public void removeTreeSelectionListener(TreeSelectionListener listener) {
        if (parsedTree != null) {
            parsedTree.removeTreeSelectionListener(listener);
        }
    }

    /**
     * Null until the DOM tree is built, or when no node is selected in it.
     */
    public Node getCurrentSelectedDOMNode() {
        if (parsedTree != null) {
            return parsedTree.getCurrentNode();
        }
        return null;
    }

    /**
     * The document shown by the DOM tree, or null if the tree has not been built.
     */
    public Document getCurrentDocument() {
        if (parsedTree != null) {
            return (parsedTree.getDocument());
        }
        return null;
    }

    /**
     * Stored for editors built later and also pushed to the current source editor if one exists.
     */
    public void setForceReadOnlyFormat(boolean forceReadOnlyFormat) {
        this.forceReadOnlyFormat = forceReadOnlyFormat;
        if (nbEditor != null) {
            nbEditor.setForceReadOnlyFormat(this.forceReadOnlyFormat);
        }
    }
}
