package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SuiteEditor;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.text.SimpleAttributeSet;

/**
 * Contract for the main window that hosts the editors, consoles, the message screen and the
 * toolbar. Because it extends ContextHelpSupport, every implementation must also provide
 * getHelpString. Most methods here open, select or remove tabs, so callers reach the window's
 * layout only through this interface.
 */
public interface LisaMainPanel extends ContextHelpSupport {
	/**
	 * Open editor.
	 * 
	 * @param editor JComponent The editor to open
	 */
	public void openEditor(JComponent editor);

	/**
	 * Return the help context string
	 * @return help context string
	 */
	@Override
	public String getHelpString();

	/**
	 * Set the visibility of running test view panel.
	 * @param flag boolean Flag for visibility of running test view panel
	 */
	public void toggleRunningTestView(boolean flag);

	/**
	 * Set the visibility of help hints view panel.
	 */
	public void toggleHelpHintsView();

	/**
	 * Reset split pane so all top apps, all help.
	 */
	public void resetMainSplit();

	/**
	 * Reset split so left side apps, right side hints.
	 */
	public void resetSmHelpSplit();

	/**
	 * Store window size in prefs.
	 */
	public void saveCurrentWindowSize();

	/**
	 * Set title of a component. Only intended for use on those instances that
	 * become tabs in the main panel.
	 * @param shortDesc short decription to appear on tab
	 * @param longDesc long description to appear in tooltip
	 * @param comp component
	 */
	public void setTabTitle(String shortDesc, String longDesc, Component comp);

	/**
	 * Return ContextHelpMgr if available
	 * @return ContextHelpMgr
	 */
	public ContextHelpMgr getContextHelpMgr();

	/**
	 * Write string to message panel.
	 * @param msg String The message
	 */
	public void writeToMessageScreen(String msg);

	/**
	 * Write string to message panel.
	 * @param msg String The message
	 * @param a SimpleAttributeSet The set of attributes for output format
	 */
	public void writeToMessageScreen(String msg, SimpleAttributeSet a);

	/**
	 * Write string to message panel.
	 * @param msg String The message
	 * @param a SimpleAttributeSet The set of attributes for output format
	 */
	public void writeMessagesFromThread(String msg, SimpleAttributeSet a);

	/**
	 * Make the app tab holding comp the selected tab. getCurrentActiveAppPanel is the matching
	 * query for the selected app panel. The interface does not say what happens if comp was never
	 * added through addAppPanelTab.
	 */
	public void setSelectedAppTab(Component comp);

	/**
	 * Return current application panel
	 * @return Component
	 */
	public Component getCurrentActiveAppPanel();

	/**
	 * Add an information panel to the UI.
	 * @param label String
	 * @param panel Component
	 */
	public void addAppPanelTab(String label, Component panel);

	/**
	 * Returns the control panel (RunningTestView)
	 * @return IControlPanel
	 */
	public IControlPanel getControlPanel();

	/**
	 * Add an optimizer panel to the UI.
	 * @param label String
	 * @param icon Icon
	 * @param panel Component
	 * @param iconTip String
	 */
	public void addOptimizerPanelTab(String label, Icon icon, Component panel, String iconTip);

	/**
	 * Add an information panel to the UI.
	 * @param label String
	 * @param icon Icon
	 * @param panel Component
	 * @param iconTip String
	 */
	public void addAppPanelTab(String label, Icon icon, Component panel, String iconTip);

	/**
	 * Open the project that was created most recently. Unlike openProject, this returns nothing,
	 * so the caller cannot tell whether a project was opened.
	 */
	public void openMostRecentlyCreatedProject();

	/**
	 * Open a project in the GUI.
	 * @param p Project
	 * @return boolean
	 */
	public boolean openProject(Project p);

	/**
	 * Refresh the project panel.
	 */
	public void refreshProjectPanel();

	/**
	 * Return the panel associated with the Project Tree
	 * @return ProjectTreePanel
	 */
	public ProjectTreePanel getProjectPanel();

	/**
	 * Refresh the properties editor.
	 * @param selectedPropName String Selected property name
	 */
	public void refreshPropertiesEditor(String selectedPropName);

	/**
	 * Stage a quick test.
	 * @param project Project
	 * @param registry String
	 * @throws Exception
	 */
	public void stageQuickTest(Project project, String registry) throws Exception;

	/**
	 * Stage a quick test.
	 * @param project Project
	 * @param registry String
	 * @param wxml IWriteXML
	 * @throws Exception
	 */
	public void stageQuickTest(Project project, String registry, IWriteXML wxml) throws Exception;

	/**
	 * Create the test monitor UI panel.
	 * @param tregistry TestRegistry
	 * @param loadedArchive ModelArchive
	 * @throws Exception
	 */
	public void createTestMonitor(TestRegistry tregistry, ModelArchive loadedArchive) throws Exception;

