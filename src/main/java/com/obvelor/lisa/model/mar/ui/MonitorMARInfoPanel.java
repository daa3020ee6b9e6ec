/*
 * Edits the monitor settings of a test case or suite archive info: service name, notification
 * email, priority and a cron schedule, shown in three tabs beside a nested test case or suite
 * panel picked by the monitor type. The nested panel builds or fills the base MARInfo, and this
 * panel then sets the monitor type and stores its own values as the deployment parameters
 * "ServiceName", "NotifyEMail", "Priority" and "CRONInfo". display reads those same parameters
 * back, hasChanged compares them, and isEditorValid checks this panel's fields before the nested
 * panel's.
 */
package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.CronEditor;
import com.obvelor.util.swing.controls.CronInfo;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Used when creating or editing MonitorMARInfos
 */
public final class MonitorMARInfoPanel extends MARInfoPanel {
   /**
    * Both prefill keys are handed to PrefillCombo together with the LisaPrefs object; save passes
    * the entered text to saveThisEntry on each combo.
    */
   private static final String SERVICE_NAME_PREFILL_KEY = "lisa.mar.service.name";
   private static final String NOTIFY_EMAIL_PREFILL_KEY = "lisa.mar.notify.email";
   private ModelArchiveInfoType type;
   private PrefillCombo serviceName;
   private PrefillCombo notifyEMail;
   private JComboBox priority;
   private CronEditor cronEditor;
   /**
    * Test case or suite panel for the monitored asset; createMARInfo starts from its result, and
    * display, save, isEditorValid, hasChanged and getPrimaryAssetName all delegate to it.
    */
   private BaseMARInfoPanel nestedPanel;

   /**
    * @param project the project the MARInfo belongs to
    * @param type the monitor type, test or suite
    * @param assetFile the monitored test case or suite
    */
   public MonitorMARInfoPanel(Project project,
                              ModelArchiveInfoType type,
                              File assetFile) {
      super(project);
      this.type = type;

      // setup switches on this.type, so the type has to be assigned before this call.
      setup(assetFile);
   }

   private void setup(File assetFile) {
      JPanel monitorPanel = new JPanel(new ExpressionLayout());
      JTabbedPane tabs = new JTabbedPane();

      String[] serviceNames = null;

      String key = null;

      // Service names are looked up only when a test registry exists; if the lookup throws,
      // serviceNames stays null and the combo is built without preset names.
      if (TestAdmin.getTestRegistry() != null) {
         try {
            serviceNames = TestAdmin.getTestRegistry().getContinuousValidationService().getAllServiceNames();
         } catch (Throwable t) {
            // just use an empty PrefillCombo
         }
      }

      this.serviceName = new PrefillCombo(SERVICE_NAME_PREFILL_KEY,
                                          null,
                                          serviceNames,
                                          LisaPrefs.getLisaPrefsObj(),
                                          false,
                                          this);
      this.notifyEMail = new PrefillCombo(NOTIFY_EMAIL_PREFILL_KEY,
                                          null,
                                          null,
                                          LisaPrefs.getLisaPrefsObj(),
                                          false,
                                          this);
      // Choices come from a comma-separated resource; the stored Priority is the selected index
      // plus one, so the first entry is saved as "1".
      this.priority = new JComboBox(StrUtil.makeArrayFromCommas(ModuleLegacy.resources.get("mar.monitor.priorities")));
      this.cronEditor = new CronEditor();

      // Only TEST_MONITOR and SUITE_MONITOR are accepted: any other type throws InternalError, and
      // a null type makes the switch throw NullPointerException.
      switch (this.type) {
         case TEST_MONITOR:
            this.nestedPanel = new TestCaseMARInfoPanel(this.project,
                                                        assetFile);
            key = "mar.monitor.tc.info";
            break;
         case SUITE_MONITOR:
            this.nestedPanel = new SuiteMARInfoPanel(this.project,
                                                     assetFile);
            key = "mar.monitor.suite.info";
            break;
         default:
            throw new InternalError(ModuleCore.resources.get("autogen.model.mar.ui.MonitorMARInfoPanel.str.2"));
      }

      // Index 2 is the default, which createMARInfo stores as Priority "3"; the resource list
      // needs at least three entries for this call.
      this.priority.setSelectedIndex(2);

      LisaLabel snLabel = new LisaLabel(ModuleLegacy.resources.get("mar.monitor.service.name"));
      LisaLabel neLabel = new LisaLabel(ModuleLegacy.resources.get("mar.monitor.notify.email"));
      LisaLabel pLabel = new LisaLabel(ModuleLegacy.resources.get("mar.monitor.priority"));

      // Each label takes the widest label width, each field starts 4 pixels to its label's right
      // and stretches to the panel's right edge, and rows sit 4 pixels apart.
      monitorPanel.add(snLabel, "name = 'snLabel'; w = max(w, neLabel.w, pLabel.w); h = max(h, sn.h)");
      monitorPanel.add(this.serviceName.getComponent(), "name = 'sn'; x = snLabel.rx + 4; h = snLabel.h; place: rx = parent.rx");
      monitorPanel.add(neLabel, "name = 'neLabel'; y = snLabel.by + 4; w = snLabel.w; h = max(h, ne.h)");
      monitorPanel.add(this.notifyEMail.getComponent(), "name = 'ne'; x = neLabel.rx + 4; y = neLabel.y; h = neLabel.h; place: rx = parent.rx");
      monitorPanel.add(pLabel, "name = 'pLabel'; y = neLabel.by + 4; w = snLabel.w; h = max(h, p.h)");
      monitorPanel.add(this.priority, "name = 'p'; x = pLabel.rx + 4; y = pLabel.y; h = pLabel.h");

      tabs.add(ModuleLegacy.resources.get("mar.monitor.info"), monitorPanel);
      tabs.add(ModuleLegacy.resources.get("mar.monitor.schedule"), this.cronEditor);
      tabs.add(ModuleLegacy.resources.get(key), this.nestedPanel);

      // The tabs stretch to the right and bottom edges of this panel.
      add(tabs, "name = 'tabs'; place: rx = parent.rx; by = parent.by");
   }

