package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.StageTestSupport;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A dialog to create a MARInfo file or {@link ModelArchive}
 */
public final class CreateMARInfoDialog extends JDialog implements ActionListener {
   /**
    * Fallback title, used only when the caller passes a null title; an empty title is kept as
    * given.
    */
   private static String TITLE = ModuleLegacy.resources.get("mar.create.info.title");
   private static final Log log = LogFactory.getLog(CreateMARInfoDialog.class);
   private Project project;
   private String targetFile;
   private JTextField name;
   private MARInfoPanel mariPanel;
   private JButton doIt;
   private JButton saveAsMAR;
   private JButton cancel;
   private File mariFile;
   private String vseName;

   /**
    * shortcut for {@link #createMARInfoFile(String, Project, File,
    *      String, boolean)} with <B>secondaryFlag</B> set to false
    * @param title represents the title of the dialog
    * @param project the project the file belongs to
    * @param primaryAsset the file
    * @param targetFile name of the file to write, or null to pick one from the MARInfo name
    * @return the written MARInfo file, or null if none was written
    * @see #createMARInfoFile(String, Project, File, String, boolean)
    */
   public static File createMARInfoFile(String title,
                                        Project project,
                                        File primaryAsset,
                                        @NonNls String targetFile) {
	   return createMARInfoFile(title, project, primaryAsset, targetFile, false);
   }

   /**
    * A static creator
    * @param title represents the title of the dialog
    * @param project the project the file belongs to
    * @param primaryAsset the file
    * @param targetFile name of the file to write, or null to pick one from the MARInfo name
    * @param secondaryFlag true to create a monitor MARInfo
    * @return the written MARInfo file, or null if none was written
    * @see #CreateMARInfoDialog(String, com.obvelor.lisa.test.Project,
    *      java.io.File, String, boolean)
    */
   public static File createMARInfoFile(String title,
                                        Project project,
                                        File primaryAsset,
                                        @NonNls String targetFile,
                                        boolean secondaryFlag) {
	   return createMARInfoFile(title, project, primaryAsset, targetFile, secondaryFlag, null);
   }

   /**
    * A static creator
    * @param title represents the title of the dialog
    * @param project the project the file belongs to
    * @param primaryAsset the file
    * @param targetFile name of the file to write, or null to pick one from the MARInfo name
    * @param secondaryFlag true to create a monitor MARInfo
    * @param vseName name of the virtual service environment
    * @return the written MARInfo file, or null if none was written
    * @see #CreateMARInfoDialog(String, com.obvelor.lisa.test.Project,
    *      java.io.File, String, boolean, String)
    */
   public static File createMARInfoFile(String title,
                                        Project project,
                                        File primaryAsset,
                                        @NonNls String targetFile,
                                        boolean secondaryFlag,
                                        String vseName) {
	   // The dialog is modal, so showDialogBox returns only after it is disposed, and mariFile is
	   // read once the user has finished.
	   CreateMARInfoDialog createMARInfoDialog = new CreateMARInfoDialog(title, project, primaryAsset, targetFile, secondaryFlag, vseName);
	   SwingMisc.showDialogBox(createMARInfoDialog);
	   // Stays null unless the doIt button wrote a MARInfo; Cancel, a declined overwrite and the
	   // Make MAR path all leave it null.
	   return createMARInfoDialog.mariFile;
   }

   private CreateMARInfoDialog(String title, Project project, File primaryAsset, String targetFile, boolean secondaryFlag) {
	   this(title, project, primaryAsset, targetFile, secondaryFlag, null);
   }

