package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.EndNodeController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.AssertionCarrier;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.DataSetCarrier;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The top-level editor within the SideTray. is only created once during {@link StepNode}s lifetime.
 * We keep the other editors created for this instance of the editor so updates happen quicker.
 */
final class StepInfoEditor extends Inspector implements StepEditor, PropertyChangeListener, ObjectNameChangeListener {
	// constants
	/** Title for the base info twisty */
	private static final String BASE_INFO_TITLE = ModuleLegacy.resources.get("model.editor.step.info");
	/** Icon for the base info twisty */
	private static final Icon BASE_INFO_ICON = ModuleLegacy.resources.getIcon("model.editor.step.icon");
	/** Icon for the log twisty */
	private static final Icon LOG_ICON = ModuleLegacy.resources.getIcon("model.editor.step.log.icon");
	/** Icon for the assertions twisty */
	final static Icon ASSERTS_ICON = ModuleLegacy.resources.getIcon("model.editor.step.asserts.icon");
	/** Icon for the filters twisty */
	final static Icon FILTERS_ICON = ModuleLegacy.resources.getIcon("model.editor.step.filters.icon");
	/** Icon for the data sets twisty */
	final static Icon DATA_SETS_ICON = ModuleLegacy.resources.getIcon("model.editor.step.datasets.icon");
	/** Icon for the properties referenced twisty */
	private static final Icon PROPS_REFD_ICON = ModuleLegacy.resources.getIcon("model.editor.step.props.refd.icon");
	/** Icon for the properties set twisty */
	private static final Icon PROPS_SET_ICON = ModuleLegacy.resources.getIcon("model.editor.step.props.set.icon");
	/** Icon for the extra info twisty */
	private static final Icon EXTRAS_ICON = ModuleLegacy.resources.getIcon("model.editor.step.extras.icon");
	/** Icon for the docs twisty */
	private static final Icon DOC_ICON = ModuleLegacy.resources.getIcon("model.editor.step.doc.icon");

	// globals
	/** The step being edited */
	private Step step;
	/** Base info editor */
	private TwistyEditor basics;
	/** Basic info (name and description) update panel */
	private BasicStepInfoEditor basicsEditor;
	/** Documentation for this step */
	private TwistyEditor docTwisty;
	/** Custom editor in the form of a twisty */
	private TwistyEditor details;
	/** Asserts container in the form of a twisty */
	private TwistyEditor assertions;
	/** Asserts panel */
	private AssertsEditor assertsEditor;
	/** Filters container in the form of a twisty */
	private TwistyEditor filters;
	/** Filters panel */
	private FiltersEditor filtersEditor;
	/** Data sets container in the form of a twisty */
	private TwistyEditor dataSets;
	/** Data sets panel */
	private DataSetsEditor dataSetsEditor;
	/** Extra info container in the form of a twisty */
	private TwistyEditor extraInfo;
	/** PropertyChangeListener for editor plugins */
	private PropertyChangeListener graphRebuilder;

