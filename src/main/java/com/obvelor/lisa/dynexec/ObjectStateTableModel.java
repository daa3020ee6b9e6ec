/*
 * Backs an object-state editor table with one row per property of the object held by a ComplexObj,
 * showing name, type and value, and lets the value column be edited through recorded setter calls.
 * setObject replays the ComplexObj's setter calls, captures its value and calls refresh, which
 * rebuilds the row list under a processing dialog; collectObjectFields fills that list from remote
 * proxy properties, from declared fields, or from bean introspection. The row list is shared by
 * every table, colour and tooltip method. isCellEditable, the foreground colours and mouseMoved
 * map view rows through the SortedTableModel, so setSortedTableModel must be called before they
 * run, while getValueAt and setValueAt index the list directly.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.swing.IStripedTableCellRendererControl;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.smardec.asc.table.SortedTableModel;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Acts as table model, striped-renderer colour source and mouse-motion listener at once, so cell
 * values, colours and tooltips all read the same row list.
 */
class ObjectStateTableModel extends AbstractTableModel implements IStripedTableCellRendererControl, MouseMotionListener
{
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ObjectStateTableModel");
    
    /**
     * Header order must match NAME_COL, TYPE_COL and VALUE_COL, and the array length sets
     * getColumnCount.
     */
    static String[] COL_NAMES     = {ModuleLegacy.resources.get("dynexec.objstate.field", new String[0]),
                                     ModuleLegacy.resources.get("dynexec.objstate.type",  new String[0]),
                                     ModuleLegacy.resources.get("dynexec.objstate.valuestr",  new String[0])};
    static final int NAME_COL = 0;
    static final int TYPE_COL = 1;
    static final int VALUE_COL = 2;
    /**
     * All three columns are rendered as strings, including the value column.
     */
    static Class[] COL_CLASSES = {String.class, String.class, String.class};

    private TestExec testExec;
    private ComplexObj complexObj;
    private Object object;
    /**
     * Rows in model order: writeable entries first, then non-writeable ones; refresh clears and
     * refills it.
     */
    private List<DynObjectPropertyInfo> fields = new ArrayList<DynObjectPropertyInfo>();
    private SortedTableModel sortedTableModel;
    private JTable jTable;
    
