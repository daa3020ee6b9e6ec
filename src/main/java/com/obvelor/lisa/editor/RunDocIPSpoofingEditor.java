/*
 * Edits the IP spoofing settings of a run. The outer panel adds a title and an inner form on first
 * use, copies the run's IPSpoofingInfo into the form through setRunInfo, and writes a fresh copy
 * back through save. The inner form keeps its own fields for enabled, IPv4, IPv6 and selection
 * algorithm. actionPerformed updates those fields as the user clicks, updateComponents pushes them
 * into the widgets, and getInfo builds the result from the fields rather than from the widgets.
 * setRunInfo must run before save has anything to write, and validateEditor only saves.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.IPSpoofingInfo;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Editor panel for the IP spoofing part of a run. The form is built lazily: setRunInfo builds it
 * before use, and save only reaches it once setRunInfo has stored a run.
 */
public class RunDocIPSpoofingEditor extends RunDocEditorPanel
{
    /**
     * Built on the first call to display and null until then; save relies on it being set whenever
     * runInfo is non-null.
     */
    private IPSpoofingEditor ipSpoofingEditor;
    /**
     * Run whose IP spoofing settings are edited; only setRunInfo assigns it, so it stays null
     * until then and save does nothing.
     */
    private RunInfo runInfo;

    public void display()
    {
        // The null check keeps repeated calls from adding a second title panel and form to this
        // panel.
        if (ipSpoofingEditor == null) {
            setLayout(new BorderLayout());
            add(ClientUtils.getTitlePanel(ModuleCore.resources.get("autogen.coordinator.IPSpoofingImpl.str.0")), BorderLayout.NORTH);
            ipSpoofingEditor = new IPSpoofingEditor();
            add(ipSpoofingEditor, BorderLayout.CENTER);
        }
    }

    /**
     * Loads a run into the form, building the form first if needed. A null info clears runInfo, so
     * later saves are skipped, but the form keeps whatever values it showed before.
     */
    public void setRunInfo(RunInfo info)
    {
        if(ipSpoofingEditor == null) display();
        runInfo = info;
        if(info != null) ipSpoofingEditor.setInfo(info.getIPSpoofingInfo());
    }

    /**
     * Always returns null, so this editor never reports a validation error; its only effect is
     * copying the form's values into the run.
     */
    public String validateEditor()
    {
        save();
        return null;
    }

    /**
     * Replaces the run's IPSpoofingInfo with a new object built from the form's fields each time,
     * so the run and the form never hold the same object.
     */
    public void save()
    {
        if(runInfo != null) {
            runInfo.setIPSpoofingInfo(ipSpoofingEditor.getInfo());
        }
    }

    /**
     * IP Spoofing Editor.
     */
    private class IPSpoofingEditor extends JPanel implements java.awt.event.ActionListener
    {
        /**
         * Model state for the form: actionPerformed and setInfo change these, updateComponents
         * copies them to the widgets, and getInfo reads only these.
         */
        private boolean ipSpoofingEnabled;
        private boolean useIPV4;
        private boolean useIPV6;
        /**
         * Kept non-null by the constructor, setInfo and the fallback in actionPerformed, because
         * updateComponents switches on it.
         */
        private IPSpoofingInfo.SelectionAlgorithm selectionAlgorithm;

        /**
         * Creates the IP spoofing editor panel.
         */
        public IPSpoofingEditor()
        {
            // Starting values are spoofing off, IPv4 only and round robin; setInfo falls back to
            // the same IPv4 and round robin choices when a loaded configuration leaves them unset.
            this.ipSpoofingEnabled = false;
            this.useIPV4 = true;
            this.useIPV6 = false;
            this.selectionAlgorithm = IPSpoofingInfo.SelectionAlgorithm.ROUND_ROBIN;
            initComponents();
        }


