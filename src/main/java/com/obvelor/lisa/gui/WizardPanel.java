package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ImagePanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WizardPanel represents a Swing component that provides navigational controls.
 * Subcomponents, or "steps", are setup by the developer in the order in which
 * they should be traversed.
 */
public class WizardPanel extends JPanel {

	static final Logger cat = LoggerFactory.getLogger(WizardPanel.class);

	Component hdrComp = null;

	JPanel RIGHT = null;
	JPanel panel = null;
	CardLayout cl;

	private ArrayList<WizardStep> cardList = new ArrayList<WizardStep>();

	/**
	 * Position of the visible card in cardList; -1 until showWizard() or first() sets it to 0, and
	 * stateChange() skips step handling while it is -1.
	 */
	private int index = -1;

	private boolean isCanceled = false;
	private HashMap wizardState = new HashMap();

	/**
	 * 0 after showWizard() or first(), -1 after a backward move, 1 after a forward move; skipMe()
	 * reads it to keep going the same way.
	 */
	private int direction = 0;

	// whether the most recent navigation was a "Previous" click
	private boolean isPrev;

	JButton first;
	JButton prev;
	JButton next;
	JButton cancel;
	JButton finish;

	/**
	 * Listeners notified when the wizard is canceled or finished
	 */
	LinkedList<ActionListener> actionList = new LinkedList<ActionListener>();

	JFrame frameHolder;

	/**
	 * Constructor
	 */
	public WizardPanel() {
		setup();
	}

	/**
	 * Some bits of code need to know when the wizard is complete. This method
	 * adds an ActionListener that will receive actionPerformed() when the wizard
	 * is over.
	 * 
	 * @param al
	 */
	public void addActionListenerToFront(ActionListener al) {
		actionList.add(0, al);
	}

	public void addActionListener(ActionListener al) {
		actionList.add(al);
	}

	// ------------ managing panels ------------
	/**
	 * Add a new panel to the wizard
	 * 
	 * @param s the panel
	 */
	public void addPanel(WizardStep s) {
		addPanel(s, isShowing());
	}

	/**
	 * Add a panel, describe if you want a state change done as well
	 * 
	 * @param s
	 * @param updateState
	 */
	public void addPanel(WizardStep s, boolean updateState) {
		cardList.add(s);
		// Card names are the 1-based position at add time, e.g. the third step is named "3";
		// navigation uses first/next/previous, so the names are never looked up.
		panel.add(s, Integer.toString(cardList.size()));
		if (updateState) {
			stateChange();
		}
	}

	/**
	 * Remove a panel from this wizard
	 * 
	 * @param s
	 */
	public void removePanel(WizardStep s) {
		removePanel(s, isShowing());
	}

	/**
	 * Remove a panel from this wizard
	 * 
	 * @param s
	 * @param updateState
	 */
	public void removePanel(WizardStep s, boolean updateState) {
		cardList.remove(s);
		panel.remove(s);
		if (updateState) {
			stateChange();
		}
	}

	/**
	 * Return the number of steps in the wizard
	 * 
	 * @return the number of steps
	 */
	public int getPanelCount() {
		return cardList.size();
	}

	private int indexOfStep(WizardStep step) {
		return cardList.indexOf(step);
	}

	private void prune(int fromindex) {
		// Drops trailing steps until the last kept index is fromindex, e.g. with 5 steps and
		// fromindex 1 steps 2..4 go. With fromindex -1 (step not found) every step is removed.
		while (fromindex < cardList.size() - 1 && cardList.size() > 0) {
			// Passes false so stateChange() does not run once per removed step while index may
			// point past the shrinking list.
			removePanel(cardList.get(cardList.size() - 1), false);
		}
	}

	/**
	 * This will remove everything after (and de-attach) everything after the
	 * parameter itself, used when something in the middle of the series wants to
	 * change all the other steps. NOTE: this will most likely require a
	 * <code>stateChange()</code> call.
	 * 
	 * @param everythingAfterThis the point before which everything should be
	 *          deattached
	 */
	public void prune(WizardStep everythingAfterThis) {
		int index = indexOfStep(everythingAfterThis);
		prune(index);
	}

	/**
	 * This will prune the panel as described by the params and immediately attach
	 * the <code>wizPanels</code> panels in the order they are given. It will run
	 * <code>stateChange()</code> when the attaching is done.
	 * 
	 * @param fromindex
	 * @param wizPanels
	 */
	public void pruneAndGraft(int fromindex, List<WizardStep> wizPanels) {
		// addPanel(wizPanel) also calls stateChange() on each add when the wizard is showing; the
		// final stateChange() covers the case where it is not.
		prune(fromindex);
		for (WizardStep wizPanel : wizPanels) {
			addPanel(wizPanel);
		}
		stateChange();
	}

