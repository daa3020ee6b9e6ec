package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UI tool that will show a list of checkboxes, where you can select multiple
 * items. This will let you set the list of checkboxes in the model and return
 * the set of them that have been selected. The Returned Vector is just the
 * list of strings, no JCheckBox.
 */
public class ListOfCheckboxes extends JPanel {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.ListOfCheckboxes");
    /**
     * Caching data items
     */
    private Vector myAll;

    /**
     * Caching data items
     */
    private Vector selected = new Vector();

    /**
     * Vector for tool tips
     */
    private Vector tips;
    
    /**
     * The UI list
     */
    private JList list;

    /**
     * Model for the list
     */
    private DefaultListModel listModel;

    /**
     * Listener for user interaction
     */
    private CheckBoxSelectionListener cbl;

    /**
     * Ctor
     */
    public ListOfCheckboxes(String title) {
		setup(title);
    }

    /**
     * Set up the UI
     */
    private void setup(String t) {
		JPanel tp = ClientUtils.getTitlePanel(t);
		setLayout(new BorderLayout());

		CheckBoxRenderer rndr = new CheckBoxRenderer();
		
		list = new JList(listModel = new DefaultListModel()) {
			public String getToolTipText(MouseEvent me) {
				return figureToolTip(me.getPoint());
			}
		};
		list.setCellRenderer(rndr);
		list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		JScrollPane jp = new JScrollPane(list);
		// myAll is still null here. The real vector is handed over later through
		// setCheckBoxesVector in setList.
		cbl = new CheckBoxSelectionListener(list, myAll);
		list.addMouseListener(cbl);
		list.addKeyListener(cbl);

		add(tp, BorderLayout.NORTH);
		add(jp, BorderLayout.CENTER);

		setMinimumSize(new Dimension(100,100));
    }

	/**
	 * Figure out the tooltip to show
	 * @param p Point
	 * @return String
	 */
	private String figureToolTip(Point p) {
		// Tooltips are indexed by list row. Rows past the end of tips get no tooltip.
		if (tips == null) return null;
		if (tips.size() == 0) return null;
		int i = list.locationToIndex(p);
		if (i < 0) return null;
		if (i >= tips.size()) return null;
		return tips.get(i).toString();
	}
    
    /**
     * Set the list of checkboxes to show. The vector all will be Strings
     * and the vector selected will be Strings that are set.
     * @param all Vector
     * @param selected Vector
     */
    public void setList(Vector all, Vector selected) {setList(all,selected,null);}

    /**
     * Set the list of checkboxes to show. The vector all will be Strings
     * and the vector selected will be Strings that are set. Optionally also 
	 * provide a list of tooltips
     * @param all Vector
     * @param selected Vector
     * @param toolTips Vector
     */
    public void setList(Vector all, Vector selected, Vector toolTips) {
		tips = toolTips;
		listModel.removeAllElements();
		// Rows are rebuilt as fresh JCheckBox objects. myAll matches listModel row for row because
		// null entries are skipped in both.
		myAll = new Vector(all.size());
		this.selected = (Vector)selected.clone();
		for (int i = 0; i < all.size(); i++) {
			Object o = all.elementAt(i);
			if (o == null) continue;
            String s;
            // Named objects are shown and matched by getName, and the rest by toString. Selected
            // entries must use the same string.
            if (o instanceof NamedObject) {
                s = ((NamedObject)o).getName();
            }
            else {
                s = o.toString();
            }
			JCheckBox j = new JCheckBox(s);
			if (selected.contains(s)) j.setSelected(true);
			listModel.addElement(j);
			myAll.add(j);
		}
		cbl.setCheckBoxesVector(myAll);
		SwingMisc.repaintContainer(this);
    }

    /**
     * Get the list of things selected
     * @return Vector
     */
    public Vector getCheckedList() {
		// The same vector is reused on every call, so a vector returned earlier changes on the
		// next call.
		selected.removeAllElements();
		if (myAll == null) return selected;
		for (int i = 0; i < myAll.size(); i++) {
			JCheckBox j = (JCheckBox) myAll.elementAt(i);
			if (j.isSelected()) {
				selected.add(j.getText());
			}
		}

		return selected;
    }
}
