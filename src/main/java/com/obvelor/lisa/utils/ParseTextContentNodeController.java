/*
 * Registers the Parse Text Content step with the editor. It supplies the step's localized name,
 * small and large tree icons and help text from ModuleLegacy.resources, creates new steps, and
 * hands out the shared XML favorite filter and assertion lists.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.Collection;

import javax.swing.Icon;

public class ParseTextContentNodeController extends StepDelegateController<ParseTextContentNode> {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.utils.ParseTextContentNodeController";

	public static final String NAME = ModuleLegacy.resources.get("editor.parsetextcontent.title");

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.parsetext");
	}

	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.parsetext.lg");
	}

	/**
	 * A new step starts with empty text and an empty property key rather than null, and creating
	 * it also sets the owning test node to quiet.
	 */
	protected ParseTextContentNode createImpl() {
		ParseTextContentNode node = new ParseTextContentNode();
		node.setText("");
		node.setPropKey("");
		getTestNode().setQuiet(true);
		return node;
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.parsetextcontent");
	}

	public Collection<FullTypeExplain> getFavoriteFilters() {
		return FilterController.xmlFavorites;
	}

	public Collection<FullTypeExplain> getFavoriteCheckResults() {
		return AssertControllerBase.xmlFavorites;
	}

	@Override
	public String getEditorName() {
		return NAME;
	}

}
