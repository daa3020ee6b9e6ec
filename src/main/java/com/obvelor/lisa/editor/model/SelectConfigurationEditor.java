/*
 * A panel editor with one combo box listing the test case's configurations. display copies the
 * test case's current configuration into the combo, and save writes the chosen one back unless
 * nothing is selected. The inner renderer shows each configuration's location relative to the
 * current project's configs path and colours the active configuration's entry blue.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Specifies the project's active configuration.
 */
public class SelectConfigurationEditor extends JPanel implements Editor
{
    private JComboBox     cmbActiveConfig;
    private TestCaseInfo      testCaseInfo;
    
    SelectConfigurationEditor(TestCaseInfo tci)
    {
        testCaseInfo = tci;
            
        // The choices are read once here; display only changes the selection, not the list.
        cmbActiveConfig = new JComboBox(tci.configs.toArray());
        cmbActiveConfig.setRenderer(new ConfigComboRenderer(tci));
        cmbActiveConfig.setSelectedItem(tci.getConfig());

        setLayout(new ExpressionLayout());
        add(new JLabel("Active Config: "), "name = 'configL' ; x = x + 5 ; y = y + 5 ");
        add(cmbActiveConfig, "name = 'configC' ; x = configL.x ; y = configL.by + 3 ; place: rx = parent.rx - 5");
    }

    public void display()
    {
        cmbActiveConfig.setSelectedItem(testCaseInfo.getConfig());
    }
    
    public void save()
    {
        // With no selection, save leaves the test case's configuration as it was.
        if( cmbActiveConfig.getSelectedItem() != null )
        {
            testCaseInfo.setConfig((Configuration)cmbActiveConfig.getSelectedItem());
        }
    }

    class ConfigComboRenderer implements ListCellRenderer
    {
        private JLabel        label;
        private TestCaseInfo      tci;
        /**
         * Computed once per renderer, from the project that is current when the renderer is
         * created.
         */
        private String            configParent;

        public ConfigComboRenderer( TestCaseInfo tci )
        {
            label = new JLabel();
            this.tci = tci;
            configParent = ProjectManager.getConfigsPath( LisaFrame.getLisaMainPanel().getCurrentProject() );
        }

        public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
        {
            // One label serves every cell, so its text, opacity and colours are reset on each
            // call.
            label.setText("");
          
            if( value == null )
            {
                return label;
            }

            Configuration con = (Configuration)value;

            // Drops the parent path plus the one character after it, so "/p/configs/dev.config"
            // under "/p/configs" shows as "dev.config". Every location is expected to lie under
            // that path.
            label.setText( con.getLocation().substring( (configParent.length() + 1) ) );
            if( isSelected )
            {
                label.setOpaque( true );
                label.setBackground( Color.LIGHT_GRAY );
                label.setForeground( ClientUtils.BLACK );
            }
            else
            {
                label.setOpaque( false );
                label.setForeground( Color.BLACK );
            }

            // The active configuration turns blue whether or not its row is selected, overriding
            // the colour set above.
            if( con.getLocation().equals( testCaseInfo.getConfig().getLocation() ) )
            {
                label.setForeground( Color.BLUE );
            }

            return label;
        }
    }

    public String getErrorMessage()
    {
        return null;
    }

    public void destroy()
    {
    }
}
