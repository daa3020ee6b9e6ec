/*
 * Supplies the editor-side behaviour of the multipart upload step: icons, help text and editor
 * title from the legacy resources, a new step with placeholder settings, and upkeep of the step's
 * companion-node name when steps are renamed or an alternate connection is retargeted.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

import javax.swing.Icon;

/**
 * Controller for {@link MultipartMimeNode}
 * 
 */
public class MultipartMimeNodeController extends StepDelegateController<MultipartMimeNode> {
    
    @NonNls public static final String CLASS = "com.obvelor.lisa.utils.MultipartMimeNodeController";
	public static final String MULTIPART_NODE_NAME = ModuleLegacy.resources.get("editor.multipartnoded.title");

	@Override
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.multipart");
	}

	@Override
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.multipart.lg");
	}

	@Override
	protected MultipartMimeNode createImpl() {
		// Placeholder values give a fresh step a location, companion node, parameter and MIME type
		// before the user chooses real ones; quiet is set on the controller's own test node, not
		// on the new step.
		MultipartMimeNode n = new MultipartMimeNode();
		n.setLocation("./some.file");
		n.setPostNode("fail");
		n.setPostParam(ModuleLegacy.resources.get("editor.multipartmimed.defaultpostparam"));
		n.setMimeType(ModuleLegacy.resources.get("editor.multipartmimed.defaultmimetype"));
		getTestNode().setQuiet(true);
		return n;
	}

	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.multipartmimenode");
	}

	@Override
	public Collection getFavoriteFilters() {
		return FilterController.otherFavorites;
	}

	@Override
	public String getEditorName() {
		return MULTIPART_NODE_NAME;
	}

	@Override
	public void gatherOtherConnections(Collection<StepConnection> cons) {
	}
	@Override
	public void secondaryStepReferenceChanged(StepConnection sc, String newAlt) {
		MultipartMimeNode step = getStep();
		if (step == null)
			return;
		// Only an alternate connection leaving this step is treated as the link to the companion
		// node; connections of other types or from other steps leave the post node unchanged.
		if (sc.getType() == StepConnectionType.ALTERNATE)
			if (sc.getSourceStep().equals(getName()))
				step.setPostNode(newAlt);
	}
	@Override
	public void stepNameChanged(String oldName, String newName) {
		MultipartMimeNode n = getStep();
		// With no step the post node is null, so the equals test below is false and nothing
		// changes.
		String postNode = n == null ? null : n.getPostNode();
		if (oldName.equals(postNode))
			n.setPostNode(newName);
	}
}
