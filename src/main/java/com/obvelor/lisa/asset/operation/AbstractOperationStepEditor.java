/*
 * Builds and drives the Swing editor for an operation step, with branch dropdowns and an execute
 * button across the top and, below, a split pane that holds the operation editor over request and
 * response tabs. The layout is built lazily on the first display() call; save() then copies the
 * editor and dropdown values back into the step. Pressing execute saves, validates and hands an
 * ExecuteTask to the progress log, whose run executes the step and whose finished restores icons
 * and fills the response view. Configuration or runtime scope changes throw away cached asset
 * context state and reset the runtime monitor.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.AssetRuntimeStateMonitor;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.ProgressLog;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.components.AnimatedJTabbedPane;
import com.obvelor.util.swing.controls.ITKOJSliderPanelContainer;
import com.obvelor.util.swing.controls.LisaLabel;
import com.smardec.asc.sliderpanel.JSliderPanel;
import com.smardec.asc.sliderpanel.JSliderPanelContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Generic over the runtime operation type of the edited step; subclasses decide how the main grid
 * and the request payload grid are arranged, and the constructor flags decide which bottom tabs
 * exist.
 */
@SuppressWarnings("serial")
public abstract class AbstractOperationStepEditor<O extends RuntimeOperation<?>> extends CustomEditor implements ConfigListener {
	/**
	 * The execute icon and the progress icon are swapped on the execute button and on the sent and
	 * response tabs while a run is in progress.
	 */
	private static final ImageIcon executeIcon = ModuleAsset.resources.getIcon("asset.ui.AssetEditor.exec.icon");
	private static final ImageIcon progressIcon = ModuleAsset.resources.getIcon("asset.ui.AssetEditor.progress.icon");
	private static final ImageIcon requestEditIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.edit.jms.icon");
	private static final ImageIcon requestSentIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.sent.icon");
	private static final ImageIcon responseIcon = ModuleAsset.resources.getIcon("asset.ui.step.request.received.icon");

	/**
	 * Stays null until setup() runs; display() uses that to build the UI only once, and save() and
	 * runTest() rely on it being set.
	 */
	private OperationEditor editor;
	/**
	 * Replaced by configChanged() with a context for the new configuration; the editor and monitor
	 * are handed the new one there.
	 */
	private AssetContext context;

	private NodeListDropdown onErrorDropdown;
	private NodeListDropdown onTimeoutDropdown;
	private AbstractButton executeButton;
	private AnimatedJTabbedPane dataTabbedPane;
	private JPanel requestViewPanel;
	private JSliderPanelContainer sliderPanel;
	private ViewResultMasterPanel responseViewPanel;
	private ProgressLog executeLog;
	private AssetRuntimeStateMonitor monitor;
	private JSplitPane splitPane;
	/**
	 * The test execution whose asset context state is destroyed before the context is rebuilt or
	 * the runtime scope changes.
	 */
	private TestExec currentTestExec;
	private final boolean showRequestPanels;
	private final boolean showResponsePanel;
	/**
	 * Tab positions recorded when the tabs are added; they stay 0 when the matching panel is not
	 * shown.
	 */
	private int indexRequestSent;
	private int indexResponse;
	/**
	 * Forwards test case lookups to this editor, so asset contexts built with addEditorContext can
	 * reach the step's current test case.
	 */
	private final EditorContext editorContext = new EditorContextAdapter() {
		@Override
		public TestCaseInfo getTestCaseInfo() {
			return AbstractOperationStepEditor.this.getTestCaseInfo();
		}
	};

	/**
	 * The two flags are fixed for the editor's lifetime and control which tabs setup() creates and
	 * which panels ExecuteTask updates.
	 */
	protected AbstractOperationStepEditor(boolean showRequestPanels, boolean showResponsePanel) {
		this.showRequestPanels = showRequestPanels;
		this.showResponsePanel = showResponsePanel;
	}

