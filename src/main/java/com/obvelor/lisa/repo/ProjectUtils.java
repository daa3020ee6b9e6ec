/*
 * Builds TestExec objects, each around a fresh TestCase, and seeds their state from project
 * configurations: the default configuration first, then the active one or an override file. The
 * three entry points differ in where the project comes from: the GUI's current project, a given
 * project, or the project root found for a configuration file. Configuration errors are swallowed
 * in applyConfiguration, so a broken configuration yields an exec with fewer state values rather
 * than an exception.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import java.io.File;

/**
 * Utilities for projects usage.
 */
public final class ProjectUtils
{
	public static TestExec createTestExec()
	{
		// Outside the GUI, or before the main panel exists, the project is null and the exec gets
		// no project state at all.
		final Project proj = LicenseHelper.isGUI() && LisaFrame.getLisaMainPanel() != null ?
							 LisaFrame.getLisaMainPanel().getCurrentProject() : null;
		return createTestExec(proj);
	}

	public static TestExec createTestExec(final Project project) 
	{
		final TestCase tc = new TestCase();
		final TestExec exec = new TestExec(tc, "run", null, 1, 0);

		if (project != null) {
			exec.setStateObject("LISA_RELATIVE_PROJ_ROOT", project.getAbsoluteProjectPath());
			// LISA_RELATIVE_PROJ_ROOT is always set, but LISA_PROJ_ROOT only when
			// TestExec.hasState reports that it has no value yet.
			if (!TestExec.hasState("LISA_PROJ_ROOT")) {
				exec.setStateObject("LISA_PROJ_ROOT", project.getAbsoluteProjectPath());
			}
			// The default configuration is applied before the active one, so the active values are
			// written last; the active configuration is also kept on the test case as its real
			// time config.
			applyConfiguration(tc, exec, project.getDefaultConfig());
			final Configuration appliedConfig = project.getActiveConfig();
			applyConfiguration(tc, exec, appliedConfig);
			
			// Set the real time config
			tc.setRealTimeConfig(appliedConfig);
			
		}
		return exec;
	}

	public static TestExec createTestExec(final File configFile)
	{
		// Build the core of the TestExec.
		final TestCase tc = new TestCase();
		final TestExec exec = new TestExec(tc, "run", null, 1, 0);
		if (configFile == null) {
			return exec;
		}

		// Set the project information.
		final String fileString = configFile.getAbsolutePath();
		final String projRoot = ProjectManager.getProjectRoot(fileString);
		// A file outside any project becomes an external configuration loaded straight from its
		// location; load errors are ignored, so the exec may end up without its values.
		if (projRoot == null) {
			final Configuration ext = new Configuration();
			ext.setName(configFile.getName());
			ext.setExternal(true);
			ext.setLocation(fileString);
			try {
				ext.reloadExternalProps(null);
			}
			catch (Throwable ignore) {
				// ignore;
			}
			applyConfiguration(tc, exec, ext);
		}
		else {
			final Project proj = Project.loadProject(new File(projRoot));
			final boolean isDefault = ProjectManager.isDefaultProjectConfig(configFile, proj);
			// Here the relative root is the looked-up projRoot string, while LISA_PROJ_ROOT uses
			// the loaded project's absolute path.
			exec.setStateObject("LISA_RELATIVE_PROJ_ROOT", projRoot);
			if (!TestExec.hasState("LISA_PROJ_ROOT")) {
				exec.setStateObject("LISA_PROJ_ROOT", proj.getAbsoluteProjectPath());
			}
			// Apply the normal configuration.
			applyConfiguration(tc, exec, proj.getDefaultConfig());
			// Apply the overrides from the configuration file.
			if (!isDefault) {
				final Configuration ext = Configuration.loadConfig(projRoot, fileString, null);
				applyConfiguration(tc, exec, ext);
			}
		}
		return exec;
	}

	private static void applyConfiguration(final TestCase tc, final TestExec exec, final Configuration config)
	{
		if (config != null) {
			try {
				final ParameterList pl = config.getProps(tc.getLaunchState());
				if (pl != null) {
					exec.setStateValues(pl.getAllKeyValuePairs(), false, false);
				}
			}
			catch (Throwable x) {
				// configuration errors are ignored
			}
		}
	}
}