	/**
	 * CTOR
	 * 
	 * @param modelInfo
	 *          model info
	 * @param graphRebuilder
	 *          plugin name and object name graph update listener
	 * @param ccpHelper
	 *          the cut copy and paste helper
	 */
	StepInfoEditor(TestCaseInfo modelInfo, PropertyChangeListener graphRebuilder, CCPHelper ccpHelper) {
		// One selection group is shared by the property lists and the assert, filter and data set
		// panels, so selecting in one of them coordinates with the others.
		SelectionGroup sg = new SelectionGroup();
		TwistyEditor logTwisty = new TwistyEditor(LOG_ICON, ModuleLegacy.resources.get("model.editor.step.log"), new StepLogEditor());
		TwistyEditor propsRefdTwisty = new TwistyEditor(PROPS_REFD_ICON, ModuleLegacy.resources.get("model.editor.step.props.refd"), new PropertiesRefdList(modelInfo, sg));
		TwistyEditor propsSetTwisty = new TwistyEditor(PROPS_SET_ICON, ModuleLegacy.resources.get("model.editor.step.props.set"), new PropertiesSetList(modelInfo, sg));
		// Assigned before the other fields because setStepInfo forces this twisty open on every
		// call.
		docTwisty = new TwistyEditor(DOC_ICON, ModuleLegacy.resources.get("model.editor.step.doc"), new StepDocEditor());

		this.graphRebuilder = graphRebuilder;
		basicsEditor = new BasicStepInfoEditor();
		basics = new TwistyEditor(BASE_INFO_ICON, BASE_INFO_TITLE, basicsEditor);
		// Starts with no center component; swapEditors installs the step's custom editor here only
		// when it is compact.
		details = new TwistyEditor(BASE_INFO_ICON, ModuleCore.resources.get("autogen.editor.model.StepInfoEditor.str.0"), null);
		assertsEditor = new AssertsEditor(sg, ccpHelper, false);
		assertions = new TwistyEditor(ASSERTS_ICON, ModuleLegacy.resources.get("model.editor.step.asserts"), assertsEditor);
		filtersEditor = new FiltersEditor(sg, ccpHelper, false);
		filters = new TwistyEditor(FILTERS_ICON, ModuleLegacy.resources.get("model.editor.step.filters"), filtersEditor);
		dataSetsEditor = new DataSetsEditor(sg, ccpHelper);
		dataSets = new TwistyEditor(DATA_SETS_ICON, ModuleLegacy.resources.get("model.editor.step.datasets"), dataSetsEditor);
		extraInfo = new TwistyEditor(EXTRAS_ICON, ModuleLegacy.resources.get("model.editor.step.extras"), new ExtraInfoEditor());
		// alter the expansion
		basics.setExpanded(true);
		// order of addition determines the order of display
		add(basics);
		// The details twisty sits directly under the base info so the custom editor appears near
		// the top.
		add(details);
		add(logTwisty);
		add(assertions);
		add(filters);
		add(dataSets);
		add(propsRefdTwisty);
		add(propsSetTwisty);
		add(extraInfo);
		add(docTwisty);
		// cross wiring
		basics.addPropertyChangeListener("ExpandedProperty", this);
		details.addPropertyChangeListener("ExpandedProperty", this);
		// Name and step reference changes in the basics panel must reach the graph so node labels
		// and links redraw.
		basicsEditor.addPropertyChangeListener("ObjectNameProperty", graphRebuilder);
		basicsEditor.addPropertyChangeListener(StepReferenceChangeListener.STEP_REFERENCE_PROPERTY, graphRebuilder);
		assertsEditor.setGraphRebuilder(graphRebuilder);
		dataSetsEditor.setGraphRebuilder(graphRebuilder);
		// extra info only for virtual service models
		extraInfo.setVisible(modelInfo.getTestCaseType() == TestCaseTypeData.Type.VS_MODEL);
	}

	/**
	 * Called to add various menu items to the given menu
	 * 
	 * @param context
	 *          the menu to add to
	 */
	void createAddMenus(JPopupMenu context) {
		context.add(assertsEditor.createAddMenu());
		context.add(filtersEditor.createAddMenu());
		context.add(dataSetsEditor.createAddMenu());
	}

	/**
	 * StepEditor
	 */
	@Override
	public void setStepInfo(Step step) {
		// Assumes this editor is always inside a ModelEditor; a detached instance would fail with
		// a NullPointerException here.
		ModelEditor modelEditor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
		TestNodeInfo info = step == null ? null : step.getInfo();
		// A null info also counts as having a custom editor, since null is never an instanceof
		// match.
		boolean hasCustom = !(info instanceof EndNodeController);
		boolean atLeastOneOpen = false;
		this.step = step;

		// With a docked, open tray the custom editor goes to the tray, so the details twisty is
		// emptied instead of filled.
		if (modelEditor.isTrayOpen() && modelEditor.isTrayDocked()) {
			// make sure we always swap editors when the tray is showing
			swapEditors(info, false);
			// load up the custom editor if a step has been provided
			modelEditor.showEditor(info);
		} else {
			swapEditors(info, hasCustom);
		}

		for (Component component : getComponents()) {
			if (component instanceof TwistyEditor) {
				TwistyEditor twisty = (TwistyEditor) component;
				Component editor = twisty.getCenterComponent();
				// check if at least one is open
				atLeastOneOpen |= twisty.isExpanded();

				if (twisty == basics) {
					twisty.getTitleBar().setTitle(twisty.isExpanded() ? BASE_INFO_TITLE : getCollapsedTitle());
					// show title and icon based upon editors
					if (hasCustom) {
						twisty.getTitleBar().setTitleIcon(BASE_INFO_ICON);
					} else {
						// Reached only for end nodes, so info is non-null here.
						twisty.getTitleBar().setTitleIcon(info.getSmallIcon());
					}
					// repaint
					twisty.getTitleBar().repaint();
				}

				if (twisty == details) {
					twisty.setVisible(hasCustom);
					if (hasCustom && info != null) {
						twisty.getTitleBar().setTitle(EditorUtils.getType(info));
						twisty.getTitleBar().setTitleIcon(info.getSmallIcon());
						// Warns when the step's last edit left an error, even while the twisty
						// stays collapsed.
						twisty.setShowWarningSign(step.getInfo().getLastErrorMessage() != null);
						// repaint
						twisty.getTitleBar().repaint();
					}
				}

				// Every child panel that edits a step is pointed at the new step, including null
				// to clear it.
				if (editor instanceof StepEditor) {
					((StepEditor) editor).setStepInfo(step);
				}
			}
		}
		if (!atLeastOneOpen) {
			// make sure the base info is visible
			basics.setExpanded(true);
		}
		// docs always visible
		docTwisty.setExpanded(true);
	}

