/*
 * Builds the main Swing workspace of the application frame: a toolbar on top, a tabbed control
 * panel wrapped in two collapsible trays, a west gutter for the project tree and test registry, a
 * south gutter for a messages console, and a status bar with memory and security indicators.
 * Construction runs init, which registers with LisaSecurityManager, lays out everything through
 * configureUI and only then starts the console thread, so an earlier writeToMessageScreen call
 * fails and is logged at debug level. Console text is handed to messageConsoleThread and appended
 * by writeMessagesFromThread under MESSAGES_LOCK, which also bounds the document size. Opening
 * projects, staging quick tests and opening the registry all share currentProject, projectPanel
 * and the gutter buttons built here.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dcm.integration.LisaCloudBroker;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.quickstart.QuickStartPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.Gutter;
import com.obvelor.util.swing.controls.GutterButton;
import com.obvelor.util.swing.controls.TrayOrientation;
import com.obvelor.util.swing.controls.TrayPanel;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.MatteBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaMainPanelSwing extends LisaMainPanelBase
{


    private static final long serialVersionUID = -4149661848028101154L;
    /**
     * Console size bound read from the lisa.tm.sysmess.size property, with 2 * 1024 = 2048 passed
     * as the default; writeMessagesFromThread trims the document at twice this value and truncates
     * single messages at half of it.
     */
    private static final int MAX_SYSMESS_SIZE = TestExec
            .convertStateInt(Environment.lisaProps.getProperty("lisa.tm.sysmess.size"), 2 * 1024);
    /**
     * Both images are loaded once, when the class is initialised, and shared by every instance.
     */
    private static final Image LISA_BACKGROUND_IMAGE = ModuleCore.resources.getIcon("autogen.gui.quickstart.QuickStartPanel.str.1").getImage();
    private static final ImageIcon LOCK_ICON = ModuleLegacy.resources.getIcon("icon.security");
    /**
     * Guards the messages document so that trimming, appending and moving the caret in
     * writeMessagesFromThread happen as one step.
     */
    protected final Object MESSAGES_LOCK = new Object();


    /**
     * A reference to the logging device for this class.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LisaMainPanel");

    /**
     * Created by createLisaConsoleThread at the end of init; it stays null while configureUI runs.
     */
    private MessageScreenThread messageConsoleThread;
    /**
     * Null until the first openProject callback creates it, and set back to null when the current
     * project is closed.
     */
    private ProjectTreePanel projectPanel;
    private JButton securityButton;
    private JPanel statusBar;
    private GutterButton registryButton;
    private ClientUtils.LisaPlainTitlePanel projectTitleComponent;
    private JPanel messagesTitleComponent;
    /**
     * Placeholder as wide as securityButton, kept in the status bar while the lock icon is hidden
     * so the bar's layout stays the same width either way.
     */
    private Component lockStrut;
    private JToggleButton messagesButton;


    public LisaMainPanelSwing(LisaFrame lf)
    {
        // LisaGuiPanel.init gets the frame and this panel before init builds the UI, so anything
        // init calls that goes through LisaGuiPanel already has them.
        super(lf);
        com.obvelor.lisa.gui.LisaGuiPanel.init(lf, this);
        init();
    }

    protected void init()
    {
        // alert us when users change this sessions lisasecuritymanager.currentuser
        LisaSecurityManager.addPropertyChangeListener(this);

        // Runs before createLisaConsoleThread; the messages pane and console panels built here
        // must exist before the thread starts writing to them.
        configureUI();

        configureHelpManager();

        // System Messages Screen Thread
        createLisaConsoleThread();
    }

    /**
     * Nesting order matters: mainPanel holds the control panel, trayPanel wraps mainPanel,
     * bottomTrayPanel wraps trayPanel, and the west and south gutters drive those two trays
     * respectively.
     */
    protected void configureUI()
    {
        // make the controlPanel
        createControlPanel();

        // set the layout
        setLayout(new BorderLayout());

        // add the toolbar
        final JPanel top = createToolbar();
        add(top, BorderLayout.NORTH);

        // The main LISA panel (App Panels on top / Running Tests Viewer on bottom)
        runningTestsViewPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, getRunningTestsPanel(),
                getOptimizerPanel());
        runningTestsViewPane.setBorder(null);
        Dimension initialFrameSize = lisaFrame.getInitWindowSize();
        // Leaves about 450 pixels below the divider for the lower pane and surrounding chrome;
        // with a 1000 pixel tall initial window the divider starts at 1000 - 200 - 250 = 550.
        runningTestsViewPane.setDividerLocation(initialFrameSize.height - 200 - 250);
        appPanelOnlyView = new JPanel(new BorderLayout()) {
            // Computes a scaled height for the background image from the width ratio, then paints
            // as a normal JPanel through super.paintComponent.
            public void paintComponent(Graphics g) {
                int width = LISA_BACKGROUND_IMAGE.getWidth(this);
                int height = LISA_BACKGROUND_IMAGE.getHeight(this);
                int toWidth = getWidth();
                int toHeight = getHeight();
                float ratio = (toWidth+0.0f)/(width+0.0f);
                float h = height;
                h = h*ratio;
                int rh = (int)h;
                super.paintComponent(g);
            }
        };
        appPanelOnlyView.add((ControlPanel) controlPanel, BorderLayout.CENTER);
        mainPanel = new JPanel(new BorderLayout());
         mainPanel.add(appPanelOnlyView, BorderLayout.CENTER);

        trayPanel = new TrayPanel(mainPanel);
        // Pinned and not user-pinnable, so the user cannot change how the west tray is anchored.
        trayPanel.setTrayPinned(true);
        trayPanel.setTrayUserPinable(false);
        // When the tray closes, the space it used goes back to the selected tab; if that tab is a
        // TestCaseEditor its model graph is revalidated and repainted later on the event dispatch
        // thread so it fills the new size.
        trayPanel.addPropertyChangeListener("TrayVisibleProperty", new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                boolean state = (Boolean) evt.getNewValue();
                if (!state) {
                    IControlPanel controlPanel = getControlPanel();
                    // The control panel may not exist yet, so a null panel simply leaves c null
                    // and the instanceof test below fails.
                    final Component c = controlPanel == null ? null : controlPanel.getSelectedComponent();

                    if (c instanceof TestCaseEditor) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ModelEditor editor = ((TestCaseEditor) c).getModelEditor();
                                if (editor != null) {
                                    editor.getGraph().revalidate();
                                    editor.getGraph().repaint();
                                }
                            }
                        });
                    }
                }
            }
        });

        // Same listener as the west tray, repeated for the bottom tray so that closing the
        // messages console also lets the graph of a TestCaseEditor tab re-lay out.
        bottomTrayPanel = new TrayPanel(trayPanel);
        bottomTrayPanel.setTrayPinned(true);
        bottomTrayPanel.setTrayUserPinable(false);
        bottomTrayPanel.setTrayDocked(true);
        bottomTrayPanel.addPropertyChangeListener("TrayVisibleProperty", new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                boolean state = (Boolean) evt.getNewValue();
                if (!state) {
                    IControlPanel controlPanel = getControlPanel();
                    final Component c = controlPanel == null ? null : controlPanel.getSelectedComponent();

                    if (c instanceof TestCaseEditor) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ModelEditor editor = ((TestCaseEditor) c).getModelEditor();
                                if (editor != null) {
                                    editor.getGraph().revalidate();
                                    editor.getGraph().repaint();
                                }
                            }
                        });
                    }
                }
            }
        });

        // west gutter
        JButton refreshButton = ButtonManager
                .makeIconButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.3"), ModuleLegacy.resources
                        .getIcon("icon.web20.reload"), "refresh");
        JButton closeProjectButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("project.tree.close.tooltip"),
                ModuleLegacy.resources.getIcon("project.tree.close.icon"), "close");
        // The close listener is still attached, so making the button visible again would enable
        // the close behaviour in CloseProjectActionListener.
        closeProjectButton.setVisible(false); // close project is not used
        closeProjectButton.addActionListener(new CloseProjectActionListener());
        refreshButton.addActionListener(new RefreshProjectActionListener());
        // Title shown above the project tree in the west tray; its text starts empty and the close
        // and refresh buttons sit on its right.
        projectTitleComponent = new ClientUtils.LisaPlainTitlePanel("");
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        buttonPanel.add(closeProjectButton);
        buttonPanel.add(refreshButton);
        buttonPanel.setOpaque(false);
        projectTitleComponent.setOpaque(false);
        projectTitleComponent.setRightComponent(buttonPanel);

        westGutter = new Gutter(trayPanel, TrayOrientation.LEFT);
        projectButton = ButtonManager.makeGutterButton(ModuleLegacy.resources.get("project.tree.label"), "",
                ProjectManager.PROJECT_ICON, projectPanel, projectTitleComponent);
        // Stays disabled with an empty tooltip until openProject's callback enables it and sets
        // the tooltip to the project path.
        projectButton.setEnabled(false);
        projectButton.setToolTipText("");
        westGutter.add(projectButton);

        registryButton = ButtonManager.makeGutterButton(ModuleLegacy.resources.get("menu.system.registry"), "",
                ModuleCore.resources.getIcon("icon.gutter.toggle-tr"), runningTestsViewPane, null);
        westGutter.add(registryButton);

        // Hides or shows registryButton according to the current edition and user permission
        // before the panel is first shown.
        updateGutter();

        // south gutter
        southGutter = new Gutter(bottomTrayPanel, TrayOrientation.BOTTOM);
        // Indents the south gutter by the west gutter's width minus 2 pixels so the messages
        // button lines up past the west gutter.
        southGutter.add(Box.createHorizontalStrut(westGutter.getPreferredSize().width - 2));
        // Must run before the messages button is made, since it creates messMainPanel and
        // messagesTitleComponent that the button shows.
        configureLisaConsole(initialFrameSize);
        messagesButton = ButtonManager.makeGutterButton(ModuleLegacy.resources.get("msg.screen.label"), "", null,
                messMainPanel, messagesTitleComponent);
        southGutter.add(messagesButton);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(bottomTrayPanel, BorderLayout.CENTER);
        topPanel.add(westGutter, BorderLayout.WEST);
        topPanel.add(southGutter, BorderLayout.SOUTH);

        // Starts as the frame's initial size so later size comparisons have a baseline.
        lastMainWinSize = initialFrameSize;
        add(topPanel, BorderLayout.CENTER);

        // security lock
        securityButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("lisa.gui.security.permissions.tooltip"),
                LOCK_ICON, new GuiMenuBar.ViewSecurityPermissionsAction());

        // we want the status bar on the bottom of the main frame
        // containing the lock (optional) and a memory status
        statusBar = new JPanel(new BorderLayout());
        statusBar.setBorder(BorderFactory.createCompoundBorder(new MatteBorder(1, 0, 0, 0, statusBar.getBackground()
                .darker()), BorderFactory.createEmptyBorder(1, 0, 0, 0)));

        // Memory status is shown unless the system property gui.show.memory.status converts to
        // false; true is passed as the default when it is unset.
        if (TestExec.convertStateBoolean(System.getProperty("gui.show.memory.status"), true)) {
            MemoryStatusPanel msp = new MemoryStatusPanel(false);
            statusBar.add(msp, BorderLayout.EAST);
        }

        // position our little lock
        lockStrut = Box.createHorizontalStrut(securityButton.getPreferredSize().width); // will be visible
        statusBar.add(lockStrut, BorderLayout.WEST);
        statusBar.add(new QuickStartPanel.Bar(), BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        // End security icon

        // set items zoomed amount
        setUpZoom();

        // adjust items on TestRunToolbar
        setUpTestRunToolBarButtons();
        setUpLabProvisionToolBarButton();
        refreshToolBarView();

    }


    /**
     * Shows and enables the registry button only when Environment.isVseEdition is false and the
     * current user may perform MONITOR_REGISTRY; in every other case it is both hidden and
     * disabled.
     */
    protected void updateGutter()
    {
        boolean en = !Environment.isVseEdition() && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false);
        registryButton.setEnabled(en);
        registryButton.setVisible(en);
    }

    /**
     * Lets other code add its own buttons after the messages button in the south gutter.
     */
    public void addToSouthGutter(GutterButton b)
    {
        southGutter.add(b);
    }

    /**
     * Add the icon in the security portion of the status bar at the bottom of the window.
     * 
     * @param show whether to show the icon or not
     */
    public void setSecurityIconInVerticalPanel(boolean show)
    {
        // BorderLayout uses only the latest component added at WEST, so re-adding swaps which of
        // securityButton and lockStrut takes the slot, and the visibility flags hide the other
        // one.
        if (show) {
            // safe to call if its already added
            statusBar.add(securityButton, BorderLayout.WEST);
            securityButton.setVisible(true);
            lockStrut.setVisible(false);
        } else {
            securityButton.setVisible(false);
            statusBar.add(lockStrut, BorderLayout.WEST);
            lockStrut.setVisible(true);
        }
    }




    /**
     * Writes msg with default styling by passing null attributes.
     */
    public void writeToMessageScreen(final String msg)
    {
        writeToMessageScreen(msg, null);
    }

    public void writeToMessageScreen(final String msg, final SimpleAttributeSet attr)
    {
        // Any failure, including a null messageConsoleThread before init finishes, is only logged
        // at debug level so callers never see an exception from the console.
        try {
            messageConsoleThread.push(msg, attr);
        } catch (Throwable x) {
            cat.debug("We're dieing pushing to the messages thread...", x); // must remain debug for the messages screen blowing up
        }
    }

    /**
     * Appends one message to the console document. Example with the 2048 default: once the
     * document is longer than 4096 characters, its first 2048 are removed; a message longer than
     * 1024 characters is cut to its first 1024 and wrapped in a resource string; the text is then
     * appended with attr and the caret moves to the end so the view follows new output.
     */
    public void writeMessagesFromThread(final String msg, final SimpleAttributeSet attr)
    {
        synchronized (MESSAGES_LOCK) {
            try {
                DefaultStyledDocument doc = (DefaultStyledDocument) messages.getDocument();
                // Trimming happens before the insert, so the document can still grow past twice
                // the bound by up to one message until the next write.
                if (doc.getLength() > 2 * MAX_SYSMESS_SIZE) {
                    doc.remove(0, MAX_SYSMESS_SIZE);
                }

                String s = msg;
                if (s.length() > (MAX_SYSMESS_SIZE / 2)) {
                    s = ModuleCore.resources.get("autogen.gui.LisaMainPanelSwing.str.0", s.substring(0, (MAX_SYSMESS_SIZE / 2)));
                }

                doc.insertString(doc.getLength(), s, attr);
                messages.setCaretPosition(doc.getLength());
            } catch (Throwable x) {
                // Bad locations or a failed cast are swallowed at debug level so one bad write
                // cannot end the calling thread.
                cat.debug("We're dieing writing to the messages screen...", x);
            }
        }
    }

    /**
     * Wraps the master toolbar in a BorderLayout panel so it stretches across the top of the
     * window.
     */
    private JPanel createToolbar()
    {
        JPanel top = new JPanel(new BorderLayout());
        Component p = getMasterToolBar();
        top.add(p, BorderLayout.CENTER);
        return top;
    }

    /**
     * Builds the context menu for the selected tab at x, y: the tab's own commands first, then
     * Save and Save As when enabled, then Close, and the bulk-close items only when more than two
     * tabs are open.
     */
    public void doTabPopup(int x, int y)
    {
        // Assumes the selected tab is a LisaGuiPanel; another kind of component here would throw
        // ClassCastException.
        LisaGuiPanel lgp = (LisaGuiPanel) controlPanel.getSelectedComponent();
        JPopupMenu pm = new JPopupMenu();

        JMenuItem saveMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.save"));
        JMenuItem saveAsMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.saveas"));
        JMenuItem closeMi = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.close"));
        JMenuItem closeAll = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeall"));
        closeAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                LisaFrame.getMe().closeGuiPanels(true);
            }

        });

        // The tab decides which items are enabled; a new throwaway JMenuItem fills the first slot
        // because this popup does not use it.
        lgp.setupFileMenu(new JMenuItem(), saveMi, saveAsMi, closeMi, closeAll);

        // get item-specific actions
        JMenu commandsMenu = new JMenu();
        lgp.add2CommandsMenu(commandsMenu);
        Component comps[] = commandsMenu.getMenuComponents();
        // A separator is added only when the tab contributed commands, so an empty command list
        // leaves no leading separator.
        if (comps.length > 0) {
            for (int i = 0; i < comps.length; i++) {
                pm.add(comps[i]);
            }
            pm.addSeparator();
        }

        if (saveMi.isEnabled()) {
            pm.add(saveMi);
        }

        if (saveAsMi.isEnabled()) {
            pm.add(saveAsMi);
        }

        pm.add(closeMi);
        IControlPanel cp = getControlPanel();
        // With three tabs open the menu gets Close Unmodified, Close Others and Close All; with
        // one or two it ends at Close.
        if (cp.getTabCount() > 2) {
            JMenuItem closeOthers = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeothers"));
            closeOthers.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    LisaFrame.getMe().closeInactiveGuiPanels();
                }

            });

            JMenuItem closeUnmodified = new JMenuItem(ModuleLegacy.resources.get("gui.lmp.closeunmodified"));
            closeUnmodified.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    LisaFrame.getMe().closeUnmodifiedGuiPanels();
                }

            });

            pm.add(closeUnmodified);
            pm.add(closeOthers);
            pm.add(closeAll);
        }

        // while the browser is showing, use heavyweight popups
        if (LisaFrame.browserUtils != null && LisaFrame.browserUtils.isBrowserShowing()) {
            pm.setLightWeightPopupEnabled(false);
        }

        pm.show((ControlPanel) cp, x, y);
    }

    /**
     * Builds the south-tray content; dimension is the initial frame size and only its width is
     * used, to place the divider between messages and hints.
     */
    protected void configureLisaConsole(final Dimension dimension)
    {
        // create LISA's own internal mini console to provide feedback without
        // using a dialog or system.out
        messagesTitleComponent = new ClientUtils.LisaPlainTitlePanel(ModuleLegacy.resources.get("msg.screen.label"));
        messMainPanel = new ScrollableJPanel(new BorderLayout());

        // This is the console msg screen
        messOnlyView = createMessageScreen();
        // With hints enabled the console sits in a scroll pane beside the hints view; otherwise
        // the bare text pane is the whole panel, without a scroll pane.
        if (LisaMainPanelSwing.ENABLE_HELPFULHINTS) {
            helpHintsView = createHelpHintsScreen();
            messFullView = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(messOnlyView),
                    helpHintsView);
            // Gives the hints view about 500 pixels; with a 1400 pixel wide window the divider
            // starts at 900.
            messFullView.setDividerLocation(dimension.width - 500);
            smHelpSplitDivLoc = messFullView.getDividerLocation();

            // Each time the hints view is resized, smHelpSplitDivLoc records the divider's new
            // position.
            helpHintsView.addComponentListener(new ComponentAdapter() {
                public void componentResized(final ComponentEvent e)
                {
                    if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
                        smHelpSplitDivLoc = messFullView.getDividerLocation();
                    }
                }
            });

            messMainPanel.add(messFullView, BorderLayout.CENTER);
        } else {
            messMainPanel.add(messOnlyView, BorderLayout.CENTER);
        }

    }

    /**
     * Creates the read-only console pane, seeds it with the start-up message, assigns it to
     * messages and returns it.
     */
    private Component createMessageScreen()
    {
        StyleContext sc = new StyleContext();
        DefaultStyledDocument doc = new DefaultStyledDocument(sc);

        String data = "" + ModuleLegacy.resources.get("gui.main.init") + "\n";
        try {
            doc.insertString(0, data, null);
        } catch (BadLocationException x) {
            cat.error(x.getMessage(), x);
        }

        JTextPane messagesPane = new JTextPane(doc);
        messagesPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
        messagesPane.setEditable(false);

        JPopupMenu pop = new JPopupMenu();
        // Both popup actions go through LisaFrame.getLisaMainPanel() instead of this panel and log
        // any exception rather than passing it on.
        pop.add(new AbstractAction(ModuleLegacy.resources.get("msg.screen.clearmsg2file.b")) {
            public void actionPerformed(ActionEvent e)
            {
                try {
                    LisaFrame.getLisaMainPanel().clearMessageScreen();
                } catch (Exception x) {
                    cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob"), x);
                }
            }
        });
        pop.add(new AbstractAction(ModuleLegacy.resources.get("msg.screen.savemsg2file.b")) {
            public void actionPerformed(ActionEvent e)
            {
                try {
                    LisaFrame.getLisaMainPanel().saveSystemMessagesToFile();
                } catch (Exception x) {
                    cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob"), x);
                }
            }
        });

        messagesPane.add(pop);
        // SMPopUpTrigger shows the popup from mouse events on the pane.
        messagesPane.addMouseListener(new SMPopUpTrigger(messagesPane, pop));

        messages = messagesPane;

        return messages;
    }

    /**
     * The processor thread is a daemon, so it does not keep the JVM alive at exit, and runs at
     * minimum priority so console output yields to other work.
     */
    private void createLisaConsoleThread()
    {
        messageConsoleThread = new MessageScreenThread(this);
        Thread t = new Thread(messageConsoleThread, "LISA Console Processor");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * If the control panel has been moved into another container, it is put back into
     * appPanelOnlyView first; then the new tab is added, selected, and the File menu is rebuilt
     * for it.
     */
    public void addAppPanelTab(String title, Icon icon, Component component, String tip)
    {
        if (!appPanelOnlyView.equals(((java.awt.Component) controlPanel).getParent())) {
            appPanelOnlyView.add((java.awt.Component) controlPanel, BorderLayout.CENTER);
        }
        controlPanel.addTab(title, icon, component, tip);
        controlPanel.setSelectedComponent(component);
        GuiMenuBar.resetFileMenu();
    }

    /**
     * Returns false only when closing the open project's panels is refused; a null project, a
     * project without a directory, or the already open directory return true with nothing changed,
     * and a failure inside the processing dialog is logged while still returning true.
     */
    public boolean openProject(final Project project)
    {
        if (project == null || project.getProjectDir() == null) {
            return true;
        }

        // Projects are matched by directory, not by object identity.
        if (this.currentProject != null && project.getProjectDir().equals(this.currentProject.getProjectDir())) {
            return true; // already have the project.
        }

        boolean close = LisaFrame.getMe().closeGuiPanels(currentProject);
        if (!close) {
            return false;
        }

        // currentProject is set before the processing dialog runs, so it already refers to the new
        // project even if the callback fails.
        currentProject = project;
        try {
            LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("toolbar.open.tt"), this,
                    ModuleLegacy.resources.get("project.open.processing.msg") + " " + project.getProjectDir().getPath(),
                    new ProcessingCallback() {
                        public void doCallback(Object returnVal) throws Throwable
                        {
                            projectButton.setEnabled(true);
                            projectButton.setToolTipText(project.getProjectDir().getPath());

                            // The tree panel is built once; later opens save the previous
                            // project's state and then point the same panel at the new project.
                            if (projectPanel == null) {
                                projectPanel = new ProjectTreePanel(project, stageDeployToolBarButton);
                                projectButton.setComponent(projectPanel);
                            } else {
                                projectPanel.saveCurrentProject();
                                projectPanel.setProject(project);
                            }

                            // open the project panel
                            trayPanel.setTrayDocked(true);
                            // Both trays open at most a fifth of this panel's width; at 1200
                            // pixels wide that is 240.
                            trayPanel.setMaxInitialTraySize(1 * getWidth() / 5);
                            bottomTrayPanel.setMaxInitialTraySize(1 * getWidth() / 5);
                            projectButton.open();

                            QuickStartPanel qsp = getControlPanel().getQuickStartPanel();
                            if (qsp != null) {
                                qsp.reset();
                            }

                            // Stores the project directory as the preferred directory under
                            // Dependencies' key.
                            LisaPrefs.setPersistentPref(Dependencies.getPreferredDirKey(), project.getProjectDir()
                                    .getPath()); // for dependencies
                        }

                    });
        } catch (Throwable x) {
            cat.error("Error opening the project.", x);
        }
        return true;
    }

    public void refreshProjectPanel()
    {
        if (projectPanel != null) {
            projectPanel.refreshProjectTree();
        }
    }

    public ProjectTreePanel getProjectPanel()
    {
        return projectPanel;
    }

    /**
     * Finds the first PropertiesEditor among the control panel's components whose file name equals
     * pfName once passed through java.io.File, refreshes it and stops; editors with no file name
     * are skipped and no match does nothing.
     */
    public void refreshPropertiesEditor(String pfName)
    {
        IControlPanel controlPanel = getControlPanel();
        controlPanel.getTabCount();
        Component comp[] = controlPanel.getComponents();
        for (int i = 0; i < comp.length; i++) {
            Component c = comp[i];
            if (c instanceof PropertiesEditor) {
                PropertiesEditor pe = (PropertiesEditor) c;
                if (pe.getFileName() == null) {
                    continue;
                }
                if (!pe.getFileName().equals(new File(pfName).getPath())) {
                    continue;
                }
                pe.refreshParams();
                return;
            }
        }
    }

    /**
     * Empties the whole console document; failures are logged at error level rather than thrown.
     */
    public void clearMessageScreen()
    {
        try {
            Document d = messages.getDocument();
            d.remove(0, d.getLength());
        } catch (Exception x) {
            cat.error(ModuleLegacy.resources.get("gui.lmp.clearprob") + " ", x);
        }
    }

    /**
     * Stages newMar for a run. When the archive names a CoordinatorServerName that LisaCloudBroker
     * places in a lab, staging runs on a new background thread through
     * StartTestPanelBackgroundCreator; otherwise it runs on the calling thread and the registry
     * label is updated after it. An IllegalArgumentException is shown as its message alone, any
     * other exception with a staging-error prefix.
     */
    public void createTestMonitorImp(TestRegistry tr, ModelArchive newMar, boolean quickTest) throws Exception
    {
        try {
            StageTestSupport stager = new StageTestSupport(tr, newMar, quickTest);

            String csName = newMar.getMARInfo().getDeploymentParameter("CoordinatorServerName");
            if (!StrUtil.isEmpty(csName) && LisaCloudBroker.isServerInALab(csName)) {
                // then run deploy offline
                StartTestPanelBackgroundCreator bgRunner = new StartTestPanelBackgroundCreator(stager, this);
                Thread t = new Thread(bgRunner);
                t.start();
            } else {
                stager.stage();
                setTestRegistryLabel();
            }
        } catch (IllegalArgumentException x) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title"), x.getMessage());
        } catch (Exception x) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title"), ModuleLegacy.resources
                    .get("std.errorStaging.errorex")
                    + " " + x.getMessage(), x);
        }
    }

    /**
     * Opens a TestRunPanel as a new selected tab titled with its run name, using the quick-test
     * icon when quickTest is true, then updates the registry label.
     */
    public void showCoordinator(TestRegistry tr, String waitframeTitle, ModelArchive newMar, boolean quickTest)
    {
        try {
            TestRunPanel trp = new TestRunPanel(tr, waitframeTitle, newMar);
            addAppPanelTab(trp.getRunName(), ModuleLegacy.resources.getIcon(quickTest ? "icon.quicktest" : "icon.start-test"),
                    trp, null);
            setTestRegistryLabel();
        } catch (Exception x) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("std.title"), ModuleLegacy.resources
                    .get("std.errorStaging.errorex")
                    + " " + x.getMessage(), x);
        }
    }

    /**
     * Resets the file, actions and help menus on the event dispatch thread.
     */
    protected void resetMainMenu()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // just incase
                try {
                    GuiMenuBar.resetFileMenu();
                    GuiMenuBar.resetActionsMenu();
                    GuiMenuBar.resetHelpMenu();
                } catch (Exception x) {
                    // its optional - but we want to know about it
                    String msg = ModuleCore.resources.get("autogen.gui.LisaMainPanelSwing.str.3");
                    cat.debug(msg);
                }
            }
        });
    }

    /**
     * Returns the whole current text of the console pane.
     */
    protected String getLisaConsoleContent()
    {
        return messages.getText();
    }

    /**
     * Asks for run settings through the quick-test dialog, returning early when it yields null,
     * then builds an archive from the named test case, the project's active config and the
     * dialog's run document. A non-empty coordinator server from the dialog is stored as
     * CoordinatorServerName, which createTestMonitorImp checks to pick lab or local staging.
     */
    public void stageQuickTest(Project p, String tcName) throws Exception
    {
        setTestRegistryLabel();
        final StartQuickTestPanel q = StartQuickTestPanel.doStartQuickTestDlg(this);
        if (q == null) {
            return; // cancelled
        }

        String cfgname = p.getActiveConfig().getLocation();
        ModelArchiveInfo newMAI = TestMariBuilder.newBuilder().testCase(tcName).configFile(cfgname)
                .stagingDoc(q.getRunDoc(), p.getName()).build();
        String csName = q.getCoordServer();
        if (!StrUtil.isEmpty(csName)) {
            newMAI.setDeploymentParameter("CoordinatorServerName", csName);
        }
        ModelArchive newMar = new ModelArchive(p, newMAI);
        createTestMonitorImp(q.getTR(), newMar, true);
    }

    /**
     * Same flow as the other stageQuickTest, but the test case comes from the in-memory tc and the
     * project name is not passed to stagingDoc.
     */
    public void stageQuickTest(Project p, String tcName, IWriteXML tc) throws Exception
    {
        setTestRegistryLabel();
        final StartQuickTestPanel q = StartQuickTestPanel.doStartQuickTestDlg(this);
        if (q == null) {
            return; // cancelled
        }

        String cfgname = p.getActiveConfig().getLocation();
        ModelArchiveInfo newMAI = TestMariBuilder.newBuilder().testCase(p, tcName, tc).configFile(cfgname)
                .stagingDoc(q.getRunDoc()).build();
        String csName = q.getCoordServer();
        if (!StrUtil.isEmpty(csName)) {
            newMAI.setDeploymentParameter("CoordinatorServerName", csName);
        }
        ModelArchive newMar = new ModelArchive(p, newMAI);
        createTestMonitorImp(q.getTR(), newMar, true);
    }

    /**
     * Repeats updateGutter's edition and permission check so the registry cannot be toggled
     * through this call while its button is hidden.
     */
    protected void toggleRegistry()
    {
        if (Environment.isVseEdition() || !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false)) {
            return;
        }
        registryButton.toggle();
    }

    /**
     * Same check as toggleRegistry, but always opens the registry tray instead of flipping its
     * state.
     */
    protected void openRegistry()
    {
        if (Environment.isVseEdition() || !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.MONITOR_REGISTRY, false)) {
            return;
        }
        registryButton.open();
    }




    /**
     * Closes the open project only if every panel of it agreed to close; the tree state is saved
     * before the panel is dropped, and the project button goes back to its disabled, empty-tooltip
     * state.
     */
    private class CloseProjectActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            boolean close = LisaFrame.getMe().closeGuiPanels(getCurrentProject());
            if (close) {
                projectPanel.saveCurrentProject();
                projectPanel = null;
                currentProject = null;
                projectButton.setEnabled(false);
                projectButton.setToolTipText("");
                QuickStartPanel qsp = LisaFrame.getLisaMainPanel().getControlPanel().getQuickStartPanel();
                if (qsp != null) {
                    qsp.reset();
                }
            }
        }
    }

    /**
     * Reloads the project tree and checks for config file changes; projectPanel must already have
     * been created by openProject, or this throws NullPointerException.
     */
    private class RefreshProjectActionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent ev)
        {
            projectPanel.refreshProjectTree();
            projectPanel.detectCfgFileModification();
        }
    }
}
