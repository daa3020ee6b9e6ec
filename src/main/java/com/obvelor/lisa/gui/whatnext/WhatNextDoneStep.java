package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.editor.tree.DocoPanel;

import java.awt.Component;

import javax.swing.SwingUtilities;

public class WhatNextDoneStep extends WhatNextWizPanel {
    private static final int WAIT_A_BIT_MILLIS = 2000;
    private WhatNextOption op;
    private String confirmMsg;
    private boolean autoRestartWiz;

    public WhatNextDoneStep(WhatNextOption op, String confirmMessage) {
        this(op, confirmMessage, true);
    }

    /**
     * Constructor for a done step that shows the confirm message and,
     * if autoRestartWiz is set, returns to the first step of the wizard
     * after a short wait.
     *
     * @param op the chosen option
     * @param confirmMessage the message to show
     * @param autoRestartWiz whether to restart the wizard automatically
     */
    public WhatNextDoneStep(WhatNextOption op, String confirmMessage, boolean autoRestartWiz) {
        super(op.getWizardPanel(), null);
        confirmMsg = confirmMessage;
        this.op = op;
        this.autoRestartWiz = autoRestartWiz;
    }

    public Component getBodyPanel() {
        // Each call starts a new restart timer when autoRestartWiz is set, so building the body
        // twice schedules two restarts.
        Component c = new DocoPanel(null, confirmMsg);

        if (autoRestartWiz) {
            // restart the wizard after a short wait
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Runs on a background thread; save itself moves the restart onto the
                        // Swing thread. Interruptions and other errors are ignored, which skips
                        // the restart.
                        Thread.sleep(WAIT_A_BIT_MILLIS);
                        save();
                    } catch (Exception ex) {
                    }
                }
            }
            ).start();
        }

        return c;
    }

    public boolean save() {
        // go to the first page of the wizard on the Swing thread, ie restart
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                op.getWizardPanel().first(true);
            }
        }
        );

        // Returns false so the wizard does not advance; the restart is done through the posted
        // first(true) call instead.
        return false;
    }
}