    /**
     * Indexes into firstValues; setValueAt compares edited text with these entries to choose a
     * null assignment or a reset instead of a literal value.
     */
    public static final int SETNULL = 0;
    public static final int RESET   = 1;
    public static String[] firstValues =
                    { ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.0",
                                               new String[0]),
                      ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.1",
                                               new String[0]) };
    

    
    public ObjectStateTableModel(TestExec testExec)
    {
        this.testExec = testExec;
    }
    
    
    
    
    
    /**
     * Setter calls are replayed before the value is read, so the rows reflect them; if the replay
     * throws DynExecEx, the previous object and rows stay in place because the fields are assigned
     * afterwards.
     */
    public void setObject(ComplexObj complexObj) throws DynExecEx
    {
       complexObj.makeAllSetterCalls(testExec);
       
       this.complexObj = complexObj;
       this.object = complexObj.getValue();
       refresh();
    }



    public void setSortedTableModel(SortedTableModel sortedTableModel)
    {
        this.sortedTableModel = sortedTableModel;
    }
    
    public void setJTable(JTable jTable)
    {
        this.jTable = jTable;
    }

    public void refresh()
    {
        // Clearing first means a null object yields an empty table rather than stale rows.
        fields.clear();
        if (object == null)
        {
            fireTableDataChanged();
            return;
        }
        // Collection runs inside the processing dialog callback rather than directly in refresh.
        ProcessingCallback processingCallback = new ProcessingCallback()
        {
            @Override
			public void doCallback(Object parameter) throws TestRunException
            {
                collectObjectFields();
            }
        };
        try
        {
            LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.2",
                                                                     new String[0]),
                                            LisaFrame.getMe(),
                                            ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.3",
                                                                     new String[0]),
                                            processingCallback, true);
        }
        catch (ProcessingDialogCancelledException e)
        {
            cat.info("Refreshing Object Editor canceled.");
        }
        catch (Throwable tw)
        {
            cat.error("An unexpected exception occurred.", tw);
        }
        // Reached after success, cancellation or any other Throwable, so the table always redraws
        // from whatever the row list holds afterwards.
        fireTableDataChanged();
    }

    private void collectObjectFields()
    {
        try
        {
            List<DynObjectPropertyInfo> nonEdits = new LinkedList<DynObjectPropertyInfo>(); 
            // For a remote proxy the properties come from the proxy itself, and none are moved to
            // the non-writeable group.
            if (complexObj instanceof RemoteProxyDynObject)
            {
                RemoteProxyDynObject remoteProxyDynObject = (RemoteProxyDynObject) complexObj;
                RemoteObjectProperty[] founds = remoteProxyDynObject.getObjectProperties();
                for (RemoteObjectProperty p : founds)
                {
                    DynObjectPropertyInfo propertyInfo = new RemoteProxyDynObjectPropertyInfo(p);
                    fields.add(propertyInfo);
                }
            }
            else if (ObjectStatePanel.EXEC_FIELD_MODE && testExec == null)
            {
                addFields( nonEdits );
            }
            else
            {
                // Introspection covers inherited properties as well, e.g. the read-only class
                // property from Object, which ends up in the non-writeable group.
                PropertyDescriptor[] pds = Introspector.getBeanInfo(complexObj.getValueClass()).getPropertyDescriptors();
                for (PropertyDescriptor pd : pds)
                {
                    Method getter = pd.getReadMethod();
                    // Descriptors with neither a read nor a write method are skipped.
                    if (getter != null || pd.getWriteMethod() != null)
                    {
                        if (getter != null)
                        {
                            Class[] exceptionTypes = getter.getExceptionTypes();
                            // Any getter that declares RemoteException among its exceptions is
                            // left out entirely, even if a write method exists.
                            if (exceptionTypes.length > 0)
                            {
                                boolean foundRemoteException = false;
                                for (Class exception : exceptionTypes)
                                {
                                    if (RemoteException.class.equals(exception))
                                    {
                                        foundRemoteException = true;
                                        break;
                                    }
                                }
                                if (foundRemoteException)
                                {
                                    continue;
                                }
                            }
                        }
                        // Whether a row is editable is decided by the property info, not just by
                        // the presence of a write method.
                        DynObjectPropertyInfo propertyInfo = new BeanPropCallObjInfo(complexObj, pd, testExec);
                        if (!propertyInfo.isWriteable())
                        {
                            // non-writeable properties are listed after the writeable ones
                            nonEdits.add(propertyInfo);
                        }
                        else
                        {
                            fields.add(propertyInfo);
                        }
                    }
                }
            }
                        
            // Appending here keeps writeable rows first: properties a (writeable), b (read-only),
            // c (writeable) in introspection order become rows a, c, b.
            for (DynObjectPropertyInfo nonEdit : nonEdits)
            {
                fields.add( nonEdit );
            }
        }
        catch (ClassNotFoundException e)
        {
            // Introspection failures are logged only at debug level; rows already added to fields
            // stay, and pending non-writeable ones are not appended.
            cat.debug("Couldn't introspect: " + e.getMessage(), e);
        }
        catch (IntrospectionException e)
        {
            cat.debug("Couldn't introspect: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the value again instead of using the cached object, and adds nothing if that read
     * fails.
     */
    private void addFields( List<DynObjectPropertyInfo> list )
    {
       Object v;
       try
       {
           v = complexObj.getValue();
       }
       catch (Throwable tw)
       {
           cat.info("Could not get value of object: " + tw.getMessage(), tw);
           return;
       }
       Class vClass = v.getClass();
       // Only fields declared by the runtime class itself are listed, not inherited ones.
       Field[] f = vClass.getDeclaredFields();
       for (Field field : f )
       {
           FieldObjInfo foi = new FieldObjInfo( v, field );
           list.add( foi );
       }
    }

    /**
     * Returns rows that have a write method but no setter recorded yet, in row order.
     */
    public List<DynObjectPropertyInfo> getAutoApplyEligibleEntries()
    {
        LinkedList<DynObjectPropertyInfo> list = new LinkedList<DynObjectPropertyInfo>();
        for (Object field : fields)
        {
            DynObjectPropertyInfo prop = (DynObjectPropertyInfo) field;
            if (prop.hasWriteMethod() && prop.getSetter() == null)
            {
                list.add( prop );
            }
        }
        return list;
    }
    
    @Override
	public int getRowCount()
    {
        return fields.size();
    }
    
    @Override
	public int getColumnCount()
    {
        return COL_NAMES.length;
    }

    @Override
	public Class getColumnClass(int col)
    {
        return COL_CLASSES[col];
    }

    @Override
	public boolean isCellEditable(int row, int col)
    {
        // Only the value column can be edited, and only for writeable rows.
        if (col != 2)
            return false;
        
        // Determine if the cell is editable
        int realRowIndex = sortedTableModel.getRealRowIndex(row);
        final DynObjectPropertyInfo propertyInfo = fields.get(realRowIndex);
        return propertyInfo.isWriteable();
    }

    @Override
	public String getColumnName(int col)
    {
        return COL_NAMES[col];
    }

    @Override
	public Object getValueAt(int row, int col)
    {
        // The row is used directly as an index into the list, with no sorted-view mapping here.
        DynObjectPropertyInfo propertyInfo = fields.get(row);
        
        switch ( col )
        {
           case NAME_COL  : return propertyInfo.getFieldName();
           case TYPE_COL  : return propertyInfo.getTypeName();
           case VALUE_COL : return propertyInfo.getCurrentValue(); 
        
           // Not reached with the three defined columns.
           default        : return ModuleLegacy.resources.get("dynexec.objstate.naMsg", new String[0]);
        }
        
    }


    @Override
	public void setValueAt(Object aValue, int row, int col)
    {
        // Only the value column can be set
        if (col != 2) return;
        try
        {
            final BeanPropCallObjInfo bp = (BeanPropCallObjInfo) fields.get(row);
            // The edited value is compared and passed on as text.
            String v = aValue.toString();
            // Skips the setter when the text equals the current value, e.g. an edit committed
            // without change.
            if (v.equals(bp.getCurrentValue()))
            {
                cat.debug("Got superfluous setValueAt call");
            }
            else
            {
                // The first marker entry assigns null and the second removes the recorded setter;
                // any other text becomes the setter argument.
                if (v.equals(firstValues[SETNULL]))
                 {
                     bp.makeAndInvokeSetter(testExec, null);
                 }
                 else if (v.equals(firstValues[RESET]))
                 {
                     bp.unsetSetter();
                 }
                 else
                 {
                     bp.makeAndInvokeSetter(testExec, aValue.toString());
                 }
            }
        }
        catch (DynExecEx ex)
        {
            // Firing an update redraws the cell from the property's current value before the error
            // dialog shows the exception message.
            fireTableCellUpdated(row, col);
            LisaGuiPanel.errorMsg(null, ObjectStatePanel.title,
                                  ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.4",
                                                           new String[]{ex.getMessage()}), ex);
        }
    }

    public Color getEvenBackground(int modelRow, int modelColumn)
    {
        return null;
    }

    public Color getOddBackground(int modelRow, int modelColumn)
    {
        return null;
    }

    public Color getEvenForeground(int modelRow, int modelColumn)
    {
        // Only the value column gets a custom colour; null means the renderer's default.
        if ( modelColumn != 2 )
            return null;
        
        // Gray marks read-only values and blue marks values with a recorded setter; a read-only
        // row is gray even if it has a setter.
        int realRowIndex = sortedTableModel.getRealRowIndex(modelRow);
        final com.obvelor.lisa.dynexec.DynObjectPropertyInfo propertyInfo = fields.get(realRowIndex);
        if (!propertyInfo.isWriteable())
            return Color.gray;
        if (propertyInfo.getSetter() != null)
            return Color.blue;
        return null;
    }

    /**
     * Odd rows use the same colours as even rows, so stripes affect only the background.
     */
    public Color getOddForeground(int modelRow, int modelColumn)
    {
        return getEvenForeground(modelRow, modelColumn);
    }

    public Color getSelectedBackground(int modelRow, int modelColumn)
    {
        return null;
    }

    public Color getSelectedForeground(int modelRow, int modelColumn)
    {
        return null;
    }

    public void mouseDragged(MouseEvent e)
    {
        //NOP
    }

    public void mouseMoved(MouseEvent mouseEvent)
    {
        // Ignores events not coming from a table.
        if (!(mouseEvent.getSource() instanceof JTable))
            return;
        
        JTable jTable = (JTable) mouseEvent.getSource();
        
        Point p        = mouseEvent.getPoint();
        int   col      = jTable.columnAtPoint(p);
        int   row      = jTable.rowAtPoint(p);
        
        // Compares the model column, so the check still holds after columns are reordered.
        int modelColumnIndex = jTable.convertColumnIndexToModel(col);

        // rowAtPoint returns -1 below the last row, so the tooltip is cleared there and outside
        // the value column.
        if (modelColumnIndex != 2 || row < 0)
        {
            jTable.setToolTipText(null);
            return;
        }
        
        String toolTipHTML;
        
        int realRowIndex = sortedTableModel.getRealRowIndex(row);
        final DynObjectPropertyInfo propertyInfo = fields.get(realRowIndex);
        
        // Checks run from most to least specific: writeable with a setter, writeable, then a bean
        // property with a write method that is still not writeable, whose tooltip names that write
        // method.
        if (((propertyInfo.getSetter() != null) && propertyInfo.isWriteable()))
        {
            toolTipHTML = ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.5",
                                                   new String[0]);
        }
        else if (propertyInfo.isWriteable())
        {
            toolTipHTML = ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.6",
                                                   new String[0]);
        }
        else if (propertyInfo.hasWriteMethod() && propertyInfo instanceof BeanPropCallObjInfo)
        {
            final BeanPropCallObjInfo bp = (BeanPropCallObjInfo) propertyInfo;
            toolTipHTML = ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.7",
                                                   new String[]{bp.getPd().getWriteMethod().getName()});
        }
        else
        {
            toolTipHTML = ModuleCore.resources.get("autogen.dynexec.ObjectStateTableModel.str.8",
                                                   new String[0]);
        }
        // The tooltip is set on the table as a whole and replaced on each mouse move.
        jTable.setToolTipText(toolTipHTML);
    }
}
