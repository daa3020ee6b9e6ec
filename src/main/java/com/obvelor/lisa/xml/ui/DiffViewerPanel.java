/*
 * Shows two editable texts side by side with the list of their differences below, recomputed 300
 * ms after the last edit or at once when a setting changes. compare either hands both texts to
 * XMLDiffer with the current options or falls back to a line diff with java-diff-utils, which also
 * paints the changed lines. The options can be bound to a named property of a Configuration:
 * getXMLDiffOptions reloads them when the stored XML changes, and propertyChange writes them back
 * after each edit made through the options menu. The panel also acts as its own editor controller,
 * and most of the controller methods do nothing.
 */
package com.obvelor.lisa.xml.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.ControllerFactory;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.xml.SimpleXMLDiffOptions;
import com.obvelor.lisa.xml.XMLDiffOptions;
import com.obvelor.lisa.xml.XMLDiffer;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.SwingMisc;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xmlunit.diff.Comparison;
import org.xmlunit.diff.Difference;

/**
 * Two texts side by side and their differences below, worked out again as either is edited: line
 * by line (the changed lines are marked on both sides), or as XML under the XMLDiffOptions (each
 * difference named with its XPath). The options can be kept in a property of a configuration.
 */
public class DiffViewerPanel extends DiffViewerPanelBase {
    private static final long serialVersionUID = 1L;

    private static final Log cat = LogFactory.getLog(DiffViewerPanel.class);

    /**
     * Used as the action name, the dialog title and every name the panel reports as an editor.
     */
    private static final String title = ModuleLegacy.resources.get("diffviewer.title");
    /**
     * Lines from a delta's source chunk are marked pink on the left, lines from its target chunk
     * cyan on the right.
     */
    private static final Color REMOVED = Color.PINK;
    private static final Color ADDED = Color.CYAN;

    private final JLabel leftTitle = new JLabel();
    private final JLabel rightTitle = new JLabel();
    private final JTextPane left = new JTextPane();
    private final JTextPane right = new JTextPane();
    private final JLabel summary = new JLabel(" ");
    private final JTextArea differences = new JTextArea(6, 60);
    private final JScrollPane differencesScroll = new JScrollPane(differences);
    private final JCheckBox compareAsXML = new JCheckBox(ModuleLegacy.resources.get("diffviewer.compareAsXML"));
    /**
     * Debounces typing: every insert or remove restarts it, so compare runs once, 300 ms after the
     * last keystroke, rather than on each one.
     */
    private final Timer recompare = new Timer(300, e -> compare());

    /**
     * Never null after the constructor; the panel listens to whichever object is held here.
     */
    private XMLDiffOptions options;
    private Configuration configuration;
    private String optionsPropertyName;
    /**
     * The last options XML read from or written to the property; getXMLDiffOptions compares
     * against it to avoid parsing the same XML again.
     */
    private String optionsXML;
    private boolean alwaysUseOptionsFromProperty;
    private boolean autoFormat;
    /**
     * While false, line differences are still listed but not painted, and the list is hidden.
     */
    private boolean diffView = true;

    public DiffViewerPanel() {
        // The panel serves as its own controller; see the stub methods at the end.
        setController(this);
        setLayout(new BorderLayout(0, 4));
        left.getDocument().addDocumentListener(this);
        right.getDocument().addDocumentListener(this);
        // One shot, so the timer fires once per restart instead of every 300 ms.
        recompare.setRepeats(false);
        // Goes through setOptions so the panel is registered as a listener from the start.
        setOptions(new SimpleXMLDiffOptions());

        JSplitPane sides = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side(leftTitle, left), side(rightTitle, right));
        // Extra width is shared equally, keeping the two texts the same size.
        sides.setResizeWeight(0.5d);
        differences.setEditable(false);

        JButton optionsButton = new JButton(ModuleLegacy.resources.get("diffviewer.options"));
        // The menu is built anew on every press, so each check box shows the current value of the
        // options then in use.
        optionsButton.addActionListener(e -> optionsMenu().show(optionsButton, 0, optionsButton.getHeight()));
        compareAsXML.addActionListener(e -> compare());
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tools.add(compareAsXML);
        tools.add(optionsButton);
        tools.add(summary);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(differencesScroll, BorderLayout.CENTER);
        add(tools, BorderLayout.NORTH);
        add(sides, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    private static JPanel side(JLabel label, JTextPane text) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(label, BorderLayout.NORTH);
        p.add(new JScrollPane(text), BorderLayout.CENTER);
        return p;
    }

