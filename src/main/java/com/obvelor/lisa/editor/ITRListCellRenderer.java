package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.TestEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Renders walk-through execution history entries with a status icon and color.
 */
class ITRListCellRenderer extends JLabel implements ListCellRenderer {
  /** The walk-through panel supplying the execution history. */
  private WalkThruPanel parent;

  /** Grey ball icon. */
  private static ImageIcon greyBall = ModuleLegacy.resources.getIcon("icon.greyball");
  /** Red ball icon. */
  private static ImageIcon redBall = ModuleLegacy.resources.getIcon("icon.redball");
  /** Green ball icon. */
  private static ImageIcon greenBall = ModuleLegacy.resources.getIcon("icon.greenball");
  /** Yellow ball icon. */
  private static ImageIcon yellowBall = ModuleLegacy.resources.getIcon("icon.yellowball");

  /** is selected (to draw with dotted border) */
  private boolean selected;

  /**
   * Public constructor.
   * @param wtp
   *            our panel, so we can get meta-info
   */
  public ITRListCellRenderer(WalkThruPanel wtp) {
    parent = wtp;
  }

  /**
   * Returns the component to be rendered. Picks the icon, color and tooltip
   * from the execution history entry at the given index.
   * 
   * @param list
   *            the list
   * @param value
   *            the item to render
   * @param index
   *            the position of the item in the list
   * @param isSelected
   *            is selected?
   * @param cellHasFocus
   *            does the cell have focus?
   * @return the component to display
   */
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // One renderer instance serves every cell, so every property below is set again on each call
    // so that state from the previous cell does not carry over.
    selected = isSelected;

    /* Foreground */
    if (isSelected && list.hasFocus()) {
      setBackground(ClientUtils.DARK_BLUE);
      setForeground(ClientUtils.WHITE);
      setOpaque(true);
    } else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
      setOpaque(false);
    }

    // now we get the test step's history item
    WalkThruNodeExecInfo ei = parent.getWalkThruInfo().getNodeExecHistory().get(index);
    if (ei == null) {
      setIcon(redBall);
      setForeground(ClientUtils.RED);
      setText(ModuleLegacy.resources.get("editor.walkthru.gotnull"));
    } else {
      // handle icons
      if (!ei.node.isNodeFailType()) {
        // look at the results
        Enumeration<?> e = ei.events.elements();
        boolean hasErrors = false;
        boolean hasWarnings = false;
        while (e.hasMoreElements()) {
          TestEvent te = (TestEvent) e.nextElement();
          int eid = te.getEventId();
          // Any one of these event ids marks the step as an error and stops the scan. Warnings do
          // not stop it, so a later error still takes precedence over a warning.
          if (eid == 13 || eid == 50 || eid == 20 || eid == 25) {
            hasErrors = true;
            break;
          } else if (eid == 41) {
            hasWarnings = true;
          }
        }
        if (hasErrors) {
          setIcon(redBall);
          setForeground(ClientUtils.RED);
          setToolTipText(ModuleCore.resources.get("autogen.editor.ITRListCellRenderer.str.0"));
        } else if (hasWarnings) {
          setIcon(yellowBall);
          setForeground(new Color(163, 164, 83));
          setToolTipText(ModuleCore.resources.get("autogen.editor.ITRListCellRenderer.str.1"));
        } else {
          // A step with no error or warning events is grey once it has executed and green while it
          // is still waiting to run.
          if (ei.executedYet) {
            setIcon(greyBall);
            setForeground(ClientUtils.GRAY);
            setToolTipText(ModuleLegacy.resources.get("editor.walkthru.finishedexec"));
          } else {
            setIcon(greenBall);
            setForeground(ClientUtils.GREEN);
            setToolTipText(ModuleLegacy.resources.get("editor.walkthru.ready2exec"));
          }
        }
      } else {
        setIcon(redBall);
        setForeground(ClientUtils.RED);
        setToolTipText(ModuleLegacy.resources.get("editor.walkthru.toldtofail"));
      }
      // handle color
      if (isSelected && list.hasFocus()) {
        setBackground(ClientUtils.DARK_BLUE);
        setForeground(ClientUtils.WHITE);
      }

      // now the text
      setText(value instanceof WalkThruNodeExecInfo ? ((WalkThruNodeExecInfo) value).getDisplayLabel() : value.toString());
    } // else

    return this;
  }

  /**
   * Draws the cell, with a dashed rectangle when selected.
   * 
   * @param g
   *            the graphics object
   */
  public void paint(Graphics g) {
    super.paint(g);
    if (selected) {
      // The dashed rectangle starts after the icon and covers only the text area.
      int imageOffset = getLabelStart();
      g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
      BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset, getHeight());
    }

    g.setColor(ClientUtils.WHITE);
    Icon ic = getIcon();
    if (ic != null) {
      // Paints a white strip behind the icon, two pixels wider than the icon, so the selection
      // background and dashed border do not show through it. The icon is then drawn over the
      // strip.
      g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
      getIcon().paintIcon(this, g, 0, 0);
    }
  }

  /**
   * get start position of the label (exclusive of icon)
   * @return start position of the label
   */
  private int getLabelStart() {
    Icon currentI = getIcon();
    if (currentI != null && getText() != null) {
      // The icon width plus the gap minus one. For example, a 16-pixel icon with a gap of 4 gives
      // 19. A gap of 0 gives 16, because the max() keeps the extra from going negative.
      return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
    } else {
      return 0;
    }
  }
}
