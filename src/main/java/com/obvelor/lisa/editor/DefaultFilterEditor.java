/*
 * Editor for a filter controller. During setup it builds a temporary filter of the controller's
 * type to ask what that filter supports. If the filter supports a dynamic response list or
 * design-time execution, the base info editor sits on top, with whichever feature is missing
 * disabled, and a split pane below holds the parameter panel and a results editor shared with the
 * base editor. Otherwise only the parameter panel is shown. display builds the layout on first use
 * and loads the parameters, while validation and save go to the base editor when present and then
 * to the panel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultFilterEditor extends CustomEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DefaultFilterEditor";
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.editor.DefaultFilterEditor");
	private FilterController fc;
	private LisaParameterPanel customPanel;
	private FilterBaseInfoEditor baseEd;
	private FilterResultsEditor resultsEd;

	private void setup() {
		setLayout(new BorderLayout(4, 4));
		fc = (FilterController) getController();
		FilterInterface fi = null;
		try {
			// A failure is logged only at debug level and leaves fi null, which selects the plain
			// parameter-panel layout below.
			fi = FilterBaseImpl.makeFilter(fc.getType(), null);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.debug("Failed to init a filter to setup editor view.");
			}
		}

		// The base editor is added only when at least one of the two features exists; each feature
		// the filter lacks has its control disabled.
		if (fi != null && (fi.supportsDynamicResponseToFilter() || fi.supportsDesignTimeExecution())) {
			baseEd = new FilterBaseInfoEditor(fc);
			if (!fi.supportsDesignTimeExecution()) {
				baseEd.disableExecButton();
			}
			if (!fi.supportsDynamicResponseToFilter()) {
				baseEd.disableResponseList();
			}
			add(baseEd, BorderLayout.NORTH);
		}

		// Uses the same test as above, so this branch pairs with the base editor that was just
		// added.
		if (fi != null && (fi.supportsDynamicResponseToFilter() || fi.supportsDesignTimeExecution())) {

			customPanel = new LisaParameterPanel(fc);
			customPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.resultparamed.attribsT")));

			resultsEd = new FilterResultsEditor();
			if (baseEd != null) {
				// The base editor gets the same results editor that fills the lower half of the
				// split.
				baseEd.setResultsEditor(resultsEd);
			}

			JSplitPane customMainSP = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, customPanel, resultsEd);
			customMainSP.setDividerSize(6);
			// Places the divider 200 pixels above the panel's current height; for example, a
			// height of 600 puts it at 400. The 0.5 resize weight then shares extra space evenly
			// between the two halves.
			customMainSP.setDividerLocation(getHeight() - 200);
			customMainSP.setOneTouchExpandable(true);
			customMainSP.setResizeWeight(.5);
			customMainSP.setRightComponent(resultsEd);

			add(customMainSP, BorderLayout.CENTER);
		} else {
			customPanel = new LisaParameterPanel(fc);
			customPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.resultparamed.attribsT")));
			add(customPanel, BorderLayout.CENTER);
		}

		setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
	}

	public String isEditorValid() {
		if (baseEd != null) {
			String msg = baseEd.isEditorValid();
			if (msg != null) {
				return msg;
			}
		}
		return customPanel != null ? customPanel.isEditorValid() : null;
	}

	public void display() {
		// A null panel marks the first display, so setup runs exactly once per editor.
		if (customPanel == null) {
			setup();
		}

		if (baseEd != null) {
			baseEd.display();
		}

		ParameterList pl = fc.getParameters();
		// The callback and the panel both receive the controller's current parameter list.
		CECallback ce = new CECallback(fc.getEditorName(), this, fc.getTestCase(), fc.getTestNode(), pl);
		customPanel.setParameterPanelCallback(ce);
		customPanel.setParameterList(pl, false);
	}

	public void save() {
		// Filters without either feature have no base editor, so only the parameter panel is
		// saved.
		if (baseEd != null) {
			baseEd.save();
		}

		if (customPanel != null) {
			customPanel.save();
		}
	}
}