    /**
     * The options the XML comparison uses; when they are to come from the configuration's
     * property, a changed property value gives new options, announced as the "xmlDiffOptions"
     * property of this panel.
     */
    public XMLDiffOptions getXMLDiffOptions() {
        // All three must be set; otherwise the options held in the panel are returned as they are.
        if (alwaysUseOptionsFromProperty && configuration != null && optionsPropertyName != null) {
            try {
                String xml = configuration.getProps(null).getParameterValue(optionsPropertyName);
                // An empty value keeps the current options and an unchanged one skips parsing;
                // e.g. propertyChange sets optionsXML to the text it stores, so the read that
                // follows returns the same object.
                if (!StrUtil.isEmpty(xml) && !xml.equals(optionsXML)) {
                    optionsXML = xml;
                    // setOptions moves the panel's listener to the new object and announces the
                    // swap.
                    setOptions(SimpleXMLDiffOptions.fromXML(xml));
                }
            } catch (Exception e) {
                // Bad XML or a failing lookup is logged, and the previous options stay in use.
                cat.warn("Could not read the XML diff options of " + optionsPropertyName, e);
            }
        }
        return options;
    }

    private void setOptions(XMLDiffOptions o) {
        XMLDiffOptions old = options;
        if (old != null) {
            // The panel stops listening to the replaced object, so that object's later changes
            // neither trigger a compare nor reach the property.
            old.removePropertyChangeListener(this);
        }
        options = o;
        options.addPropertyChangeListener(this);
        // Fired under the name held in XMLDiffOptions.alias; on the first call old is null.
        firePropertyChange(XMLDiffOptions.alias, old, o);
    }

    /** An option was changed: it is kept in the property, when options come from there, and the texts compared again. */
    public void propertyChange(PropertyChangeEvent evt) {
        // Ignores events from any object other than the options now in use.
        if (evt.getSource() != options) {
            return;
        }
        if (alwaysUseOptionsFromProperty && configuration != null && optionsPropertyName != null) {
            try {
                // optionsXML is set before the put, so the next getXMLDiffOptions treats the
                // stored value as known and keeps the options; the cast assumes
                // SimpleXMLDiffOptions, and any other kind ends in the logged warning.
                optionsXML = ((SimpleXMLDiffOptions) options).toXML().replace("\n", "");
                configuration.getProps(null).put(optionsPropertyName, optionsXML);
            } catch (Exception e) {
                cat.warn("Could not keep the XML diff options in " + optionsPropertyName, e);
            }
        }
        // Runs on every option change, whether or not a property is bound.
        compare();
    }