	/**
	 * Create the test monitor UI panel implementation.
	 * @param tregistry TestRegistry
	 * @param loadedArchive ModelArchive
	 * @param performAdd boolean If true, add panel to main panel
	 * @throws Exception
	 */
	public void createTestMonitorImp(TestRegistry tregistry, ModelArchive loadedArchive, boolean performAdd)
	throws Exception;

	/**
	 * Show the test monitor UI panel.
	 * @param coord Coordinator
	 * @param performAdd boolean If true, add panel to main panel
	 */
	public void showCoordinator(Coordinator coord, boolean performAdd);

	/**
	 * Show the test monitor UI panel.
	 * @param tregistry TestRegistry
	 * @param connStr String
	 * @param loadedArchive ModelArchive
	 * @param performAdd boolean If true, add panel to main panel
	 */
	public void showCoordinator(TestRegistry tregistry, String connStr, ModelArchive loadedArchive, boolean performAdd);

	/**
	 * Open and add a test case editor to the UI
	 * @param title String The title
	 * @param testcase File The file
	 * @return TestCaseEditor
	 */
	public TestCaseEditor setTestCaseEditorTTPanel(String title, File testcase);

	/**
	 * Open and add a test case editor to the UI
	 * @param title String The title
	 * @return TestCaseEditor
	 */
	public TestCaseEditor setTestCaseEditorTTPanel(String title);

	/**
	 * Open and add a test case editor to the UI
	 * @param title String The title
	 * @param data String The data
	 * @return TestCaseEditor
	 */
	public TestCaseEditor setTestCaseEditorTTPanel(String title, String data);

	/**
	 * Open and add a VSE model editor to the UI.
	 * @param title String The title
	 * @param data File The data
	 * @return TestCaseEditor
	 */
	public TestCaseEditor setVSEModelEditorTTPanel(String title, File data);

	/**
	 * Open and add a VSE model editor to the UI.
	 * @param title String The title
	 * @return TestCaseEditor
	 */
	public TestCaseEditor setVSEModelEditorTTPanel(String title);

	/**
	 * Open a model editor tab of the given type.
	 * @param type Type
	 * @param title String
	 * @param okToEdit boolean
	 * @param src String
	 * @param data File
	 * @return TestCaseEditor
	 */
	public TestCaseEditor openModelTab(TestCaseTypeData.Type type, String title, boolean okToEdit, String src, File data);

	/**
	 * Monitor developer CVS for any changes
	 */
	public void doCVSDashboardPanel();

	/**
	 * Open the Pathfinder console panel. Like doCVSDashboardPanel, it takes no arguments and
	 * returns nothing, so the caller gets no handle to the panel and no success or failure result.
	 */
	public void doPathfinderConsolePanel();

	/**
	 * Open the server console panel. It takes no arguments and returns nothing, so the caller gets
	 * no handle to the panel and no success or failure result.
	 */
	public void doServerConsolePanel();

	/**
	 * Open the portal application.
	 */
	public void doPortalExternalLaunch();

	/**
	 * Open the developer's test portal application.
	 */
	public void doDevTestPortalExternalLaunch();

	/**
	 * Open the Pathfinder explorer panel. It takes no arguments and returns nothing, so the caller
	 * gets no handle to the panel and no success or failure result.
	 */
	public void doPathfinderExplorerPanel();

	/**
	 * Open the Pathfinder management panel. It takes no arguments and returns nothing, so the
	 * caller gets no handle to the panel and no success or failure result.
	 */
	public void doPathfinderManagementPanel();

	/**
	 * Open and add the main properties editor/viewer.
	 * @return LisaPropertiesEditor
	 */
	public LisaPropertiesEditor setLisaPropsEditorPanel();

	/**
	 * Open and add a properties file editor/viewer.
	 * @param title File The properties file
	 * @param readOnly boolean If true, editor is read-only
	 */
	public PropertiesEditor setPropertiesEditorPanel(File title, boolean readOnly);

	/**
	 * Open and add a MAR info editor/viewer.
	 * @param marFile String The MAR file name
	 * @return MARInfoEditor
	 */
	public MARInfoEditor setMARInfoEditorPanel(String marFile);

	/**
	 * Open and add a run doc editor/viewer.
	 */
	public RunDocEditor setRunEditorPanel();

	/**
	 * Open and add a run doc editor/viewer.
	 * @param runFile String The run doc file name
	 */
	public RunDocEditor setRunEditorPanel(String runFile);

	/**
	 * Open and add a run doc editor/viewer.
	 * 
	 * @param title String The title
	 * @param data File The data
	 * 
	 * @return RunDocEditor
	 */
	public RunDocEditor setRunEditorPanel(String title, File data);

	/**
	 * Open and add a suite doc editor/viewer.
	 * @return SuiteEditor Open and add a suite doc editor/viewer.
	 */
	public SuiteEditor setSuiteEditorPanel();

	/**
	 * Open and add a test suite editor/viewer.
	 * @param title String The title
	 * @return SuiteEditor
	 */
	public SuiteEditor setSuiteEditorPanel(String title);