	/**
	 * like <code>pruneAndGraft(int,List)</code> except that everything after the
	 * step specified is pruned prior to the list of steps being attached.
	 * 
	 * @param afterThis
	 * @param wizPanels
	 */
	public void pruneAndGraft(WizardStep afterThis, List<WizardStep> wizPanels) {
		int index = indexOfStep(afterThis);
		pruneAndGraft(index, wizPanels);
	}

	// ------------ getters ------------

	/**
	 * The "Back to Beginning" button
	 * 
	 * @return the button
	 */
	public JButton getFirst() {
		return first;
	}

	/**
	 * The "Previous" button
	 * 
	 * @return the button
	 */
	public JButton getPrev() {
		return prev;
	}

	/**
	 * The "Next" button
	 * 
	 * @return the button
	 */
	public JButton getNext() {
		return next;
	}

	/**
	 * The "Cancel" button
	 * 
	 * @return the button
	 */
	public JButton getCancel() {
		return cancel;
	}

	/**
	 * The "Finish" button
	 * 
	 * @return the button
	 */
	public JButton getFinish() {
		return finish;
	}

	// ------------ Dialog initializer ------------
	
	/**
	 * show the wizard
	 */
	public void showWizard() {
		// Resets both the CardLayout and index together; they must stay in step because the layout
		// tracks its own card while index selects from cardList.
		cl.first(panel);
		index = 0;
		stateChange();
	}

