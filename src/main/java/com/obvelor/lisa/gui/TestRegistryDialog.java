/*
 * Lets the user choose the test registry through a TestRegistryPanel with OK and Cancel buttons.
 * OK saves the entered name and restores the previous registry if saving fails. When the dialog is
 * built as not cancelable, Cancel becomes Quit and the dialog registers itself with Pulse as a
 * one-shot callback; each pulse pings the saved registry name, reschedules itself on failure, and
 * closes the dialog once the registry is set. The cancelPulse flag is shared by pulse, quit and
 * done to stop that retry chain.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialog to set the test registry
 */
public class TestRegistryDialog extends JDialog implements ContextHelpSupport, PulseCallback {

    private static final Log log = LogFactory.getLog(TestRegistryDialog.class);
    
    // icons and look
    private static final ImageIcon TITLE_ICON = ModuleLegacy.resources.getIcon("lisaframe.icon");
    public static final ImageIcon TITLEPANEL_ICON = ModuleLegacy.resources.getIcon("icon.quick-start-selected");

    /**
     * Stays null when no main panel exists, so every use is null-checked.
     */
    private ContextHelpMgr helper = null;

    /**
     * Holds the registry name entry; the OK handler saves through it and pulse passes it to
     * TestAdmin.setTestRegistry.
     */
    private TestRegistryPanel trp;
    // stops the pulse retries
    private boolean cancelPulse = false;

    /**
     * Construct it
     * 
     * @param frame the jframe
     * @param title the dialog title
     * @param modal true if it's modal
     */
    public TestRegistryDialog(Window frame, String title, boolean modal) {
        // Passes notCancelable as false, so Cancel only closes the dialog and no pulse polling
        // starts.
        this(frame, title, modal, false);
    }

    /**
     * Construct it
     * 
     * @param frame the window parent
     * @param title the dialog title
     * @param modal true if it's modal
     * @param notCancelable true if you dont want it cancelable
     */
    public TestRegistryDialog(final Window frame, String title, boolean modal, final boolean notCancelable) {
        
        // A true modal flag maps to the JDK default modality type (application modal); false makes
        // the dialog modeless.
        super(frame, title, modal ? DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
        
        if (frame == null) {
            // A null parent is accepted; the fresh exception only records the creating stack trace
            // in the debug log.
            log.debug("Debug parent frame for Test Registry dialog", new Exception("Came From"));
        }
        
        setIconImage(TITLE_ICON.getImage());
        WindowDragListener.setupDragAndLook(this);
        try {
            LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

            if (lmp != null) {
                helper = lmp.getContextHelpMgr();
            }

            if (helper != null) {
                // The help text stays until cleared, which happens in done or in the catch block
                // below.
                helper.setHelpTextIDUntilCleared("gui.help.selectTR");
            }

            String title1;
            // Without a loaded license the registry title is always used; with one, edition 6
            // switches to the vsedlg title.
            if (Environment.isLicenseLoaded()) {
                if (Environment.getEdition() == 6) {
                    title1 = ModuleLegacy.resources.get("vsedlg.title");
                } else {
                    title1 = ModuleLegacy.resources.get("trdlg.title");
                }
            } else {
                title1 = ModuleLegacy.resources.get("trdlg.title");
            }
            trp = new TestRegistryPanel(title1);

            ClientUtils.LisaTitlePanel titlePanel = new ClientUtils.LisaTitlePanel(title1, 150);
            titlePanel.setTitleIcon(TITLEPANEL_ICON);
            titlePanel.setFont(titlePanel.getFont().deriveFont(13F));

            OkCancelPanel okc = new OkCancelPanel();

            final JCheckBox autoPrompt = new JCheckBox(ModuleLegacy.resources.get("trdlg.autoprompt.text"));
            autoPrompt.setToolTipText(ModuleLegacy.resources.get("trdlg.autoprompt.tooltip"));

            // The checkbox is inverted: checked means auto-prompt is off, and the listener below
            // writes the negation back.
            autoPrompt.setSelected(!TestAdmin.isTestRegistryAutoPrompt());

            // setup the dialog, start laying it out
            getContentPane().setLayout(new BorderLayout());

            getContentPane().add(titlePanel, BorderLayout.NORTH);
            WindowDragListener.setupDrag(titlePanel);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.WEST;

            // The strut gets all the extra height (weighty 1), pushing the separator and checkbox
            // to the bottom of the panel's GridBagLayout; REMAINDER puts each on its own row.
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            JPanel strut = new JPanel(null);
            strut.setOpaque(false);
            trp.add(strut, gbc);

            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            trp.add(new JSeparator(), gbc);

            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            trp.add(autoPrompt, gbc);

            trp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            getContentPane().add(trp, BorderLayout.CENTER);
            WindowDragListener.setupDrag(trp);

            getContentPane().add(okc, BorderLayout.SOUTH);
            WindowDragListener.setupDrag(okc);

            okc.getOk().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Captured before saving, because a failed save may have replaced the current
                    // registry; restore errors are ignored.
                    TestRegistry old = Environment.getTestRegistry();

                    if (!trp.saveNewTestRegistry()) {
                        try {
                            if (old != null)
                                Environment.setTestRegistry(old);
                        } catch (RemoteException e1) {
                        }

                        if (notCancelable) {
                            // Restarts background polling after a failed OK, so the dialog can
                            // still close itself once the saved registry answers.
                            Pulse.addOneTimer(10, TestRegistryDialog.this);
                        }
                    } else {
                        // done sets cancelPulse, so any pending pulse stops rescheduling.
                        done();
                    }
                }
            });

