/*
 * Builds the quick-start list of recently opened items and opens whichever one the user clicks.
 * buildContent reads each saved recent list by its preference key. For each type that the edition,
 * feature set and user permissions allow, it adds a heading label followed by hyperlinks, and it
 * falls back to a default project when no recent projects exist. Each link carries its heading
 * text as its action command, which actionPerformed matches against the same text constants to
 * pick a loader. The nested Layout stacks headings, indented links and wrapped text areas in one
 * column, and the panel stays empty until shouldBeIncluded fills it.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.UIUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.Hyperlink;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class OpenRecentPanel extends OptionsPanel implements ActionListener {

    /**
     * Column of headings and links, emptied and refilled on every buildContent call, placed by
     * Layout and shown through the scroll pane added in the constructor.
     */
    private JPanel content;

    @NonNls
    private static final String SERVICE_IMAGE_PREFILL_KEY = "lisa.vse.si.editor.prefill";

    // maximum number of recent items to show per type (at least 5)
    private static final int MAX_RECENT = Math.max(5, TestExec.convertStateInt(Environment.getProperty("lisa.quickstart.recent"), 5));

    private static final Icon PROJECT_ICON = ProjectManager.PROJECT_ICON;

    /**
     * These heading texts also serve as action commands, so actionPerformed can only tell types
     * apart if those with different loaders have distinct texts.
     */
    @NonNls
    private static final String PROJECT_TEXT = ModuleLegacy.resources.get("menu.fileopen.project.plural");

    private static final Icon TEST_ICON = ModuleLegacy.resources.getIcon("icon.tc-editor");

    @NonNls
    private static final String TEST_TEXT = ModuleLegacy.resources.get("menu.fileopen.tc.plural");

    private static final Icon VSE_ICON = ModuleLegacy.resources.getIcon("icon.vsm-editor");

    @NonNls
    private static final String VSE_TEXT = ModuleLegacy.resources.get("menu.fileopen.vse.plural");

    private static final Icon VSI_ICON = ModuleLegacy.resources.getIcon("icon.vs-image-editor");

    @NonNls
    private static final String VSI_TEXT = ModuleLegacy.resources.get("menu.fileopen.vsi.plural");

    private static final Icon STAGE_ICON = ModuleLegacy.resources.getIcon("icon.rundoc-editor");

    @NonNls
    private static final String STAGE_TEXT = ModuleLegacy.resources.get("menu.fileopen.run.plural");

    private static final Icon SUITE_ICON = ModuleLegacy.resources.getIcon("icon.suite-editor");

    @NonNls
    private static final String SUITE_TEXT = ModuleLegacy.resources.get("menu.fileopen.suite.plural");

    private static final Icon AUDIT_ICON = ModuleLegacy.resources.getIcon("icon.audit-editor");

    @NonNls
    private static final String AUDIT_TEXT = ModuleLegacy.resources.get("menu.fileopen.audit.plural");

    /**
     * A one-cell GridLayout lets the scroll pane fill the whole panel.
     */
    OpenRecentPanel() {
        setLayout(new GridLayout(1,1));
        content = createPanel(new Layout(), true);
        content.setBorder(BorderFactory.createEmptyBorder(4, 12, 4, 12));
        add(createScrollPane(content));
    }

    /**
     * Clears the column before rebuilding it from current preferences, so repeated calls never
     * duplicate entries.
     */
    private void buildContent() {
        content.removeAll();
        // When the edition value is 6, the test case, run document, suite and audit sections below
        // are left out.
        boolean isVseEdition = (Environment.getEdition() == 6);
        
        // Recent projects are used only when the preference exists and its prefill list is
        // non-empty; otherwise the default project is offered instead.
        if (LisaPrefs.getPersistentPref("Projects") != null && PrefillCombo.makePefillList("Projects", null, null, LisaPrefs.getLisaPrefsObj(), true).size() != 0) {
            addToContent(PROJECT_ICON, PROJECT_TEXT, "Projects");
        }
        else {
            // no recent projects found, so offer the default project
            Project defaultProject;
            // A missing default project is created here and its path recorded in the project
            // prefill list, so a later rebuild can take the branch above.
            if (!ProjectManager.defaultProjectExists()) {
                defaultProject = ProjectManager.createDefaultProject();
                // if we were successful creating the Project, add
                // it into the Project prefill list
                if (defaultProject != null) {
                    NewProjectPanel.extractConfigsAndAddAtProjectLevel(defaultProject);
                    try {
                        // If the canonical path cannot be resolved, the exception is swallowed and
                        // the project exists but is not recorded.
                        PrefillCombo.addPrefillEntry("Projects", LisaPrefs.getLisaPrefsObj(), defaultProject.getProjectDir().getCanonicalPath());
                    } catch(IOException eatMe) {
                        /** ignored **/
                    }
                }
            } else {
                // use the existing default Project (DO NOT CREATE)
                defaultProject = ProjectManager.getDefaultProject(false);
            }
            
            // If the canonical path fails here, l2 stays empty and addToContent adds nothing, so
            // the project section is omitted.
            if (defaultProject != null) {
                List<String> l2 = new ArrayList<String>();
                // convert to a List<String> to add to content
                try {
                    l2.add(defaultProject.getProjectDir().getCanonicalPath());
                } catch (IOException eatMe) {
                    /** ignored **/
                }
                addToContent(PROJECT_ICON, PROJECT_TEXT, l2);
            }
        }

        if (!isVseEdition && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false)) {
            addToContent(TEST_ICON, TEST_TEXT, "Test Case");
        }

        // Model and image sections require the VSE bundle, and each is further gated by its own
        // view permission.
        if (FeatureMatrix.hasVseBundle()) {
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSM, false)) {
        		addToContent(VSE_ICON, VSE_TEXT, "VS Model");
        	}
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSI, false)) {
        		addToContent(VSI_ICON, VSI_TEXT, SERVICE_IMAGE_PREFILL_KEY);
        	}
        }

        if (FeatureMatrix.canRunDoc() && !isVseEdition &&
        		LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false)) {
            addToContent(STAGE_ICON, STAGE_TEXT, "Run Document");
        }

        // Suite and audit sections share the feature and edition check, but each has its own
        // permission.
        if (FeatureMatrix.canTestSuites() && !isVseEdition) {
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false)) {
        		addToContent(SUITE_ICON, SUITE_TEXT, "Suite");
        	}
        	if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false)) {
        		addToContent(AUDIT_ICON, AUDIT_TEXT, "Test Audit");
        	}
        }

    }

    /**
     * Loads the list stored under prefKey and delegates to the List overload, which ignores an
     * empty list.
     */
    private void addToContent(Icon icon, String text, String prefKey) {
        List l = PrefillCombo.makePefillList(prefKey, null, null, LisaPrefs.getLisaPrefsObj(), true);
        addToContent(icon, text, l);
    }

    /**
     * Adds a heading and then at most MAX_RECENT links in list order; an empty list adds nothing,
     * so no bare heading appears.
     */
    private void addToContent(Icon icon, String text, List l) {
        if (l.size() > 0) {
            JLabel label = new JLabel(icon, SwingConstants.LEFT);
            label.setFont(Activity.TEXT_FONT);
            label.setText(text);
            label.setIconTextGap(8);
            content.add(label);
            // Example: with MAX_RECENT at 5, a list of 12 entries shows the first 5, while a list
            // of 3 shows all 3.
            int loopmax = (l.size() > MAX_RECENT ? MAX_RECENT : l.size());
            for (int loop = 0; loop < loopmax; loop++) {
                // Link text is the entry's toString, which actionPerformed later reads back as the
                // path to open.
                Hyperlink hl = new Hyperlink(l.get(loop).toString()) {
                    @Override
                    public JToolTip createToolTip() {
                        // The tooltip copies the link's font on a white background, and a single
                        // left click on it hides it and fires the link, so a clipped path can be
                        // opened from its tooltip.
                        JToolTip result = super.createToolTip();
                        result.setFont(getFont());
                        result.setBackground(Color.white);
                        result.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() == 1)) {
                                    result.setVisible(false);
                                    doClick();
                                }
                            }
                        });
                        return result;
                    }
                    @Override
                    public Point getToolTipLocation(MouseEvent event) {
                        Insets margin = getMargin();
                        return new Point(margin.left, margin.top);
                    }
                    @Override
                    public String getToolTipText(MouseEvent event) {
                        // No tooltip is returned while the link lies fully inside the visible
                        // viewport rectangle; one appears only when the text is partly out of
                        // view.
                        JViewport vp = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
                        if (vp != null) {
                            Rectangle view = vp.getViewRect();
                            Rectangle us = getBounds();
                            if (view.contains(us)) {
                                return null; // no tooltip
                            }
                        }
                        return super.getToolTipText(event);
                    }
                };
                hl.setActionCommand(text);
                // A non-null tooltip text registers the link with Swing's tooltip manager, which
                // is what makes the getToolTipText override get consulted.
                hl.setToolTipText(hl.getText());
                hl.addActionListener(this);
                content.add(hl);
            }
        }
    }

    /**
     * Rebuilds the content and reports whether any section passed the preference, feature and
     * permission checks.
     */
    public boolean shouldBeIncluded() {
        buildContent();
        return content.getComponentCount() > 0;
    }

    /**
     * Left empty because the content is already built by shouldBeIncluded.
     */
    public void activate() {

    }

    /**
     * Dispatches on the heading text carried as the action command, treating the clicked link's
     * text as the file or project path.
     */
    public void actionPerformed(ActionEvent event) {
        String type = event.getActionCommand();
        String text = ((Hyperlink) event.getSource()).getText();
        boolean success = true;
        JComponent jc = null;
        if (PROJECT_TEXT.equals(type)) {
            File projDir = new File(text);
            // Only a directory that ProjectManager recognises as a project is loaded; any other
            // path shows an error naming it.
            if (ProjectManager.isAProject(projDir) != null) {
                LisaFrame.getLisaMainPanel().openProject(ProjectManager.loadProject(projDir));
            }
            else {
                LisaGuiPanel.errorMsg(this, 
                        text + 
                        "\n" + ModuleLegacy.resources.get("gui.lmp.openproject.error.title") + 
                        "", 
                        ModuleLegacy.resources.get("gui.lmp.openproject.error"));
            }
        }
        else if (TEST_TEXT.equals(type)) {
            handleWriteWarning(text);
            jc = GuiMenuBar.loadTestCaseIntoEditor(text);
        }
        else if (VSE_TEXT.equals(type) || VSI_TEXT.equals(type)) {
            handleWriteWarning(text);
            UIUtils.loadEditor(text);
        }
        else if (STAGE_TEXT.equals(type)) {
            handleWriteWarning(text);
            jc = GuiMenuBar.loadRunDocIntoEditor(text);
        }
        else if (SUITE_TEXT.equals(type)) {
            handleWriteWarning(text);
            jc = GuiMenuBar.loadSuiteDocIntoEditor(text);
        }
        else if (AUDIT_TEXT.equals(type)) {
            handleWriteWarning(text);
            jc = GuiMenuBar.loadAuditDocIntoEditor(text);
        }
        else {
            // Only an unrecognised command skips successfulLaunch.
            success = false;
        }
        // If running as an Eclipse plug-in, open the editor in the main panel
        if ((jc != null) && LisaFrame.getInstance().isEclipsePlugin()) {
            LisaFrame.getLisaMainPanel().openEditor(jc);
        }
        if (success) {
            // Asks the enclosing quick-start panel, if one is an ancestor, to reset.
            successfulLaunch();
        }
    }

    /**
     * Warns only for an existing regular file that cannot be written; missing files and
     * directories produce no dialog.
     */
    private void handleWriteWarning(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && !file.canWrite()) {
            LisaGuiPanel.doFirstTimeHelpMsgDlg(
                    LisaFrame.getInstance(),
                    "lisa.file.out.writeable.warning",
                    ModuleCore.resources.get("splash.title"),
                    ModuleLegacy.resources.get("lisa.file.not.writeable.warning"));
        }
    }

    /**
     * Lays out one column with three indents: headings at the left inset, links 24 pixels in, and
     * text areas 36 pixels in, stretched across the remaining width.
     */
    static final class Layout implements LayoutManager {
        /**
         * Offscreen text area used only to measure how tall a text would wrap at the available
         * width.
         */
        private JTextArea shadow;

        Layout() {
            shadow = createTextArea(null);
        }

        /**
         * Constraints are ignored, since positions come from component order and type alone.
         */
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Sums heights in the same order that layoutContainer places components. Example with zero
         * insets, a 16-pixel heading and two 18-pixel links: 8+16, then 18+18, gives 60, and a
         * second heading adds 12+8+16 for 96.
         */
        public Dimension preferredLayoutSize(Container parent) {
            Insets insets = parent.getInsets();
            int lw = 0;
            int hw = 0;
            int h = 0;
            // Zero before the first layout, when no width is known, so text areas then report
            // their unwrapped height.
            int taW = (parent.getWidth() == 0 ? 0 : parent.getWidth() - insets.left - insets.right - 36);
            boolean lastWasTA = false;
            for (Component comp : parent.getComponents()) {
                Dimension pdim = comp.getPreferredSize();
                if (comp instanceof JLabel) {
                    if (h > 0) {
                        h += 12;
                    }
                    lw = StrictMath.max(lw, pdim.width);
                    h += 8;
                }
                else if (comp instanceof Hyperlink) {
                    if (lastWasTA) {
                        h += 8;
                    }
                    hw = StrictMath.max(hw, pdim.width);
                }
                else if (comp instanceof JTextArea) {
                    JTextArea ta = (JTextArea) comp;
                    // Copies text and row count into shadow at the column width so that its
                    // preferred height reflects wrapping at that width.
                    if (taW > 0) {
                        shadow.setText(ta.getText());
                        shadow.setSize(taW, pdim.height);
                        shadow.setRows(ta.getLineCount());
                        pdim = shadow.getPreferredSize();
                    }
                }
                h += pdim.height;
                lastWasTA = (comp instanceof JTextArea);
            }
            // Width is the wider of the widest heading and the widest link plus its 24-pixel
            // indent; for example, a 120-pixel heading and a 200-pixel link give 224 plus insets.
            int w = StrictMath.max(lw, hw + 24) + insets.left + insets.right;
            h += insets.top + insets.bottom;
            return new Dimension(w, h);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            int xl = insets.left;
            int xh = insets.left + 24;
            int xta = insets.left + 24 + 12;
            int y = insets.top;
            int taW = parent.getWidth() - insets.left - insets.right - 36;
            boolean lastWasTA = false;
            for (Component comp : parent.getComponents()) {
                Dimension pdim = comp.getPreferredSize();
                if (comp instanceof JLabel) {
                    // Every heading except the first gets a 12-pixel gap above it, and each
                    // heading reserves 8 extra pixels below.
                    if (y > insets.top) {
                        y += 12;
                    }
                    comp.setBounds(xl, y, pdim.width,  pdim.height);
                    y += 8;
                }
                else if (comp instanceof Hyperlink) {
                    // A link that follows a text area is pushed down to separate it from the
                    // wrapped text.
                    if (lastWasTA) {
                        y += 9;
                    }
                    comp.setBounds(xh, y, pdim.width,  pdim.height);
                }
                else if (comp instanceof JTextArea) {
                    // Text areas span the full remaining width at the height that
                    // preferredLayoutSize measured for that width.
                    comp.setBounds(xta, y, taW, pdim.height);
                }
                y += pdim.height;
                lastWasTA = (comp instanceof JTextArea);
            }
        }
    }
}