   /**
    * @param title represents the title of the dialog
    * @param project the project the file belongs to
    * @param primaryAsset the file
    * @param targetFile name of the file to write, or null to pick one from the MARInfo name
    * @param secondaryFlag true to create a monitor MARInfo
    * @param vseName name of the virtual service environment
    */
   private CreateMARInfoDialog(String title, Project project, File primaryAsset, String targetFile, boolean secondaryFlag, String vseName) {
      // A null title selects the default; the monitor title below replaces it only when the given
      // title is null or empty.
      super(LisaFrame.getInstance(), title == null ? TITLE : title, true);

      if (secondaryFlag && StrUtil.isEmpty(title)) {
    	  setTitle(ModuleLegacy.resources.get("mar.monitor.info.title"));
      }

      this.project = project;
      this.targetFile = targetFile;
      this.vseName = vseName;

      mariFile = null;

      // The extension picks the panel type: .tst test case, .ste suite, .vsm virtual service
      // model; any other name is rejected.
      String fileName = primaryAsset.getName();
      // Stays as plain OK when no targetFile is given, meaning the MARInfo is saved next to the
      // asset.
      String doItKey = "common.ok.b";	// default for Viewonly

      if (fileName.endsWith(".tst")) {
         this.mariPanel = secondaryFlag
            ? new MonitorMARInfoPanel(project, ModelArchiveInfoType.TEST_MONITOR, primaryAsset)
            : new TestCaseMARInfoPanel(project, primaryAsset);

         // Only a plain test case preloads an existing MARInfo; monitor panels and suites start
         // from defaults.
         if (!secondaryFlag) {
            ModelArchiveInfo previous = StageTestSupport.getMARInfo(primaryAsset);
            if (previous != null) mariPanel.display(previous);
         }

         // if we have a target then we're deploying, else we're saving to asset
         if (targetFile != null) {
            doItKey = secondaryFlag ? "mar.create.info.deploy" : "mar.create.info.stage";
         }
      } else if (fileName.endsWith(".ste")) {
         this.mariPanel = secondaryFlag
            ? new MonitorMARInfoPanel(project, ModelArchiveInfoType.SUITE_MONITOR, primaryAsset)
            : new SuiteMARInfoPanel(project, primaryAsset);

         // if we have a target then we're deploying, else we're saving to asset
         if (targetFile != null) {
            doItKey = secondaryFlag ? "mar.create.info.deploy" : "mar.create.info.stage";
         }
      } else if (fileName.endsWith(".vsm")) {
         // secondaryFlag is ignored for a virtual service model, so no monitor panel exists for
         // it.
         this.mariPanel = new VSModelMARInfoPanel(project, primaryAsset, vseName);

         // if we have a target then we're deploying, else we're saving to asset
         if (targetFile != null) {
            doItKey = "mar.create.info.deploy";
         }
      } else {
         throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ui.CreateMARInfoDialog.str.3", primaryAsset));
      }

      // The name defaults to the asset's file name without its extension, for example "login" for
      // "login.tst".
      this.name = new JTextField(ProjectManager.getFileNameNoExtension(primaryAsset), 16);
      this.doIt = new JButton(ModuleLegacy.resources.get(doItKey));
      this.saveAsMAR = new JButton(ModuleLegacy.resources.get("mar.create.info.make.mar"));
      this.cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b"));

      JComponent content = (JComponent) getContentPane();

      // Building a full MAR is offered only when deploying or staging to a target file.
      if (targetFile == null) saveAsMAR.setVisible(false);

      content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      content.setLayout(new ExpressionLayout("CreateMARInfoDialog"));
      content.add("nameLabel", new JLabel(ModuleLegacy.resources.get("mar.create.info.name"), JLabel.RIGHT));
      content.add("name", name);
      content.add("sep", new JSeparator(JSeparator.HORIZONTAL));
      content.add("mari", mariPanel);
      content.add("doIt", doIt);
      content.add("save", saveAsMAR);
      content.add("cancel", cancel);

      // Enter triggers doIt and Escape triggers cancel.
      ITKODialog.assignEnterEscButtons(content, doIt, cancel);

      doIt.addActionListener(this);
      saveAsMAR.addActionListener(this);
      cancel.addActionListener(this);
   }

   /**
    * A callback {@inheritDoc}
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    **/
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();

