/*
 * Imports a zip archive with the .pfi extension into a project directory and registers the test
 * and VSM files it contains. An importer is built from a project and an existing file, or from raw
 * bytes written to a temp file that doImport deletes afterwards. importFiles walks the entries,
 * rejects paths that resolve outside the project, creates directories, renames clashing .ste
 * files, merges .config entries into the project's default configuration and copies everything
 * else. The collected test and VSM paths are projectized after the zip is closed.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PathfinderFileImporter {

    private static Log LOGGER = LogFactory.getLog(PathfinderFileImporter.class);

    @NonNls
	public static final String PATHFINDER_IMPORT_EXTENSION = ".pfi";

    private Project project;
    private File sourceFile;
    private boolean deleteWhenDone;

    public PathfinderFileImporter(Project project, File sourceFile) {
    	this.project = project;
    	this.sourceFile = sourceFile;
    	deleteWhenDone = false;
    }

	/**
	 * Writes bytes to a temp file; doImport deletes it when done, and deleteOnExit covers the case
	 * where doImport never runs.
	 */
	public PathfinderFileImporter(File projectDir, byte[] bytes) throws IOException {
    	project = Project.loadProject(projectDir);
    	sourceFile = File.createTempFile("ltmp-", PATHFINDER_IMPORT_EXTENSION);
    	deleteWhenDone = true;
    	sourceFile.deleteOnExit();
    	try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(sourceFile))) {
			out.write(bytes);
		}
	}

	/**
	 * Returns true when all entries were imported, and false on any exception, which is logged;
	 * files copied before the failure stay in place.
	 */
	public boolean doImport() {
        boolean imported = true;

        try {
            importFiles();
            return imported;
        } catch (Exception e) {
            LOGGER.error(e, e);
            return imported = false;
        } finally {
            if(deleteWhenDone) {
                StreamHelp.delete(new File[]{ sourceFile });
            }
		}
	}

	private void importFiles() throws IOException, TestDefException {
		List<String> tcNames = new ArrayList<>();
		List<String> vsmNames = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(sourceFile)) {
			File projectRoot = toProjectFile("");
			Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry zipEntry = enumeration.nextElement();
				String zipName = zipEntry.getName();
				File location = toProjectFile(zipName);
				// entries must not escape the project directory
				if (!location.equals(projectRoot)
						&& !location.getPath().startsWith(projectRoot.getPath() + File.separator)) {
					throw new IOException("Archive entry outside of project: " + zipName);
				}
				File dir = zipEntry.isDirectory() ? location : location.getParentFile();
				if (!dir.exists() && !dir.mkdirs()) {
					throw new IOException(ModuleCore.resources.get("autogen.gui.BaselineSuiteImporter.str.1", new Object[] { dir }));
				}
				if (zipEntry.isDirectory()) {
					continue;
				}
				String name = location.getName().toLowerCase();
				// Only .ste files are renamed on a clash; other file types overwrite existing
				// files.
				if (name.endsWith(".ste")) {
					location = ensureUnique(location);
					name = location.getName().toLowerCase();
				}
				if (name.endsWith(".config")) {
					importConfiguration(zipFile.getInputStream(zipEntry), location);
					continue;
				}
				StreamHelp.copy(zipFile.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream(location)));
				if (ProjectManager.isValidProjectTestFile(location, project)) {
					tcNames.add(location.getAbsolutePath());
					continue;
				}
				if (ProjectManager.isValidProjectVSMFile(location, project)) {
					vsmNames.add(location.getAbsolutePath());
				}
			}
		}
		if (tcNames.size() > 0) {
			NewProjectPanel.projectizeTheseFiles(project, tcNames.toArray(new String[tcNames.size()]), true);
		}
		if (vsmNames.size() > 0) {
			NewProjectPanel.projectizeTheseFiles(project, vsmNames.toArray(new String[vsmNames.size()]), false);
		}
	}

	private File toProjectFile(String fileName) {
		// Zip entry names use '/', so they are converted to the platform separator; canonicalising
		// resolves .. so the escape check compares real paths.
		if (File.separatorChar != '/') {
			fileName = fileName.replace('/', File.separatorChar);
		}
		File file = new File(project.getProjectDir(), fileName);
		try {
			file = file.getCanonicalFile();
		} catch (IOException ioe) {
			file = file.getAbsoluteFile();
		}
		return file;
	}

    private File ensureUnique(File file) {
        if (file.exists()) {
            File dir = file.getParentFile();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
			// Only .ste names reach here, so a dot is present. If foo.ste exists, foo-2.ste is
			// tried, then foo-3.ste, until a free name is found.
			String extension = name.substring(dot);
            name = name.substring(0, dot) + "-";
            int suffix;
            for (suffix = 2; (file = new File(dir, name + suffix + extension)).exists(); suffix++);
        }
        return file;
    }

    private void importConfiguration(InputStream in, File location) throws IOException, TestDefException {

        // Keys missing from the default config are added to it and keys with equal values are
        // dropped. Only keys whose values differ remain; they are written to location and
        // activated as a config when LisaFrame is loaded.
        ParameterList defaultProps = project.getDefaultConfig().getProps(null);
        ParameterList sourceProps = new ParameterList();
        boolean modifiedConfiguration = false;

        sourceProps.readPropertyStream(in);
        for (String key : sourceProps.getKeyArray()) {
            // Cloned so the default config gets its own Parameter, not the one held by
            // sourceProps.
            Parameter source = (Parameter) sourceProps.getParameter(key).clone();
            Parameter existing = defaultProps.getParameter(key);

            if (existing == null) {
                defaultProps.addParameter(source);
                modifiedConfiguration = true;
                sourceProps.removeParameter(key);
            } else if (existing.getValue().equals(source.getValue())) {
                sourceProps.removeParameter(key);
            }
        }

        if (modifiedConfiguration) {
            project.getDefaultConfig().saveExternalConfig();
        }

        if (sourceProps.size() > 0) {
            PrintWriter out = new PrintWriter(location);
            sourceProps.writePropertyFile(out);
            out.close();

            if (LisaFrame.isLoaded()) {
                ProjectManager.activateConfig(project, location.getAbsolutePath());
            }
        }
    }

}
