/*
 * Shows a table of test events from an EventTableModel, an XML viewer holding the long text of the
 * selected row, and refresh controls, all tied to one Coordinator. The panel registers with Pulse,
 * whose pulse() callback refreshes the model while the auto-refresh box is ticked and sizes the
 * columns once rows arrive. The interval button re-registers the panel with Pulse under a new
 * interval, and done() makes a last refresh and unregisters it. setNewCoordinator and
 * disconnectFromCoordinator pass coordinator changes on to the model.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventPanel extends JPanel implements PulseCallback {
    
    private static Log cat = LogFactory.getLog(EventPanel.class);
    private Coordinator c = null;
    private ITKOJTable eventTable = null;
    private EventTableModel tm = null;
    private JCheckBox autoRefresh = null;
    private JTextField autoRefreshInterval = null;
    private JLabel autoRefreshLabel = null;
    private NetBeansEditorPanel longEvent;
    private int lastIndex = -1;
    
    public EventPanel(Coordinator c, LisaGuiPanel owner) {
        this.c = c;
        // setup runs before Pulse registration because pulse() reads the controls it builds; 3
        // stays the Pulse interval until the user applies another.
        setup();
        Pulse.addSwingObject(this, 3);
    }
    
    public EventTableModel getEventModel() {
        return tm;
    }
    
    public void setNewCoordinator(Coordinator c) throws RemoteException {
        this.c = c;
        tm.setNewCoordinator(c);
    }
    
    /**
     * Ignores the call when a different coordinator is attached, so it cannot detach the current
     * one; with no coordinator attached the model is still told to disconnect.
     */
    public void disconnectFromCoordinator(Coordinator c) {
        if (this.c != null && !this.c.equals(c)) {
            return;
        }
        
        tm.disconnectFromCoordinator();
        this.c = null;
    }
    
    public boolean isAutoRefreshOn() {
        return autoRefresh.isSelected();
    }
    
    public void setAutoRefresh(boolean on) {
        autoRefresh.setSelected(on);
    }
    
    /**
     * Set after the first sizing so setupColumns runs at most once per panel.
     */
    private boolean onetimecolsetup = false;
    
    public void pulse() {
        // autoRefresh is created late in setup and stays null if setup failed before that point,
        // in which case each pulse does nothing.
        if (autoRefresh != null) {
            if (autoRefresh.isSelected()) {
                tm.refreshNowShowing();
            }
            // Sizing waits until the table holds at least two rows, so the width measurements have
            // data to work from.
            if (!onetimecolsetup && eventTable.getRowCount() > 1) {
                setupColumns();
                onetimecolsetup = true;
            }
            autoRefresh.getParent().repaint();
            autoRefreshInterval.getParent().repaint();
        }
    }
    
    private void setupColumns() {
        // Auto-resize is turned off first so the widths set below are kept rather than spread over
        // the table width. Each column is found by its model constant converted to its view
        // position, so sizing hits the right column after the user moves columns.
        eventTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        
        // --- data columns --- //
        
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_TIMESTAMP)),
                ITKOJTable.TableColumnWidthType.MAX);
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_EVENT)),
                ITKOJTable.TableColumnWidthType.MAX);
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_SIM)),
                ITKOJTable.TableColumnWidthType.MAX);
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_INSTANCE)),
                ITKOJTable.TableColumnWidthType.MAX);
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_SHORT)),
                ITKOJTable.TableColumnWidthType.AVE, 100);
        ITKOJTable.resizeColumnWidth(eventTable,
                eventTable.getColumnModel().getColumn(eventTable.convertColumnIndexToView(EventTableModel.EVENT_LONG)),
                ITKOJTable.TableColumnWidthType.AVE, 200);
        
    }
    
    private void setup() {
        try {
            setLayout(new BorderLayout());
            JPanel st = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("trp.testEvents.l"));
            add(st, BorderLayout.NORTH);
            
            // The table starts with the terse filter. getUnwrappedModel reaches past the
            // SortedTableModel wrapper added in createEventTable to the EventTableModel beneath; a
            // null result is only logged.
            eventTable = createEventTable(c, TestEvent.terseFilter);
            tm = (EventTableModel) ITKOJTable.getUnwrappedModel(eventTable.getModel());
            if (tm == null) {
                cat.error("Error creating the Event Table. Events will not be stored during the test run.");
            }
            longEvent = new NetBeansEditorPanel(EditorType.XML);
            longEvent.setEditable(false);
            JPanel longInfoPane = new JPanel(new BorderLayout());
            longInfoPane.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.editor.WalkThruPanel.str.4")), BorderLayout.NORTH);
            longInfoPane.add(longEvent, BorderLayout.CENTER);
            
            eventTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                
                public void valueChanged(ListSelectionEvent lse) {
                    int index = eventTable.getSelectedRow();
                    // Selection events can repeat for one row; skipping an unchanged index keeps
                    // the viewer text and caret from being reset.
                    if (index == lastIndex) {
                        return;
                    }
                    
                    lastIndex = index;
                    
                    String msg;
                    // -1 means no row is selected, so the viewer is cleared. JTable.getValueAt
                    // takes view indices, which is why the model column constant is converted
                    // while the row from getSelectedRow is used as is.
                    if (index == -1) {
                        msg = "";
                    } else {
                        msg = StrUtil.safeString(eventTable.getValueAt(index,
                                eventTable.convertColumnIndexToView(EventTableModel.EVENT_LONG)));
                    }
                    longEvent.setText(msg);
                    // Puts the caret at the start so a long entry is shown from its top.
                    longEvent.setCaretPosition(0);
                }
            });
            
            JScrollPane js = new JScrollPane(eventTable);
            
            // Event table on top, long event details below
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, js, longInfoPane);
            // The table above gets 60% of any extra height and the details pane the rest.
            split.setResizeWeight(.6d);
            
            add(split, BorderLayout.CENTER);
            
            JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
            JButton refresh = ButtonManager.makeIconButton(ModuleLegacy.resources.get("trp.refreshButton.tt"),
                    ModuleLegacy.resources.getIcon("icon.reset"),
                    new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    tm.refreshNowShowing();
                }
            });
            buttons.add(refresh);
            autoRefresh = new JCheckBox(ModuleLegacy.resources.get("trp.autoRefresh.cb"), false);
            autoRefresh.setForeground(ClientUtils.WHITE);
            autoRefresh.setOpaque(false);
            autoRefresh.setContentAreaFilled(false);
            buttons.add(autoRefresh);
            
            autoRefreshLabel = new JLabel(ModuleCore.resources.get("autogen.gui.EventPanel.str.0"));
            autoRefreshLabel.setForeground(ClientUtils.WHITE);
            autoRefreshLabel.setOpaque(false);
            
            autoRefreshInterval = new JTextField(5);
            autoRefreshInterval.setForeground(ClientUtils.BLACK);
            autoRefreshInterval.setOpaque(true);
            autoRefreshInterval.setToolTipText(ModuleCore.resources.get("autogen.gui.EventPanel.str.1"));
            JButton okBtn = ButtonManager.makeIconButton(
                    ModuleCore.resources.get("autogen.gui.EventPanel.str.2"),
                    ModuleLegacy.resources.getIcon("icon.plus-light"),
                    new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    // Empty text leaves the Pulse registration untouched. Text that parses as an
                    // int replaces the registration: the panel is removed and added again with
                    // that interval. Text that is not a number shows a message and keeps the old
                    // interval.
                    int i = 0;
                    try {
                        if (autoRefreshInterval.getText().length() > 0) {
                            i = Integer.parseInt(autoRefreshInterval.getText());
                            if (i < 0) {
                                LisaGuiPanel.infoMsg(EventPanel.this,
                                        ModuleCore.resources.get("autogen.gui.EventPanel.str.3"),
                                        ModuleCore.resources.get("autogen.gui.EventPanel.str.4"));
                            }
                            Pulse.removeObject(EventPanel.this);
                            Pulse.addSwingObject(EventPanel.this, i);
                        }
                    } catch (NumberFormatException nef) {
                        LisaGuiPanel.infoMsg(EventPanel.this,
                                ModuleCore.resources.get("autogen.gui.EventPanel.str.3"),
                                ModuleCore.resources.get("autogen.gui.EventPanel.str.5"));
                    }
                }
            });
            buttons.add(new JLabel("       "));
            buttons.add(autoRefreshInterval);
            buttons.add(okBtn);
            
            add(buttons, BorderLayout.SOUTH);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("trp.init.errorex") + " " + ex.toString();
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trp.title"), msg, ex);
        }
    }
    
    /**
     * Builds a table on a new EventTableModel wrapped in a SortedTableModel, so rows sort in the
     * view while callers needing the model unwrap it as setup does. Renderers and the pop-out text
     * viewer are installed before the table is returned.
     */
    public static ITKOJTable createEventTable(Coordinator c, int[] filter) throws Exception {
        EventTableModel pm = new EventTableModel(c, filter);
        ITKOJTable jt = new ITKOJTable(new SortedTableModel(pm));
        NonHTMLTableCellRenderer.installInTable(jt);
        StripedTableCellRenderer.installInTable(jt);
        EventColorCellRenderer.installInTable(pm, jt);
        PopoutTextView.addPopoutTextViewerJTable(LisaFrame.getMe(),
                ModuleLegacy.resources.get("etm.extendedDataView.title"),
                jt,
                true,
                false,
                LisaPrefs.getLisaPrefsObj(),
                true, 80);
        return jt;
    }
    
    public void writeEventsAsCSV() {
        try {
            cat.debug("Save Events");
            // A null file from the dialog returns without writing; otherwise the model's rows go
            // to the file as CSV. Any failure in choosing, opening or writing is logged rather
            // than shown.
            File f = ITKODialog.getAFile(ModuleLegacy.resources.get("trp.saveEvents.title"), true, this, false);
            if (f == null) {
                return;
            }
            FileOutputStream fos = new FileOutputStream(f);
            StreamHelp.writeCSVOfTableModel(fos, tm);
            fos.close();
            cat.info(ModuleLegacy.resources.get("gui.testrunp.wrotemetrics") + " " + f.getAbsolutePath());
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testrunp.exonevents"), ex);
        }
    }
    
    public void done() {
        // A last refresh picks up events that arrived since the previous pulse, then removal from
        // Pulse stops further refreshes. tm is null when table creation failed in setup.
        if (tm != null) {
            tm.refreshNowShowing();
        }
        Pulse.removeObject(this);
    }
    
    public boolean areThereEventsToSave() {
        // False when the model is missing or has no rows, true with at least one row.
        return (tm != null && tm.getRowCount() > 0);
    }
    
}