    /** One check box per option, and the XPaths of the nodes left out. */
    private JPopupMenu optionsMenu() {
        // Going through getXMLDiffOptions first picks up newer XML from the bound property.
        final XMLDiffOptions o = getXMLDiffOptions();
        JPopupMenu menu = new JPopupMenu();
        try {
            // Properties come from XMLDiffOptions, not the concrete class, so only switches that
            // type declares or inherits appear, and only boolean ones with a setter get an item.
            BeanInfo info = Introspector.getBeanInfo(XMLDiffOptions.class);
            for (final PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getPropertyType() != boolean.class || pd.getWriteMethod() == null) {
                    continue;
                }
                String key = "diffviewer.option." + pd.getName();
                // Labels come from the resource keys diffviewer.option.<property name>, and each
                // tick starts from the getter's value.
                final JCheckBoxMenuItem item = new JCheckBoxMenuItem(ModuleLegacy.resources.get(key),
                        ((Boolean) pd.getReadMethod().invoke(o)).booleanValue());
                item.addActionListener(e -> {
                    try {
                        // Calling the setter fires a change, which reaches propertyChange and so
                        // stores the options and compares again.
                        pd.getWriteMethod().invoke(o, Boolean.valueOf(item.isSelected()));
                    } catch (Exception ex) {
                        cat.warn("Could not set " + pd.getName(), ex);
                    }
                });
                menu.add(item);
            }
        } catch (Exception e) {
            cat.warn("Could not list the XML diff options", e);
        }
        menu.addSeparator();
        JMenuItem xpaths = new JMenuItem(ModuleLegacy.resources.get("diffviewer.ignoredXPaths"));
        xpaths.addActionListener(e -> {
            // The dialog shows one XPath per line.
            JTextArea text = new JTextArea(StrUtil.safeString(String.join("\n", o.getIgnoredNodeXPaths())), 6, 40);
            if (JOptionPane.showConfirmDialog(this, new JScrollPane(text), ModuleLegacy.resources.get("diffviewer.ignoredXPaths"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                List<String> list = new ArrayList<String>();
                // Each line is trimmed and blank ones are dropped; e.g. " //a \n\n//b" gives //a
                // and //b. Cancel leaves the list as it was.
                for (String line : text.getText().split("\n")) {
                    if (line.trim().length() > 0) {
                        list.add(line.trim());
                    }
                }
                o.setIgnoredNodeXPaths(list.toArray(new String[list.size()]));
            }
        });
        menu.add(xpaths);
        return menu;
    }

    public void setLeftTitle(String s) {
        leftTitle.setText(s);
    }

    public void setLeftText(String s) {
        setText(left, s);
    }

    public void setRightTitle(String s) {
        rightTitle.setText(s);
    }

    public void setRightText(String s) {
        setText(right, s);
    }

    private void setText(JTextPane pane, String s) {
        // Replacing the text fires document events, so a compare follows 300 ms later through the
        // timer.
        pane.setText(autoFormat ? XMLUtils.xmlPrettyFormatter(StrUtil.safeString(s)) : StrUtil.safeString(s));
        // Shows the start of the text rather than its end.
        pane.setCaretPosition(0);
    }

    /** Shows or hides the differences: the marks on the changed lines and their list. */
    public void showDiffView(boolean show) {
        // Comparing again clears or restores the marks at once.
        diffView = show;
        differencesScroll.setVisible(show);
        compare();
    }

    public void setCompareAsXML(boolean xml) {
        compareAsXML.setSelected(xml);
        compare();
    }

    /**
     * This and the next two setters take effect lazily, at the next getXMLDiffOptions; none of
     * them compares.
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public void setXMLDiffOptionsPropertyName(String name) {
        this.optionsPropertyName = name;
    }

    public void setAlwaysUseXMLDiffOptionsFromProperty(boolean b) {
        this.alwaysUseOptionsFromProperty = b;
    }

    /** When on, XML texts are shown indented as they are set. */
    public void setAutoFormatSelectContentsText(boolean b) {
        this.autoFormat = b;
    }

    public void insertUpdate(DocumentEvent e) {
        recompare.restart();
    }

    public void removeUpdate(DocumentEvent e) {
        recompare.restart();
    }

    /**
     * Style changes leave the text as it is, so they need no new compare.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    /** Works out the differences of the two texts and shows them. */
    private void compare() {
        // Cancels a pending timer run, as this call does that work now.
        recompare.stop();
        // Old marks go first; XML results add no marks, so they leave both sides plain.
        left.getHighlighter().removeAllHighlights();
        right.getHighlighter().removeAllHighlights();
        List<String> found = new ArrayList<String>();
        String l = left.getText();
        String r = right.getText();
        String note = null;
        // XML comparison needs both sides non-empty; otherwise the line diff runs even with the
        // box ticked.
        if (compareAsXML.isSelected() && !StrUtil.isEmpty(l) && !StrUtil.isEmpty(r)) {
            try {
                // A new XMLDiffer on each run, with the options reloaded from the property when
                // one is bound.
                for (Difference d : new XMLDiffer(getXMLDiffOptions()).compare(l, r)) {
                    Comparison c = d.getComparison();
                    // A node found only in the test document has no control XPath, so the test
                    // side's XPath is used.
                    String xpath = c.getControlDetails().getXPath() != null ? c.getControlDetails().getXPath() : c.getTestDetails().getXPath();
                    found.add(ModuleLegacy.resources.get("diffviewer.xmlDifference", xpath, c.getType().getDescription(),
                            String.valueOf(c.getControlDetails().getValue()), String.valueOf(c.getTestDetails().getValue())));
                }
            } catch (Exception e) {
                // Text that is not XML, or a bad ignored XPath, falls back to the line diff, and
                // the reason is added to the summary.
                note = ModuleLegacy.resources.get("diffviewer.notXML", e.getMessage());
                compareLines(l, r, found);
            }
        } else {
            compareLines(l, r, found);
        }
        String count = found.isEmpty() ? ModuleLegacy.resources.get("diffviewer.same")
                : ModuleLegacy.resources.get("diffviewer.count", String.valueOf(found.size()));
        summary.setText(note == null ? count : count + " " + note);
        differences.setText(String.join("\n", found));
        differences.setCaretPosition(0);
        // The list may have been shown or hidden, so the layout is redone.
        revalidate();
    }

    private void compareLines(String l, String r, List<String> found) {
        // The -1 limit keeps trailing empty strings, so a text ending in a newline has an empty
        // last line and "a\n" differs from "a".
        List<String> leftLines = Arrays.asList(l.split("\n", -1));
        List<String> rightLines = Arrays.asList(r.split("\n", -1));
        for (AbstractDelta<String> d : DiffUtils.diff(leftLines, rightLines).getDeltas()) {
            Chunk<String> was = d.getSource();
            Chunk<String> now = d.getTarget();
            if (diffView) {
                mark(left, was, REMOVED);
                mark(right, now, ADDED);
            }
            // Chunk positions are zero-based; adding 1 shows them as line numbers.
            found.add(ModuleLegacy.resources.get("diffviewer.lineDifference", String.valueOf(was.getPosition() + 1),
                    String.valueOf(now.getPosition() + 1), String.join("\n", was.getLines()), String.join("\n", now.getLines())));
        }
    }

    private static void mark(JTextPane pane, Chunk<String> chunk, Color color) {
        Element root = pane.getDocument().getDefaultRootElement();
        // The root element holds one child per line, so chunk positions index them directly; the
        // bound on the element count stops at the last line, and an empty chunk, such as the
        // source of an insert, marks nothing.
        for (int i = chunk.getPosition(); i < chunk.getPosition() + chunk.size() && i < root.getElementCount(); i++) {
            Element line = root.getElement(i);
            try {
                pane.getHighlighter().addHighlight(line.getStartOffset(), line.getEndOffset(),
                        new DefaultHighlighter.DefaultHighlightPainter(color));
            } catch (BadLocationException e) {
                cat.debug("No line " + i, e);
            }
        }
    }

    /**
     * The "graphical text diff" command: a window with an empty viewer to paste two texts into.
     */
    public static class ShowAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public ShowAction() {
            // The action's name is the panel title.
            super(title);
        }

        public void actionPerformed(ActionEvent e) {
            // A fresh viewer per invocation, so each window has its own texts and options.
            DiffViewerPanel viewer = new DiffViewerPanel();
            viewer.setLeftTitle(ModuleLegacy.resources.get("diffviewer.left"));
            viewer.setRightTitle(ModuleLegacy.resources.get("diffviewer.right"));
            // Owned by the window SwingMisc finds, disposed on close and centred over its owner.
            JDialog dlg = new JDialog(SwingMisc.getOwnerWindow(), title);
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dlg.getContentPane().add(viewer);
            dlg.setSize(900, 600);
            dlg.setLocationRelativeTo(dlg.getOwner());
            dlg.setVisible(true);
        }
    }