	/**
	 * Swaps out editors and makes sure that we care listen to the incoming custom editor
	 * 
	 * @param info
	 *          the info whose custom editor is to be used
	 * @param hasCustom
	 *          if the new custom editor is to be used
	 */
	private void swapEditors(TestNodeInfo info, boolean hasCustom) {
		// Listeners on the outgoing editor are removed first so a reused custom editor does not
		// notify the graph twice.
		Component previous = details.getCenterComponent();
		if (previous != null) {
			if (previous instanceof ObjectNameChangeListener) {
				previous.removePropertyChangeListener("ObjectNameProperty", graphRebuilder);
			}
			if (previous instanceof StepReferenceChangeListener) {
				previous.removePropertyChangeListener(StepReferenceChangeListener.STEP_REFERENCE_PROPERTY, graphRebuilder);
			}
		}
		// always clear out child
		details.setCenterComponent(null);
		if (details.isExpanded()) {
			// collapse the panel if expanded, will expand when double clicking on an node
			details.setExpanded(false);
		}
		// Non-compact editors are too large for the side tray; they are opened by the model editor
		// when the details twisty expands.
		if (info != null && hasCustom && info.isEditorCompact()) {
			CustomEditor editor = info.showEditor();
			if (editor instanceof ObjectNameChangeListener) {
				editor.addPropertyChangeListener("ObjectNameProperty", graphRebuilder);
			}
			if (editor instanceof StepReferenceChangeListener) {
				editor.addPropertyChangeListener(StepReferenceChangeListener.STEP_REFERENCE_PROPERTY, graphRebuilder);
			}
			// Scaling is applied before the editor is attached so it is laid out at the right size
			// on first display.
			Inspector.applyScaleDeeply(editor);
			details.setCenterComponent(editor);
		}

		// make sure we repack
		details.revalidate();
		details.repaint();
	}

	/**
	 * @return the collapsed title
	 */
	private String getCollapsedTitle() {
		if (step == null) {
			return BASE_INFO_TITLE;
		}
		TestNodeInfo info = step.getInfo();
		// End nodes have no details twisty, so their type is folded into the collapsed base title,
		// e.g. "End - End Step".
		return (info instanceof EndNodeController) ? info.getName() + " - " + EditorUtils.getType(info) : info.getName();
	}

	/**
	 * Implements PropertyChangeListener
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (step == null) {
			return;
		}
		// Only the basics and details twisties register for this event, so the cast holds.
		TwistyEditor twisty = (TwistyEditor) event.getSource();
		boolean state = ((Boolean) event.getNewValue()).booleanValue();

		if (twisty == basics) {
			twisty.getTitleBar().setTitle(state ? BASE_INFO_TITLE : getCollapsedTitle());
		} else {
			if (twisty == details) {
				if (state) {
					// Compact editors are already inside the twisty; only non-compact ones need
					// the model editor.
					if (!step.getInfo().isEditorCompact()) {
						// non-compact editors are shown by the model editor instead
						ModelEditor modelEditor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
						modelEditor.showEditor(step.getInfo());
						twisty.setShowWarningSign(false);
					}
				} else {
					// Collapsing shows the warning sign whenever the editor reports an invalid
					// state.
					twisty.setShowWarningSign(step.getInfo().isEditorValid() != null);
				}
			}
		}
	}

	// following methods are convenience
	/**
	 * @param controller
	 *          selects the given controller within the step editor
	 */
	void selectController(Controller controller) {
		// A null controller clears the selection in all three panels.
		if (controller == null) {
			assertsEditor.selectController(null);
			filtersEditor.selectController(null);
			dataSetsEditor.selectController(null);
		} else {
			if (controller instanceof AssertControllerBase) {
				assertions.setExpanded(true);
				assertsEditor.selectController(controller);
			} else {
				if (controller instanceof FilterController) {
					filters.setExpanded(true);
					filtersEditor.selectController(controller);
				} else {
					if (controller instanceof DataSetController) {
						dataSets.setExpanded(true);
						dataSetsEditor.selectController(controller);
					}
				}
			}
		}
	}

	/**
	 * @return the currently selected {@link Controller} for this step
	 */
	Controller getSelectedController() {
		// Assertions take precedence, then filters, then data sets, if more than one panel has a
		// selection.
		if (assertsEditor.getSelectedController() != null) {
			return assertsEditor.getSelectedController();
		} else {
			if (filtersEditor.getSelectedController() != null) {
				return filtersEditor.getSelectedController();
			} else {
				if (dataSetsEditor.getSelectedController() != null) {
					return dataSetsEditor.getSelectedController();
				}
			}
		}
		return null;
	}

