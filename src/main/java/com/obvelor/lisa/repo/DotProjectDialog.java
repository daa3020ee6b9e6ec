/*
 * Shows a modal dialog for a project's settings, with an editable name, its path and version as
 * read-only labels, a combo box for picking the active configuration and a text area for notes.
 * showDialog builds the dialog, and setup lays out the fields and wires OK and Cancel through
 * getOKCPanel. Because the dialog is modal, showDialog waits until it is disposed. OK runs
 * saveProject, which checks the name, switches the active configuration when the choice changed
 * and stores the trimmed notes. Only then does it mark the dialog committed, so showDialog returns
 * the entered name; any other way out returns null. The name itself is never written to the
 * project here, and applying it is left to the caller.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

public class DotProjectDialog extends JDialog
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Draws each configuration path relative to the project's configs folder, and shows the
     * project's active configuration in blue.
     */
    class ConfigComboRenderer implements ListCellRenderer
    {
        public ConfigComboRenderer( final Project project )
        {
            this.project = project;
            configParent = ProjectManager.getConfigsPath( project );
        }

        @Override
        public Component getListCellRendererComponent( final JList list, final Object value, final int index,
                        final boolean selected,
                        final boolean hasFocus )
        {
            // One label is reused for every row, so its text and colours are reset on each call.
            label.setText( "" );

            if ( value == null )
                return label;

            /* +1 to remove path separator */
            label.setText( value.toString().substring( configParent.length() + 1 ) );

            if ( selected )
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

            // This check comes after the selection colours, so the active configuration stays blue
            // even when it is selected.
            if ( value.toString().equals( project.getActiveConfig().getLocation() ) )
                label.setForeground( Color.BLUE );

            return label;
        }

        private JLabel label = new JLabel();
        private Project project;
        private String configParent;
    }

    private DotProjectDialog( final Project project )
    {
        super( LisaFrame.getMe(), ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.0" ), true );

        this.project = project;

        setup();
    }

    private void setup()
    {
        final JPanel pnlDialog = new JPanel( new ExpressionLayout() );
        final OkCancelPanel okc;

        okc = getOKCPanel();

        txtName = new JTextField( project.getName() );
        lblPath = new JLabel( project.getProjectDir().getPath() );
        // A project without a version shows a resource text instead of a number.
        lblVersion = new JLabel(
                        project.getVersion() == null ? ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.8" ) :
                                        "" + project.getVersion().getVersionInt() );
        cmbActiveConfig = new JComboBox( project.getAllConfigs() );
        txaNotes = new JTextArea( 12, 60 );

        txtName.setToolTipText( ModuleLegacy.resources.get( "project.new.panel.name.tooltip" ) );
        cmbActiveConfig.setRenderer( new ConfigComboRenderer( project ) );
        // Selecting by location string works because the combo items are compared to it and later
        // cast back to String in saveProject.
        cmbActiveConfig.setSelectedItem( project.getActiveConfig().getLocation() );

        txaNotes.setLineWrap( true );
        txaNotes.setWrapStyleWord( true );
        txaNotes.setText( project.getNotes() );
        txaNotes.setCaretPosition( 0 );

        pnlDialog.setBorder( BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) );

        // Every caption label takes the width nl.w, which is the widest of the name, path and
        // active-config captions, so the field column lines up across rows.
        pnlDialog.add( new JLabel( ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.1" ), JLabel.RIGHT ),
                        "name = 'nl'; w = max(w, pl.w, acl.w); h = max(h, name.h)" );
        pnlDialog.add( txtName,
                        "name = 'name'; x = nl.rx + 4; h = name.h; place: rx = parent.rx" );

        pnlDialog
                        .add( new JLabel( ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.2" ), JLabel.RIGHT ),
                                        "name = 'pl'; y = nl.by + 4; w = nl.w; h = max(h, path.h)" );
        pnlDialog.add( lblPath,
                        "name = 'path'; x = pl.rx + 4; y = pl.y; h = pl.h; place: rx = parent.rx" );

        pnlDialog.add( new JLabel( ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.7" ), JLabel.RIGHT ),
                        "name = 'vr'; y = pl.by + 4; w = nl.w; h = max(h, version.h)" );
        pnlDialog.add( lblVersion,
                        "name = 'version'; x = vr.rx + 4; y = vr.y; h = vr.h; place: rx = parent.rx" );

        pnlDialog.add( new JLabel( ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.3" ) ),
                        "name = 'acl'; y = vr.by + 4; w = nl.w; h = max(h, ac.h)" );
        pnlDialog.add( cmbActiveConfig,
                        "name = 'ac'; x = acl.rx + 4; y = acl.y; h = acl.h; place: rx = parent.rx" );

        pnlDialog.add( new JLabel( ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.4" ) ),
                        "name = 'ntsl'; y = acl.by + 4" );
        // The notes area stretches between its caption and four pixels above the button panel, so
        // it takes up any spare height when the dialog is resized.
        pnlDialog.add( new JScrollPane( txaNotes ),
                        "name = 'notes'; y = ntsl.by + 2; place: rx = parent.rx; by = okc.y - 4" );
        // The button panel's bottom is tied to the bottom of the dialog.
        pnlDialog.add( okc, "name = 'okc'; size: y = notes.by + 4; place: y = parent.by - h; rx = parent.rx" );

        // Only the cancel button is passed here, and no button is given for Enter.
        ITKODialog.assignEnterEscButtons( pnlDialog, null, okc.getCancel() );

        setContentPane( pnlDialog );
        pack();
        SwingMisc.centerWindow( this );
    }

    private OkCancelPanel getOKCPanel()
    {
        final OkCancelPanel okc;

        okc = new OkCancelPanel();
        okc.getOk().setText( ModuleCore.resources.get( "autogen.gui.LoadOptimizerFrame.str.2" ) );
        okc.getOk().addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( final ActionEvent e )
            {
                final boolean saved;

                // When validation fails the dialog stays open and committed stays false, so the
                // user can correct the name.
                saved = saveProject();
                if ( saved )
                {
                    committed = true;
                    dispose();
                }
            }
        } );
        okc.getCancel().addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( final ActionEvent e )
            {
                // Cancel leaves committed false, so showDialog returns null.
                dispose();
            }
        } );
        return okc;
    }

    protected boolean saveProject()
    {
        if ( !validateValues() )
            return false;

        // The configuration is activated only when the selection differs from the current active
        // location, which avoids a needless switch.
        if ( !project.getActiveConfig().getLocation().equals( cmbActiveConfig.getSelectedItem().toString() ) )
            ProjectManager.activateConfig( project, ( String ) cmbActiveConfig.getSelectedItem() );

        // Notes are stored trimmed; the edited name is not applied here, only returned by
        // showDialog.
        project.setNotes( txaNotes.getText().trim() );

        return true;
    }

    private boolean validateValues()
    {
        // A name made only of whitespace counts as empty and is rejected with an error message.
        if ( txtName.getText() == null || txtName.getText().trim().length() == 0 )
        {
            LisaGuiPanel.errorMsg( this,
                            ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.5" ),
                            ModuleCore.resources.get( "autogen.repo.DotProjectDialog.str.6" ) );
            return false;
        }
        return true;
    }

    public static String showDialog( final Project project )
    {
        final DotProjectDialog dpd;

        dpd = new DotProjectDialog( project );
        // This call blocks until the dialog is disposed by OK, by Cancel or by the window being
        // closed.
        dpd.setVisible( true );

        // Returns the untrimmed text of the name field, and only when OK passed validation.
        return dpd.committed ? dpd.txtName.getText() : null;
    }

    /* fields */
    private JTextField txtName;
    private JLabel lblPath;
    private JLabel lblVersion;
    private JComboBox cmbActiveConfig;
    private JTextArea txaNotes;
    private Project project;
    /* set when the dialog was closed with OK and the project was saved */
    private boolean committed = false;
}
