/*
 * Brings a project's suites, virtual service models and staging documents up to the migration
 * level kept in the project preference "migrationLevel", rewriting their XML files in place. The
 * entry point reads that level and runs the per-kind steps in a fixed order: suites, models,
 * XML-to-VSI conversion, then reporting. The new level is stored only when every step reports
 * success, so a project with failures is migrated again next time. Each step parses a file, edits
 * the DOM and writes it back through a temporary file. Problems are gathered as text lines in one
 * shared issues list, which is shown in a dialog under the GUI or logged otherwise.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles migration from 5.0 to 5.1.
 */
final class ProjectMigrator
{
	/**
	 * Fetched once when the class loads; the image-name lookups, exports and XML-to-VSI conversion
	 * all go through this helper.
	 */
	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
	private static                 Log       log        = LogFactory.getLog(ProjectMigrator.class.getName());
	@NonNls private static final   String    MIGRATION_PREF_NAME = "migrationLevel";
	/**
	 * Levels are compared as floats, so any stored level below 5.1f, including the 0 used when
	 * none is stored, triggers the 5.1 steps.
	 */
	private static final           float     LEVEL_5_1  = 5.1f;
	private static final           float     CURRENT_LEVEL = LEVEL_5_1;

	private static final           String    VSE_LOOKUP_STEP_TYPE = "com.obvelor.lisa.vse.stateful.ConversationalStep";
	private static final           String    NODE_TAG = "Node";
	@NonNls private static final   String    NAME_ATTR = "name";
	@NonNls private static final   String    TYPE_ATTR = "type";
	private static final           String    TRAFFIC_TAG = "traffic";
	private static final           String    VSI_SOURCE_TAG = "vsiSource";

	// For saving XML files.

	/// The separators to be placed after specific elements and attributes.
	@NonNls private static final   String    NODE_SEP1 = ":\n         ";
	@NonNls private static final   String    NODE_SEP2 = ": \n         ";

	/// The tabular formats to be placed after specific node types.
	@NonNls private static final String ATTR_FMT_SPEC =
		"VSModel/Node:name,log:\n         ,type: \n         ,version: \n         ,think: \n         "+
		              ",useFilters: \n         ,quiet: \n         ,next: |"+
		"VSModel/meta/create:version,buildNumber,author,date,host:  |"+
		"VSModel/meta/lastEdited:version,buildNumber,author,date,host:  |"+
		"Suite/meta/create:version,buildNumber,author,date,host:  |"+
		"Suite/meta/lastEdited:version,buildNumber,author,date,host:  |"+
		"Suite/Run:name,think,pathfinder: |"+
		"Suite/Run/EventConsumer:type,filter: |"+
		"Suite/Run/Metrics; :|"+
		"Suite/Run/meta/create:version,buildNumber,author,date,host:  |"+
		"Suite/Run/meta/lastEdited:version,buildNumber,author,date,host: ";

	/**
	 * Parsed once from ATTR_FMT_SPEC and handed, together with COMPRESSED_NODES, to the XML writer
	 * in writeUpdatedFile, so every rewritten file uses the same element and attribute layout.
	 */
	private static final Map<String,Map<String,String>> ATTR_FMT_INFO = XMLUtils.parseAttrInfo(ATTR_FMT_SPEC);

	@NonNls private static final List<String> COMPRESSED_NODES = Arrays.asList(
		"VSModel/meta/create",
		"VSModel/meta/lastEdited",
		"Suite/meta/create",
		"Suite/meta/lastEdited",
		"Suite/Run/meta/create",
		"Suite/Run/meta/lastEdited"
	);

	/// The prefix for embedded files.
	private static final           String    FILES_PACKAGE = "com.obvelor.lisa.files.";

	/// The prefix for LISA installed defaults.
	@NonNls private static final   String    DEFAULTS_PREFIX = "{{LISA_HOME}}defaults";
	@NonNls private static final   String    DEFAULTS_PREFIX_2 = "{{LISA_HOME}}/defaults";

