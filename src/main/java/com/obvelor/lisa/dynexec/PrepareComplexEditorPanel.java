/*
 * Panel shown before the editor for a ComplexObj opens: it lists the test-state keys that the
 * object's calls refer to, plus optional extra keys, with their current values from a TestExec, so
 * the user can adjust them. setup builds a label, a parameter table and three buttons; refresh
 * rebuilds the list from state, render writes the edited strings back into the TestExec and then
 * calls the caller's listener, and startOver wipes the recorded calls before rendering. Non-string
 * state values appear as OBJECT_VALUE_TOKEN and are never written back.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrepareComplexEditorPanel extends JPanel {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.PrepareComplexEditorPanel");
    private static final String title = ModuleLegacy.resources.get("dynexec.prepcepan.title");
    private ComplexObj pu = null;
    private TestExec ts = null;
    private ParametersJTablePanel state = null;
    private ParameterList stateList = null;
    private Collection extraKeys = null;
    private ActionListener onEditButtonClick;
    /**
     * Keys starting with this prefix are left out of the table; buildReferredToList tests the same
     * literal.
     */
    @NonNls
    public static final String IGNORE_PREFIX = "itkolisa.";
    /**
     * Placeholder text shown in place of state values that are not strings.
     */
    public static final String OBJECT_VALUE_TOKEN = ModuleLegacy.resources.get("dynexec.prepcepan.objvaltok");

    /**
     * True when the object refers to at least one key without the hidden prefix; a fresh simple
     * TestExec is used because only the keys matter here, not their values.
     */
    public static boolean arePropKeysEvenUsed(ComplexObj pu) {
        TestExec ts = TestExec.makeSimpleTestExec();
        ParameterList pl = buildReferredToList(pu, ts, (Collection)null);
        return pl.size() > 0;
    }

    public PrepareComplexEditorPanel(ComplexObj pu, TestExec ts, ActionListener onEditButtonClick) {
        this(pu, ts, (Collection)null, onEditButtonClick);
    }

    public PrepareComplexEditorPanel(ComplexObj pu, TestExec ts, Collection extraKeys, ActionListener onEditButtonClick) {
        this.pu = null;
        this.ts = null;
        this.state = null;
        this.stateList = null;
        this.extraKeys = null;
        this.pu = pu;
        this.extraKeys = extraKeys;
        this.ts = ts;
        this.onEditButtonClick = onEditButtonClick;
        this.setup();
        this.refresh(extraKeys);
    }

    /**
     * Rows holding the placeholder are skipped so non-string state objects are not overwritten by
     * its text; every other row, edited or not, is written back.
     */
    private void saveStateChanges() {
        Enumeration enumeration = this.stateList.terms();

        while (enumeration.hasMoreElements()) {
            Parameter p = (Parameter)enumeration.nextElement();
            if (!p.getValue().equals(OBJECT_VALUE_TOKEN)) {
                this.ts.setStateValue(p.getKey(), p.getValue());
            }
        }

    }

    private void setup() {
        this.setLayout(new BorderLayout());
        JLabel msg = new JLabel(ModuleLegacy.resources.get("dynexec.prepcepan.confirmeditL"));
        this.add(msg, "North");
        this.state = new ParametersJTablePanel(false);
        this.add(this.state, "Center");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton refresh = new JButton(ModuleLegacy.resources.get("dynexec.prepcepan.refreshB"));
        buttons.add(refresh);
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrepareComplexEditorPanel.this.refresh(PrepareComplexEditorPanel.this.extraKeys);
            }
        });
        JButton doEditorB = new JButton(ModuleLegacy.resources.get("dynexec.prepcepan.showedB"));
        doEditorB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrepareComplexEditorPanel.this.render();
            }
        });
        buttons.add(doEditorB);
        JButton startOverB = new JButton(ModuleLegacy.resources.get("dynexec.prepcepan.startoverB"));
        startOverB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PrepareComplexEditorPanel.this.startOver();
            }
        });
        buttons.add(startOverB);
        this.add(buttons, "South");
    }

    private void refresh(Collection extraKeys) {
        this.stateList = buildReferredToList(this.pu, this.ts, extraKeys);
        this.state.setParameters(this.stateList);
    }

    /**
     * State is saved before the listener fires so the editor it opens sees the edited values; the
     * event carries id 0 and a command text from resources.
     */
    private void render() {
        this.saveStateChanges();
        this.onEditButtonClick.actionPerformed(new ActionEvent(this, 0, ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5")));
    }

    /**
     * Only after the user confirms are the recorded calls cleared and the reconstituted flag
     * reset, and then the editor is opened the same way as by the edit button.
     */
    private void startOver() {
        boolean doYa = LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("dynexec.prepcepan.startover"));
        if (doYa) {
            this.pu.getCalls().clear();
            this.pu.setReconstituted(false);
            this.render();
        }

    }

    /**
     * Referenced keys missing from state show TestExec.NULL_VALUE, while missing extra keys show
     * an empty string; extra keys are listed after the referenced ones.
     */
    private static ParameterList buildReferredToList(ComplexObj pu, TestExec ts, Collection extraKeys) {
        List l = new ArrayList();
        pu.fillAllPropertiesReferenced(l);
        ParameterList pl = new ParameterList();
        Iterator i = l.iterator();

        Object v;
        while (i.hasNext()) {
            String k = (String)i.next();
            v = ts.getStateObject(k);
            if (v == null) {
                v = TestExec.NULL_VALUE;
            } else if (!(v instanceof String)) {
                v = OBJECT_VALUE_TOKEN;
            }

            if (k.startsWith("itkolisa.")) {
                cat.debug("Ignoring hidden key " + k + " with value " + v);
            } else {
                pl.addParameter(new Parameter(k, v.toString()));
            }
        }

        if (extraKeys != null && extraKeys.size() > 0) {
            i = extraKeys.iterator();

            while (i.hasNext()) {
                String k = (String)i.next();
                v = ts.getStateObject(k);
                if (v == null) {
                    v = "";
                } else if (!(v instanceof String)) {
                    v = OBJECT_VALUE_TOKEN;
                }

                if (k.startsWith("itkolisa.")) {
                    cat.debug("Ignoring hidden key " + k + " with value " + v);
                } else {
                    pl.addParameter(new Parameter(k, v.toString()));
                }
            }
        }

        return pl;
    }
}
