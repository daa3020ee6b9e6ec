/*
 * Wizard step that lists each option as a radio button, shows the selected option's explanation in
 * an HTML pane and moves on when a button is double-clicked. On save the chosen option is stored
 * in the wizard state under "wno", its steps are grafted into the wizard and an EmptyOption is
 * appended.
 */
package com.obvelor.lisa.gui.whatnext;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

class ChooseOption extends WhatNextWizPanel {
	private ChooseOption me = this;
	private WhatNextWizard wp = null;
	private List options = null;
	private ButtonGroup bg = new ButtonGroup();
	private HashMap buttons = null;
	private ActionListener explainHandler = null;
	private MouseListener mouseHandler = null;
	private JScrollPane sp;
	private JEditorPane explainMsg;

	/**
	 * Construct a new object that will be inserted into a wizard panel.
	 * 
	 * @param wp the owning wizard
	 * @param options list of WhatNextOption instances
	 */
	ChooseOption(WhatNextWizard wp, List options) {
		super(wp, ModuleLegacy.resources.get("gui.wn.wnw.selectanoption"));
		this.wp = wp;
		this.options = options;
	}

	/** {@inheritDoc} */
	public void activate() {
		// The UI is built only once, so a later activation keeps the current selection and
		// explanation.
		if (explainMsg != null)
			return;

		removeAll();
		setLayout(new BorderLayout());

		// The explanation pane must exist before the buttons are built, because their handler
		// writes into it.
		explainMsg = WhatNextWizard.makeMessagePanel(this);

		add(buildButtonPanel(), BorderLayout.CENTER);

		// the explanation area is only added when it is not already on screen
		if (explainMsg.isShowing())
			return;

		sp = new JScrollPane(explainMsg);
		sp.setBorder(BorderFactory.createEmptyBorder());

		JPanel pp2 = new JPanel(new BorderLayout(0, 0));
		pp2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pp2.add(sp, BorderLayout.CENTER);

		add(pp2, BorderLayout.SOUTH);
	}

	/**
	 * Returns null because activate builds this step's whole layout itself.
	 */
	protected Component getBodyPanel() {
		return null;
	}

	/**
	 * Builds one radio button per option; selecting one shows its explanation,
	 * double-clicking one moves the wizard on.
	 * 
	 * @return Container
	 */
	private Container buildButtonPanel() {
		JPanel ret = new JPanel(new GridBagLayout());
		// Maps each radio button's model to its option, so the model from bg.getSelection() leads
		// back to the option.
		buttons = new HashMap();

		// A fresh group is made here so that save reads the selection among the buttons built now.
		bg = new ButtonGroup();

		// The handlers are made once and shared by every button.
		if (explainHandler == null)
			explainHandler = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ButtonModel bm = bg.getSelection();
					// With no selection the explanation is cleared. Otherwise the selected
					// option's HTML is shown.
					if (bm == null)
						explainMsg.setText("");
					else {
						WhatNextOption wno = (WhatNextOption) buttons.get(bm);
						makeMsgShow();
						explainMsg.setText(wno.getExplainOption());
					}
				}
			};

		if (mouseHandler == null)
			mouseHandler = new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (evt.getClickCount() == 2) {
						// A double-click moves the wizard on, as if Next were pressed.
						wp.next(false);
					}
				}
			};

		for (int i = 0; i < options.size(); i++) {
			WhatNextOption wno = (WhatNextOption) options.get(i);
			JRadioButton rb = new JRadioButton(wno.getOption());
			rb.addActionListener(explainHandler);
			rb.addMouseListener(mouseHandler);
			bg.add(rb);
			buttons.put(rb.getModel(), wno);
			GridBagHelper.addRow2GB(ret, rb);
			// Only the first button asks for focus.
			if (i == 0)
				SwingMisc.setFocusWhenPossible(rb);
		}
		JScrollPane sp = new JScrollPane(ret);
		sp.setBorder(null);
		return sp;
	}

	private void makeMsgShow() {
		SwingMisc.repaintContainer(me);
	}

	/**
	 * Stores the selected option and grafts its steps into the wizard.
	 * 
	 * @return false if no option is selected
	 */
	public boolean save() {
		ButtonModel bm = bg.getSelection();
		// Without a selection the user gets an info message and false is returned.
		if (bm == null) {
			LisaGuiPanel.infoMsg(this, wp.getTitle(), ModuleLegacy.resources.get("gui.wn.wnw.needoptionMsg"));
			return false;
		}

		WhatNextOption option = (WhatNextOption) buttons.get(bm);
		setSelectedOption(wp, option);
		List<WizardStep> newSteps = option.getDoitSteps();
		// An option with no steps gets an empty list, so pruneAndGraft always receives a list.
		if (newSteps == null) {
			newSteps = new ArrayList<WizardStep>();
		}
		// NUM_BUILTIN_STEPS is declared as 1, so the index passed here is 0.
		wp.pruneAndGraft(WhatNextWizard.NUM_BUILTIN_STEPS - 1, newSteps);
		// The EmptyOption after the grafted steps sends the wizard back to its first step once
		// they are done.
		wp.addPanel(new EmptyOption(wp));
		return true;
	}

	static void setSelectedOption(WizardPanel wp, WhatNextOption option) {
		// The same "wno" key is read by getSelectedOption.
		wp.getState().put("wno", option);
	}

	static WhatNextOption getSelectedOption(WizardPanel wp) {
		return (WhatNextOption) wp.getState().get("wno");
	}
}
