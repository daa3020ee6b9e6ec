package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.WizardStep;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Description of the WhatNext WizardPanel.
 * <p>
 * This Object is used when building WhatNext wizards.
 * </p>
 * Note this class 
 *   
 *  1) Requires the programmer to override getBodyPanel()
 *  2) Bases everything on a title and an explanation message.
 */

public abstract class WhatNextWizPanel extends WizardStep {
    private Component title;
    private JLabel message;

    /**
     * The title is read from the wizard once, at construction; a later title change does not reach
     * this panel.
     */
    public WhatNextWizPanel(WhatNextWizard wp, String explainMsg) {
        title = ClientUtils.makeTitleLabel(wp.getTitle());
        message = new JLabel(explainMsg);
    }

    protected abstract Component getBodyPanel();


    /** {@inheritDoc} */
    public void activate() {

        removeAll();
        setLayout(new BorderLayout());

        JPanel mp = new JPanel(new BorderLayout(0, 0));
        mp.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mp.add(message, BorderLayout.CENTER);

        add(mp, BorderLayout.NORTH);
        // A null body leaves only the message at the top.
        Component c = getBodyPanel();
        if (c != null)
            add(c, BorderLayout.CENTER);

        // Needed because components are swapped after the panel may already be on screen.
        revalidate();
        repaint();
    }

    public Component getHeaderComponent() {
        return null;
    }

    public Component getTitleComponent() {
        return title;
    }
}
