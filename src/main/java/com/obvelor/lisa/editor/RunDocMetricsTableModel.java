/*
 * Table model that shows a list of MetricCollector objects as rows in five fixed columns: color,
 * short name, help text, scale and an alert button label. Only the color, scale and button columns
 * are editable. Color and scale edits write straight into the collector, while the button column's
 * value is just the label to display.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricsEditorSupport;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RunDocMetricsTableModel extends ListListTableModel
{

    protected static Log cat = LogFactory.getLog(RunDocMetricsTableModel.class);
    
    /**
     * Column indexes; they must match the order in which the constructor adds the headers.
     */
    public static final int COLOR_COL        = 0;
    public static final int SHORT_NAME       = 1;
    public static final int LONG_NAME        = 2;
    public static final int SCALE_COL        = 3;
    public static final int ALERT_EDIT_BUTTON = 4;
    

    public RunDocMetricsTableModel() { this( new ArrayList() ); }
    public RunDocMetricsTableModel( List metrics )
    {
        // Headers are added in column-index order, from COLOR_COL at 0 to ALERT_EDIT_BUTTON at 4.
        ArrayList l = new ArrayList();
        l.add( ModuleLegacy.resources.get("editor.rundocmetricsed.color", new String[0]) );
        l.add( ModuleLegacy.resources.get("editor.rundocmetricsed.shortname", new String[0]) );
        l.add( ModuleLegacy.resources.get("editor.rundocmetricsed.longname", new String[0]) );
        l.add( ModuleLegacy.resources.get("editor.rundocmetricsed.scalecol", new String[0]) );
        l.add( ModuleLegacy.resources.get("editor.rundocmetricsed.edemail", new String[0]) );
        setColumnHeaders( l );
        setRowData( metrics );
    }
    
    public boolean isCellEditable( int r, int c )
    {
        return ( c == RunDocMetricsTableModel.ALERT_EDIT_BUTTON || c == RunDocMetricsTableModel.COLOR_COL ||
                 c == RunDocMetricsTableModel.SCALE_COL );
    }
    /**
     * Appends the collector and selects it as the last row; for example, with 3 rows already
     * present the new row is index 3 and the selection interval becomes 3..3.
     */
    public void addRow( JTable updateThisView, MetricCollector mc )
    {
        addRow( mc );
        updateThisView.setEditingRow( this.getRowCount() );
        updateThisView.setRowSelectionInterval( getRowCount() - 1, getRowCount() - 1 );
    }
    /**
     * Asks MetricsEditorSupport for collectors to add; a null or empty result leaves the table
     * unchanged, otherwise each is appended and selected in turn, so the last one ends up
     * selected.
     */
    public void addRow( JTable toThisView )
    {
        MetricCollector mcs[] = MetricsEditorSupport.addMetric( toThisView );
        if ( mcs == null || mcs.length == 0 )
            return;

        for ( int i = 0; i < mcs.length; i++ )
        	addRow( toThisView, mcs[i] );
    }
    /**
     * fireTableDataChanged makes every attached view redraw all rows, not just the new one.
     */
    public void addRow( MetricCollector mc ) { this.rows.add( mc ); fireTableDataChanged(); }
    /**
     * The LONG_NAME column shows the collector's help string; any column index outside the five
     * constants yields an empty string.
     */
    public Object getValueAt( int r, int c )
    {
        MetricCollector mc = (MetricCollector) rows.get(r);
        if ( c == RunDocMetricsTableModel.SHORT_NAME )  { return mc.getShortName(); }
        if ( c == RunDocMetricsTableModel.LONG_NAME )   { return mc.getMetricHelpString(); }
        if ( c == RunDocMetricsTableModel.SCALE_COL )   { return mc.getTableVisibleScale(); }
        if ( c == RunDocMetricsTableModel.COLOR_COL )   { return mc.getPreferredColor(); }
        // The edit-alert label appears only when an alert email exists and its mail host is
        // non-null and non-empty; every other case shows set-alert.
        if ( c == RunDocMetricsTableModel.ALERT_EDIT_BUTTON ) { 
            if ( mc.getAlertEmail()!= null) {  
                if (( mc.getAlertEmail().getMailHost() == null ) || "".equals( mc.getAlertEmail().getMailHost() ) ) {
                    return ModuleLegacy.resources.get("editor.rundocmetricsed.setalertB", new String[0]);
                }  else {
                    return ModuleLegacy.resources.get("editor.rundocmetricsed.edalertB", new String[0]); 
                } 
            }  else {
                return ModuleLegacy.resources.get("editor.rundocmetricsed.setalertB", new String[0]);
            }
        }

        return "";
    }

    /**
     * Only the scale and color columns are stored; values for any other column are ignored.
     */
    public void setValueAt( Object aValue, int row, int col )
    {
        MetricCollector mc = (MetricCollector) rows.get(row);

        if ( col == RunDocMetricsTableModel.SCALE_COL )
        {
        	String sv = aValue.toString();
            mc.setScale( sv );
        }
        if ( col == RunDocMetricsTableModel.COLOR_COL )
        {
            Color c = (Color)aValue;
            // A null color is ignored, so the collector keeps its previous preferred color.
            if ( c != null )
                mc.setPreferredColor( c );
        }
    }

    @Override
    public void dblClick( JTable onTable, int row, int col ) { }
}