	/**
	 * Combines the main grid and the request payload grid into the manager handed to the
	 * OperationEditor; the request payload grid's panel is also the request editor tab when
	 * request panels are shown.
	 */
	protected abstract MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager mainGridMan,
																				 DefaultMutableGridManager requestPayloadGrid);

    /**
     * Detaches from the old controller's test case before super replaces the controller, so this
     * editor stays registered as a config listener on the current test case alone.
     */
    public void setController(Controller ctr) {
        removeListener();
        super.setController(ctr);
        currentTestExec = getTestExec();
        
		if (getSpecificController() != null && getTestCaseInfo() != null) {
			getTestCaseInfo().addConfigListener(this);
		}
    }

	@Override
	public void destroy() {
		removeListener();
		super.destroy();
	}
    
    /**
     * Same null checks as in setController, since a controller may be absent or have no test case
     * yet.
     */
    private void removeListener() {
		if (getSpecificController() != null && getTestCaseInfo() != null) {
			getTestCaseInfo().removeConfigListener(this);
		}
    }
    
    private TestExec getTestExec() {
    	return getTestCaseInfo().getTestExec();
    }
    
    protected TestCaseInfo getTestCaseInfo() {
        return getSpecificController().getTestCaseInfo();
    }

	@SuppressWarnings("unchecked")
	protected AbstractOperationStep<O> getNode() {
		return getSpecificController().getStep();
	}

	@SuppressWarnings("unchecked")
	protected StepDelegateController<AbstractOperationStep<O>> getSpecificController() {
		return (StepDelegateController<AbstractOperationStep<O>>) getController();
	}

	/**
	 * Destroys state kept for the previous test execution before currentTestExec is replaced, then
	 * builds a context for the new configuration with editorContext attached. The new context
	 * reaches the editor and, if it was ever opened, the monitor.
	 */
	public void configChanged(Configuration newconfig) {
		if (currentTestExec != null) {
			DefaultAssetContextFactory.getInstance().destroyAssetContextState(currentTestExec);
		}
		context = DefaultAssetContextFactory.getInstance().addEditorContext(AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject(), newconfig), editorContext);
		if (editor != null) {
			editor.assetContextChanged(context);
		}
		currentTestExec = getTestExec();
		if (monitor != null) {
			monitor.reset(context, currentTestExec);
		}
	}
	
	/**
	 * Keeps the current context but drops state cached for the running test execution, so values
	 * that depend on the old runtime scope are rebuilt.
	 */
	private void runtimeScopeChanged() {
		if (currentTestExec != null) {
			DefaultAssetContextFactory.getInstance().destroyAssetContextState(currentTestExec);
		}
		if (monitor != null) {
			monitor.reset(context, currentTestExec);
		}
    }

	/**
	 * Needs setup() to have run, because getConnectionDropDowns creates onErrorDropdown.
	 */
	public void setOnError(String target) {
		onErrorDropdown.setCurrElement(target);
	}

	/**
	 * The timeout dropdown exists only for timeout steps, hence the null check.
	 */
	public void setOnTimeout(String target) {
		if(onTimeoutDropdown != null) {
			onTimeoutDropdown.setCurrElement(target);
		}
	}

	/**
	 * Builds the whole UI once, beginning with the project's configuration asset context wrapped
	 * with editorContext.
	 */
	private void setup() {
		context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
		context = DefaultAssetContextFactory.getInstance().addEditorContext(context, editorContext);
		
		// setup central panel
		setLayout(new BorderLayout());

		// create buttons panel
		executeButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.ui.AssetEditor.exec.tip"), executeIcon, "execute");
		executeButton.setMargin(new Insets(1, 1, 2, 2));
		executeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runTest();
			}
		});

		// Each dropdown gets a label with an optional tooltip, and the execute button is added
		// last so it sits rightmost.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for(KeyValuePair<Spec,NodeListDropdown> pair : getConnectionDropDowns(getNode())) {
			Spec spec = pair.getKey();
	        LisaLabel label = new LisaLabel(spec.getName());
			if (spec.getDescription() != null) {
				AssetEditorUtils.setToolTip(label, spec.getDescription());
			}
			buttonPanel.add(label);
			buttonPanel.add((Component)pair.getValue());
		}
		buttonPanel.add(executeButton);
		add(buttonPanel, BorderLayout.NORTH);
		
		// create main panel
		// top panel is the activity editor
		// bottom panel is the request/response panel
		DefaultMutableGridManager mainGridMan = new DefaultMutableGridManager();
		DefaultMutableGridManager requestPayloadGrid = new DefaultMutableGridManager();
		executeLog = new ProgressLog();
		dataTabbedPane = new AnimatedJTabbedPane(SwingConstants.BOTTOM);

		// Tabs are appended, so getTabCount() gives each new index: with both flags set the
		// request editor is 0, the sent request 1 and the response 2.
		if (showRequestPanels) {
			int indexRequestEdit = dataTabbedPane.getTabCount();
			dataTabbedPane.add(requestPayloadGrid.getPanel(), indexRequestEdit);
			dataTabbedPane.setTitleAt(indexRequestEdit, ModuleAsset.resources.get("asset.step.tab.request.editor"));
			dataTabbedPane.setIconAt(indexRequestEdit, requestEditIcon);

			indexRequestSent = dataTabbedPane.getTabCount();
			requestViewPanel = new JPanel(new BorderLayout());
			// Only one tab gets the slider with the log and monitor: the sent request tab when
			// there is no response tab, otherwise the response tab.
			if (!showResponsePanel) {
				dataTabbedPane.add(buildBottomSliderPanel(requestViewPanel), indexRequestSent);
			} else {
				dataTabbedPane.add(requestViewPanel, indexRequestSent);
			}
			dataTabbedPane.setTitleAt(indexRequestSent, ModuleAsset.resources.get("asset.step.tab.request.sent"));
			dataTabbedPane.setIconAt(indexRequestSent, requestSentIcon);
			// Starts with the "no request" placeholder until a run publishes a request payload.
			updateRequestTab(null);
		}

		if (showResponsePanel) {
			indexResponse = dataTabbedPane.getTabCount();
			responseViewPanel = new ViewResultMasterPanel(false, true);
			responseViewPanel.setTC(getController().getTestNode().getTestCaseInfo());
			responseViewPanel.clearOldResult();
			responseViewPanel.setNodeInfo(getController().getTestNode().getTestCaseInfo(), getController().getTestNode());

			JPanel responsePanel = buildBottomSliderPanel(responseViewPanel);
			dataTabbedPane.add(responsePanel, indexResponse);
			dataTabbedPane.setTitleAt(indexResponse, ModuleAsset.resources.get("asset.step.tab.response"));
			dataTabbedPane.setIconAt(indexResponse, responseIcon);
		}

		MutableGridManager manager = buildOperationMutableGridManager(mainGridMan, requestPayloadGrid);
		
		Operation<?> operation = getNode().getOperation().getValue();
		editor = new OperationEditor(context, operation, manager, false);
		
		// A RuntimeScope value, or a change to a spec payload of RuntimeScope type, means cached
		// runtime state no longer fits and must be discarded.
		editor.getPlugin().addListener(
				new PayloadEditorPluginState.Listener() {
					public void valueChanged(Object source, Object value) {
				        if (value instanceof RuntimeScope ||
				        		(source instanceof SpecPayload && ((SpecPayload) source).getType().equals(RuntimeScope.class.getName()))) {
				        	runtimeScopeChanged();
				        }
					}
		});

        // split pane
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, editor, dataTabbedPane);
        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(null);
        
        // reset the split pane's divider to its preferred size when the main grid panel reports a "lisa.pro" change
        mainGridMan.getPanel().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("lisa.pro".equals(evt.getPropertyName())) {
		        	splitPane.resetToPreferredSizes();
				}
			}
		});
		
        add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Creates the dropdown fields as a side effect and returns them in display order: on-timeout
	 * first (timeout steps only), then on-error. On-error falls back to "abort" when the step has
	 * none; on-timeout keeps the dropdown's default when the step has none.
	 */
	protected List<KeyValuePair<Spec, NodeListDropdown>> getConnectionDropDowns(AbstractOperationStep<O> node) {
		List<KeyValuePair<Spec,NodeListDropdown>> list = new LinkedList<KeyValuePair<Spec, NodeListDropdown>>();
		if(node instanceof AbstractTimeoutOperationStep<?>) {
			onTimeoutDropdown = new NodeListDropdown(true, true);
			onTimeoutDropdown.setList(getController().getTestNode().getTestCaseInfo().getNodes());
			if(((AbstractTimeoutOperationStep<?>)node).getOnTimeout() != null)
				onTimeoutDropdown.setCurrElement(((AbstractTimeoutOperationStep<?>)node).getOnTimeout());
			list.add(new KeyValuePair<Spec, NodeListDropdown>(new AbstractSpecImpl(
					ModuleAsset.resources.get("asset.ui.step.ontimeout.label"),
					ModuleAsset.resources.get("asset.ui.step.ontimeout.desc"),
					Spec.CATEGORY_BASIC), onTimeoutDropdown));
		} 

   		onErrorDropdown = new NodeListDropdown(false, true);
        onErrorDropdown.setList(getController().getTestNode().getTestCaseInfo().getNodes());
        if (node.getOnError() != null) {
        	onErrorDropdown.setCurrElement(node.getOnError());
		} else {
	        onErrorDropdown.setCurrElement("abort");
		}

		list.add(new KeyValuePair<Spec, NodeListDropdown>(new AbstractSpecImpl(
				ModuleAsset.resources.get("asset.ui.step.onerror.label"),
				ModuleAsset.resources.get("asset.ui.step.onerror.desc"),
				Spec.CATEGORY_BASIC), onErrorDropdown));
   		
		return list;
	}

	/**
	 * Wraps the base component in a slider container with a docked, pinned bottom slider, plus
	 * buttons underneath that toggle the execution log and the runtime monitor into that slider;
	 * it also sets the sliderPanel field.
	 */
	private JPanel buildBottomSliderPanel(JComponent baseComponent) {
		sliderPanel = new ITKOJSliderPanelContainer();
        sliderPanel.addBaseComponent(baseComponent);
        
        JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
        bottomSliderPanel.setBlockEvents(false);
        bottomSliderPanel.setMenuBarVisible(true);
        bottomSliderPanel.setDock(true);
        bottomSliderPanel.setPin(true);

        JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JButton showProgressLogButton = createSliderPanelButton(ModuleAsset.resources.get("autogen.ui.execution.log.title"));
		bottomButtonPanel.add(showProgressLogButton);
		JButton showRuntimeMonitor = createSliderPanelButton(ModuleAsset.resources.get("autogen.ui.monitor.title"));
		bottomButtonPanel.add(showRuntimeMonitor);
		showProgressLogButton.addActionListener(executeLogHandler);
		showRuntimeMonitor.addActionListener(runtimeMonitorHandler);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(sliderPanel, BorderLayout.CENTER);
		panel.add(bottomButtonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Shared toggle logic for the log and monitor buttons; each instance builds its content panel
	 * on first use and reuses it afterwards.
	 */
	private abstract class ToggleBottomSliderPanelActionListener implements ActionListener {
		private final String title;
		private JPanel contentPanel;
		
		private ToggleBottomSliderPanelActionListener(String title) {
			this.title = title;
		}
		
		protected abstract JPanel createContentPanel();
		
		private JPanel getContentPanel() {
			if (contentPanel == null) {
				contentPanel = createContentPanel();
			}
			return contentPanel;
		}

		/**
		 * True only when the bottom slider currently holds this listener's own content panel.
		 */
		public boolean isActive() {
			Component content = getBottomSliderPanelContent();
			return content != null && content == getContentPanel();
		}
		
		public void actionPerformed(ActionEvent actionEvent) {
			togglePanel();
		}

		/**
		 * Swaps this listener's title into the slider's header first. If its content is already
		 * showing, a second press hides the slider unless it is already hiding; otherwise any
		 * other content is removed and this content is shown.
		 */
		private void togglePanel() {
			JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
			JPanel panel = (JPanel)bottomSliderPanel.getComponent(0);
			panel.remove(0);
			panel.add(ClientUtils.getTitlePanel(title), 0);

			if (isActive() && bottomSliderPanel.isVisible()) {
				if (!bottomSliderPanel.isSliderHiding()) {
					sliderPanel.hidePanelBottom(2);
				}
			} else {
				bottomSliderPanel.removeSliderContent();
				sliderPanel.showPanelBottom(getContentPanel(), 2);
			}
		}
		
		private Component getBottomSliderPanelContent() {
			JSliderPanel bottomSliderPanel = sliderPanel.getBottomSlider();
			// The bottom slider holds its header at index 0 and content at index 1 only while
			// content is present, so any other count means nothing is showing.
			if (bottomSliderPanel.getComponentCount() == 2) {
				return bottomSliderPanel.getComponent(1);
			}
			return null;
		}
	}

	/**
	 * Small 10-point text with narrow side margins keeps the toggle buttons compact.
	 */
	private static JButton createSliderPanelButton(String text) {
		JButton button = new JButton();
		button.setText(text);
		button.setFont(button.getFont().deriveFont(10f));
		button.setMargin(new Insets(0, 11, 0, 11));
		return button;
	}

	/**
	 * Created during field initialization, but createContentPanel runs only when the panel is
	 * first toggled, by which time setup() has created executeLog.
	 */
	private final ToggleBottomSliderPanelActionListener executeLogHandler = new ToggleBottomSliderPanelActionListener(ModuleAsset.resources.get("autogen.ui.execution.log.title")) {
		@Override
		protected JPanel createContentPanel() {
			return executeLog.getComponent();
		}
	};

	/**
	 * The monitor is created lazily with the current context and test execution; configChanged and
	 * runtimeScopeChanged reset it afterwards.
	 */
	private final ToggleBottomSliderPanelActionListener runtimeMonitorHandler = new ToggleBottomSliderPanelActionListener(ModuleAsset.resources.get("autogen.ui.monitor.title")) {
		@Override
		protected JPanel createContentPanel() {
			if (monitor == null) {
				monitor = new AssetRuntimeStateMonitor(context, getTestExec());
			}
			return monitor.getComponent();
		}
	};
	
	/**
	 * A null payload shows the "no request" label; otherwise the payload is shown in a
	 * PayloadEditor (the third argument is passed as true).
	 */
	private void updateRequestTab(Payload<?> payload) {
		requestViewPanel.removeAll();
		if (payload != null) {
			PayloadEditor payloadEditor = new PayloadEditor(context, payload, true);
			requestViewPanel.add(payloadEditor, BorderLayout.CENTER);
		} else {
			JLabel label = new JLabel(ModuleAsset.resources.get("asset.ui.step.norequest"), JLabel.CENTER);
			requestViewPanel.add(label, BorderLayout.CENTER);
			requestViewPanel.setBackground(ClientUtils.generalThemeBackground);
		}
	}
	
	/**
	 * Prevents overlapping runs. It is set under the editor's lock and cleared on a validation
	 * error, when the operation is not a RuntimeOperation, or in ExecuteTask.finished.
	 */
	private boolean isTestRunning;

	/**
	 * The check and the set of isTestRunning happen under one lock, so two quick presses start a
	 * single run.
	 */
	private void runTest() {
		synchronized (this) {
			if (isTestRunning) {
				return;
			}
			isTestRunning = true;
		}
		// Saving first makes validation and execution see what is currently on screen.
		save();
		String editorValid = isEditorValid();
		if (editorValid != null) {
			LisaGuiPanel.errorMsg(LisaFrame.getMe(), getController().getDisplayName(), editorValid);
			synchronized (this) {
				isTestRunning = false;
			}
			return;
		}
		Operation<?> operation = editor.getValue();
		// A non-runtime operation cannot be executed here, so the run is dropped without a
		// message.
		if (!( operation instanceof RuntimeOperation<?>)) {
			synchronized (this) {
				isTestRunning = false;
			}
			return;
		}

		ExecuteTask task = new ExecuteTask();
		task.init();
		executeLog.startTask(task);
	}

	/**
	 * Null means valid, or not yet built; any other value is the message shown to the user.
	 */
	public String isEditorValid() {
		return editor == null ? null : editor.isEditorValid();
	}
	
	/**
	 * The first display builds the UI and sizes the split pane. The later validity call's result
	 * is not used.
	 */
	public void display() {
		if (editor == null) {
			setup();
	        splitPane.resetToPreferredSizes();
		}
		isEditorValid();
	}

	/**
	 * Commits the editor before copying the dropdown choices into the step.
	 */
	public void save() {
		editor.commit();
		getNode().setOnError(onErrorDropdown.getCurrentNodeName());
		if (onTimeoutDropdown != null) {
            ((AbstractTimeoutOperationStep<?>)getNode()).setOnTimeout(onTimeoutDropdown.getCurrentNodeName());
		}
	}
	
	/**
	 * init runs before the task is started, run executes the step, testEvent captures the sent
	 * request during execution, and finished restores the UI.
	 */
	private class ExecuteTask implements ProgressLog.Task, TestEventListener {
		private TestExec testExec;
		private Object lastResponse;
		private Object lastResponseFromTestExec;
		/**
		 * Set when init opened the execution log because the slider was hidden, so finished can
		 * close it again.
		 */
		private boolean autoExecuteLog;

		public void init() {
			executeButton.setIcon(progressIcon);
			if (showRequestPanels) {
				dataTabbedPane.setIconAt(indexRequestSent, progressIcon);
				updateRequestTab(null);
			}
			if (showResponsePanel) {
				dataTabbedPane.setIconAt(indexResponse, progressIcon);
				
				responseViewPanel.removeLastResult();
				responseViewPanel.clearOldResult();
				getController().getTestNode().setRet(null);
				responseViewPanel.setNodeInfo(getController().getTestNode().getTestCaseInfo(), getController().getTestNode());
			}

			// The response tab is preferred for the run; the sent request tab is selected only
			// when there is no response tab.
			if (showResponsePanel) {
				dataTabbedPane.setSelectedIndex(indexResponse);
			} else if (showRequestPanels) {
				dataTabbedPane.setSelectedIndex(indexRequestSent);
			}

			if (!sliderPanel.getBottomSlider().isVisible()) {
				autoExecuteLog = true;
				executeLogHandler.togglePanel();
			}
		}

		/**
		 * Uses the test case's execution, or a simple one if there is none. It clears the last
		 * response and the LASTRESPONSEPAYLOAD, LASTREQUEST and LASTREQUESTPAYLOAD values so a
		 * previous run's data is not shown as this run's.
		 */
		public void run(ProgressCallback progress) throws Exception {
			Environment.setCurrentThreadContextClassLoader();
			testExec = getTestExec();
			if (testExec == null) {
				testExec = TestExec.makeSimpleTestExec();
			}
			testExec.setCurrentNode(getNode());
			progress.setStatus(ModuleAsset.resources.get("asset.ui.step.exec.startmessage"));
			ProgressUtils.setProgressCallback(testExec, progress);
			testExec.setLastResponse(null);
			testExec.setStateValue("LASTRESPONSEPAYLOAD", null, false);
			testExec.setStateValue("LASTREQUEST", null, false);
			testExec.setStateValue("LASTREQUESTPAYLOAD", null, false);
			if (showRequestPanels) {
				testExec.getTestEventMgr().addListener(this, new int[0], true);
			}
			// The finally block removes the listener and the progress callback even when the step
			// throws.
			try {
				getNode().execute(testExec);
			} catch (Exception e) {
				// Kept so the response view can show the failure.
				lastResponse = e;
				throw e;
			} finally {
				testExec.getTestEventMgr().removeListener(this);
				ProgressUtils.removeProgressCallback(testExec);
			}
			// An Exception stored as the last response counts as a failure and is rethrown;
			// otherwise the response payload is preferred over the raw last response.
			lastResponseFromTestExec = testExec.getLastResponse();
			if (lastResponseFromTestExec instanceof Exception) {
				throw (Exception)lastResponseFromTestExec;
			}
			lastResponse = testExec.getStateValue("LASTRESPONSEPAYLOAD");
			if (lastResponse == null) {
				lastResponse = lastResponseFromTestExec;
			}
			progress.setStatus(ModuleAsset.resources.get("asset.ui.step.exec.endmessage"));
			progress.setFinished();
		}

		public void testEvent(TestEvent e) throws Exception {
			if (!showRequestPanels) {
				return;
			}
			
			// Only an EVENT_SETPROP event whose short description is "LASTREQUESTPAYLOAD" updates the
			// sent-request tab. The payload is read here, on the executing thread, and the tab is
			// changed later on the Swing event thread.
			if (e.getEventId() == TestEvent.EVENT_SETPROP && "LASTREQUESTPAYLOAD".equals(e.getShortDesc())) {
			    final Payload<?> request = (Payload<?>) testExec.getStateValue("LASTREQUESTPAYLOAD");
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateRequestTab(request);
                        dataTabbedPane.setIconAt(indexRequestSent, requestSentIcon);
                    };
                });
			}
		}

		/**
		 * Restores the tab icons and the execute icon, then clears the running flag under the same
		 * lock runTest uses.
		 */
		public void finished() {
			executeButton.setIcon(executeIcon);
			dataTabbedPane.setIconAt(indexRequestSent, requestSentIcon);
			dataTabbedPane.setIconAt(indexResponse, responseIcon);

			synchronized (AbstractOperationStepEditor.this) {
				isTestRunning = false;
			}
			
			if (showResponsePanel) {
				// Skipped when the response is the very object stored as the request payload.
				// Otherwise the step's result is set to the shown response only while setNodeInfo
				// reads it, and then to the raw last response.
				if (lastResponse != testExec.getStateValue("LASTREQUESTPAYLOAD")) {
					getController().getTestNode().setRet(lastResponse);
					responseViewPanel.clearOldResult();
					responseViewPanel.setNodeInfo(getController().getTestNode().getTestCaseInfo(), getController().getTestNode());
					getController().getTestNode().setRet(lastResponseFromTestExec);
				}
			}
			
			// Closes the log only if this run opened it and the log is still the content showing.
			if (autoExecuteLog && executeLogHandler.isActive()) {
				executeLogHandler.togglePanel();
			}
		}
	}
}
