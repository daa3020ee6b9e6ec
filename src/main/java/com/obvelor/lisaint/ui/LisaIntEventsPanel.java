/*
 * Lists a component's recorded events in a table above a read-only XML viewer. The table and the
 * viewer are linked by a TableSourcePanelSync on column 0. display replaces the table's content
 * with the component's EJB events.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.TableSourcePanelSync;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * Display the events recorded for a component.
 * 
 */
public class LisaIntEventsPanel extends JPanel {

    /**
     * Kept as a field because display pushes a new event list into it after construction.
     */
    private LisaIntEventsTableModel model;

    /**
     * Construct.
     */
    public LisaIntEventsPanel() {
	
	this.setLayout(new BorderLayout());

	ClientUtils.LisaTitlePanel titleComp = ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.lisaint.ui.LisaIntEventsPanel.str.0"));
	add(titleComp, BorderLayout.NORTH);

	NetBeansEditorPanel longMsg = new NetBeansEditorPanel(EditorType.XML);
	longMsg.setEditable(false);
	JPanel sourceHolder = new JPanel(new BorderLayout());
	sourceHolder.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.lisaint.ui.LisaIntEventsPanel.str.1")), BorderLayout.NORTH);
	sourceHolder.add(longMsg, BorderLayout.CENTER);
	model = new LisaIntEventsTableModel();
	ITKOJTable table = new ITKOJTable(model);
	new TableSourcePanelSync(table, 0, longMsg);

	JScrollPane jc = new JScrollPane(table);
	JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jc, sourceHolder);
	// The split starts with 200 pixels for the event table and leaves the rest for the viewer
	// below it.
	jsp.setDividerLocation(200);
	add(jsp, BorderLayout.CENTER);

    }

    /**
     * Display.
     * 
     * @param comp
     *            the comp to display
     */
    public void display(CompInfo comp) {
	// comp must be non-null, since its events are read without a check.
	model.setLisaIntEvents(comp.getEjbEvents());
    }
}
