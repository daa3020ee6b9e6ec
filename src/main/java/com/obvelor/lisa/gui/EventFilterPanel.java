/*
 * Keeps a column of event check boxes and a combo box of named filter sets in step with the int[]
 * event filter held by an EventTableModel. Picking a combo entry runs setNewFilter, which stores a
 * predefined set, or every event ID, through setCurrentFilter. That method then redraws the boxes
 * and moves the combo to whichever set the new array matches. A check box click goes the other
 * way: actionPerformed builds an ascending ID array from the ticked boxes, stores it and resyncs
 * the combo. Box i stands for event ID i.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EventFilterPanel extends JPanel implements ActionListener {

    private static Log cat = LogFactory.getLog(EventFilterPanel.class);
    /**
     * Combo positions of the two entries appended after TestEvent.eventFilterSetNames; they line
     * up only when that array holds five names, matching cases 0 to 4 in setNewFilter.
     */
    private static final int CUSTOM_EVENT_SET = 5;
    private static final int FILTER_ALL = 6;
    EventTableModel petm = null;
    JCheckBox[] boxes = null;
    JComboBox filtersCombo = null;

    /**
     * Any failure while building the panel or applying the starting set (index 1) is logged, not
     * thrown, so the panel may come up partly built.
     */
    public EventFilterPanel(EventTableModel petm) {
        try {
            this.petm = petm;
            setup();
            setNewFilter(1);
            resetComboSelection();
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.evfilterp.badsetup"), ex);
        }
    }

    /**
     * Selecting index 4 fires the combo listener, which applies TestEvent.eventFilterSet[4] before
     * the combo is locked. For suites, ID 57 is then added and only the boxes are redrawn, so the
     * combo keeps showing index 4 even though the stored array now differs. Disabling every box
     * last stops actionPerformed from changing the filter.
     */
    public void configureForLoadTest(boolean isSuite) {
        //-- Select the load test filter set and lock it --/
        filtersCombo.setSelectedIndex(4);
        filtersCombo.setEnabled(false);

        filtersCombo.setToolTipText(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.2"));

        //-- filter out metric values in suites --/
        if (isSuite) {
            try {
                petm.setEventFilter(TestEventMgr.addFilter(getCurrentFilter(), 57));
                refreshCheckboxes();
            } catch (RemoteException e) {
                cat.error("Could not filter out metric values: ", e);
            }
        }
        // disable all the boxes
        for (JCheckBox b : boxes) {
            b.setEnabled(false);
        }
        
    }

    private void setup() {
        int n = TestEvent.eventNames.length;
        setLayout(new BorderLayout());

        JPanel top = new JPanel(new BorderLayout());
        JPanel tPanel = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("efp.2Filter.l"));
        top.add(tPanel, BorderLayout.NORTH);
        add(top, BorderLayout.NORTH);

        Vector<String> filterSets = new Vector<String>();
        for (int i = 0; i < TestEvent.eventFilterSetNames.length; i++) {
            filterSets.add(TestEvent.eventFilterSetNames[i]);
        }
        filterSets.add(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.0"));
        filterSets.add(ModuleCore.resources.get("autogen.gui.EventFilterPanel.str.1"));
        filtersCombo = new JComboBox(filterSets);
        filtersCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // A selection change also fires DESELECTED for the old item; handling only
                // SELECTED keeps the new set from being applied twice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setNewFilter(filtersCombo.getSelectedIndex());
                }
            }
        });
        top.add(filtersCombo, BorderLayout.SOUTH);



        JPanel filters = new JPanel(new GridLayout(n, 1));
        boxes = new JCheckBox[n];
        for (int i = 0; i < n; i++) {
            boxes[i] = new JCheckBox(TestEvent.eventNames[i]);
            boxes[i].addActionListener(this);
            boxes[i].setBackground(Color.white);
            filters.add(boxes[i]);
        }
        JScrollPane js = new JScrollPane(filters);
        this.add(js, BorderLayout.CENTER);
    }

    /**
     * Clears every box, then ticks the box whose index equals each ID in the model's filter. IDs
     * at or above the box count are logged at debug level and skipped, and negative IDs match no
     * box. Example: filter {0, 3, 99} with 10 boxes ticks boxes 0 and 3 and logs 99.
     */
    public void refreshCheckboxes() {

        int[] filter = petm.getEventFilter();

        for (int i = 0; i < boxes.length; i++) {
            boxes[i].setSelected(false);
        }
        for (int i = 0; i < filter.length; i++) {
            if (filter[i] >= boxes.length) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Got out of bounds event ID:" + filter[i]);
                }
            } else {
                for (int bi = 0; bi < boxes.length; bi++) {
                    if (filter[i] == bi) {
                        boxes[bi].setSelected(true);
                    }
                }
            }
        }

    }

    /**
     * Cases 0 to 4 store TestEvent.eventFilterSet[filterIndex]; FILTER_ALL stores IDs 0 to
     * boxes.length - 1. CUSTOM_EVENT_SET and any other index leave the model unchanged.
     */
    private void setNewFilter(int filterIndex) {
        try {
            switch (filterIndex) {
                // predefined filter sets
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    int[] filter = TestEvent.eventFilterSet[filterIndex];
                    setCurrentFilter(filter);
                    break;
                case FILTER_ALL:
                    try {
                        setCurrentFilter(getFilterAllSet());
                    } catch (final RemoteException re) {
                        cat.error("Error updating event filter: " + re.getMessage(), re);
                    }
                    break;
                case CUSTOM_EVENT_SET:
                default:
                    break;
            }
        } catch (Exception ex) {
            cat.error("Error updating event filter: " + ex.getMessage(), ex);
        }
    }

    /**
     * setSelectedIndex fires the combo listener only when the index changes, so this can re-enter
     * setNewFilter with the matched index and store that same set again.
     */
    private void resetComboSelection() {
        filtersCombo.setSelectedIndex(getSelectedFilterSet());
    }

    private int[] getFilterAllSet() {
        int[] filter = new int[boxes.length];
        for (int i = 0; i < filter.length; i++) {
            filter[i] = i;
        }
        return filter;
    }

    /**
     * Two passes: count ticked boxes to size the array, then fill it with their indices, giving
     * ascending order. With nothing ticked the result is empty, which getSelectedFilterSet maps to
     * index 0.
     */
    private int[] getCheckboxFilterSet() {
        int count = 0;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                count++;
            }
        }
        int[] filter = new int[count];
        int sofar = 0;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                filter[sofar++] = i;
            }
        }
        return filter;
    }

    /**
     * First match wins, in this order: null or empty to 0, then the load test set to 4, terse to
     * 1, default to 2, almost-none to 3, every ID to FILTER_ALL, and anything else to
     * CUSTOM_EVENT_SET.
     */
    private int getSelectedFilterSet() {
        int[] filter = getCurrentFilter();
        if (filter == null || filter.length == 0 || matchesFilter(TestEvent.noFilter, filter)) {
            return 0;
        } else if (matchesFilter(TestEvent.loadTestFilter, filter)) {
            return 4;
        } else if (matchesFilter(TestEvent.terseFilter, filter)) {
            return 1;
        } else if (matchesFilter(TestEvent.defaultFilter, filter)) {
            return 2;
        } else if (matchesFilter(TestEvent.almostNoFilter, filter)) {
            return 3;
        } else if (matchesFilter(getFilterAllSet(), filter)) {
            return FILTER_ALL;
        } else {
            return CUSTOM_EVENT_SET;
        }
    }

    /**
     * Compares position by position, so the same IDs in another order do not match: {2, 1} against
     * {1, 2} is false and shows as the custom entry. Two nulls match; a single null does not.
     */
    private boolean matchesFilter(int[] base, int[] filter) {

        if (base == null && filter == null) {
            return true;
        }
        if (base == null || filter == null) {
            return false;
        }
        if (base == filter) {
            return true;
        }
        if (base.length != filter.length) {
            return false;
        }
        boolean match = true;
        for (int i = 0; i < base.length; i++) {
            if (base[i] != filter[i]) {
                match = false;
                break;
            }
        }
        return match;
    }

    public int[] getCurrentFilter() {
        return petm.getEventFilter();
    }

    public void setCurrentFilter(int[] filter) throws RemoteException {
        petm.setEventFilter(filter);
        refreshCheckboxes();
        resetComboSelection();
    }

    /**
     * Every check box shares this handler, and each click rebuilds the whole filter from all
     * boxes. Example: ticking all gives {0..n-1}, which, unless an earlier preset matches first,
     * moves the combo to FILTER_ALL and reapplies that array.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            petm.setEventFilter(getCheckboxFilterSet());
            resetComboSelection();
        } catch (final RemoteException re) {
            cat.error("Error updating event filter: " + re.getMessage(), re);
        }
    }

    public void setFiltersComboIndex(int i) {
        filtersCombo.setSelectedIndex(i);
    }

    /**
     * Merges the metric value event into the current filter so metric values are filtered out.
     */
    public void disableMetricValueCollection() {
        // Unlike configureForLoadTest, this goes through setCurrentFilter, so the combo is
        // resynced as well as the boxes.
        int[] metricValues = new int[1];
        metricValues[0] = 57;

        try {
            setCurrentFilter(TestEventMgr.mergeFilterInfoExisting(this.getCurrentFilter(), metricValues));
        } catch (RemoteException e) {
            cat.error("Could not filter out metric values: ", e);
        }
    }
}