   /**
    * {@inheritDoc}
    * @see MARInfoPanel#display(com.obvelor.lisa.model.mar.ModelArchiveInfo)
    */
   public void display(ModelArchiveInfo marInfo) {
      // Reverses createMARInfo: a stored Priority of "3" selects index 2, and a value that is not
      // an integer makes parseInt throw NumberFormatException.
      String priorityStr = marInfo.getDeploymentParameter("Priority");
      String cronInfo = marInfo.getDeploymentParameter("CRONInfo");

      this.serviceName.setText(marInfo.getDeploymentParameter("ServiceName"));
      this.notifyEMail.setText(marInfo.getDeploymentParameter("NotifyEMail"));

      if (!StrUtil.isEmpty(priorityStr)) {
         this.priority.setSelectedIndex(Integer.parseInt(priorityStr) - 1);
      }

      // An empty or missing CRONInfo resets the editor to a new CronInfo, so no schedule from an
      // earlier display is carried over.
      this.cronEditor.setCronInfo(StrUtil.isEmpty(cronInfo)
                                  ? new CronInfo()
                                  : new CronInfo(cronInfo));

      this.nestedPanel.display(marInfo);
   }

   /**
    * {@inheritDoc}
    * @see MARInfoPanel#getMARInfoType()
    */
   protected final ModelArchiveInfoType getMARInfoType() {
      return this.type;
   }

   /**
    * {@inheritDoc}
    * @see MARInfoPanel#isEditorValid()
    */
   public String isEditorValid() {
      // Checks run in order (service name, then cron schedule, then the nested panel); the first
      // message found is returned, and null means every check passed.
      if (StrUtil.isEmpty(this.serviceName.getText())) {
         return ModuleLegacy.resources.get("mar.monitor.missing.service.name");
      }
      String message = this.cronEditor.isCronInfoValid();

      return message != null ? message : this.nestedPanel.isEditorValid();
   }

   /**
    * {@inheritDoc}
    * @see MARInfoPanel#getPrimaryAssetName()
    */
   protected String getPrimaryAssetName() {
      return this.nestedPanel.getPrimaryAssetName();
   }

   /**
    * {@inheritDoc}
    */
   public final ModelArchiveInfo createMARInfo() {
      // The nested panel supplies the asset and configuration; setType below then replaces its
      // test or suite type with this panel's monitor type.
      ModelArchiveInfo marInfo = this.nestedPanel.createMARInfo();

      String name = this.serviceName.getText().trim();
      String email = this.notifyEMail.getText().trim();
      int priority = this.priority.getSelectedIndex() + 1;
      String cronInfo = this.cronEditor.getCronInfo().toRecord();

      marInfo.setType(this.type);
      marInfo.setDeploymentParameter("ServiceName",
                                     name);
      marInfo.setDeploymentParameter("NotifyEMail",
                                     email);
      // The index plus one is zero only when nothing is selected (index -1), and in that case
      // Priority is not written.
      if (priority > 0) {
         marInfo.setDeploymentParameter("Priority",
                                        Integer.toString(priority));
      }
      marInfo.setDeploymentParameter("CRONInfo",
                                     cronInfo);

      return marInfo;
   }

   /**
    * {@inheritDoc}
    * @param oldMar
    * @see MARInfoPanel#hasChanged(com.obvelor.lisa.model.mar.ModelArchiveInfo)
    */
   final boolean hasChanged(ModelArchiveInfo oldMar) {
      String cronInfo = this.cronEditor.getCronInfo().toRecord();

      // Compares trimmed values through the base hasChanged, where empty and missing count as
      // equal; evaluation stops at the first difference, so the nested panel is asked only if all
      // four parameters match.
      return hasChanged(oldMar,
                        "ServiceName",
                        this.serviceName.getText().trim()) ||
             hasChanged(oldMar,
                        "NotifyEMail",
                        this.notifyEMail.getText().trim()) ||
             hasChanged(oldMar,
                        "Priority",
                        Integer.toString(this.priority.getSelectedIndex() + 1)) ||
             hasChanged(oldMar,
                        "CRONInfo",
                        cronInfo) ||
             this.nestedPanel.hasChanged(oldMar);
   }

   /**
    * {@inheritDoc}
    * @see MARInfoPanel#save(com.obvelor.lisa.model.mar.ModelArchiveInfo)
    */
   public void save(ModelArchiveInfo marInfo) {
      String name = this.serviceName.getText().trim();
      String email = this.notifyEMail.getText().trim();
      int priority = this.priority.getSelectedIndex() + 1;
      String cronInfo = this.cronEditor.getCronInfo().toRecord();

      // The nested panel saves first; setType and the parameters come after it, so the monitor
      // type and these values are what remain on marInfo.
      this.nestedPanel.save(marInfo);

      this.serviceName.saveThisEntry(name);
      this.notifyEMail.saveThisEntry(email);

      marInfo.setType(getMARInfoType());

      marInfo.setDeploymentParameter("ServiceName",
                                     name);
      marInfo.setDeploymentParameter("NotifyEMail",
                                     email);
      if (priority > 0) {
         marInfo.setDeploymentParameter("Priority",
                                        Integer.toString(priority));
      }
      marInfo.setDeploymentParameter("CRONInfo",
                                     cronInfo);
   }
}
