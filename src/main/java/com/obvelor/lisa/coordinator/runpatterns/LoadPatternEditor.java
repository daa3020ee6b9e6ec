package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.DiscoverCustomClasses;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.ParameterList;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.ParameterListComboBox;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;

/**
 * Panel that aggregates several things to allow user to create/modify load patterns.
 * It will delegate to certain types of editors customized for different
 * types of load control.
 */
public class LoadPatternEditor
        extends RunDocEditorPanel
        implements PulseCallback {
    /**
     * Logger
     */
    static Log cat = LoadPattern.cat;

    /*
     * maps load pattern class names to their editor class names
     */
    private static final ParameterList LOAD_PATTERNS =
            new ParameterList(
                    "com.obvelor.lisa.coordinator.runpatterns.ImmediateOnOff=com.obvelor.lisa" //$NON-NLS-0$
                    + ".coordinator.runpatterns.ImmediateOnOffEditor&" //$NON-NLS-0$
                    + "com.obvelor.lisa.coordinator.runpatterns.StepsPattern=com.obvelor.lisa" //$NON-NLS-0$
                    + ".coordinator.runpatterns.StepsPatternEditor&" //$NON-NLS-0$
                    + "com.obvelor.lisa.coordinator.runpatterns.ManualLoadPattern=com.obvelor.lisa" //$NON-NLS-0$
                    + ".coordinator.runpatterns.ManualLoadEditor&" //$NON-NLS-0$
                    + "com.obvelor.lisa.coordinator.runpatterns.WeightedAveragePattern=com.obvelor" //$NON-NLS-0$
                    + ".lisa.coordinator.runpatterns.WeightedAveragePatternEditor&" //$NON-NLS-0$
                    + "com.obvelor.lisa.coordinator.runpatterns.RunNTimesPattern=com.obvelor.lisa" //$NON-NLS-0$
                    + ".coordinator.runpatterns.RunNTimesEditor"); //$NON-NLS-0$

    /*
     * used to map a type name to a class name
     */
    private static ParameterList nameToTypePL = DiscoverCustomClasses.classNameTypeName(LoadPatternEditor.LOAD_PATTERNS.getKeyArray());

    /**
     * Run info is passed on to the current editor and the graph whenever it changes.
     */
    private RunInfo ri;
    private RunDocEditorPanel currentEditor;
    private JComponent currentEditorHolder;
    private ParameterListComboBox typeCB;
    private LoadPatternGraph graph;

    /**
     * Constructor.  Create the gui
     */
    public LoadPatternEditor() {
        setup();
    }

    /**
     * Converts a user string to a number of seconds
     *
     * @param s user string to convert
     * @return number of seconds
     */
    public static Long stringToSeconds(String s) {
        return StrDateUtils.stringToSeconds(s);
    }

    /**
     * Converts a number of seconds to a display string
     */
    public static String secondsToString(int secs) {
        return StrDateUtils.secondsToString(secs);
    }

    /**
     * Checks whether the string is a valid number
     *
     * @param v        string to validate
     * @param required whether a value is required
     * @return whether the string is valid
     */
    public static boolean numValid(String v, boolean required, boolean allowNegative) {
        return StrDateUtils.numValid(v, required, allowNegative, false);
    }

    /**
     * converts a string into a number of seconds
     *
     * @param v the string
     * @return the number
     */
    public static long getNumSecs(String v) {
        return StrDateUtils.getNumSecs(v);
    }

    private void setup() {
        typeCB = new ParameterListComboBox(nameToTypePL);
        typeCB.getComponent().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                doTypeChange();
            }
        });

        JPanel top = new JPanel(new BorderLayout());
        top.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPatternEditor.str.0", new String[0])), BorderLayout.NORTH); //$NON-NLS-0$
        top.add(new LisaLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPatternEditor.str.1", new String[0])), BorderLayout.WEST); //$NON-NLS-0$
        top.add(typeCB.getComponent(), BorderLayout.CENTER);
        setBorder(Borders.createOuterBox());
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        graph = new LoadPatternGraph();
        add(graph, BorderLayout.SOUTH);

        OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            public void eventReceipt(Object ev) {
                // Pulse updates start only once the panel is first shown; the callback's 2 is
                // passed as given.
                Pulse.addSwingObject(LoadPatternEditor.this, 2);
            }
        });
    }

    /**
     * Saves the current editor and refreshes the graph when the editor is valid
     */
    public void pulse() {
        // Skips the save on each pulse while no editor exists or its input is invalid, so partial
        // input is never written back.
        if (currentEditor == null) {
            return;
        }
        String msg = currentEditor.validateEditor();
        if (msg != null) {
            return;
        }
        currentEditor.save();
        graph.display();
    }

    /**
     * Set the RunInfo this refers to
     */
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        if (currentEditor != null) {
            currentEditor.setRunInfo(ri);
        }
        if (graph != null) {
            graph.setRunInfo(ri);
        }
    }

    /**
     * Display the RunInfo
     */
    public void display() {
        // Selecting the item also fires doTypeChange through the combo listener; the explicit call
        // below is there for the case where the selection did not change.
        typeCB.setSelectedItem(ri.getLoadPattern().getClass().getName());
        doTypeChange();
        currentEditor.setRunInfo(ri);
        currentEditor.display();
    }

    private void doTypeChange() {
        String loadType = typeCB.getSelectedItem();
        // The selected load pattern class name is looked up in LOAD_PATTERNS to get its editor
        // class.
        String edTypeClsName = LoadPatternEditor.LOAD_PATTERNS.getParameterValue(loadType);
        // Keeping the same editor stops an unchanged selection from wiping edits in progress.
        if ((currentEditor != null) &&
                edTypeClsName.equals(currentEditor.getClass().getName())) {
            return; // we're already using this editor
        }
        // The old editor is saved only if it validates, so invalid input is dropped and not
        // written back.
        if ((currentEditor != null)
                && (currentEditor.validateEditor() == null)) {
            // let's be nice and make sure existing editor syncs its data back before its cleared
            currentEditor.save();
        }
        if (currentEditorHolder != null) {
            remove(currentEditorHolder);
        }
        try {
            Class editorCls = Class.forName(edTypeClsName, true, Environment.getClassLoader());
            currentEditor = (RunDocEditorPanel) editorCls.newInstance();
            currentEditor.setRunInfo(ri);
            currentEditor.display();
            // Table panels scroll themselves; other editors are wrapped in a scroll pane.
            if (currentEditor.isTablePanel()) {
                currentEditorHolder = currentEditor;
            } else {
                currentEditorHolder = new JScrollPane(currentEditor);
            }
            add(currentEditorHolder, BorderLayout.CENTER);
            if (rde != null) {
                rde.addComponentsMouseListener(currentEditorHolder);
            }
            SwingMisc.repaintContainer(this);

            graph.setRunInfo(ri);
            graph.display();
            if (rde != null) {
                // Listener attachment is deferred, so it runs after the graph update that
                // display() queued on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        rde.addComponentsMouseListener(graph);
                    }
                });
            }
        } catch (Exception e) {
            // On failure the old holder is already removed, so the center area stays empty.
            cat.error("Problem laoding type editor: " + e.getMessage(), e); //$NON-NLS-0$
        }
    }

    /**
     * Validates the current editor.  Returns null if it is valid, else
     * a string describing the error
     */
    public String validateEditor() {
        return currentEditor.validateEditor();
    }

    /**
     * Saves the XML RunInfo
     */
    public void save() {
        currentEditor.save();
        graph.save();
    }

    /**
     * Stops pulse updates and drops the current editor
     */
    public void destroy() {
        Pulse.removeObject(this);
        // After destroy, validateEditor and save throw NullPointerException because currentEditor
        // is null.
        currentEditor = null;
    }
}
