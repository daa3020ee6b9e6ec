/*
 * Binds the four arrow keys in the graph's input and action maps to selection moves around the
 * selected step. Up and Down walk an ordered list of the step's data sets, the step itself, its
 * secondary connection ids and its results; Down past the end selects the step's next node. Left
 * jumps to the nearest step, by graph distance, that has a connection into the current one, and
 * Right follows the target of whatever is selected. Step changes ignore null and predefined names,
 * and while the tray is docked, focus is handed back to the graph afterwards.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Provides keyboard-based step selection in canvas. Arrow keys are used to move
 * up, down, left, right among steps and controller objects.
 */
final class SelectionManager
{
    private ModelEditor       modelEditor;
    private Graph             graph;

    SelectionManager(ModelEditor editor, Graph g)
    {
        modelEditor = editor;
        graph = g;

        final String actUp = "moveSelectionUp";
        // getInputMap() returns the map used while the component has focus, so these keys work
        // only when the graph is focused; FocusResetter returns focus there after a selection
        // change.
        g.getInputMap().put(KeyStroke.getKeyStroke("pressed UP"), actUp);
        g.getActionMap().put(actUp, new AbstractAction(actUp)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveUp();
            }
        });

        final String actDown = "moveSelectionDown";
        g.getInputMap().put(KeyStroke.getKeyStroke("pressed DOWN"), actDown);
        g.getActionMap().put(actDown, new AbstractAction(actDown)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveDown();
            }
        });

        final String actLeft = "moveSelectionLeft";
        g.getInputMap().put(KeyStroke.getKeyStroke("pressed LEFT"), actLeft);
        g.getActionMap().put(actLeft, new AbstractAction(actLeft)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveLeft();
            }
        });

        final String actRight = "moveSelectionRight";
        g.getInputMap().put(KeyStroke.getKeyStroke("pressed RIGHT"), actRight);
        g.getActionMap().put(actRight, new AbstractAction(actRight)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveRight();
            }
        });
    }

    //
    // Up/Down support for moving within a step (data sets, connections)
    //

    private void moveUp()
    {
        Step step = graph.getSelectedStep();
        if (step == null)
        {
            return;
        }
        List<Object> order = getSelectables(step);
        // indexOf gives -1 when the current object is not listed, so Up then does nothing, while
        // Down below moves to index 0.
        int index = order.indexOf(getSelectedObject()) - 1;
        if (index >= 0)
        {
            setSelectedObject(order.get(index));
        }
    }

    private void moveDown()
    {
        Step step = graph.getSelectedStep();
        if (step == null)
        {
            return;
        }
        List<Object> order = getSelectables(step);
        int index = order.indexOf(getSelectedObject()) + 1;
        if (index < order.size())
        {
            setSelectedObject(order.get(index));
        }
        else
        {
            // Past the last entry, Down moves on to the next node's step; setSelectedStep ignores
            // null and predefined names.
            setSelectedStep(step.getInfo().getNextNode().getName());
        }
    }

    /**
     * Checks in a fixed order (selected data set, then assertion, then connection id) and falls
     * back to the step itself. These match the kinds of entries getSelectables lists, so indexOf
     * can find them.
     */
    Object getSelectedObject()
    {
        Step step = graph.getSelectedStep();
        if (step == null)
            return null;
        DataSetController dsc = modelEditor.getSelectedDataSet();
        if (dsc != null)
            return dsc;
        AssertControllerBase ac = modelEditor.getSelectedAssertion();
        if (ac != null)
            return ac;
        String s = graph.getSelectedConnection();
        return s == null ? step : s;
    }

    private void setSelectedObject(Object o)
    {
        // The connection is cleared first, so one stays selected only when the target is a
        // connection id; a step entry sets nothing further.
        graph.setSelectedConnection(null);
        if (o instanceof String)
        {
            graph.setSelectedConnection(StepConnection.getConnectionFromId((String) o));
        }
        else if (o instanceof Controller)
        {
            modelEditor.selectController((Controller) o);
        }
        if (modelEditor.isTrayDocked())
            SwingUtilities.invokeLater(new FocusResetter());
    }

    private void setSelectedStep(String name)
    {
        if (name == null || GraphModel.isPredefinedStep(name))
        {
            return;
        }
        graph.setSelectedStep(name);
        if (modelEditor.isTrayDocked())
            SwingUtilities.invokeLater(new FocusResetter());
    }

    /**
     * Connections are listed by id so they compare equal to getSelectedConnection's value;
     * secondary connections of assertion type are left out.
     */
    private List<Object> getSelectables(Step step)
    {
        TestNodeInfo tni = step.getInfo();
        List<Object> list = new ArrayList<Object>();
        list.addAll(tni.dataSets);
        list.add(step);
        for (StepConnection sc : step.getSecondaryConnections())
        {
            if (sc.getType() != StepConnectionType.ASSERTION)
            {
                list.add(sc.getId());
            }
        }
        list.addAll(tni.results);
        return list;
    }

    //
    // Left/Right support for moving among steps and controller objects
    //

    private void moveLeft()
    {
        Step step = graph.getSelectedStep();
        if (step == null)
        {
            return;
        }
        String name = step.getInfo().getName();
        Set<String> names = new HashSet<String>();
        // Collects the distinct source steps of every connection that ends at this step.
        for (StepConnection sc : modelEditor.getModelInfo().getAllStepConnections())
        {
            if (name.equals(sc.getTargetStep()))
            {
                names.add(sc.getSourceStep());
            }
        }
        if (names.size() > 0)
        {
            String min = null;
            int lowest = Integer.MAX_VALUE;
            for (String s : names)
            {
                // The source with the smallest graph distance wins; on a tie, the first met in the
                // set's unspecified iteration order is kept.
                int dist = graph.getDistance(s, name);
                if (dist < lowest)
                {
                    min = s;
                    lowest = dist;
                }
            }
            setSelectedStep(min);
        }
    }

    private void moveRight()
    {
        Step step = graph.getSelectedStep();
        if (step == null)
        {
            return;
        }
        Object selected = this.getSelectedObject();
        String name = null;
        // The target depends on the selection: a data set's atend step, an assertion's then step,
        // a connection's target step, or otherwise the step's next node.
        if (selected instanceof DataSetController)
        {
            name = ((DataSetController) selected).atend;
        }
        else if (selected instanceof AssertControllerBase)
        {
            name = ((AssertControllerBase) selected).getThen();
        }
        else if (selected instanceof String)
        {
            name = StepConnection.getConnectionFromId((String) selected).getTargetStep();
        }
        else
        {
            name = step.getInfo().getNextNode().getName();
        }
        // For the two continue targets, Right behaves as Down instead of jumping.
        if ("continue".equals(name) || "continue (quiet)".equals(name))
        {
            this.moveDown();
        }
        else
        {
            // Empty or predefined targets fall back to the next node.
            if (StrUtil.isEmpty(name) || GraphModel.isPredefinedStep(name))
                name = step.getInfo().getNextNode().getName();
            setSelectedStep(name);
        }
    }

    /**
     * Runs later on the event thread to put keyboard focus back on the graph.
     */
    private final class FocusResetter implements Runnable
    {
        public void run()
        {
            graph.requestFocusInWindow();
        }
    }
}