	/**
	 * A missing preference counts as level 0, so a project that was never migrated runs every
	 * step. In GUI mode the work runs inside a processing dialog, and any throwable escaping it is
	 * shown as an error message instead of propagating. Headless runs call the worker directly.
	 * Issues gathered by either path are reported afterwards; when the level is already current
	 * the list stays empty and nothing is shown.
	 */
	static final void migrate(final Project project)
	{
		final Float f = (Float) project.getProjectPref(MIGRATION_PREF_NAME);
		final float migrationLevel = f == null ? 0f : f.floatValue();

		final List<String> issues = new ArrayList<String>();
		if (migrationLevel < CURRENT_LEVEL) {
			if (LicenseHelper.isGUI()) {
				try {
					LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.12"), LisaFrame.getInstance(),
							ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.13"), new ProcessingCallback()
					{
						public void doCallback(final Object ignore)
						{
							migrate(project, migrationLevel, issues);
						}
					}, false);
				}
				catch (Throwable x) {
					LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.12"),
							ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.14"), x);
				}
			}
			else {
				migrate(project, migrationLevel, issues);
			}
		}

		if (issues.size() > 0) {
			if (LicenseHelper.isGUI()) {
				showIssues(project, issues);
			}
			else {
				log.warn("There are issues with migrating the project at: "+project.getProjectDir());
				for (String msg : issues) {
					log.warn("--> "+msg);
				}
			}
		}
	}

	private static final void migrate(final Project project, final float migrationLevel, final List<String> issues)
	{
		// The current project version is set to V1 before any step runs, so the ProjectManager
		// calls made by the steps below run with V1 selected.
		ProjectManager.setCurrentProjectVersion(ProjectVersion.V1);
		// tailor these as subsequent releases are added
		if (migrationLevel < LEVEL_5_1) {
			handle50to51Items(project, issues);
		}
	}

	private static final void handle50to51Items(final Project project, final List<String> issues)
	{
		// Steps are combined with &= rather than &&, so later steps still run after an earlier one
		// fails; only the combined result decides whether the new level is saved.
		boolean isOK = migrateSuitesFrom50to51(project, issues);
		isOK &= migrateVSIsFrom50to51(project, issues);
		isOK &= migrateXMLsToVSIs(project, issues);
		isOK &= migrateReportingFrom50to51(project, issues);
		if (isOK) {
			project.addProjectPref(MIGRATION_PREF_NAME, new Float(LEVEL_5_1));
		}
	}

	private static final boolean migrateSuitesFrom50to51(final Project project, final List<String> issues)
	{
		final String[] suites = ProjectManager.getAllSuites(project);
		boolean isOK = true;

		// The audit and staging directories and their default documents are set up before any
		// suite is scanned, because suite migration copies referenced files into those
		// directories.
		ProjectManager.createStagingDocsDir(project.getProjectDir());
		ProjectManager.addDefaultStagingDocToProject(project);

		ProjectManager.createAuditDocsDir(project.getProjectDir());
		ProjectManager.addDefaultAuditDocToProject(project);

		for (String s : suites) {
			isOK &= handle50to51SuiteMigration(project, s, issues);
		}
		return isOK;
	}

	private static final boolean handle50to51SuiteMigration(final Project project, final String file, final List<String> issues)
	{
		// Unreadable files and files whose root is not Suite return true, so they neither block
		// the level update nor get rewritten.
		final Document doc = readDocument(file);
		final Element resElem = doc == null ? null : doc.getDocumentElement();

		if (resElem == null || !"Suite".equals(resElem.getTagName())) {
			return true; //just a message rather than a problem, no rewrite necessary
		}

		//we need to rewrite the xml if any file was copied into the project or the paths were turned into property strs
		//element [0] is cleared if a file copy failed
		//element [1] is set when this document should be rewritten
		boolean[] status = new boolean[]{true, false};

		final File auditFileDir = new File(ProjectManager.getAuditDocsPath(project));
		final File stagingFileDir = new File(ProjectManager.getStagingDocsPath(project));

		// The suite-level defaults and the audit and run children of every SuiteEntry go through
		// the same routine with one shared status array. A failed copy anywhere fails the whole
		// suite, and any converted reference marks it for rewriting.
		final Element auditDocElem = XMLUtils.findChildElement(resElem, "DefAudit");
		final Element stagingDocElem = XMLUtils.findChildElement(resElem, "DefStaging");
		migrateDocElement(project, file, auditFileDir, auditDocElem, issues, status);
		migrateDocElement(project, file, stagingFileDir, stagingDocElem, issues, status);

		for (Element tmp : XMLUtils.getChildNodeList(resElem, "SuiteEntry")) {
			final Element auditDocElemTmp = XMLUtils.findChildElement(tmp, "audit");
			final Element stagingDocElemTmp = XMLUtils.findChildElement(tmp, "run");
			migrateDocElement(project, file, auditFileDir, auditDocElemTmp, issues, status);
			migrateDocElement(project, file, stagingFileDir, stagingDocElemTmp, issues, status);
		}

		// The file is written only when no copy failed and at least one reference changed; a
		// failed write turns the suite's result false.
		if ( status[0] && status[1] ) {
			status[0] = writeUpdatedFile( file, doc, issues );
		}

		return status[0];
	}

	/**
	 * Handles one document reference element. Embedded resource names and defaults-relative paths
	 * are copied into dir, and the element text becomes the copy's path as a property string
	 * relative to the project. Any other value, a missing element, or null text is left alone and
	 * does not touch status. A failed copy clears status[0] and leaves the text unchanged.
	 */
	private static final void migrateDocElement(final Project project, final String file, final File dir,
			final Element de, final List<String> issues, final boolean[] status)
	{
		final String pn = de == null ? null : XMLUtils.getChildText(de);
		if (pn != null) {
			File f = null;
			boolean ok = true;
			// Embedded resource names keep only the part after the package prefix as the file
			// name, for example "com.obvelor.lisa.files.a.xml" becomes "a.xml".
			if (pn.startsWith(FILES_PACKAGE)) {
				// copy the embedded file into the correct directory
				final String tmp = pn.substring(FILES_PACKAGE.length()); // get just the file name
				f = new File(dir, tmp);
				// An existing file of that name is reused without copying, so a repeated migration
				// still rewrites the reference but does not copy again.
				if (!f.isFile()) {
					ok = ProjectManager.copy(pn, f);
				}
			}
			else if(pn.startsWith(DEFAULTS_PREFIX) || pn.startsWith(DEFAULTS_PREFIX_2)) {
				// the defaults prefix may be written with or without a separator after LISA_HOME;
				// it is re-anchored to the installed defaults directory
				int skip = pn.startsWith(DEFAULTS_PREFIX)?DEFAULTS_PREFIX.length():DEFAULTS_PREFIX_2.length();
				// The increment also drops the separator after the prefix: for
				// "{{LISA_HOME}}/defaults/audit/a.xml" the 22-character prefix plus one leaves
				// relPath "audit/a.xml". That file is copied from the installed defaults directory
				// to dir/audit/a.xml.
				skip++;
				String prefix = Environment.getLisaHomeFile("defaults");
				String relPath = pn.substring(skip);
				File sourceDefault = new File(prefix, relPath);
				f = new File(dir, relPath);
				if (!f.isFile()) {
					ok = ProjectManager.copy(sourceDefault, f);
				}
			}
			if (ok) {
				// f stays null when the value matched neither prefix; ok is then true but nothing
				// is rewritten and status is unchanged.
				if (f != null) { // set the copied file
					final String orig = f.getAbsolutePath();
					final String pth = project.getAbsoluteProjectPath();
					XMLUtils.setChildText(de,ProjectManager.convertPathToPropertyString(orig, pth));
					status[1] = true;
				}
			}
			else {
				status[0] = false;
			}
		}
	}

	private static final boolean migrateXMLsToVSIs(final Project project, final List<String> issues)
	{
		return VSE_HELPER.migrateXMLsToVSIs(project, issues);
	}

	/**
	 * The name-to-path map of existing images is built first, so a model step can link to an image
	 * file without exporting it again. Exports made during the loop add to the same map, so later
	 * models reuse them.
	 */
	private static final boolean migrateVSIsFrom50to51(final Project project, final List<String> issues)
	{
		final String[] modelList = ProjectManager.getAllVSModels(project);
		final Map<String,String> imageMap = buildVSIMap(project);
		boolean isOK = true;

		// The images directory must exist before the loop, because exportVSI writes its files
		// there.
		ProjectManager.createVSImagesDir(project.getProjectDir());

		for (String s : modelList) {
			isOK &= handle50to51VSMMigration(project, s, imageMap, issues);
		}
		return isOK;
	}

	// Map: Key == service image name, Value == project relative path (w/property) to the .vsi file.
	private static final Map<String,String> buildVSIMap(final Project project)
	{
		final String[] imageList = ProjectManager.getAllVSImages(project);
		final String projectPath = project.getAbsoluteProjectPath();
		final Map<String,String> imageMap = new HashMap<String,String>();

		for (String vsiFile : imageList) {
			final String imageName = VSE_HELPER.getServiceImageName(vsiFile);
			if (imageName != null) {
				final String relPath = ProjectManager.convertPathToPropertyString(vsiFile, projectPath);
				imageMap.put(imageName, relPath);
			}
		}
		return imageMap;
	}

	private static final boolean handle50to51VSMMigration(final Project project, final String file,
			final Map<String,String> imageMap, final List<String> issues)
	{
		final Document doc = readDocument(file);
		final Element resElem = doc == null ? null : doc.getDocumentElement();

		if (resElem == null || !"VSModel".equals(resElem.getTagName())) {
			return true; //just a message rather than a problem, no rewrite necessary
		}

		boolean isOK = true;
		boolean doUpdate = false;
		// Only Node children of type VSE_LOOKUP_STEP_TYPE whose traffic element has text are
		// touched; all others are skipped without affecting the result.
		for (Element el  : XMLUtils.getChildNodeList(resElem, NODE_TAG)) {
			final String nodeType = el.getAttribute(TYPE_ATTR);
			if (VSE_LOOKUP_STEP_TYPE.equals(nodeType)) {
				final String stepName = el.getAttribute(NAME_ATTR);
				final Element trafElem = XMLUtils.findChildElement(el, TRAFFIC_TAG);
				final String siName = trafElem == null ? null : XMLUtils.getChildText(trafElem);
				if (siName != null) {
					String relImagePath = imageMap.get(siName);
					boolean goodToGo = true;

					// When an image is not yet in the map, an export is tried; on success the
					// export adds the map entry, which is read back here. On failure, three lines
					// go into issues: the file name, a message naming the step and the image, and
					// the indented error text.
					if (relImagePath == null) {
						String msg = exportVSI(project, siName, imageMap);
						if (msg == null) {
							relImagePath = imageMap.get(siName);
						}
						else {
							issues.add(file);
							issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.17", stepName, siName));
							issues.add("\t\t"+msg+"");
							goodToGo = false;
						}
					}
					// exportVSI also returns null after an IllegalArgumentException without adding
					// a map entry, so that case ends here as a separate issue naming the step and
					// the image.
					if (goodToGo && relImagePath == null) {
						issues.add(file);
						issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.19", stepName, siName));
						goodToGo = false;
					}

					if (goodToGo) {
						doUpdate = true;
						// The traffic element is swapped for a vsiSource element holding the
						// image's relative path.
						convertToVSISource(trafElem, relImagePath);
					}
					else {
						isOK = false;
					}
				}
			}
		}

		// A single failed step leaves the file unwritten even if other steps were converted,
		// because the changes exist only in the in-memory document.
		if (isOK && doUpdate) {
			isOK = writeUpdatedFile(file, doc, issues);
		}

		return isOK;
	}

	/**
	 * Any parse error or other throwable yields null, which every caller treats as a file that
	 * needs no migration.
	 */
	private static final Document readDocument(final String file)
	{
		try {
			return XMLUtils.openXMLDoc(file, false);
		}
		catch (Throwable x) {
			return null;
		}
	}

	/**
	 * The target name is the image name with bad file characters stripped and spaces turned into
	 * underscores, plus ".vsi", in the project's images directory. Returns null on success or on
	 * IllegalArgumentException, and the throwable's text for any other failure.
	 */
	private static final String exportVSI(final Project project, final String siName, final Map<String,String> imageMap)
	{
		// Construct the name of the export file.
		final String strippedName = StreamHelp.stripBadFileChars(siName).replace(' ', '_');
		final String imagePath = ProjectManager.getVSImagesPath(project);
		final String outputFile = imagePath+File.separator+strippedName+".vsi";

		try {
			// Export to .vsi file, overwriting an existing file if it exists.
			VSE_HELPER.exportServiceImage(siName, outputFile, true);
		}
		catch (IllegalArgumentException iax) {
			// Not reported as an error.
			return null;
		}
		catch (Throwable x) {
			log.error("An error occurred exporting the \""+siName+"\" service image.", x);
			return x.toString();
		}

		// Add the export file to the VSE mapping.
		final String relPath = ProjectManager.convertPathToPropertyString(outputFile, project.getAbsoluteProjectPath());
		imageMap.put(siName, relPath);

		return null;
	}

	/**
	 * The new vsiSource element takes the old element's place among its siblings; the old
	 * element's attributes and children are dropped.
	 */
	private static final void convertToVSISource(final Element trafElem, final String newValue)
	{
		final Document doc = trafElem.getOwnerDocument();
		final Node parent = trafElem.getParentNode();
		final Element newElem = doc.createElement(VSI_SOURCE_TAG);
		newElem.appendChild(doc.createTextNode(newValue));
		parent.replaceChild(newElem, trafElem);
	}

	/**
	 * The document goes to a temp file created in the original's directory. Only after a complete
	 * write is the original deleted and the temp renamed over it, so a failed write leaves the
	 * original untouched. Returns true only when both the delete and the rename succeed; each
	 * failure path adds one message to issues.
	 */
	private static final boolean writeUpdatedFile(final String file, final Document doc,
			final List<String> issues)
	{
		// save to a temporary file then replace original
		final File origFile = new File(file);
		File nxtFile = null;

		// Read-only files are reported and skipped before any temp file is made.
		if ( !origFile.canWrite() ) {
			issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.20", file));
			return false;
		}

		try {
			nxtFile = File.createTempFile("lisa-",".tmp", origFile.getParentFile());
			XMLUtils.writeXmlDocument(nxtFile, doc, COMPRESSED_NODES, ATTR_FMT_INFO);
		}
		catch (Throwable x) {
			issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.23", file));
			// A partly written temp file that cannot be deleted now is scheduled for deletion when
			// the JVM exits.
			if (nxtFile != null && nxtFile.isFile() && !nxtFile.delete()) {
				nxtFile.deleteOnExit();
				log.error("Unable to delete temporary file "+nxtFile);
			}
			return false;
		}

		if (origFile.delete() && nxtFile.renameTo(origFile)) {
			return true;
		}

		issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.24", file));
		return false;
	}

	/**
	 * Shows every issue line, joined with newlines, in a read-only text area inside a warning
	 * dialog. If the user ticks the checkbox, the whole migration runs again through
	 * migrate(project). That call re-reads the stored level, so it repeats the work only when this
	 * run did not save the new level.
	 */
	private static final void showIssues(final Project project, final List<String> issues)
	{
		final JPanel dp = new JPanel(new BorderLayout(4,4));
		final JTextArea ta = new JTextArea(8, 60);
		final JCheckBox cb = new JCheckBox(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.25"), false);
		dp.add(new JLabel(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.26")), BorderLayout.NORTH);
		dp.add(new JScrollPane(ta), BorderLayout.CENTER);
		dp.add(cb, BorderLayout.SOUTH);

		for (String msg : issues) {
			if (ta.getText().length() > 0) {
				ta.append("\n");
			}
			ta.append(msg);
		}

		// Moving the caret to 0 makes the dialog open scrolled to the first issue rather than the
		// last appended line.
		ta.setCaretPosition(0);
		ta.setTabSize(4);
		ta.setEditable(false);

		JOptionPane.showMessageDialog(LisaFrame.getInstance(), dp,
				ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.27"), JOptionPane.WARNING_MESSAGE);

		if (cb.isSelected()) {
			migrate(project);
		}
	}

	/**
	 * Every staging document is processed, and the results are combined with &= so one failure
	 * does not stop the rest.
	 */
	private static boolean migrateReportingFrom50to51(final Project project, final List<String> issues) {
		final String[] fnames = ProjectManager.getAllStagingDocs(project);
		boolean isOK = true;

		for (String fname : fnames) {
			isOK &= handle50to51ReportingMMigration(project, fname, issues);
		}
		return isOK;
	}

	private static boolean handle50to51ReportingMMigration(final Project project, final String file, final List<String> issues) {
		final Document doc = readDocument(file);
		final Element resElem = doc == null ? null : doc.getDocumentElement();

		// The root tag is compared against a resource string rather than a literal; unreadable or
		// non-matching files are skipped as successes.
		if (resElem == null || !ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.0").equals(resElem.getTagName())) {
			return true; //just a message rather than a problem, no rewrite necessary
		}

		boolean doUpdate = false;
		//create a list for removal
		List<Element> removalElems = new ArrayList<Element>();
		//get all the consumer elements
		for (Element tmp : XMLUtils.getChildNodeList(resElem, "EventConsumer")) {
			final String cType = tmp.getAttribute("type");
			// Each EventConsumer of a listed generator type adds four issue lines (the file name,
			// a message naming the type, and two further messages) and is marked for removal.
			if ("com.obvelor.lisa.coordinator.ReportGeneratorEvents2File".equals(cType) || "com.obvelor.lisa.perfmgr.ReportGeneratorMetricData".equals(cType)
					|| "com.obvelor.lisa.coordinator.ReportGeneratorEvents2Screen".equals(cType) || "com.obvelor.lisa.perfmgr.ReportGeneratorPerfReport".equals(cType)
					|| "com.obvelor.lisa.report.JasperFullReportGenerator".equals(cType) || "com.obvelor.lisa.perfmgr.ReportGeneratorFunctionalReport".equals(cType)
					|| "com.obvelor.lisa.coordinator.ReportGeneratorPerfInfo2DB".equals(cType) || "com.obvelor.lisa.coordinator.ReportGeneratorEvents2DB".equals(cType)){
				issues.add(file);
				issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.28", cType));
				issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.29"));
				issues.add(ModuleCore.resources.get("autogen.repo.ProjectMigrator.str.30"));
				removalElems.add(tmp);
				doUpdate = true;
			}
		}
		//remove all elements marked for removal
		for (Node rem : removalElems) {
			// Removal waits until the scan ends, so the list being walked is not changed while it
			// is read.
			rem.getParentNode().removeChild(rem);
		}
		//file has to be written back, so return code either true, or from write operation
		return !doUpdate?true:writeUpdatedFile( file, doc, issues);
	}
}