	/**
	 * @param controller
	 *          edits and expands the given controller within the step editor
	 */
	void editController(Controller controller) {
		if (controller instanceof TestNodeInfo) {
			// The details twisty is hidden for end nodes, so the base info is opened instead.
			if (details.isVisible()) {
				details.setExpanded(true);
			} else {
				basics.setExpanded(true);
			}
		} else {
			if (controller instanceof AssertControllerBase) {
				assertions.setExpanded(true);
				assertsEditor.editController(controller);
			} else {
				if (controller instanceof FilterController) {
					filters.setExpanded(true);
					filtersEditor.editController(controller);
				} else {
					if (controller instanceof DataSetController) {
						dataSets.setExpanded(true);
						dataSetsEditor.editController(controller);
					}
				}
			}
		}
	}

	/**
	 * Delete the given controller
	 * 
	 * @param controller
	 *          the controller to select and delete
	 * @param confirm
	 *          passed on to the editor doing the deletion
	 */
	void deleteController(Controller controller, boolean confirm) {
		// Selecting first is required because the panels only delete their selected controller.
		selectController(controller);
		if (controller instanceof AssertControllerBase) {
			assertsEditor.deleteSelectedController(confirm);
		} else {
			if (controller instanceof FilterController) {
				filtersEditor.deleteSelectedController(confirm);
			} else {
				if (controller instanceof DataSetController) {
					dataSetsEditor.deleteSelectedController(confirm);
				}
			}
		}
	}

	/**
	 * Paste this given carrier
	 * 
	 * @param carrier
	 *          the carrier being pasted
	 */
	void forwardPasteNotice(BaseCarrier carrier) {
		// Filter carriers are not forwarded, so pasting one here does nothing.
		if (carrier instanceof AssertionCarrier) {
			assertsEditor.pasteController(carrier);
		} else {
			if (carrier instanceof DataSetCarrier) {
				dataSetsEditor.pasteController(carrier);
			}
		}
	}

	/**
	 * forward a drop notice to the editors
	 * 
	 * @param controller
	 *          the controller being dragged
	 * @param move
	 *          if this is a move drag
	 */
	@Override
	void forwardDropNotice(Object controller, boolean move) {
		if (controller instanceof AssertControllerBase) {
			assertsEditor.drop(controller, null, move, false);
		} else {
			if (controller instanceof FilterController) {
				filtersEditor.drop(controller, null, move, false);
			} else {
				if (controller instanceof DataSetController) {
					dataSetsEditor.drop(controller, null, move, false);
				}
			}
		}
	}

	/**
	 * @return the selected assertion (will throw class cast exception if click is wrong)
	 */
	AssertControllerBase getSelectedAssertion() {
		return (AssertControllerBase) assertsEditor.getSelectedController();
	}

	/**
	 * @return the selected data set (will throw class cast exception if click is wrong)
	 */
	DataSetController getSelectedDataSet() {
		return (DataSetController) dataSetsEditor.getSelectedController();
	}

	// interface implementations
	@Override
	public void objectNameChanged(String oldName, Controller controller) {
		basics.getTitleBar().setTitle(basics.isExpanded() ? BASE_INFO_TITLE : getCollapsedTitle());
	}

	/**
	 * Overridden to allow inner controllers to clear their tickers
	 */
	@Override
	void trayClosed(Controller controller) {
		// handle step info changes first
		if (step != null && controller.equals(step.getInfo())) {
			// Tray closing for the step itself refreshes the whole editor when docked.
			ModelEditor modelEditor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, this);
			if (modelEditor.isTrayDocked()) {
				// just update the state
				setStepInfo(step);
			} else {
				// when undocked, make sure we either collapse the bigger details editor or show the warning
				// sign
				if (details.isExpanded()) {
					details.setExpanded(false);
				} else {
					details.setShowWarningSign(step.getInfo().getLastErrorMessage() != null);
				}
			}
		} else {
			if (controller instanceof AssertControllerBase) {
				assertsEditor.trayClosed(controller);
			} else {
				if (controller instanceof FilterController) {
					filtersEditor.trayClosed(controller);
				} else {
					if (controller instanceof DataSetController) {
						dataSetsEditor.trayClosed(controller);
					}
				}
			}
		}
	}

	/**
	 * @return the error message (will return <code>null</code> if no step is set)
	 */
	@Override
	public String getErrorMessage() {
		if (step == null) {
			return null;
		}
		// Delegates only once a step is set; with no step there is nothing to validate.
		return super.getErrorMessage();
	}
}
