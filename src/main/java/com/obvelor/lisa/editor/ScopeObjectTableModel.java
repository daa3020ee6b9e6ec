/*
 * Read-only table model listing the objects in a script interpreter scope, one row per entry with
 * the name, the value's class name and its string form. refresh rebuilds every row from
 * ScriptExecHandler.buildInterpreterScope, using the held ScriptProperties and the given TestExec.
 * setCopyProps changes the properties that later refreshes use.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptProperties;
import com.obvelor.lisa.test.TestExec;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class ScopeObjectTableModel extends DefaultTableModel
{
    private static      Logger log = Logger.getLogger(ScopeObjectTableModel.class);  
    private ScriptProperties    copyProps;

    public ScopeObjectTableModel(ScriptProperties copyProps)
    {
        addColumn(ModuleCore.resources.get("autogen.util.license.License.str.28"));
        addColumn(ModuleCore.resources.get("autogen.editor.ScopeObjectTableModel.str.0"));
        addColumn(ModuleCore.resources.get("autogen.util.license.License.str.30"));

        this.copyProps = copyProps;
    }
    
    /**
     * No cell is editable, whatever the row or column.
     */
    @Override
    public boolean isCellEditable(int r, int c) { return false; }

    /**
     * Refresh the scope object list.
     */
    public void refresh(TestExec ts)
    {
        if (log.isDebugEnabled())
        {
            log.debug("refresh() - entered - free memory: " +Runtime.getRuntime().freeMemory());
        }
        // Clears all existing rows so each refresh reflects only the current scope.
        setRowCount(0);
        // One array is reused for every row; this works because DefaultTableModel.addRow copies
        // the array into a new Vector.
        String[] row = new String[3];
        
        Map<String, Object> m = ScriptExecHandler.buildInterpreterScope(copyProps, ts, null);
        Iterator<Map.Entry<String, Object>> i = m.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<String, Object> me = i.next();
            // Entries with a null key or value are skipped; a null value has no class name to
            // show.
            if (me.getKey() == null || me.getValue() == null)
            {
                continue;
            }
            row[0] = me.getKey().toString();
            row[1] = me.getValue().getClass().getName();
            // safeString means a value whose toString throws gets an empty cell instead of
            // aborting the whole refresh.
            row[2] = safeString(me.getValue());
            addRow(row);
        }
    
        if (log.isDebugEnabled())
        {
            log.debug("refresh() - exit - free memory: " +Runtime.getRuntime().freeMemory());
        }
    }

    public void setCopyProps(ScriptProperties copyProps)
    {
        this.copyProps = copyProps;
    }

    /**
     * Catches any Throwable from toString, including errors, and returns an empty string in its
     * place.
     */
    private String safeString(Object v)
    {
        try
        {
            return v.toString();
        }
        catch(Throwable tw)
        {
            return "";
        }
    }

    // --- START NON SUPPORTED

    public void addRow( JTable currentOfTable ) { }
    /**
     * These handlers do nothing; they are overloads taking a JTable, separate from
     * DefaultTableModel's own row methods.
     */
    public void delRow( JTable currentOfTable ) { }
    public void moveRowUp( JTable currentOfTable ) { }
    public void moveRowDown( JTable currentOfTable ) { }
    public void dblClick( JTable onTable, int row, int col ) { }

}
