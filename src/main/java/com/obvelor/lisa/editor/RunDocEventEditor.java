/*
 * Swing editor for the report generators of a run: a ListEditor on the left holds the RunInfo's
 * generator list, and the right side shows the selected generator's type, description, parameters
 * and event filter. The static lists are filled once when the class loads; the type combo offers
 * the suite or staging subset, chosen by the constructor flag. Picking a different type in the
 * combo replaces the current generator in the RunInfo list with a new instance that keeps the old
 * one's recording settings. ListEditor calls back into displayInEditor, saveFromEditor, newOne and
 * makeLE. setRunInfo must run before a type change, because newTypeSelected reads ri directly.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.EventFilterPanel;
import com.obvelor.lisa.gui.EventTableModel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ParameterListComboBox;
import com.obvelor.util.swing.ParameterPanel;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunDocEventEditor extends RunDocEditorPanel implements ListEditorHandler {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    protected static Log cat = LogFactory.getLog(RunDocEventEditor.class);

    /**
     * Used as the title of the parameter callback built in displayInEditor.
     */
    private static final String title = ModuleLegacy.resources.get("editor.rundoceved.title");
    private ListEditor le;
    private RunInfo ri;
    /**
     * Every generator from Intersections, keyed by class name; the value is the label that makeLE
     * shows in the list.
     */
    public static ParameterList typeList = new ParameterList();
    /**
     * The two subsets below hold the entries of typeList whose generator allows staging-one-test
     * or suite use; refreshList appends to them.
     */
    public static ParameterList stagingDocList = new ParameterList();
    public static ParameterList suiteDocList = new ParameterList();

    static {
        // Runs when the class loads, so the lists are filled before any editor builds its combo
        // box.
        refreshList();
    } // static

    /**
     * Each generator class is loaded and instantiated by name only to ask where it may run. A
     * class that fails to load or instantiate is logged at info and left out of both subsets, but
     * it stays in typeList.
     */
    public static synchronized void refreshList() {
        typeList = Intersections.getReportGenerators();
        for (int i = 0; i < typeList.size(); i++) {
            Parameter rgp = typeList.get(i);
            String type = rgp.getKey();

            try {
                Class cls = Environment.getClassLoader().loadClass(type);
                ReportGenerator rg = (ReportGenerator) cls.newInstance();
                if (rg.isAllowedOnStagingOneTest()) {
                    stagingDocList.addParameter(rgp);
                }
                if (rg.isAllowedOnSuite()) {
                    suiteDocList.addParameter(rgp);
                }
            } catch (Exception ex) {
                cat.info("Could not load ReportGenerator: " + type + ": " + ex.getMessage(), ex);
            }
        }
    }

    private JSplitPane editorJsp;
    /**
     * Initial divider of the inner split is the frame width minus 550 pixels, e.g. a 1200-pixel
     * frame gives 650. It is saved when the filter panel is hidden and reapplied on each display.
     * LisaFrame.getMe() must already exist when an editor is built.
     */
    private int editorJSPLoc = (new Double(LisaFrame.getMe().getSize().getWidth() - 550)).intValue();
    private boolean suiteLevelReporting;

    /**
     * This creates a list editor that includes a document type and a filter panel. The
     * offered document types depend on whether reporting is done at suite level.
     */
    public RunDocEventEditor(boolean suiteLevelReporting) {
        this.suiteLevelReporting = suiteLevelReporting;
        setup();
    }

    private void setup() {
        JPanel holder = new JPanel(new BorderLayout());
        JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.rundoceved.attribsL"));
        holder.add(tp, BorderLayout.NORTH);
        JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        JPanel typePanel = new JPanel(new GridBagLayout());
        typePanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.rundoceved.typeT")));
        // Suite-level reporting offers only suite-capable generators; otherwise only the
        // staging-capable ones.
        typeCB = new ParameterListComboBox(suiteLevelReporting ? suiteDocList : stagingDocList);
        JComboBox cb = typeCB.getComponent();

        GridBagHelper.addRow2GB(typePanel, ModuleLegacy.resources.get("editor.rundoceved.type"), cb);

        cb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Swing sends DESELECTED for the old item and SELECTED for the new one; skipping
                // DESELECTED makes newTypeSelected run once per change.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    return;
                }
                newTypeSelected();
            }
        });

        descriptionTA.setEditable(false);
        descriptionTA.setLineWrap(true);
        descriptionTA.setWrapStyleWord(true);
        GridBagHelper.addRow2GB(typePanel, descriptionTA);
        customParamPanel = new ParameterPanel();
        customParamPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.rundoceved.rgparamsT")));
        // Shown in place of customParamPanel when the generator has no parameters; its second row
        // is toggled by the generator's filter permission.
        msgPanel = new JPanel(new GridLayout(2, 1));
        msgPanel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.rundoceved.rgparamsT")));
        JLabel noparamsMsg = new JLabel(ModuleLegacy.resources.get("editor.rundoceved.noparamsMsg"));
        checkFilterMsg = new JLabel(ModuleLegacy.resources.get("editor.rundoceved.checkFiltersMsg"));
        msgPanel.add(noparamsMsg);
        msgPanel.add(checkFilterMsg);
        paramPanel = new JPanel(new BorderLayout());
        paramPanel.add(BorderLayout.NORTH, msgPanel);
        JPanel editor = new JPanel(new BorderLayout(0, 0));
        editor.add(typePanel, BorderLayout.NORTH);
        efp = new EventFilterPanel(new EventTableModel());
        // The filter panel is the right component, which displayInEditor removes and re-adds.
        editorJsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, paramPanel, efp);
        editor.add(editorJsp, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        // The ListEditor gets this object as its handler and calls back for new entries, labels,
        // display and save.
        le = new ListEditor(this, ModuleLegacy.resources.get("editor.rundoceved.rglist"), editor);

        holder.add(editor, BorderLayout.CENTER);
        jsp.add(le);
        jsp.add(holder);
        jsp.setDividerLocation(200);

        add(jsp, BorderLayout.CENTER);
    }

    /**
     * Returns the help string for this editor.
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.runeditor");
    }

    /**
     * Reloads the list from the current run information, or clears it if there is none.
     */
    public void eventReceipt(Object ev) {
        // The event argument is ignored; only the current RunInfo decides the list contents.
        if (ri == null) {
            le.setList(new Vector());
        } else {

            le.setList(ri.getReportGenerators());
        }
    }

    /**
     * This allows us to let others push down run information. This list editor will set its
     * current list to whatever is in the RunInfo object.
     */
    @Override
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        // Unlike eventReceipt, a null RunInfo is not handled here.
        le.setList(ri.getReportGenerators());
    }

    /**
     * User has selected a different type of report generator on the right hand side of the
     * screen
     */
    private void newTypeSelected() {
        try {
            cat.debug("newTypeSelected()");

            // Nothing is selected in the list, so there is no generator to replace.
            ReportGenerator ci = (ReportGenerator) le.getCurrElement();

            if (ci == null) {
                return;
            }

            String type = typeCB.getSelectedItem();

            // When the combo already names the current class, nothing is replaced. This also stops
            // displayInEditor's setSelectedItem from replacing the generator it is showing.
            if (!type.equals(ci.getClass().getName())) {
                int index = ri.getReportGenerators().indexOf(ci);

                // A missing entry only logs; the new instance is then appended at the end instead
                // of taking the old one's place.
                if (index == -1) {
                    cat.debug("For some reason, the list didn't have the old one, we'll append");
                }

                Class cls = Environment.getClassLoader().loadClass(type);
                ReportGenerator nci = (ReportGenerator) cls.newInstance();

                // The panel's filter is copied only when the new type lets users set filters;
                // otherwise the new instance keeps the filter it was built with.
                if (nci.isUserAllowedToSetEventFilter()) {
                    nci.setFilter(efp.getCurrentFilter());
                }

                // Common recording settings carry over; the old generator's custom parameters are
                // not copied, so the new type starts with its own.
                nci.setAutoGenParameters(ci.getAutoGenParameters());
                nci.setMaxErrors(ci.getMaxErrors());
                nci.setRecordEvents(ci.getRecordEvents());
                nci.setRecordMetrics(ci.getRecordMetrics());
                nci.setRecordProps(ci.getRecordProps());
                nci.setRecordReqResp(ci.getRecordReqResp());

                if (index > -1) {
                    ri.getReportGenerators().set(index, nci);
                } else {
                    ri.getReportGenerators().add(nci);
                }

                descriptionTA.setText(StrUtil.safeString(nci.getDocumentation()));
            }

            // Redraws the editor and list from the list's current element.
            display();
        } catch (Exception ex) {
            // Any failure, including a class that will not load, is logged. The list is left
            // unchanged when the failure comes before set or add.
            cat.error(ModuleLegacy.resources.get("editor.rundoceved.exception"), ex);
        }
    }

    /**
     * Saves the parameters of the current report generator and then the list.
     */
    @Override
    public void save() {
        ReportGenerator rg = (ReportGenerator) le.getCurrElement();
        // The parameter panel is saved only while a generator is selected.
        if ((rg != null) && (customParamPanel != null)) {
            customParamPanel.save();
        }
        le.save();
    }

    @Override
    public String isEditorValid() {
        Object c = le.getCurrElement();

        // With nothing selected there is nothing to check, so the editor counts as valid.
        if (c == null) {
            return null;
        }

        if (customParamPanel != null) {
            String msg = customParamPanel.isEditorValid();

            if (msg != null) {
                return msg;
            }
        }

        return null;
    }

    @Override
    public void display() {
        Object c = le.getCurrElement();

        if (c != null) {
            displayInEditor(c);
        }

        le.display();
    }

    @Override
    public String validateEditor() {
        return isEditorValid();
    } // validateEditor

    @Override
    public void displayInEditor(Object o) {
        ReportGenerator ci = (ReportGenerator) o;

        if (cat.isDebugEnabled()) {
            cat.debug(ci.toString());
        }

        // This fires the combo listener, but newTypeSelected sees the same class name and replaces
        // nothing.
        typeCB.setSelectedItem(ci.getClass().getName());
        descriptionTA.setText(ci.getDocumentation());

        ParameterList pl = ci.getParameters();
        // The panel is bound to this generator's own ParameterList, so a later
        // customParamPanel.save writes into that generator.
        CECallback pc = new CECallback(title, this, null, null, pl);
        customParamPanel.setParameterPanelCallback(pc);
        customParamPanel.setParameterList(pl, false);

        try {
            efp.setCurrentFilter(ci.getFilter());
        } catch (Exception ex) {
            // A filter that cannot be applied is logged only at debug, and the panel keeps showing
            // its previous filter.
            cat.debug(ex);
        }

        checkFilterMsg.setVisible(ci.isUserAllowedToSetEventFilter());

        // The filter panel is shown only for generators that let users set filters. The divider is
        // set through invokeLater so that it is applied after the re-added panel is laid out.
        if (ci.isUserAllowedToSetEventFilter()) {
            if (editorJsp.getRightComponent() == null) {

                editorJsp.setRightComponent(efp);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        editorJsp.setDividerLocation(editorJSPLoc);
                    }
                });
            }
        } else {
            if (editorJsp.getRightComponent() != null) {
                // Remembering the divider before removal lets the next re-add restore the same
                // split.
                editorJSPLoc = editorJsp.getDividerLocation();
                editorJsp.remove(efp);
            }
        }

        // With an empty parameter list the message panel replaces the parameter panel, and the
        // reverse when parameters exist.
        if (pl.size() == 0) {
            paramPanel.remove(customParamPanel);
            paramPanel.add(BorderLayout.NORTH, msgPanel);
        } else {
            paramPanel.remove(msgPanel);
            paramPanel.add(BorderLayout.NORTH, customParamPanel);
        }

        paramPanel.invalidate();
        editorJsp.setDividerLocation(editorJSPLoc);
    }

    /**
     * This is used by the list editor to display the compiled object in the left hand side.
     */
    @Override
    public String makeLE(Object o) {
        ReportGenerator fi = (ReportGenerator) o;
        // The list label is looked up in typeList by the generator's class name.
        return typeList.getParameterValue(fi.getClass().getName());
    }

    @Override
    public Object newOne() {
        // Before a new entry is made, the filter panel's state is stored into the currently
        // selected generator so that it is not lost when the selection moves.
        if (le.getCurrElement() != null) {
            ReportGenerator oldOne = (ReportGenerator) le.getCurrElement();
            oldOne.setFilter(efp.getCurrentFilter());
        }

        // New entries always start as DefaultReportToDataModel with the filter set at index 2 of
        // TestEvent.eventFilterSet, and the filter combo is reset to its first entry.
        ReportGenerator ci = new DefaultReportToDataModel();
        ci.setFilter(TestEvent.eventFilterSet[2]);
        if (efp != null) {
            efp.setFiltersComboIndex(0);
        }
        return ci;
    }

    @Override
    public void saveFromEditor(Object o) {
        ReportGenerator ci = (ReportGenerator) o;

        if (ci == null) {
            return;
        }

        // Writes the panel's values into the ParameterList bound in displayInEditor.
        customParamPanel.save();

        // The filter may be null; the log line below handles both cases.
        int[] filters = efp.getCurrentFilter();
        ci.setFilter(filters);

        cat.debug("Just saved filter of " + ((filters == null) ? "null" : String.valueOf(filters.length)) + " items.");
    }

    @Override
    public String toString() {
        return ModuleLegacy.resources.get("editor.runeditor.reports");
    }

    private JTextArea descriptionTA = new JTextArea(5, 80);
    private EventFilterPanel efp;
    private JPanel paramPanel;
    private ParameterPanel customParamPanel;
    private JPanel msgPanel;
    private JLabel checkFilterMsg;
    private ParameterListComboBox typeCB;
} // RunDocEventEditor