            getRootPane().setDefaultButton(okc.getOk());

            if (notCancelable) {
                // add a quit button instead of Cancel;
                okc.getCancel().setText(ModuleLegacy.resources.get("trdlg.quit.button"));

                okc.getCancel().setToolTipText(ModuleLegacy.resources.get("trdlg.quit.button.tooltip"));

                okc.getCancel().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        quit();
                    }
                });

                // Schedules the first poll; pulse schedules each later one itself.
                Pulse.addOneTimer(10, this);
            } else {
                // no rules on cancel
                okc.getCancel().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        done();
                    }
                });
            }

            // Binds Enter to OK and Esc to Cancel, so Esc triggers Quit when the dialog is not
            // cancelable.
            ITKODialog.assignEnterEscButtons(getContentPane(), okc.getOk(), okc.getCancel());

            autoPrompt.addActionListener(new ActionListener() {
                // update global setting
                @Override
                public void actionPerformed(ActionEvent e) {
                    TestAdmin.setTestRegistryAutoPrompt(!autoPrompt.isSelected());
                }
            });
        } catch (Exception ex) {
            if (helper != null) {
                helper.clearSetHelpText();
            }

            ex.printStackTrace();
        }
    }

    /**
     * Called by pulse to continually try and connect to the registry
     */
    public void pulse() {
        // With no main panel, pulse returns without rescheduling, which ends the retry chain.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();

        if (lmp != null) {
            // Pings the saved registry name, not the text currently typed in the combo.
            String testRegistryName = TestAdmin.getSavedTestRegistryName();
            boolean worked = false;

            // Any failure creating the client or pinging leaves worked false.
            try {
                RegistryClient registry = new RegistryClient(new ServiceName(testRegistryName));
                // try and hit the supposed TR
                worked = registry.pingServerWithTimeout(1);
            } catch (Exception e) {
            }
            
            // Checked after the ping, so a done or quit that happened during the ping still stops
            // the chain.
            if (!cancelPulse) {

                if (worked) {
                    try {
                        // done disposes a Swing window, so it is queued onto the event dispatch
                        // thread.
                        TestAdmin.setTestRegistry(trp, testRegistryName, false);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                done();
                            }
                        });
                    } catch (Throwable tw) {
                        // keep trying
                        Pulse.addOneTimer(10, this);
                    }
                } else {
                    // An unreachable registry simply schedules another attempt.
                    Pulse.addOneTimer(10, this);
                }
            }
        } // else give up, no main panel is there anymore
    }

    // quit
    private void quit() {
        // Set before the prompt so a pending pulse cannot connect and dispose the dialog while the
        // user is deciding.
        cancelPulse = true;
        if (LisaGuiPanel.askYesNo(this, ModuleLegacy.resources.get("trdlg.quit.prompt.title"), //
                ModuleLegacy.resources.get("trdlg.quit.prompt.text"))) {
            
            //try to go through the lisa frame, so we persist prefs when exiting LISA
            LisaFrame lf = LisaFrame.getMe();
            // If closeApplication returns false, the dialog stays open and polling stays stopped
            // because cancelPulse remains true.
            if (lf == null || LisaFrame.getMe().closeApplication()) {
            	// System.exit runs shutdown hooks and never returns, so calling it here keeps the
            	// event thread that handled the click from blocking.
            	new Thread(new Runnable() { //exit on a separate thread
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, "Closing LISA").start();
            }
        } else {
            // The user declined to quit, so polling is re-enabled and restarted.
            cancelPulse = false;
            Pulse.addOneTimer(10, this);
        }
    }

    // do the help text
    @Override
    public String getHelpString() {
        // Same key the constructor sets as the context help text.
        return ModuleLegacy.resources.get("gui.help.selectTR");
    }

    // done!
    void done() {
        // Called from OK, Cancel and a successful pulse; setting the flag stops any pending pulse
        // from rescheduling.
        cancelPulse = true;
        if (helper != null) {
            helper.clearSetHelpText();
        }
        dispose();
    }

}
