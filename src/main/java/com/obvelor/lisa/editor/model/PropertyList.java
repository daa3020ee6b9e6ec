/*
 * Lists, sorted and without duplicates, the property names a step either sets or references, with
 * the subclass choosing through isPropertiesSet. setStepInfo stores the step's info and display
 * reloads the list from it, and a left double-click also calls display. A popout mouse event or a
 * hover looks up the property's current value in the test execution state. Selecting a name asks
 * the enclosing ModelEditor to highlight paths between this step and each node on the other side
 * of that set/reference relation, and the selection model joins the SelectionGroup passed in.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.swing.PopoutTextView;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base for <code>PropertiesSetList</code> and <code>PropertiesRefdList</code> step editors.
 */
abstract class PropertyList extends JList implements StepEditor, ListSelectionListener {
    private TestCaseInfo modelInfo;
    /**
     * Step info currently shown; setStepInfo must receive a non-null step before display is
     * called.
     */
    private TestNodeInfo info;

    PropertyList(TestCaseInfo mi, SelectionGroup sg) {
        super();
        modelInfo = mi;
        setCellRenderer(new StripedListRenderer());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addListSelectionListener(this);
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(6, 4, 6, 4, UIManager.getColor("Panel.background")),
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Inspector.BORDER), BorderFactory.createEmptyBorder(0, 4, 0, 4))));
        // Joining the group forces single selection and clears the group's other lists whenever
        // this one gains a selection.
        sg.add(getSelectionModel());
        addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent me ) {
                if( SwingUtilities.isLeftMouseButton( me ) && me.getClickCount() == 2 ) {
                    display();
                }
                else if( PopoutTextView.isCorrectMouseEvent( me ) ) {
                    // locationToIndex gives the nearest cell, or -1 for an empty list; in that
                    // case no value is looked up and nothing pops out.
                    int index = locationToIndex( me.getPoint() );
                    String prop =  index < 0 ? null : (String)getModel().getElementAt(index);
                    String value = index < 0 ? null
                        : PropertyList.this.modelInfo.getTestExec().getStateString( prop, null );
                    if( value != null ) PopoutTextView.launchExtendedView ( LisaFrame.getMe(),prop, value, true, false, null,
                        true, 80 );
                }
            }
        } );
    }

    @Override
    public String getToolTipText( MouseEvent me ) {
        int index = locationToIndex(me.getPoint());
        String val = null;
        if( index >= 0 ) {
            // The tooltip is the property's current state value; a null return shows no tooltip.
            val = PropertyList.this.modelInfo.getTestExec().getStateString( (String)getModel().getElementAt(index), null );
        }
        return val;
    }

    @Override
    public void display() {
        setProperties(isPropertiesSet() ? info.getPropertiesSet() : info.getPropertiesReferenced());
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public void save() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void setStepInfo(Step step) {
        info = step == null ? null : step.getInfo();
    }

    private void setProperties(Collection<String> items) {
        // The TreeSet sorts and removes duplicates, so {"b","a","b"} becomes [a, b].
        ArrayList<String> props = new ArrayList<String>(new TreeSet<String>(items));
        // Data is only replaced when the size or any element differs, because setListData installs
        // a new model and drops the current selection.
        boolean changed = props.size() != getModel().getSize();
        if (!changed) {
            for (int i = 0; i < getModel().getSize() && !changed; i++) {
                changed = !getModel().getElementAt(i).equals(props.get(i));
            }
        }
        if (changed) {
            setListData(props.toArray());
            ensureIndexIsVisible(0);
        }
    }
    public void valueChanged( ListSelectionEvent e ) {
        // Adjusting events are skipped, and a null value, as after the group clears this list,
        // highlights nothing.
        if( !e.getValueIsAdjusting() ) {
            String prop = (String)getSelectedValue();
            if( prop != null ) {
                highlightProperty( prop );
            }
        }
    }
    private void highlightProperty( final String prop ) {
        ModelEditor me = (ModelEditor)SwingUtilities.getAncestorOfClass( ModelEditor.class, this );
        boolean iContainSets = isPropertiesSet();
        // Called with two nulls before the loop. Each later call names the setting node first and
        // the referencing node second, whichever kind of list this is.
        me.highlightPaths( null, null );

        for (TestNodeInfo tni : modelInfo.getNodes()) {
            Collection<String> c = iContainSets ? tni.getPropertiesReferenced() : tni.getPropertiesSet();
            if( c.contains( prop ) ) {
                if( iContainSets ) me.highlightPaths( info, tni );
                else               me.highlightPaths( tni, info );
            }
        }
    }
    /**
     * True for the list of properties a step sets, false for those it references.
     */
    protected abstract boolean isPropertiesSet();
}
