package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.model.ccp.BaseCarrier;
import com.obvelor.lisa.editor.model.ccp.CCPHelper;
import com.obvelor.lisa.editor.model.ccp.CompanionCarrier;
import com.obvelor.lisa.editor.model.ccp.DataFlavors;

import java.util.List;
import java.util.Map;

/**
 * <p>Editor pane for step companions.  This is a specialization of
 * ControllerListEditor.  See that class for a detailed descripion of
 * this class' workings.  This subclass deals mainly with the types
 * of companions allowed.  The non-type-specific functions are
 * handled in ControllerListEditor.</p>
 *
 */
final class CompanionsEditor extends ControllerListEditor {
	/**
	 * Companion types offered by the list editor, read once when the class loads.
	 */
	private final static Map<String, List<FullTypeExplain>>	TYPE_MAP = CompanionController.getCompanionDetails();



	CompanionsEditor(TestCaseInfo model, CCPHelper helper) {
		// Tips are read from the resource bundle as one comma-separated string.
		super("model.editor.companion", null,
			model.companions, false, false,
			"companions", TYPE_MAP,
			ModuleLegacy.resources.get("model.editor.companions.tips"), helper,
			DataFlavors.CompanionFlavor);
	}



	@Override
	protected BaseCarrier createCarrier(final Controller c) {
		// The caller passes only controllers that pass isTypeAppropriate; any other type fails the
		// cast here.
		return new CompanionCarrier((CompanionController)c);
	}

	@Override
	protected Controller unloadCarrier(BaseCarrier carrier, TestCaseInfo model, TestNodeInfo step) {
		// The carrier is expected to be a CompanionCarrier, the kind createCarrier produces.
		return ((CompanionCarrier)carrier).getCompanion(model, step);
	}

	@Override
	protected boolean isTypeAppropriate(Controller c) {
		// Restricts what this list accepts to companions, so other controllers cannot be put in
		// it.
		return c instanceof CompanionController;
	}
}