	/**
	 * 
	 * call this to have the wizard work in a modal dialog box. To end it simply
	 * call cancel() or finish(). If it returns true, the user clicked "finish" if
	 * it's false, they didn't.
	 * 
	 * @param comp
	 * @param title
	 * @return if true, the user clicked finish. await the return before touching
	 *         state
	 */
	public boolean doDialogWiz(Component comp, String title) {
		final JDialog dlg = new ForcedDialog(SwingMisc.getOwnerWindow(comp), 640, 480);
		dlg.setTitle(title);
		dlg.setModal(true);
		dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// Runs before the dialog is shown, so stateChange() activates step 0 while isShowing() is
		// still false.
		showWizard();
		dlg.setContentPane(this);
		SwingMisc.centerWindow(dlg);

		final JDialog myDlg = dlg;
		// Added last, so this listener closes the dialog only after earlier listeners have seen
		// the finish or cancel.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				myDlg.dispose();
			}
		});

		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Cancel is enabled first because cancel(false) ignores a disabled button; closing
				// the window must always cancel.
				cancel.setEnabled(true);
				cancel.doClick();
			}
		});
		// A modal dialog blocks here until a done() listener disposes it, so isCanceled holds the
		// final outcome when read.
		dlg.setVisible(true); // yes, this will block
		return !isCanceled;
	}

	/**
	 * use this to run the wizard in a frame
	 */
	public void doFrameWiz(final String title) {
		final JFrame frame = new ForcedFrame(title, 720, 540);
		frameHolder = frame;
		// The window close is routed through the Cancel button below instead of closing the frame
		// directly.
		frame.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// Unlike doDialogWiz() this returns as soon as the frame is shown; callers learn the
		// result through action listeners and isCanceled().
		frame.setIconImage(ModuleCore.resources.getIcon("lisaframe.icon").getImage());

		showWizard();
		frame.setContentPane(this);
		SwingMisc.centerWindow(frame);

		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.dispose();
			}
		});

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel.setEnabled(true);
				cancel.doClick();
			}
		});
		frame.setVisible(true);
	}

	public void toFront() {
		if (frameHolder != null) {
			frameHolder.toFront();
		}
	}

	public void toBack() {
		if (frameHolder != null) {
			frameHolder.toBack();
		}
	}

	/**
	 * retrieve the state object to maintain over all the wizard steps
	 * @return the shared state map
	 */
	public Map getState() {
		return wizardState;
	}

	private void setup() {
		RIGHT = new JPanel(new BorderLayout(0, 0));

		setLayout(new BorderLayout(0, 0));
		add(createVisualAppealPanel(), BorderLayout.WEST);
		panel = new JPanel();
		cl = new CardLayout();
		panel.setLayout(cl);
		RIGHT.add(panel, BorderLayout.CENTER);

		add(RIGHT, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		first = ButtonManager.makePlainTextButton(ModuleCore.resources.get("gui.wizpanel.first"));
		buttons.add(first);
		first.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				first(false);
			}
		});

		prev = ButtonManager.makePlainTextButton(ModuleCore.resources.get("gui.wizpanel.prev"));
		buttons.add(prev);
		prev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// isPrev is set before navigating so the step activated during stateChange() can
				// read the direction of the click.
				setPrev(true);
				prev(false);
			}
		});

		next = ButtonManager.makePlainTextButton(ModuleCore.resources.get("gui.wizpanel.next"));
		ITKODialog.addEnterToButton(next);
		buttons.add(next);
		next.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setPrev(false);
				next(false);
			}
		});

		cancel = ButtonManager.makePlainTextButton(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
		ITKODialog.addEscToButton(cancel);
		buttons.add(cancel);
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel(false);
			}
		});

		finish = ButtonManager.makePlainTextButton(ModuleCore.resources.get("gui.wizpanel.finish"));
		ITKODialog.addEnterToButton(finish);
		buttons.add(finish);
		finish.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(false);
			}
		});

		add(buttons, BorderLayout.SOUTH);
	}

	public static JPanel createVisualAppealPanel() {
		return new ImagePanel(ModuleCore.resources.getIcon("autogen.gui.WizardPanel.str.0"));
	}

	/**
	 * This is a convenience method for callers that wish to know if the wizard
	 * is on the first step or not
	 * 
	 * @return true if this wizard is on the first step
	 */
	public boolean isOnFirst() {
		// Throws if no step has been added, since panel then has no component 0.
		Component firstComp = panel.getComponent(0);
		return firstComp != null && firstComp.isVisible();
	}

	// ------------ end-user navigation ------------

	public void first(boolean force) {
		if (!force && shouldIgnore(first)) {
			return;
		}

		cl.first(panel);
		index = 0;
		direction = 0;
		stateChange();
	}

	public void prev(boolean force) {
		if (!force && shouldIgnore(prev)) {
			return;
		}

		prevStep();
	}

	private void prevStep() {
		cl.previous(panel);
		// index is decremented without a lower bound check; prev(true) on the first step can leave
		// it at -1.
		index--;

		direction = -1;
		stateChange();
	}

	/**
	 * This is just a convenience method for other built in stuff; it's not really
	 * useful outside of that.
	 * 
	 * @return the current wizard step
	 */
	protected WizardStep current() {
		return cardList.get(index);
	}

	public void next(boolean force) {
		if (!force && shouldIgnore(next)) {
			return;
		}

		// A forced next skips save(), so the current step's entries are not validated or stored.
		if (!force && !savePanel()) {
			return;
		}

		nextStep();
	}

	private void nextStep() {
		cl.next(panel);
		// No upper bound check: next(true) on the last step moves index past the end, and the next
		// cardList.get(index) throws.
		index++;

		direction = 1;
		stateChange();
	}

	public void cancel(boolean force) {
		if (!force && shouldIgnore(cancel)) {
			return;
		}

		isCanceled = true;
		done();
	}

	public void finish(boolean force) {
		if (!force && shouldIgnore(finish)) {
			return;
		}

		// Unlike the other navigation methods, finish always asks the step to save, even when
		// forced.
		if (!savePanel()) {
			return;
		}

		isCanceled = false;
		done();
	}

	private void done() {
		ActionEvent ae = new ActionEvent(this, 0, "");
		// Each listener runs even if an earlier one throws; failures are only logged at debug
		// level.
		for (ActionListener al : actionList) {
			try {
				al.actionPerformed(ae);
			} catch (Throwable ex) {
				cat.debug("Error in done()", ex);
			}
		}
	}

	/**
	 * did the wizard get canceled or finished in the most recent loop
	 * 
	 * @return true if canceled. false if finished or never has run the loop
	 */
	public boolean isCanceled() {
		return isCanceled;
	}

	// ------------ component callbacks ------------

	/**
	 * The step calls this to decide not to show up
	 */
	public void skipMe() {
		// Called from a step's activate(), so it may re-enter stateChange() and move repeatedly
		// until a step does not skip or an end is reached.
		if (direction == 0) {
			// they went to this step by means other than wizard nav, so just show it
		} else if (direction < 0) {
			if (index > 0) {
				prevStep();
			} else {
				// At the first or last step the step is shown anyway; direction is reset so a
				// later skipMe() call does not move further.
				direction = 0;
			}
		} else {
			if (index + 1 < cardList.size()) {
				nextStep();
			} else {
				direction = 0;
			}
		}
	}

	/**
	 * This will be 0 if you are on the wizstep for the first time, -1 if you are
	 * going backwards, and 1 if you're going forwards
	 * 
	 * @return the navigation direction
	 */
	public int getNavigationDirection() {
		return direction;
	}

	private boolean shouldIgnore(Component event) {
		return !event.isEnabled();
	}

	private JPanel hdrHolder = null;

	// ------------ core ------------
	/**
	 * called to setup state or to register new viewpanel. If a panel should't
	 * show, call skipMe() to keep going.
	 */
	private void stateChange() {
		doButtons();
		// Removes the previous step's header before the new one is added; the title component
		// added at NORTH is removed as well.
		Component oldTitle = ((BorderLayout) getLayout()).getLayoutComponent(BorderLayout.NORTH);
		if (oldTitle != null) {
			remove(oldTitle);
		}
		if (hdrHolder != null && hdrComp != null && RIGHT != null) {
			hdrHolder.remove(hdrComp);
			RIGHT.remove(hdrHolder);
		}

		if (index > -1) {
			WizardStep ws = cardList.get(index);
			Component titleComp = ws.getTitleComponent();
			if (titleComp != null) {
				add(titleComp, BorderLayout.NORTH);
			}
			hdrComp = ws.getHeaderComponent();
			if (hdrComp != null) {
				hdrComp.setBackground(ClientUtils.getSystemWindowBgColor());
				// also color the children of a scroll pane's viewport
				if (hdrComp instanceof JScrollPane) {
					Component[] children = ((JScrollPane) hdrComp).getViewport().getComponents();
					for (Component child : children) {
						child.setBackground(ClientUtils.getSystemWindowBgColor());
					}
				}
				((JComponent) hdrComp).setBorder(BorderFactory.createEmptyBorder());

				if (hdrHolder == null) {
					hdrHolder = new JPanel(new BorderLayout(0, 0));
					hdrHolder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				}
				hdrHolder.add(hdrComp, BorderLayout.CENTER);
				RIGHT.add(hdrHolder, BorderLayout.NORTH);
			}
			// Enter is rebound to Next on every step change, and activate() runs last so the step
			// sees the updated buttons.
			bindEnterKey(ws);
			ws.activate();
			SwingMisc.repaintContainer(this);
		}
	}

	/**
	 * call this to set the wizard button "NEXT" to be the enter key of the given
	 * step
	 * 
	 * @param ws
	 */
	public void bindEnterKey(WizardStep ws) {
		ITKODialog.assignEnterEscButtons(ws, next, null);
	}

	public void unbindEnterKey(WizardStep ws) {
		ITKODialog.clearEnterBinding(ws);
	}

	/**
	 * enable/disable needed buttons
	 */
	private void doButtons() {
		int cards = cardList.size();

		// With 3 steps at index 2: First and Prev on, Next off, Finish on. Finish is only ever
		// enabled on the last step.
		first.setEnabled(cards > 0 && index != 0);
		prev.setEnabled(index > 0);
		next.setEnabled(index + 1 < cards);
		cancel.setEnabled(true);
		finish.setEnabled(cards == index + 1);
	}

	/**
	 * ask the current panel to save
	 */
	private boolean savePanel() {
		// Any exception from save(), including an invalid index, is logged and treated as a
		// refusal to move on.
		try {
			WizardStep ws = cardList.get(index);
			return ws.save();
		} catch (Exception ex) {
			cat.error(ModuleCore.resources.get("gui.wizpanel.badsave"), ex);
			return false;
		}
	}

	/**
	 * @return the isPrev
	 */
	public boolean isPrev() {
		return isPrev;
	}

	/**
	 * @param isPrev the isPrev to set
	 */
	private void setPrev(boolean isPrev) {
		this.isPrev = isPrev;
	}

	// ----------------------------------------------
	// ----------------------------------------------
	/**
	 * this keeps the size of the wizard consistant
	 * 
	 */
	private static final class ForcedFrame extends javax.swing.JFrame {
		ForcedFrame(String title, int width, int height) {
			super(title);
			Dimension size = new Dimension(width, height);
			setMinimumSize(size);
			setSize(size);
		}

		@Override
		public void doLayout() {
			Dimension size = getMinimumSize();
			if (getWidth() >= size.width && getHeight() >= size.height) {
				super.doLayout();
			} else {
				size.width = StrictMath.max(size.width, getWidth());
				size.height = StrictMath.max(size.height, getHeight());
				this.setSize(size);
			}
		}
	}

	// ----------------------------------------------
	// ----------------------------------------------

	private static final class ForcedDialog extends javax.swing.JDialog {
		ForcedDialog(Window owner, int width, int height) {
			super(owner);
			init(width, height);
		}

		private void init(int width, int height) {
			Dimension size = new Dimension(width, height);
			setMinimumSize(size);
			setSize(size);
		}

		@Override
		public void doLayout() {
			Dimension size = getMinimumSize();
			if (getWidth() >= size.width && getHeight() >= size.height) {
				super.doLayout();
			} else {
				size.width = StrictMath.max(size.width, getWidth());
				size.height = StrictMath.max(size.height, getHeight());
				this.setSize(size);
			}
		}
	}
}
