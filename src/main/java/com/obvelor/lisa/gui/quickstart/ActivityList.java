package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Panel that shows the list of quick start activities, with up and down
 * buttons to scroll through them.
 */
final class ActivityList extends JPanel {
    /**
     * If the frame is not wider than this, we'll use small fonts and such.
     */
    private static final int LARGE_SIZE_CUTOFF_WIDTH = 1279;

    /**
     * If the frame is not taller than this, we'll use small fonts and such.
     */
    private static final int LARGE_SIZE_CUTOFF_HEIGHT = 760;

    /**
     * Size for the up and down controls.
     */
    private static final int CONTROL_SIZE = 12;

    /**
     * Gap between each activity item; this is 2 for small screens, 12 for
     * large screens.
     */
    private static int VERTICAL_GAP;

    /**
     * Icon used on the up button to scroll up through activities.
     */
    private static final Icon UP_ARROW = ModuleLegacy.resources.getIcon("qsp.up.arrow");

    /**
     * Icon used on the down button to scroll down through activities.
     */
    private static final Icon DOWN_ARROW = ModuleLegacy.resources.getIcon("qsp.down.arrow");

    /**
     * Insets that will be used for all buttons.
     */
    private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);

    /**
     * The selected component.
     */
    private int selected = -1;

    /**
     * The index of the first one to show; this starts at two since the first
     * two components are the up and down buttons.
     */
    private int firstVisible = 2;

    /**
     * Need to hang onto a mouse handler so that we can add it to the children.
     */
    private MouseHandler mouseHandler = new MouseHandler();

    /**
     * Event listener that tracks current listeners for this class.
     */
    private EventListenerList listeners = new EventListenerList();

    /**
     * Up scrolling button.
     */
    private JButton upButton = ButtonManager.makeIconButton(null, UP_ARROW, new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            scrollActivities(-1);
        }
    });

    /**
     * Down scrolling button.
     */
    private JButton downButton = ButtonManager.makeIconButton(null, DOWN_ARROW, new AbstractAction() {
        public void actionPerformed(ActionEvent ae) {
            scrollActivities(1);
        }
    });

    /**
     * Creates a new <code>ActivityList</code> instance.
     */
    ActivityList() {
        // A null layout is used; placement is done entirely in doLayout.
        super(null);

        // setup aesthetics
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        setOpaque(false);
        // Must run before the list is built, because Activity construction reads the static font
        // and suffixes.
        resetForSize();

        // add in all of the children
        buildActivityList(true);

        // handle keyboard navigation
        getInputMap().put(KeyStroke.getKeyStroke("pressed UP"), "moveSelectionUp");

        getInputMap().put(KeyStroke.getKeyStroke("pressed DOWN"), "moveSelectionDown");

        getActionMap().put("moveSelectionUp", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                moveSelection(-1);
            }
        });

        getActionMap().put("moveSelectionDown", new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                moveSelection(1);
            }
        });

        // listen for clicks on the list itself
        addMouseListener(mouseHandler);
    }

    /**
     * Will rebuild the activities list.  Used when the project changes.
     */
    void buildActivityList() {
        buildActivityList(false);
    }

    /**
     * After the current project changes, or for the initial caller, we want
     * to be able to rebuild the list of activities.  The caller can specify
     * when this is the first time that it has been called so that the correct
     * thing can be set or not.
     *
     * @param    initial        If <code>true</code> this indicates that this is
     * the first time that the activity list is being built and should, therefore,
     * be built without keeping any selection; if <code>false</code>, this is
     * an update due to the project selection changing so the current selection
     * should be kept if it makes sense in this new window.
     */
    private void buildActivityList(boolean initial) {
        OptionsPanel options;
        Activity selected;
        Activity newSelected;
        Class<?> oldType;
        int index;
        String prefix;
        String[] actions;

        // nothing chosen to select yet
        newSelected = null;

        // figure out the current selection
        selected = initial ? null : getSelectedActivity();

        // determine the last selected activity if any
        if (!initial && (selected != null)) {
            // The options panel class is the identity kept across rebuilds, since the Activity
            // objects are recreated.
            options = selected.getOptionsPanel();

            oldType = (options == null) ? null : options.getClass();
        } else {
            oldType = null;
        }

        // now actually make sure we have nothing selected and remove all
        // of the components
        setSelectedActivity(null);

        // Listeners are detached before removeAll so discarded activities do not keep the handler.
        for (int loop = 0; loop < getComponentCount(); loop++) {
            getComponent(loop).removeMouseListener(mouseHandler);
        }

        removeAll();

        // The two buttons always occupy indices 0 and 1; every activity index starts at 2.
        add(upButton);

        add(downButton);

        // determine which actions we will be using for our quickstart
        // activities
        if ((LisaFrame.getLisaMainPanel() != null) && (LisaFrame.getLisaMainPanel().getCurrentProject() != null)) {
            // Edition 6 uses a separate activity list key; the list also depends on whether a
            // project is open.
            prefix =
                (Environment.getEdition() == 6) ? ModuleLegacy.resources.get("qsp.inproject.activities_vse")
                : ModuleLegacy.resources.get("qsp.inproject.activities");
        } else {
            prefix =
                (Environment.getEdition() == 6) ? ModuleLegacy.resources.get("qsp.activities_vse") : ModuleLegacy.resources.get("qsp.activities");
        }

        prefix = ResourceLoader.undoPseudoL10N(prefix);

        actions = StrUtil.makeArrayFromCommas(prefix);
        for (String action : actions) {
            Activity activity = new Activity(action);
            options = activity.getOptionsPanel();
            // Activities whose panel declines inclusion are dropped entirely and are never
            // selectable.
            if ((options == null) || options.shouldBeIncluded()) {
                activity.addMouseListener(mouseHandler);
                add(activity);
                // If several activities share the old panel class, the last match wins.
                if ((options != null) && options.getClass().equals(oldType)) {
                    newSelected = activity;
                }
            }
        }

        // now we have to decide which of the items will be selected
        if (getComponentCount() > 2) {
            if (initial || (newSelected == null)) {
                Activity thisIsNewToMe = (Activity) getComponent(2);

                // Fallback selection: the first activity if it is the open-recent panel, otherwise
                // the last one.
                index = (thisIsNewToMe.getOptionsPanel() instanceof OpenRecentPanel) ? 2 : getComponentCount() - 1;
                newSelected = (Activity) getComponent(index);
            }

            setSelectedActivity(newSelected);
        }
    }

    /**
     * Called to reset the information that determines how some of our sizes
     * are calculated.
     */
    private void resetForSize() {
        boolean big;

        // need a bit more threshold in the current size
        big = LisaFrame.getMe().getWidth() > LARGE_SIZE_CUTOFF_WIDTH && LisaFrame.getMe().getHeight() > LARGE_SIZE_CUTOFF_HEIGHT;

        VERTICAL_GAP = big ? 12 : 2;

        Activity.resetForSize(big);
    }

    /**
     * A keyboard shortcut to move through the selected item
     *
     * @param    amount        The distance to the new selected item.
     *
     */
    private void moveSelection(int amount) {
        int newSelection;

        // Like our selection mouse handler, don't move with no selection
        if (selected >= 0) {
            // Indices 0 and 1 are the buttons, so a move is ignored unless the result stays within
            // 2 to count-1.
            newSelection = selected + amount;

            // keep the selection off the up and down buttons at the beginning
            if (newSelection >= 2 && newSelection < getComponentCount()) {
                selected = newSelection;
                fireStateChanged();
                repaint();
            }
        }
    }

    /**
     * <p>Helper method that will shift the list of activities (which have all been
     * hidden or shown prior to this method call to indicate what should be
     * seen) up or down.</p>
     *
     * @param    amount        The number of "activity slots" to move the list;
     * a negative number will scroll up, and a positive number will scroll
     * down.
     */
    private void scrollActivities(int amount) {
        // shift over the visible numbers and make sure we don't move past the
        // end of the list
        firstVisible = StrictMath.min(getComponentCount() - 1, StrictMath.max(2, firstVisible + amount));

        // redo the layout to show its different appearance
        revalidate();

        repaint();
    }

    /**
     * Getter for the currently selected activity; will return null if there
     * is no current activity
     *
     * @return The currently selected activity.  Will return null if no activity
     * is selected.
     */
    Activity getSelectedActivity() {
        // selected is a component index that includes the two buttons, not an activity ordinal.
        return (selected < 0) ? null : (Activity) getComponent(selected);
    }

    /**
     * Setter for the currently selected activity; will handle finding the
     * appropriate index for this activity and firing state change events
     * appropriately.
     *
     * @param    activity The activity to select; may be null which will clear
     * any selection.
     */
    void setSelectedActivity(Activity activity) {
        int index;

        // no selection unless we find the activity
        index = -1;

        // need to scan to determine which component is the one
        if (activity != null) {
            for (int loop = 0; loop < getComponentCount(); loop++) {
                // Passing an activity that is not a child yields -1, which clears the selection.
                if (activity.equals(getComponent(loop))) {
                    index = loop;

                    break;
                }
            }
        }

        // if the selection changed then notify and repaint
        if (index != selected) {
            selected = index;
            fireStateChanged();
            repaint();
        }
    }

    /**
     * Adds a listener to the list that is notified each time a change
     * to the selected index occurs.
     *
     * @param    listener The listener to add; if it is null, it is ignored
     */
    public void addChangeListener(ChangeListener listener) {
        if (listener != null) {
            listeners.add(ChangeListener.class, listener);
        }
    }

    /**
     * Removes a listener from the list that is notified each time a change
     * to the selected index occurs.
     *
     * @param    listener The listener to remove; if it is null, it is ignored
     */
    public void removeChangeListener(ChangeListener listener) {
        if (listener != null) {
            listeners.remove(ChangeListener.class, listener);
        }
    }

    protected void fireStateChanged() {
        ChangeEvent ce;
        ChangeListener[] ll;

        // getListeners returns a copy, so listeners may remove themselves while being notified.
        ll = listeners.getListeners(ChangeListener.class);

        if ((ll != null) && (ll.length > 0)) {
            ce = new ChangeEvent(this);

            for (ChangeListener element : ll) {
                element.stateChanged(ce);
            }
        }
    }

    public Dimension getPreferredSize() {
        Dimension temp;
        Insets insets;
        int width;
        int height;

        insets = getInsets();
        width = 0;
        // Starts with room for one scroll control plus 2 pixels.
        height = CONTROL_SIZE + 2;

        // Sizing is recomputed from the frame on every call, so activities follow window resizes.
        resetForSize();
        for (int loop = 2; loop < getComponentCount(); loop++) {
            ((Activity) getComponent(loop)).ensureProperSize(VERTICAL_GAP == CONTROL_SIZE);
            temp = getComponent(loop).getPreferredSize();
            width = StrictMath.max(width, temp.width);
            height += temp.height;

            // loop starts at 2, so this is always true and every activity adds one gap.
            if (loop > 0) {
                height += VERTICAL_GAP;
            }
        }

        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    /**
     * For each component that we display, show the <code>Activity</code>
     * instances with only their text displayed but don't show the options
     * panel.
     */
    public void doLayout() {
        Insets insets;
        Dimension temp;
        int x;
        int y;
        int avWidth;
        int avHeight;
        int hmwf;
        int lastYNeeded;
        int hideY;
        int actualY;
        boolean showDown;

        insets = getInsets();
        x = insets.left;
        y = insets.top;
        avWidth = getWidth() - x - insets.right;
        avHeight = getHeight() - y - insets.bottom;
        hmwf = determineHowManyWillFit(avHeight);
        lastYNeeded = getHeight() - insets.bottom;
        // components placed at this position are off-screen
        hideY = -100;
        showDown = false;

        // adjust all the visibility points based on how much will fit
        if ((getComponentCount() - firstVisible) < hmwf) {
            firstVisible = getComponentCount() - hmwf;
        }

        // up and down buttons always have space reserved for them, but only
        // show them when we need to
        upButton.setBounds(x, (firstVisible > 2) ? -3 : hideY, avWidth, upButton.getPreferredSize().height);

        // unset the bounds for all of the components that we can't reach
        for (int loop = 2; loop < firstVisible; loop++) {
            getComponent(loop).setBounds(x, hideY, avWidth, CONTROL_SIZE);
        }

        // place each of the ones that can be shown
        for (int loop = firstVisible; loop < getComponentCount(); loop++) {
            temp = getComponent(loop).getPreferredSize();

            // An item that would extend past the bottom inset is hidden rather than clipped.
            actualY = ((y + temp.height) > lastYNeeded) ? hideY : y;
            getComponent(loop).setBounds(x, actualY, temp.width, temp.height);
            // Reflects only the last item; since y only grows, once one is hidden all later ones
            // are too.
            showDown = actualY == hideY;

            y += temp.height + VERTICAL_GAP;
        }

        // show the down button only if we need to
        downButton.setBounds(
            x,
            showDown ? (getHeight() - downButton.getPreferredSize().height) + 3 : hideY,
            avWidth,
            downButton.getPreferredSize().height);
    }

    /**
     * Returns the number of activities, starting with the first one, that
     * will fit in the given height.
     *
     * @param    height The height that is available.
     *
     * @return The number of activities that will fit.
     *
     */
    private int determineHowManyWillFit(int height) {
        int temp;
        int loop;

        // Counts whole items in order from index 2, each after the first needing its gap, e.g.
        // heights 30 and 30 with gap 12 need 72.
        for (loop = 2; loop < getComponentCount(); loop++) {
            temp = getComponent(loop).getPreferredSize().height;

            if ((height - temp) < 0) {
                return (loop - 2);
            }

            height -= temp + VERTICAL_GAP;
        }

        return getComponentCount() - 2;
    }

    /**
     * Helper class that handles mouse clicks on the list and its activities.
     */
    private final class MouseHandler extends MouseAdapter {
        /**
         * Selects the activity that was clicked.
         */
        public void mouseClicked(MouseEvent me) {
            requestFocusInWindow();
            // Only single left clicks select; double clicks and other buttons are ignored.
            if (SwingUtilities.isLeftMouseButton(me) && (me.getClickCount() == 1)) {
                Object source = me.getSource();

                // Clicks on the list background reach here with the list as source and are
                // ignored.
                if (source instanceof Activity) {
                    setSelectedActivity((Activity) source);
                }
            }
        }
    }
}