      // Both buttons validate first; the dialog closes only when the write reports success, so a
      // declined overwrite or a cancelled file browser keeps it open.
      if (source == doIt || source == saveAsMAR) {
         try {
            String message = isEditorValid();
            if (message == null) {
               if (source == doIt) {
                  if (writeMARInfo()) {
                     dispose();
                  }
               } else if (source == saveAsMAR) {
                  if (saveMAR()) {
                     dispose();
                  }
               }
            } else {
               LisaGuiPanel.errorMsg(this,
                                     getTitle(),
                                     message);
            }
         }  catch (Throwable t) {
            LisaGuiPanel.errorMsg(this,
                                  getTitle(),
                                  ModuleLegacy.resources.get("mar.create.info.create.error"),
                                  t);
         }
      } else if (source == cancel) {
         dispose();
      }
   }

   /**
    * Returns null when valid, otherwise the message to show; the name is checked before the
    * panel's own checks.
    */
   private String isEditorValid() {

      String name = this.name.getText().trim();
      if (StrUtil.isEmpty(name)) {
         return ModuleLegacy.resources.get("mar.create.info.missing.name");
      }

      return this.mariPanel.isEditorValid();
   }


   private boolean writeMARInfo() {
      ModelArchiveInfo marInfo = createMARInfo();
      // getPrimaryAsset is resolved relative to the project directory, and the MARInfo is written
      // into that asset's directory.
      File primaryAssetFile = new File(this.project.getProjectDir(),
                                       marInfo.getPrimaryAsset());
      String primaryAssetDirectory = primaryAssetFile.getParent();
      // With no target the file name comes from the MARInfo name, with bad characters stripped and
      // spaces turned into underscores, so "My Test" becomes "My_Test.mari".
      File file = targetFile == null
         ? getConfirmedWritableFile(StreamHelp.stripBadFileChars(marInfo.getName()).replace(' ', '_'),
                                    primaryAssetDirectory)
         :new File(new File(primaryAssetDirectory), targetFile);

      if (file == null) {
         return false;
      }

      marInfo.save(file);

      this.mariFile = file;

      return true;
   }

   /**
    * Returns null when the user declines to replace an existing file, which the caller treats as
    * "nothing written".
    */
   private File getConfirmedWritableFile(String name, String primaryAssetSubDirectory) {
      File dir = new File(primaryAssetSubDirectory);
      // Adds the .mari extension only when it is missing, so "a.mari" is not doubled.
      if (!name.endsWith(".mari")) {
         name += ".mari";
      }
      File file = new File(dir, name);

      // Asks for confirmation only for an existing regular file; a directory of that name is
      // returned without asking.
      if (file.isFile()) {
         return LisaGuiPanel.askYesNo(this,
                                      getTitle(),
                                      ModuleLegacy.resources.get("mar.create.info.replace.existing",
                                                             name))
            ? file
            : null;
      }

      return file;
   }


   private boolean saveMAR() {
      ModelArchiveInfo marInfo = createMARInfo();

      // Suggested MAR file name, built the same way as the .mari name: "My Test" becomes
      // "My_Test.mar".
      String name = StreamHelp.stripBadFileChars(marInfo.getName()).replace(' ', '_') + ".mar";
      // A file browser, opened as a save dialog
      String fileName = BrowseForStreamButton.doBrowserDialog(StreamHelp.TYPE_FILE,
                                                               false,
                                                               ModuleCore.resources.get("autogen.model.mar.ui.CreateMARInfoDialog.str.7"),
                                                               "",
                                                               ModelArchive.MAR_FILES,
                                                               LisaFrame.getInstance(),
                                                               name);

      // A null result means the user cancelled the browser, so nothing is written and the dialog
      // stays open.
      if (fileName == null) {
         return false;
      }

      ModelArchive mar = new ModelArchive(this.project,
                                          marInfo);

      mar.writeModelArchive(new File(fileName));

      return true;
   }

   private ModelArchiveInfo createMARInfo() {
      // The typed name overrides whatever name the panel set, trimmed to match the check in
      // isEditorValid.
      String name = this.name.getText().trim();
      ModelArchiveInfo marInfo = this.mariPanel.createMARInfo();
      marInfo.setName(name);
      return marInfo;
   }
}