        /**
         * Builds the widget tree, groups the radio buttons, registers this object as the listener
         * of all five controls, then syncs the widgets from the fields.
         */
        private void initComponents()
        {
            mainPanel = new JPanel();
            topPanel = new JPanel();
            enableIPSpoofingCheckBox = new JCheckBox();
            selectNetworkInterfacesPanel = new JPanel();
            ipVersionPanel = new JPanel();
            selectionAlgorithmsLabel2 = new LisaLabel();
            ipv4CheckBox = new JCheckBox();
            ipv6CheckBox = new JCheckBox();
            instructionsLabel = new JLabel();
            selectionAlgorithmPanel = new JPanel();
            selectionAlgorithmsLabel = new LisaLabel();
            roundRobinSelectionRadioButton = new JRadioButton();
            randomSelectionRadioButton = new JRadioButton();
            separator1 = new JSeparator();
            CellConstraints cc = new CellConstraints();

            setLayout(new BorderLayout());

            // One column with content rows 1 and 3 and a gap at row 2: the enable checkbox goes in
            // row 1 and the bordered settings panel in row 3.
            mainPanel.setLayout(new FormLayout(
                    //columns
                    ColumnSpec.decodeSpecs("default"),
                    //rows
                    new RowSpec[] {
                            FormFactory.DEFAULT_ROWSPEC,
                            FormFactory.LINE_GAP_ROWSPEC,
                            FormFactory.DEFAULT_ROWSPEC,
                    }
            ));



            topPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            topPanel.setLayout(new FormLayout(
                    //columns
                    "default",
                    //rows
                    "default"));
            enableIPSpoofingCheckBox.setText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.0"));
            topPanel.add(enableIPSpoofingCheckBox, cc.xy(1, 1));

            mainPanel.add(topPanel, cc.xy(1, 1));

            selectNetworkInterfacesPanel.setBorder(new CompoundBorder(
                    new TitledBorder(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.1")),
                    Borders.DLU2_BORDER));
            // Content rows 1, 3, 5 and 7 with gaps between them: IP versions in row 1, algorithm
            // in row 3, separator in row 5 and instructions in row 7.
            selectNetworkInterfacesPanel.setLayout(new FormLayout(
                    //columns
                    ColumnSpec.decodeSpecs("default"),
                    //rows
                    new RowSpec[] {
                            FormFactory.DEFAULT_ROWSPEC,
                            FormFactory.LINE_GAP_ROWSPEC,
                            FormFactory.DEFAULT_ROWSPEC,
                            FormFactory.LINE_GAP_ROWSPEC,
                            FormFactory.DEFAULT_ROWSPEC,
                            FormFactory.LINE_GAP_ROWSPEC,
                            FormFactory.DEFAULT_ROWSPEC,
                    }
            ));
            // The label sits in column 1 and the two checkboxes in columns 3 and 5; columns 2 and
            // 4 are gaps.
            ipVersionPanel.setLayout(new FormLayout(
                    //columns
                    new ColumnSpec[] {
                            FormFactory.DEFAULT_COLSPEC,
                            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                            FormFactory.DEFAULT_COLSPEC,
                            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                            FormFactory.DEFAULT_COLSPEC,
                    },
                    //rows
                    RowSpec.decodeSpecs("default")
            ));
            selectionAlgorithmsLabel2.setText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.10"));
            ipVersionPanel.add(selectionAlgorithmsLabel2, cc.xy(1, 1));
            ipv4CheckBox.setText("IPv4");
            ipv4CheckBox.setToolTipText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.4"));
            ipVersionPanel.add(ipv4CheckBox, cc.xy(3, 1));
            ipv6CheckBox.setText("IPv6");
            ipv6CheckBox.setToolTipText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.6"));
            ipVersionPanel.add(ipv6CheckBox, cc.xy(5, 1));
            selectNetworkInterfacesPanel.add(ipVersionPanel, cc.xy(1, 1));
            instructionsLabel.setText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.7"));
            selectNetworkInterfacesPanel.add(instructionsLabel, cc.xy(1, 7));
            // Same column pattern as the IP version row: label in column 1, round robin in column
            // 3 and random in column 5.
            selectionAlgorithmPanel.setLayout(new FormLayout(
                    //columns
                    new ColumnSpec[] {
                            FormFactory.DEFAULT_COLSPEC,
                            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                            FormFactory.DEFAULT_COLSPEC,
                            FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                            FormFactory.DEFAULT_COLSPEC,
                    },
                    //rows
                    RowSpec.decodeSpecs("default")
            ));
            selectionAlgorithmsLabel.setText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.8"));
            selectionAlgorithmPanel.add(selectionAlgorithmsLabel, cc.xy(1, 1));
            roundRobinSelectionRadioButton.setText(ModuleCore.resources.get("autogen.editor.RunDocIPSpoofingEditor.IPSpoofingEditor.str.9"));
            selectionAlgorithmPanel.add(roundRobinSelectionRadioButton, cc.xy(3, 1));
            randomSelectionRadioButton.setText(ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.4"));
            selectionAlgorithmPanel.add(randomSelectionRadioButton, cc.xy(5, 1));
            selectNetworkInterfacesPanel.add(selectionAlgorithmPanel, cc.xy(1, 3));
            selectNetworkInterfacesPanel.add(separator1, cc.xy(1, 5));


            mainPanel.add(selectNetworkInterfacesPanel, cc.xy(1, 3));

            add(mainPanel, BorderLayout.CENTER);

            //groups
            ButtonGroup selectionAlgorithmButtonGroup = new ButtonGroup();
            // The group makes the two radio buttons mutually exclusive, so at most one is selected
            // when actionPerformed reads them.
            selectionAlgorithmButtonGroup.add(roundRobinSelectionRadioButton);
            selectionAlgorithmButtonGroup.add(randomSelectionRadioButton);

            //action listener
            enableIPSpoofingCheckBox.addActionListener(this);
            // These initial selections match the constructor defaults; the updateComponents call
            // at the end sets every widget from the fields anyway.
            ipv4CheckBox.setSelected(true);
            ipv4CheckBox.addActionListener(this);
            ipv6CheckBox.addActionListener(this);
            roundRobinSelectionRadioButton.setSelected(true);
            roundRobinSelectionRadioButton.addActionListener(this);
            randomSelectionRadioButton.addActionListener(this);

            //update components
            updateComponents();
        }

        /**
         * Copies the fields into the widgets and enables the IP version checkboxes, radio buttons
         * and instructions only while spoofing is on; the enable checkbox itself always stays
         * active.
         */
        private void updateComponents()
        {
            enableIPSpoofingCheckBox.setSelected(ipSpoofingEnabled);
            ipv4CheckBox.setSelected(useIPV4);
            ipv6CheckBox.setSelected(useIPV6);
            // selectionAlgorithm must be non-null here, since switching on a null enum throws
            // NullPointerException.
            switch(selectionAlgorithm) {
                case ROUND_ROBIN:
                    roundRobinSelectionRadioButton.setSelected(true);
                    randomSelectionRadioButton.setSelected(false);
                    break;
                case RANDOM:
                    roundRobinSelectionRadioButton.setSelected(false);
                    randomSelectionRadioButton.setSelected(true);
                    break;
            }
            ipv4CheckBox.setEnabled(ipSpoofingEnabled);
            ipv6CheckBox.setEnabled(ipSpoofingEnabled);
            roundRobinSelectionRadioButton.setEnabled(ipSpoofingEnabled);
            randomSelectionRadioButton.setEnabled(ipSpoofingEnabled);
            instructionsLabel.setEnabled(ipSpoofingEnabled);

        }

        /**
         * Keeps the fields in step with the widgets after each click. Only the enable checkbox
         * triggers updateComponents, since it is the only control that changes which widgets are
         * enabled.
         */
        public void actionPerformed(ActionEvent actionEvent)
        {
            if(actionEvent == null) return;

            if(actionEvent.getSource() == enableIPSpoofingCheckBox) {
                ipSpoofingEnabled = enableIPSpoofingCheckBox.isSelected();
                updateComponents();
            } else if(actionEvent.getSource() == ipv4CheckBox || actionEvent.getSource() == ipv6CheckBox) {
                //checkboxes
                useIPV4 = ipv4CheckBox.isSelected();
                // Example: with IPv4 checked and IPv6 unchecked, unchecking IPv4 makes both false,
                // so the next block re-checks IPv4 and stores it as true; the user cannot end with
                // neither version selected.
                useIPV6 = ipv6CheckBox.isSelected();
                //don't allow both to be unselected
                if(!useIPV4 && !useIPV6) {
                    ipv4CheckBox.setSelected(true);
                    useIPV4 = true;
                }
            } else if (actionEvent.getSource() == roundRobinSelectionRadioButton || actionEvent.getSource() == randomSelectionRadioButton) {
                //selection algorithm radio buttons
                if (roundRobinSelectionRadioButton.isSelected()) {
                    // Reads the widgets rather than the event source, so an event from either
                    // button leads to the same result.
                    selectionAlgorithm = IPSpoofingInfo.SelectionAlgorithm.ROUND_ROBIN;
                } else if (randomSelectionRadioButton.isSelected()) {
                    selectionAlgorithm = IPSpoofingInfo.SelectionAlgorithm.RANDOM;
                }
                // This fallback keeps updateComponents from switching on null if neither button
                // reports being selected.
                if (selectionAlgorithm == null) selectionAlgorithm = IPSpoofingInfo.SelectionAlgorithm.ROUND_ROBIN;
            }
        }

        /**
         * Loads a configuration into the fields and refreshes the widgets. A null info keeps the
         * current field values. In either case, having no IP version selected is corrected to IPv4
         * only, and a missing algorithm to round robin.
         */
        public void setInfo(IPSpoofingInfo info)
        {
            //parse the IPSpoofingInfo
            if (info != null) {
                ipSpoofingEnabled = info.isIPSpoofingEnabled();
                useIPV4 = info.isUseIPv4();
                useIPV6 = info.isUseIPv6();
                selectionAlgorithm = info.getSelectionAlgorithm();
            }

            //check for defaults
            if (!useIPV4 && !useIPV6) useIPV4 = true;
            if (selectionAlgorithm == null) selectionAlgorithm = IPSpoofingInfo.SelectionAlgorithm.ROUND_ROBIN;

            //update components
            updateComponents();
        }

        /**
         * Builds a new IPSpoofingInfo from the fields on each call; the widgets are not read, so
         * the result reflects the last actionPerformed or setInfo.
         */
        public IPSpoofingInfo getInfo()
        {
            IPSpoofingInfo info = new IPSpoofingInfo();

            info.setIpSpoofingEnabled(ipSpoofingEnabled);
            info.setUseIPv4(useIPV4);
            info.setUseIPv6(useIPV6);
            info.setSelectionAlgorithm(selectionAlgorithm);

            return info;
        }

        /**
         * Widgets created in initComponents; they stay null until the constructor calls
         * initComponents.
         */
        private JPanel mainPanel;
        private JPanel topPanel;
        private JCheckBox enableIPSpoofingCheckBox;
        private JPanel selectNetworkInterfacesPanel;
        private JPanel ipVersionPanel;
        private JLabel selectionAlgorithmsLabel2;
        private JCheckBox ipv4CheckBox;
        private JCheckBox ipv6CheckBox;
        private JLabel instructionsLabel;
        private JPanel selectionAlgorithmPanel;
        private JLabel selectionAlgorithmsLabel;
        private JRadioButton roundRobinSelectionRadioButton;
        private JRadioButton randomSelectionRadioButton;
        private JSeparator separator1;
    } 
}