	/**
	 * Open and add a test suite editor/viewer.
	 * @param title String The title
	 * @param data File The File data
	 * @return SuiteEditor
	 */
	public SuiteEditor setSuiteEditorPanel(String title, File data);

	/**
	 * Open the suite runner with no model archive given. Unlike the setSuiteEditorPanel overloads,
	 * this returns nothing, so a caller that needs the opened panel must find it another way, for
	 * example through getExistingInstance.
	 */
	public void setSuiteRunner();

	/**
	 * Open the suite runner for the model archive lma. useExisting is passed through to the
	 * implementation, and this interface does not define its effect. Like the no-argument
	 * overload, this returns nothing.
	 */
	public void setSuiteRunner(ModelArchive lma, boolean useExisting);

	/**
	 * Open and add the report viewer.
	 */
	public void makeReportViewer();

	/**
	 * Push test registry into window title etc.
	 */
	public void setTestRegistryLabel();

	/**
	 * Push test registry into window title etc.
	 * @param connString String The connection string
	 */
	public void setTestRegistryLabel(String connString);

	/**
	 * Disable buttons that interact with the application.
	 */
	public void disableMasterToolBarButtons();

	/**
	 * Enable buttons that interact with the application.
	 */
	public void enableMasterToolBarButtons();

	/**
	 * Set state of CVS button (enabled or not).
	 * @param isEnabled True or false
	 */
	public void enableCVSbutton(boolean isEnabled);

	/**
	 * Set state of PFC button (enabled or not).
	 * @param isEnabled True or false
	 */
	public void enablePFCbutton(boolean isEnabled);

	/**
	 * Set state of Save button (enabled or not).
	 * @param isEnabled True or false
	 */
	public void enableSaveButton(boolean isEnabled);

	/**
	 * Remove an "big" tabs from the main pane.
	 * @param removeComponent Component
	 */
	public void removeAppPaneTab(Component removeComponent);

	/**
	 * Remove an information panel from the UI.
	 * @param removeComponent Component
	 */
	public void removeOptimizerPanelTab(Component removeComponent);

	/**
	 * remove show tree and prop editor and make biggest chunk just the output text window
	 */
	public void zoomPanel();

	/**
	 * Set zoomable, can be removed with this.
	 * @param z Zoomable
	 */
	public void setCurrentZoomable(Zoomable z);

	/**
	 * Hold on to current zoomable, can't be removed
	 * by explicit user zoom out.
	 * @param flag Flag for holding on to current zoomable
	 */
	public void holdCurrentZoomable(boolean flag);

	/**
	 * Run the default test registry.
	 */
	public void runDefaultTestRegistry();

	/**
	 * Save system messages to a file.
	 */
	public void saveSystemMessagesToFile();

	/**
	 * Clear the message screen.
	 */
	public void clearMessageScreen();

	/**
	 * Check if the panel is still tabbed.
	 * @param checkForItem LisaGuiPanel
	 * @return boolean
	 */
	public boolean isAppPanelStillAround(LisaGuiPanel checkForItem);

	/**
	 * Get single instance of this type and name if it already exists.
	 * @param targetClass Class
	 * @param dataName String
	 * @return LisaGuiPanel
	 */
	public LisaGuiPanel getExistingInstance(Class<?> targetClass, String dataName);

	/**
	 * Add a button for test run.
	 * @param al ActionListener Listener for button click
	 * @return JButton
	 */
	public JButton registerTestRunStartStop(ActionListener al);

	/**
	 * Enable/disable test run button.
	 * @param flag boolean Indicates whether the component should be enabled.
	 */
	public void setTestRunStartStopEnabled(boolean flag);

	/**
	 * Enable/disable lab provisioning option (button).
	 * @param flag Flag for enabling/disabling
	 */
	public void setLabProvisionButtonEnabled(boolean flag);

	/**
	 * Closes the selected tab in the leftpane.
	 */
	public void closeSelectedTab();

	/**
	 * Handles tab popup.
	 * @param x X coordinate
	 * @param y Y coordinate
	 */
	public void doTabPopup(int x, int y);

	/**
	 * Open and add test audit editor.
	 * @param auditName String
	 * @return AuditEditor
	 */
	public AuditEditor setAuditEditorPanel(String auditName);

	/**
	 * Open and add test audit editor.
	 * @param auditName String
	 * @param auditFile File
	 * @return AuditEditor
	 */
	public AuditEditor setAuditEditorPanel(String auditName, File auditFile);

	/**
	 * Get the proect associated with this panel
	 * @return Project
	 */
	public Project getCurrentProject();

	/**
	 * Check for open editors that depend on registry.  Returns false if canceled.
	 * @return boolean
	 */
	public boolean closeRegistryDependentTabComponents();

	/**
	 * Set the rendering of security icon component on the vertical menu
	 * @param isEnable is enable or not
	 */
	public void setSecurityIconInVerticalPanel(boolean isEnable);
}
