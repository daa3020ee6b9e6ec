/*
 * Builds a Swing panel that lists metric status rows in a table backed by
 * MetricStatusInfoTableModel, with a title bar above and a gradient button strip below. The
 * constructor runs setup once, so the model and table exist before refresh or getTableModel is
 * called. refresh only tells the model its data changed, and the model then re-reads its rows from
 * the shared MetricsInfoCache. updateElapsedTime rewrites the title text from a status code and a
 * start time.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MetricStatusInfoPanel extends JPanel {

    private static final String ELAPSED = ModuleLegacy.resources.get("stats.msip.elapsed");
    private static final String START = ModuleLegacy.resources.get("stats.msip.started");
    private String BASE_TITLE = ModuleLegacy.resources.get("stats.msip.statusL");
    private MetricsPanel mp;
    MetricsInfoCache mic;
    JScrollPane jsp;
    MetricStatusInfoTableModel model;

    ITKOJTable jt;
    JPanel buttons;

    private ClientUtils.LisaTitlePanel title;

    public MetricStatusInfoPanel(MetricsPanel mp, MetricsInfoCache mic) throws RemoteException {
        this.mic = mic;
        this.mp = mp;
        setup();
    }

    public void refresh() {
        model.refresh();
    }

    private void setup() {
        model = new MetricStatusInfoTableModel(mp, mic);
        jt = new ITKOJTable(model);
        // Ends an open name or scale edit when focus leaves the table, so a half-typed value is
        // not left sitting in the editor.
        jt.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        NonHTMLTableCellRenderer.installInTable(jt);
        StripedTableCellRenderer.installInTable(jt);
        
        jt.addMouseMotionListener(new MouseMotionListener(){

			public void mouseDragged(MouseEvent e) {
				//nothing
			}

			// Uses the hovered cell's text as the table tooltip. An empty string clears it, while
			// a null value leaves the previous tooltip in place.
			public void mouseMoved(MouseEvent e) {
				Point p = e.getPoint();
				int c = jt.columnAtPoint(p);
				int r = jt.rowAtPoint(p);
				Object o = jt.getValueAt(r,c);
				if(o!=null){
					String s = o.toString();
					
					if(!StrUtil.isEmpty(s)){
						jt.setToolTipText(s);
					} else {
						jt.setToolTipText(null);
					}
				}
				
			}        	
        });

        SwingMisc.resizeTableColumnToFit(jt, 0, ModuleLegacy.resources.get("autogen.stats.MetricStatusInfoPanel.str.0"));

        // The scale column edits through this combo box; the chosen string reaches the model's
        // setValueAt, which hands it to the collector's setScale.
        JComboBox cb = new JComboBox(MetricCollector.SCALES_STRINGS);
        SwingMisc.insertComboAsColumn(jt, MetricStatusInfoTableModel.SCALE_COL, cb);

        jsp = new JScrollPane(jt);

        buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));

        setLayout(new BorderLayout());
        
        title = ClientUtils.getTitlePanel(BASE_TITLE);
        
        add(title, BorderLayout.NORTH);
        add(jsp, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    public MetricStatusInfoTableModel getTableModel() {
        return model;
    }

    public void updateElapsedTime(int status, Date startTime) {
        // startTime must not be null. Elapsed time is measured from now, so a start 90,000 ms ago
        // yields the up-time text for 90,000 ms.
        String elapsed = DateUtils.upTimeString(System.currentTimeMillis()-startTime.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get("autogen.stats.MetricStatusInfoPanel.str.1")));
        String statusString = "";
        // Only status values 2 and 3 select a label; any other status leaves the status part of
        // the title blank.
        if(status == 2) {
            statusString = ModuleLegacy.resources.get("autogen.stats.MetricStatusInfoPanel.str.2");
        } else if(status == 3) {
            statusString = ModuleLegacy.resources.get("autogen.stats.MetricStatusInfoPanel.str.3");
        }
        title.setTitle(BASE_TITLE+" : "+statusString + "  (" + START + " " + sdf.format(startTime) + " " + ELAPSED + " " + elapsed+")");
    }
}
