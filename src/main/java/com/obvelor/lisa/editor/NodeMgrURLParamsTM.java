/*
 * Table model that shows the URL parameters of the URL-type test nodes as rows of node name, key
 * and value, and writes edits to the key and value columns back into those parameters. Rows are
 * rebuilt by refresh from the node list, which setNodeList and both constructors trigger. Only
 * nodes whose type starts with classStart contribute rows. Values pass through
 * HtmlUtils.encodeDecodeString with mode 0 for display and with mode 1 when an edit is stored.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NodeMgrURLParamsTM extends AbstractTableModel
{
    /**
     * Errors from setValueAt and attempts to rename a node are reported through this log.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.NodeMgrURLParamsTM");

    public static final int COLUMN_COUNT = 3;

    public static final int NODENAME_COL = 0;
    public static final int KEY_COL      = 1;
    public static final int VALUE_COL    = 2;

    /**
     * Type prefix that marks a node as a URL node; isURLNode matches it with startsWith.
     */
    public static final String classStart = "com.obvelor.lisa.test.URL";

    /**
     * Source list for the rows; it must be non-null because refresh iterates it.
     */
    private List nodes;
    /**
     * Derived rows of URLParamsTMEntry, one per parameter; refresh rebuilds them from nodes.
     */
    private List rows = new ArrayList();
    /**
     * Package-visible switch read by isCellEditable; when false no cell can be edited.
     */
    boolean editable = true;

    public NodeMgrURLParamsTM()
    {
        setNodeList(new ArrayList());
    }

    public NodeMgrURLParamsTM(List nodes)
    {
        setNodeList(nodes);
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public void setNodeList(List nodes)
    {
        // Setting the list always rebuilds the rows and notifies listeners, so views never show
        // rows from an earlier list.
        this.nodes = nodes;
        refresh();
    }

    public List getNodeList() {
		return nodes;
	}

	/**
	 * Drops rows whose value starts with "{{"; only the row list is changed, so the next refresh
	 * brings those rows back.
	 */
	public void removePropertyValuedItems()
    {
        Iterator i = rows.iterator();
        while(i.hasNext())
        {
            URLParamsTMEntry e = (URLParamsTMEntry)i.next();
            Parameter p = e.getParameter();
            if(p.getValue().startsWith("{{"))
                i.remove();
        }
    }

    public void mergeDupeParams()
    {
        Iterator i = rows.iterator();
        while(i.hasNext())
        {
            URLParamsTMEntry e = (URLParamsTMEntry)i.next();
            Parameter p = e.getParameter();
            if(p.getValue().startsWith("{{"))
                i.remove();
        }
    }

    public void refresh()
    {
    	// Clearing first keeps a repeated refresh from duplicating rows.
    	rows.clear();

		Iterator i = nodes.iterator();
		while (i.hasNext())
		{
		    TestNodeInfo ni = (TestNodeInfo)i.next();
	        if (! isURLNode(ni))
	        	continue;

	        URLParamsTMEntry.addParamsFromNode(rows, ni);
		}

		// Listeners are told the whole table changed, since the row count may differ from before.
		fireTableDataChanged();
    }

    // AbstractTableModel interface

    @Override
	public int getRowCount()
    {
        return rows.size();
    }

    @Override
	public int getColumnCount()
    {
        return COLUMN_COUNT;
    }

    private boolean isURLNode(TestNodeInfo n)
    {
    	return n.getType().startsWith(classStart);
    }

    @Override
	public Object getValueAt(int row, int col)
    {
        // A row index outside the list throws here, before the null check is reached.
        URLParamsTMEntry entry = (URLParamsTMEntry)rows.get(row);
        Object data = null;

        if(entry == null)
        {
            return "";
        }

        switch(col)
        {
            case NODENAME_COL :
            	data = entry.getNodeName();
            	break;

            case KEY_COL :
                data = entry.getParameter().getKey();
                data = HtmlUtils.encodeDecodeString((String)data,0);
                break;

            case VALUE_COL :
            	Parameter t = entry.getParameter();
            	// A parameter marked single shows the shared marker text in place of its value;
            	// setValueAt recognises the same text.
            	if(t.isSingle())
            	{
                    data = URLTransParams.singleValueString;
            	}
            	else
                    data = t.getValue();

                data = HtmlUtils.encodeDecodeString((String)data,0);
                break;
        }
        // A null key or value shows as an empty cell.
        if (data == null)
            data = "";
        return data;
    }

    @Override
	public void setValueAt(Object aValue, int row, int col)
    {

        // Every failure in this block, such as a bad row, a null value or a non-String value in
        // the value column, is caught and logged, and the edit is dropped.
        try
        {
            URLParamsTMEntry entry = (URLParamsTMEntry)rows.get(row);
            switch(col)
        {
                case NODENAME_COL :
                	// Node names are shown read-only, so an edit here is only logged.
                	cat.error(ModuleLegacy.resources.get("editor.nodemgrtbl.badrename"));
                	break;

                case KEY_COL :
                    String s = HtmlUtils.encodeDecodeString(aValue.toString(), 1);
                    entry.getParameter().setKey( s);
                    break;

                case VALUE_COL :
                    s = (String)aValue;

                    // Typing the marker text marks the parameter single and leaves its stored
                    // value unchanged; any other text is decoded with mode 1 and stored.
                    if (URLTransParams.singleValueString.equals(s))
                    {
                    	entry.getParameter().setSingle(true);
                    	break;
                    }

                    s = HtmlUtils.encodeDecodeString(s, 1);
                    entry.getParameter().setValue(s);
                    break;
            }
        }
        catch(Throwable tw)
        {
        	cat.error(ModuleLegacy.resources.get("editor.nodemgrtbl.badsetvalue"), tw);
        }
    }

    @Override
	public Class getColumnClass(int col)
    {
        // Every column reports String as its class.
        return "testme".getClass();
    }

    @Override
	public boolean isCellEditable(int row, int col)
    {
        // Only the key and value columns can be edited, and only while editable is true; the node
        // name column never can.
        return editable && ((col == KEY_COL) || (col == VALUE_COL));
    }

    @Override
	public String getColumnName(int col)
    {
        switch(col)
        {
            case NODENAME_COL :
            	return ModuleLegacy.resources.get("editor.nodemgrtbl.namecolMsg");

            case KEY_COL :
                return ModuleLegacy.resources.get("editor.nodemgrtbl.keycol");

            case VALUE_COL :
            	return ModuleLegacy.resources.get("editor.nodemgrtbl.valuecol");
        }
        // Any column index other than the three known ones gets a generic header.
        return ModuleLegacy.resources.get("editor.nodemgrtbl.nacolMsg");
    }

}
