/*
 * Adds three icon buttons that act on the service named in the selected row of a given table: shut
 * it down, reset it, or show its status. A click reads the name from the configured column. The
 * static helpers then look the service up through the test registry by the panel's type code,
 * check that the current user may perform that action on that kind of service, and only then call
 * the service. Stop and reset ask the user to confirm first, and errors are shown in dialogs. The
 * helpers take any parent component, so other screens can call them without a panel.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaSecurityManager;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.AccessException;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceControlPanel extends LisaGradientPanel implements ActionListener {
   /**
    * Used by getServiceFromName to log a missing test registry or an unmatched type code.
    */
   protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.ServiceControlPanel");
   /**
    * Resolved once when the class loads and used as the title of every dialog these methods show.
    */
   private static final String title = ModuleLegacy.resources.get("scm.title");
   /**
    * Type codes passed as the type argument and matched by the switch in getServiceFromName.
    * UNKNOWN_FULLNAMEGIVEN has no case there, so it reaches the default branch, which logs and
    * returns null.
    */
   public static final int SIMULATOR = 0;
   public static final int COORDINATORSERVER = 1;
   public static final int TESTREGISTRY = 2;
   public static final int VIRTUALENVIRONMENT = 3;
   public static final int UNKNOWN_FULLNAMEGIVEN = 4;
   private JButton stopButton;
   private JButton resetButton;
   private JButton viewButton;
   private JTable servicesTable;
   /**
    * Column index given to getValueAt to read the service name from the selected row.
    */
   private int nameColumn;
   /**
    * One of the type codes above, fixed at construction and passed unchanged to every helper call.
    */
   private int type = 0;

   /**
    * The selection is read from the table only when a button is clicked, so the same panel follows
    * whatever row is selected at that moment.
    */
   public ServiceControlPanel(JTable servicesTable, int nameColumn, int type) {
      this.servicesTable = servicesTable;
      this.nameColumn = nameColumn;
      this.type = type;
      this.setup();
   }

   /**
    * Each button gets this panel as its listener. actionPerformed tells them apart by comparing
    * the event source with these fields, so the fields must hold the same instances that are added
    * here.
    */
   private void setup() {
      this.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.stopButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("scm.shutdown.tt"), ModuleLegacy.resources.getIcon("icon.circle-slash"), this);
      this.add(this.stopButton);
      this.resetButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("scm.reset.tt"), ModuleLegacy.resources.getIcon("icon.red-stop"), this);
      this.add(this.resetButton);
      this.viewButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("scm.status.tt"), ModuleLegacy.resources.getIcon("icon.magnifier"), this);
      this.add(this.viewButton);
   }

   /**
    * Returns null when no row is selected (getSelectedRow gives -1) or when the name cell is null.
    * Otherwise it returns the cell's toString, so with row 2 selected, nameColumn 0 and cell
    * "sim1", the result is "sim1".
    */
   private String getSelectedService() {
      int r = this.servicesTable.getSelectedRow();
      if (r < 0) {
         return null;
      } else {
         return this.servicesTable.getValueAt(r, this.nameColumn) == null ? null : this.servicesTable.getValueAt(r, this.nameColumn).toString();
      }
   }

   /**
    * Without a usable selection only a prompt is shown. Otherwise the first button whose reference
    * matches the source is handled and the method returns.
    */
   public void actionPerformed(ActionEvent e) {
      String sname = this.getSelectedService();
      if (sname == null) {
         LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("scm.selectfirst.msg"));
      } else {
         if (e.getSource().equals(this.stopButton)) {
            stopService(this, sname, this.type);
            return;
         }

         if (e.getSource().equals(this.resetButton)) {
            resetService(this, sname, this.type);
            return;
         }

         if (e.getSource().equals(this.viewButton)) {
            showServiceStatus(this, sname, this.type);
         }
      }

   }

   /**
    * Returns null when no test registry is available or the type code is unmatched. For
    * TESTREGISTRY the name is ignored and the registry itself is returned.
    */
   private static ServiceManagerSupport getServiceFromName(String sname, int type) throws Exception, RemoteException, AccessException {
      TestRegistry tr = TestAdmin.getTestRegistry();
      if (tr == null) {
         cat.error(ModuleLegacy.resources.get("gui.svcctrlp.needtr"));
         return null;
      } else {
         // For example, type 1 with name "coord" resolves to tr.getCoordinatorServer("coord").
         switch (type) {
            case SIMULATOR:
               return tr.getSimulator(sname);
            case COORDINATORSERVER:
               return tr.getCoordinatorServer(sname);
            case TESTREGISTRY:
               return tr;
            case VIRTUALENVIRONMENT:
               return tr.getVirtualServiceEnvironment(sname);
            default:
               cat.error(ModuleLegacy.resources.get("gui.svcctrlp.unknowntype"));
               return null;
         }
      }
   }

   /**
    * Steps run in order: confirm, look up the service, check the stop permission for its runtime
    * type, then stop it.
    */
   public static void stopService(Component parent, String sname, int type) {
      try {
         if (!LisaGuiPanel.askYesNo(parent, title, ModuleLegacy.resources.get("scm.shutdown.ask.arg1", sname))) {
            // Declining also calls GuiMenuBar.enableDefaultTestReg(true) before returning;
            // resetService has no such step.
            GuiMenuBar.enableDefaultTestReg(true);
            return;
         }

         ServiceManagerSupport serviceManagerSupport = getServiceFromName(sname, type);
         User user = LisaSecurityManager.getCurrentUser();
         String msg = null;
         // Each branch pairs the service's runtime class with its stop activity.
         // canPerformActivity also receives an audit-log entry built from the user, the activity
         // and the service's name.
         if (serviceManagerSupport instanceof TestRegistry && !user.canPerformActivity(ITKOActivity.STOP_REGISTRY, AuditLog.getAuditLog(user, ITKOActivity.STOP_REGISTRY, ((TestRegistry)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.STOP_REGISTRY);
         } else if (serviceManagerSupport instanceof CoordinatorServer && !user.canPerformActivity(ITKOActivity.STOP_COORDINATOR, AuditLog.getAuditLog(user, ITKOActivity.STOP_COORDINATOR, ((CoordinatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.STOP_COORDINATOR);
         } else if (serviceManagerSupport instanceof SimulatorServer && !user.canPerformActivity(ITKOActivity.STOP_SIMULATOR, AuditLog.getAuditLog(user, ITKOActivity.STOP_SIMULATOR, ((SimulatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.STOP_SIMULATOR);
         } else if (serviceManagerSupport instanceof VirtualServiceEnvironment && !user.canPerformActivity(ITKOActivity.STOP_VSE_SERVER, AuditLog.getAuditLog(user, ITKOActivity.STOP_VSE_SERVER, ((VirtualServiceEnvironment)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.STOP_VSE_SERVER);
         }

         // A denied permission shows the access-denied text and returns before serviceStop is
         // reached.
         if (msg != null) {
            LisaGuiPanel.errorMsg(parent, title, msg);
            return;
         }

         serviceManagerSupport.serviceStop();
      } catch (Exception e) {
         // Failures in lookup, the permission check or the stop are all caught here. The dialog
         // text is the resource message, a space, then the exception message, and the exception is
         // passed along with it.
         String msg = ModuleLegacy.resources.get("scm.down.errorex") + " " + e.getMessage();
         LisaGuiPanel.errorMsg(parent, title, msg, e);
      }

   }

   /**
    * Same sequence as stopService, but it checks the reset activities and calls serviceReset.
    */
   public static void resetService(Component parent, String sname, int type) {
      try {
         if (!LisaGuiPanel.askYesNo(parent, title, ModuleLegacy.resources.get("scm.reset.ask.arg1", sname))) {
            return;
         }

         ServiceManagerSupport serviceManagerSupport = getServiceFromName(sname, type);
         User user = LisaSecurityManager.getCurrentUser();
         String msg = null;
         if (serviceManagerSupport instanceof TestRegistry && !user.canPerformActivity(ITKOActivity.RESET_REGISTRY, AuditLog.getAuditLog(user, ITKOActivity.RESET_REGISTRY, ((TestRegistry)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.RESET_REGISTRY);
         } else if (serviceManagerSupport instanceof CoordinatorServer && !user.canPerformActivity(ITKOActivity.RESET_COORDINATOR, AuditLog.getAuditLog(user, ITKOActivity.RESET_COORDINATOR, ((CoordinatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.RESET_COORDINATOR);
         } else if (serviceManagerSupport instanceof SimulatorServer && !user.canPerformActivity(ITKOActivity.RESET_SIMULATOR, AuditLog.getAuditLog(user, ITKOActivity.RESET_SIMULATOR, ((SimulatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.RESET_SIMULATOR);
         } else if (serviceManagerSupport instanceof VirtualServiceEnvironment && !user.canPerformActivity(ITKOActivity.RESET_VSE_SERVER, AuditLog.getAuditLog(user, ITKOActivity.RESET_VSE_SERVER, ((VirtualServiceEnvironment)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.RESET_VSE_SERVER);
         }

         if (msg != null) {
            LisaGuiPanel.errorMsg(parent, title, msg);
            return;
         }

         // Reached only after confirmation and when none of the permission checks denied the
         // action.
         serviceManagerSupport.serviceReset();
      } catch (Exception e) {
         String msg = ModuleLegacy.resources.get("scm.reset.errorex") + " " + e.getMessage();
         LisaGuiPanel.errorMsg(parent, title, msg, e);
      }

   }

   /**
    * No confirmation is asked. msg carries either the access-denied text, the service's status
    * text or the error text.
    */
   public static void showServiceStatus(Component parent, String sname, int type) {
      String msg = null;

      try {
         ServiceManagerSupport serviceManagerSupport = getServiceFromName(sname, type);
         User user = LisaSecurityManager.getCurrentUser();
         if (serviceManagerSupport instanceof TestRegistry && !user.canPerformActivity(ITKOActivity.MONITOR_REGISTRY, AuditLog.getAuditLog(user, ITKOActivity.MONITOR_REGISTRY, ((TestRegistry)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.MONITOR_REGISTRY);
         } else if (serviceManagerSupport instanceof CoordinatorServer && !user.canPerformActivity(ITKOActivity.MONITOR_COORDINATOR, AuditLog.getAuditLog(user, ITKOActivity.MONITOR_COORDINATOR, ((CoordinatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.MONITOR_COORDINATOR);
         } else if (serviceManagerSupport instanceof SimulatorServer && !user.canPerformActivity(ITKOActivity.MONITOR_SIMULATOR, AuditLog.getAuditLog(user, ITKOActivity.MONITOR_SIMULATOR, ((SimulatorServer)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.MONITOR_SIMULATOR);
         } else if (serviceManagerSupport instanceof VirtualServiceEnvironment && !user.canPerformActivity(ITKOActivity.MONITOR_VSE_SERVER, AuditLog.getAuditLog(user, ITKOActivity.MONITOR_VSE_SERVER, ((VirtualServiceEnvironment)serviceManagerSupport).getName(), null))) {
            msg = LisaSecurityManager.getAccessDeniedMessage(user, ITKOActivity.MONITOR_VSE_SERVER);
         }

         if (msg != null) {
            LisaGuiPanel.errorMsg(parent, title, msg);
            return;
         }

         // The status string returned by the service becomes the body of the information dialog
         // below.
         msg = serviceManagerSupport.serviceStatus();
      } catch (Exception e) {
         // Unlike stop and reset, an exception here is reported in an information dialog, with the
         // exception message filled into the resource's argument.
         msg = ModuleLegacy.resources.get("scm.status.errorex", e.getMessage());
      }

      // Reached after success or an exception. A denied permission has already returned after its
      // error dialog.
      LisaGuiPanel.infoMsg(parent, title, msg);
   }

}
