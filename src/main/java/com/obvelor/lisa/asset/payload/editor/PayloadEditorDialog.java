package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ui.AssetEditorUtils;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * This class is a dialog for editing a payload.  It is not meant to be instantiated outside this package.
 *
 */
public final class PayloadEditorDialog extends JDialog implements ActionListener {
    private static final ImageIcon TITLE_PANEL_ICON = ModuleLegacy.resources.getIcon("icon.quick-start-selected");
    private static final ImageIcon WARN_ICON = ModuleAsset.resources.getIcon("asset.ui.SpecEditor.warn.icon");

    private String title;

    /** the plugin for the payload editor */
    private PayloadViewerPlugin plugin;

    /** the status result */
    private boolean committed;

    /**
     * Launch a dialog for editing the payload.  Return the new payload if the user committed
     * the changes.  A <code>null</code> will be returned if the user cancels.
     *
     * @param payload the payload to edit
     * @return <code>null</code> if the user cancelled, otherwise the new payload
     */
    public static Object showDialog(final Object payload) {
        // The editor is created locally; its plugin is what the dialog shows and validates, and
        // the edited content is read back from the editor only after a commit.
        PayloadEditor pb = new PayloadEditor(null, true);
        pb.setContent(payload);
        // Blocks until the modal dialog closes, because showDialog returns only after the user
        // presses OK or Cancel.
        boolean ok = showDialog(LisaFrame.getInstance(),
                ModuleAsset.resources.get("payload.editor.edit.title"),
                pb.getPlugin());
        return ok ? pb.getContent() : null;
    }

    public static boolean showDialog(final Window parent, final String title, final PayloadEditorPlugin plugin) {
        return showDialog(parent, title, plugin, false);
    }

    /**
     * Returns true only when OK was pressed and the plugin reported no validation error; closing
     * any other way leaves the result false.
     */
    public static boolean showDialog(final Window parent, final String title, final PayloadEditorPlugin plugin, final boolean readOnly) {
        PayloadEditorDialog ped = new PayloadEditorDialog(parent, title, plugin, readOnly);
        SwingMisc.showDialogBox(ped);
        return ped.committed;
    }

    /**
     * Construct the dialog.  Refer to showDialog() to launch this dialog.
     *
     * @param parent the window parent for this dialog.
     * @param title the dialog title
     * @param plugin the payload editing plugin
     */
    private PayloadEditorDialog(final Window parent, final String title, final PayloadViewerPlugin plugin, final boolean readOnly) {
        // Modal, so the static showDialog methods block and can read committed after the dialog
        // closes.
        super(parent, title, DEFAULT_MODALITY_TYPE);

        this.title = title;
        this.plugin = plugin;
        committed = false;

        WindowDragListener.setupDragAndLook(this);

        ClientUtils.LisaTitlePanel titlePanel = new ClientUtils.LisaTitlePanel(title, 150);
        titlePanel.setFont(titlePanel.getFont().deriveFont(13.0f));
        titlePanel.setTitleIcon(TITLE_PANEL_ICON);
        WindowDragListener.setupDrag(titlePanel);

        JComponent content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        OkCancelPanel okc = new OkCancelPanel(this);

        // The plugins read this argument as compact: false asks for the full editor rather than a
        // button that opens one, and each plugin's own readOnly decides whether it can be edited.
        JComponent crudeTabSwitch = plugin.getComponent(false);
        // Spec payload editors are wrapped in a scroll pane; other plugins are expected to manage
        // their own scrolling.
        JComponent uiComp = plugin instanceof SpecPayloadEditorPlugin ? new JScrollPane(crudeTabSwitch) : crudeTabSwitch;

        // The warning icon exists only for plugins that report state changes; it is hidden until
        // the plugin reports a validation message.
        if (plugin instanceof PayloadEditorPluginState) {
            final JLabel warn = new JLabel(WARN_ICON, SwingConstants.RIGHT);
            titlePanel.setRightComponent(warn);
            warn.setVisible(false);
            PayloadEditorPluginState.Listener listener = new PayloadEditorPluginState.Listener() {
                public void valueChanged(Object source, Object newValue) {
                    String s = ((PayloadEditorPluginState) PayloadEditorDialog.this.plugin).isEditorValid();
                    if (s != null) {
                        AssetEditorUtils.setToolTip(warn, s);
                        warn.setVisible(true);
                    } else {
                        warn.setVisible(false);
                    }
                }
            };
            ((PayloadEditorPluginState) plugin).addListener(listener);
            // Runs the check once right away so the icon matches the state the editor opens in,
            // before any change event arrives.
            listener.valueChanged(null, null);
        }

        WindowDragListener.setupDrag(uiComp);
        content.add(uiComp, BorderLayout.CENTER);
        WindowDragListener.setupDrag(okc);

        // In read-only mode OK is hidden and Cancel takes OK's label, so Enter and Escape both
        // close without committing.
        if (readOnly) {
            okc.getOk().setVisible(false);
            okc.getCancel().setText(okc.getOk().getText());

            getRootPane().setDefaultButton(okc.getCancel());
            ITKODialog.assignEnterEscButtons(
                    getRootPane(),
                    okc.getCancel(),
                    okc.getCancel());
        } else {
            getRootPane().setDefaultButton(okc.getOk());
            ITKODialog.assignEnterEscButtons(
                    getRootPane(),
                    okc.getOk(),
                    okc.getCancel());
        }

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(titlePanel, BorderLayout.NORTH);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(okc, BorderLayout.SOUTH);
    }

    /**
     * Handle 'ok' and 'cancel' events
     *
     * @param evt the click event
     */
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        // Commands are compared with the localized button labels, so the readOnly relabelled
        // Cancel (now showing OK's text) is treated here as OK.
        if (command.equals(ModuleLegacy.resources.get("common.ok.b"))) {
            // A plugin that is only a viewer cannot validate, so OK then does nothing and the
            // dialog stays open.
            if (plugin instanceof PayloadEditorPlugin) {
                String errMsg = ((PayloadEditorPlugin) plugin).isEditorValid();
                if (errMsg == null) {
                    committed = true;
                    dispose();
                } else {
                    // The dialog stays open on an invalid editor so the user can correct the
                    // input.
                    LisaGuiPanel.errorMsg(this, title, errMsg);
                }
            }
        } else if (command.equals(ModuleLegacy.resources.get("common.cancel.b"))) {
            committed = false;
            dispose();
        }
    }

    /**
     * Make sure the dialog is large enough for reasonable editing
     *
     * @see java.awt.Container#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // Only dialogs whose area is under 500 x 400 are grown, one dimension at a time; for
        // example 900 x 150 (135000) becomes 900 x 400, while 900 x 200 (180000) is left
        // unchanged.
        if (dim.width * dim.height < 160000) {
            if (dim.width < 500) dim.width = 500;
            if (dim.height < 400) dim.height = 400;
        }
        return dim;
    }

}
