/*
 * Gives the ITKOUtilsHelper interface access to static application and editor classes, so callers
 * can reach the main frame, splash window, property editing, striped-list colors, state parsing
 * and names through one object. Most methods forward directly to a static accessor. The only state
 * is the VSE helper, which is looked up once.
 */
package com.obvelor.util.module.internal;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.Splash;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.module.internal.helpers.ITKOUtilsHelper;

import java.awt.Color;
import java.awt.Window;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ITKOUtilsHelperImpl implements ITKOUtilsHelper {
	/**
	 * Fetched once when the class loads; getVSELoggerName calls it directly, so this lookup must
	 * succeed at that time.
	 */
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

	@Override
	public void showPropertyDialog(boolean displayPatterns) {
		// Does nothing when no editor is showing or when it has no model editor; displayPatterns
		// does not change the call.
		TestCaseEditor tce = TestCaseEditor.getShowingInstance();
		if (tce != null) {
			com.obvelor.lisa.editor.model.ModelEditor me = tce.getModelEditor();
			if (me != null) {
				me.openProperties();
			}
		}
	}

	@Override
	public TableCellRenderer createITKOSortedTableHeaderRenderer(JTable table) {
		return new com.obvelor.lisa.gui.ITKOSortedTableHeaderRenderer(table);
	}

	@Override
	public JFrame getLisaFrame() {
		return LisaFrame.getMe();
	}

	@Override
	public Window getSplashWindow() {
		// The static field is read once into a local, so the null check and getWindow see the same
		// object.
		Splash.SplashThing splashWindow = Splash.splashThing;
		if (splashWindow != null) {
			return splashWindow.getWindow();
		}
		return null;
	}

	@Override
	public Color getStripedListRendererBackground(String componentType, int row) {
		return StripedListRenderer.getBackground(componentType, row);
	}

	@Override
	public Color getStripedListRendererOddColor(Color color) {
		return StripedListRenderer.odd(color);
	}

	@Override
	public String parseInState(String sContent, Map state) {
		return TestExec.parseInState(sContent, state);
	}

	@Override
	public String getAppName() {
		return Environment.getAppName();
	}

	@Override
	public String getVSELoggerName() {
		return VSE_HELPER.getVSELoggerName();
	}

}
