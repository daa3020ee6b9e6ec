/*
 * Edits the metrics part of a run document: a table of MetricCollector rows (color, names, scale,
 * alert button) above two sliders for sample rate and samples per interval. setRunInfo must come
 * before display or save, which read and write the held RunInfo. display loads the metrics list
 * and the stored rates, and save copies only the slider rates back. Scale and color edits reach
 * the collectors at once through RunDocMetricsTableModel.setValueAt, and the alert button opens an
 * AlertEmailEditor for the selected row and then relabels itself.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.editor.model.StripedListRenderer;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.perfmgr.AlertEmailEditor;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.SampleRateSliderPanel;
import com.obvelor.lisa.stats.SummaryIntervalSliderPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.JTableButtonSupport;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunDocMetricEditor extends RunDocEditorPanel
{
    protected static Log cat = LogFactory.getLog(RunDocMetricEditor.class);
    
    // reference to this editor for use inside the anonymous listener
    private RunDocMetricEditor me = this;

    RunDocMetricsTableModel model = null;
    BrandedTable            table = null;
    SampleRateSliderPanel   samplePanel;
    SummaryIntervalSliderPanel intervalPanel;
    /**
     * Set only by setRunInfo; display and save dereference it, so calling either first throws
     * NullPointerException.
     */
    RunInfo                 ri    = null;
    public RunDocMetricEditor () { setup(); }

    private void setup()
    {
        this.setLayout(new BorderLayout());
        model = new RunDocMetricsTableModel();
        table = new BrandedTable( model, model, true,
            ModuleLegacy.resources.get("editor.rundocmetricsed.metricsL", new String[0]) + " ");

        // Puts a combo box of MetricCollector.SCALES_STRINGS into the scale column; the chosen
        // string is passed to the model's setValueAt, which hands it to setScale.
        SwingMisc.insertComboAsColumn (table.getTable(), RunDocMetricsTableModel.SCALE_COL, new JComboBox<String>(MetricCollector.SCALES_STRINGS));
        
        this.add(table, BorderLayout.CENTER);

        TableColumn c;
        
        // Setting width, max and min to the same 40 pixels pins the color swatch column so layout
        // or user drags cannot resize it.
        c = table.getTable().getColumnModel().getColumn(RunDocMetricsTableModel.COLOR_COL);
        c.setWidth(40);
        c.setMaxWidth(40);
        c.setMinWidth(40);
        c.setCellEditor(new ColorSelectionEditor());
        c.setCellRenderer(new ColorSelectionRenderer());

        // One JButton serves the whole alert column; its label is switched between the set-alert
        // and edit-alert texts by testForContent.
        final JButton edit = new JButton(ModuleLegacy.resources.get("editor.rundocmetricsed.setalertB", new String[0]));
        JTableButtonSupport.setTableColumnAsButton(edit, table.getTable(), RunDocMetricsTableModel.ALERT_EDIT_BUTTON, 
                StripedListRenderer.getBackground("Table", 0),
                StripedListRenderer.getBackground("Table", 1));
        
        edit.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(final ActionEvent e) {
                if (!FeatureMatrix.canEditAlerts())
                {
                    LisaGuiPanel.infoMsg(me, RunDocEditor.title, ModuleCore.resources.get("autogen.editor.RunDocMetricEditor.str.0"));
                }
                handleAlertEdtior();
                // Runs after the doDialog call returns, so the label reflects whatever the alert
                // dialog left on the collector.
                testForContent(me,edit);
            }

            // Shows the edit-alert text when the selected collector has an alert email with a
            // non-empty mail host, and the set-alert text when it has no alert email. With an
            // alert email but a null or empty host, the label is left as it was.
            private void testForContent (RunDocMetricEditor me, JButton edit) {
                if (me != null) {
                    MetricCollector mc = (MetricCollector) model.getCurrentRow( table.getTable() );
                    if (mc.getAlertEmail() != null) {
                        if ((mc.getAlertEmail().getMailHost() != null) && !"".equals(mc.getAlertEmail().getMailHost())) {
                            edit.setText(ModuleLegacy.resources.get("editor.rundocmetricsed.edalertB", new String[0]) );
                        }
                    } else {
                        edit.setText(ModuleLegacy.resources.get("editor.rundocmetricsed.setalertB", new String[0]) );
                    }
                }            
            }
            
        });

        samplePanel = new SampleRateSliderPanel(true);
        intervalPanel = new SummaryIntervalSliderPanel(false);

        // Labels sit in a two-row grid on the west, matching the two-row slider grid in the center
        // so each label lines up with its slider.
        JPanel left = new JPanel(new GridLayout(2,1));
        left.add(new JLabel(ModuleLegacy.resources.get("editor.rundocmetricsed.samplerateL", new String[0]) + " ", JLabel.RIGHT));
        left.add(new JLabel(ModuleLegacy.resources.get("editor.rundocmetricsed.samplesperintL", new String[0]) + " ", JLabel.RIGHT));

        JPanel center = new JPanel(new GridLayout(2,1));
        center.add(samplePanel);
        center.add(intervalPanel);

        JPanel rates = new JPanel(new BorderLayout());
        rates.add(left, BorderLayout.WEST);
        rates.add(center, BorderLayout.CENTER);

        this.add(rates, BorderLayout.SOUTH);
    }
    
    /**
     * Binds a new AlertEmailEditor to the collector in the selected row; when getCurrentRow
     * returns null no dialog is shown.
     */
    private void handleAlertEdtior() {
        MetricCollector mc = (MetricCollector) model.getCurrentRow( table.getTable() );
        if ( mc == null )
            return;


        AlertEmailEditor aee = new AlertEmailEditor();
        aee.setMetricCollector( mc );
        aee.doDialog( this );
    }

    // ---- RunDocEditor methods ---- //

    public void setRunInfo( RunInfo ri ) { this.ri = ri; }

    /**
     * Replaces the table rows with the RunInfo's metrics list, sizes the short and long name
     * columns to their content, then copies the stored sample rate and interval rate into the
     * sliders.
     */
    public void display()
    {
        model.setRowData( ri.getMetrics() );
        SwingMisc.resizeTableColumnWidth( table.getTable(), RunDocMetricsTableModel.SHORT_NAME, true );
        SwingMisc.resizeTableColumnWidth( table.getTable(), RunDocMetricsTableModel.LONG_NAME, true );
        
        samplePanel.setSampleSeconds( ri.getSampleRate() );
        intervalPanel.setSamplesPerInterval( ri.getIntervalRate() );
    }

    public String validateEditor() { return null; }

    /**
     * Only the two rates are written here; scale and color changes were already stored on the
     * collectors as they were edited.
     */
    public void save()
    {
        ri.setSampleRate( samplePanel.getSampleRate() );
        ri.setIntervalRate( intervalPanel.getSamplesPerIntervalRate() );
    }

    public String toString() { return ModuleLegacy.resources.get("editor.runeditor.metrics", new String[0]); }
}