    // the panel is its own controller: it edits nothing of a test

    public String isEditorValid() {
        return null;
    }

    public void display() {
        // The view is brought up to date whenever the editor framework displays it.
        compare();
    }

    public void save() {
    }

    /**
     * These controller methods return null, false or nothing, or the panel itself or its title,
     * since the panel owns no test element.
     */
    public Intersections getIntersections() { return null; }
    public ControllerFactory getControllerFactory() { return null; }
    public void setEditorTarget(TestCaseInfo tci, TestNodeInfo ti) {}
    public TestNodeInfo getTestNode() { return null; }
    public void migrate(Object obj) {}
    public void setType(String type) {}
    public void writeXML(PrintWriter pw) {}
    public String getEditorName() { return title; }
    public String getDisplayName() { return title; }
    public boolean isRenamingAllowed() { return false; }
    public String getElementName() { return title; }
    public void renameElement(String newName) {}
    /**
     * The panel is its own editor; showEditor also compares before returning it.
     */
    public CustomEditor makeEditor() { return this; }
    public CustomEditor showEditor() { display(); return this; }
    public boolean hasChanged() { return false; }
    public boolean isInInvalidState() { return false; }
    public boolean confirmDelete() { return false; }
    public void objectDeleted() {}
    public void gatherStepConnections(Collection<StepConnection> stepConnections) {}
    public Collection getPropertiesReferenced() { return null; }
    public Collection getPropertiesSet() { return null; }
    public String getLastErrorMessage() { return null; }
    public void exportAssets() {}
    public String getHelpString() { return title; }
}
