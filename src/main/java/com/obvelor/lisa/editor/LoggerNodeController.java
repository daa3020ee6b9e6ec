/*
 * Supplies the editor controller for a logger test step: it builds a new TestNodeLogger as the
 * step implementation and returns the resource-based icons, help text, editor name and favorite
 * filters for that step.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestNodeLogger;

import java.util.Collection;

import javax.swing.Icon;

public class LoggerNodeController extends StepDelegateController<TestNodeLogger> {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.LoggerNodeController";
	/**
	 * Resolved once, when the class loads, from the legacy resource bundle; getEditorName returns
	 * this stored value.
	 */
	public static final String NAME = ModuleLegacy.resources.get("editor.lognoded.title");

	public LoggerNodeController() {
	}

	@Override
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.logNode");
	}

	@Override
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.logNode.lg");
	}

	@Override
	protected TestNodeLogger createImpl() {
		final TestNodeLogger node = new TestNodeLogger();
		// Marks the controller's current test node quiet before the new logger is returned.
		getTestNode().setQuiet(true);
		return node;
	}
	
	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.logger");
	} 
   
	@Override
	public Collection<FullTypeExplain> getFavoriteFilters() {
		// Returns the shared static collection from FilterController itself, not a copy.
		return FilterController.otherFavorites;
	}	

	@Override
	public String getEditorName() {
		return NAME;
	}
}
