package com.obvelor.lisa.gui;

import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * <CODE>OneOpenStack</CODE> is a panel that contains a vertical list of
 * <CODE>CollapsiblePanel</CODE>s.  One <CODE>CollapsiblePanel</CODE> can be
 * open at a time.
 *
 * @see CollapsiblePanel
 */
public class OneOpenStack extends ScrollableJPanel implements PropertyChangeListener {
  /**
   * Creates <CODE>OneOpenStack</CODE> with no initial
   * <CODE>CollapsiblePanel</CODE>s.
   */
  public OneOpenStack() {
    // A null layout manager leaves all placement to doLayout below; getPreferredSize is overridden
    // to match.
    super(null);
  }

  /**
   * Adds a <CODE>CollapsiblePanel</CODE>.
   *
   * @param title   Display title for the item as displayed when collapsed.
   * @param content Component to display when this item is open.
   *
   * @return <CODE>CollapsiblePanel</CODE> that was added.
   */
  public CollapsiblePanel addItem(Object title, Component content) {
    CollapsiblePanel panel = new CollapsiblePanel(title, content);
    // The listener is tied to one property name, so every remove path must unregister with the
    // same name or this stack keeps receiving events from detached panels.
    panel.addPropertyChangeListener("ExpandedProperty", this);
    add(panel);
    return panel;
  }

  /**
   * Returns the number of items in this collection.
   *
   * @return Number of <CODE>CollapsiblePanel</CODE> objects.
   */
  public int getItemCount() {
    return getVisiblePanels().length;
  }

  /**
   * Returns the item at the specified position.
   *
   * @param index Index of item to return.
   *
   * @return <CODE>CollapsiblePanel</CODE> object.
   */
  public CollapsiblePanel getItemAt(int index) {
    return getVisiblePanels()[index];
  }

  /**
   * Removes a <CODE>CollapsiblePanel</CODE> from this collection.
   *
   * @param index Index of <CODE>CollapsiblePanel</CODE> to remove.
   */
  public void remove(int index) {
    // The index counts all children, as super.remove does (remove(Component) passes that index).
    if (getComponent(index) instanceof CollapsiblePanel) {
      getComponent(index).removePropertyChangeListener("ExpandedProperty", this);
    }
    super.remove(index);
  }

  /**
   * Removes a component from this collection.
   *
   * @param child Component to remove.  If it is a <CODE>CollapsiblePanel</CODE>
   *              registered with this instance, unregister as listener first.
   */
  public void remove(Component child) {
    if (child instanceof CollapsiblePanel) {
      CollapsiblePanel panel = (CollapsiblePanel)child;
      panel.removePropertyChangeListener("ExpandedProperty", this);
    }
    super.remove(child);
  }

  /**
   * Removes all <CODE>CollapsiblePanel</CODE>s from this collection.
   */
  public void removeAll() {
    // Every child is unregistered, hidden panels included.
    for(Component child : getComponents()) {
      child.removePropertyChangeListener("ExpandedProperty", this);
    }
    super.removeAll();
  }

  /**
   * Handle state changes of child <CODE>CollapsiblePanel</CODE>s closing any
   * opens panels if one opens.
   *
   * @param event PropertyChangeEvent containing event to handle.
   */
  public void propertyChange(PropertyChangeEvent event) {
    Object source = event.getSource();
    // Is it for us?
    if (source instanceof CollapsiblePanel && event.getPropertyName() == "ExpandedProperty") {
      // Should we close?
      boolean newState = ((Boolean)event.getNewValue()).booleanValue();
      // Only an opening panel triggers work; a panel closing leaves the others untouched, so zero
      // panels may be open.
      if (newState) {
        // Run through components closing all except for the triggered one
        CollapsiblePanel panel = (CollapsiblePanel)source;
        for (CollapsiblePanel child : getVisiblePanels()) {
          // Collapsing another panel fires its own event with false, which returns at once and
          // cannot recurse into this loop.
          if (!panel.equals(child) && child.isExpanded()) {
            child.setExpanded(false);
          }
        }
      }
    }
  }

  /**
   * Returns the minimum preferred dimension for this <CODE>Component</CODE>.
   * This is the minimum bounds which all the child <CODE>Component</CODE>s can
   * fit.
   *
   * @return Minimum preferred dimensions.
   */
  public Dimension getPreferredSize() {
    // Run through components finding max width and real height
    Insets insets = getInsets();
    int width = 0;
    int height = 0;
    for(CollapsiblePanel panel : getVisiblePanels()) {
      Dimension pref = panel.getPreferredSize();
      // Width is the widest child and height the sum, as all panels stack in one column; two
      // panels of 100x20 and 80x30 give 100x50 before insets.
      width = StrictMath.max(width, pref.width);
      height += pref.height;
    }
    // Return total with right insets
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  /**
   * Called when a size change is assigned (generally after an
   * <CODE>invalidate()</CODE>.
   */
  public void doLayout() {
    // Find first expanded panel
    CollapsiblePanel[] panels = getVisiblePanels();
    Insets insets = getInsets();
    int y = insets.top;
    int by = getHeight() - insets.bottom;
    int width = getWidth() - insets.left - insets.right;
    // Equals panels.length when none is expanded, so both loops below cover every panel and
    // nothing takes the leftover space.
    int expanded = findExpandedPanel(panels);

    // Lay out from top to expanded panel
    for (int loop = 0; loop < expanded; loop++) {
      int height = panels[loop].getPreferredSize().height;
      panels[loop].setBounds(insets.left, y, width, height);
      y += height;
    }

    // Lay out backwards from bottom to expanded panel
    for(int loop = panels.length - 1; loop > expanded; loop--) {
      int height = panels[loop].getPreferredSize().height;
      by -= height;
      panels[loop].setBounds(insets.left, by, width, height);
    }

    // Assign open panel if there is one
    if (expanded < panels.length) {
      // Gets whatever height remains; if the children's preferred heights exceed the panel, by - y
      // can be negative.
      panels[expanded].setBounds(insets.left, y, width, by - y);
    }
  }

  /**
   * Returns the index of the first expanded <CODE>CollapsiblePanel</CODE>,
   * returning the length of the array if no panel is expanded.
   *
   * @param panels Array to search.
   *
   * @return Index of first expanded panel or array length.
   */
  private int findExpandedPanel(CollapsiblePanel[] panels) {
    // Loop around panels; return when expanded is found
    for(int loop = 0; loop < panels.length; loop++) {
      if (panels[loop].isExpanded()) {
        return loop;
      }
    }
    // Returning the length, never -1, keeps the caller's loop bounds valid without a special case.
    return panels.length;
  }

  /**
   * Returns an array of all visible panels in the collection.  The returned
   * array is a snapshot such that changes to this instance's collection of
   * child components will not affect the returned value.
   *
   * @return Snaphsot array of all visible <CODE>CollapsiblePanel</CODE>s.
   */
  private CollapsiblePanel[] getVisiblePanels() {
    // Find all visible components; grab only visible <CODE>CollapsiblePanel</CODE> instances
    Component[] children = getComponents();
    List<CollapsiblePanel> work = new ArrayList<CollapsiblePanel>(children.length);
    for(Component child : children) {
      if (child instanceof CollapsiblePanel && child.isVisible()) {
        work.add((CollapsiblePanel)child);
      }
    }
    // The snapshot lets callers change children or expansion while iterating without disturbing
    // the loop.
    return work.toArray(new CollapsiblePanel[work.size()]);
  }
}
