/*
 * Draws call parameter tree nodes with fixed folder and parameter icons and the tree's own
 * colours. A node is disabled when an ancestor is driven by a property-for-value, and painted red
 * when its target object's class could not be found.
 */
package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DTOTreeCellRenderer extends DefaultTreeCellRenderer {

  /**
   * The icons are loaded once when the class is loaded and are shared by every renderer instance.
   */
  private static ImageIcon FOLDER_OPEN_ICON = ModuleLegacy.resources.getIcon(
      "icon.call.parameter.folder.open", new Object[] {});
  private static ImageIcon FOLDER_CLOSED_ICON = ModuleLegacy.resources.getIcon(
      "icon.call.parameter.folder.closed", new Object[] {});
  private static ImageIcon PARAMETER_ICON = ModuleLegacy.resources.getIcon(
      "icon.call-parameter", new Object[] {});

  /**
   * Ctor
   */
  public DTOTreeCellRenderer() {
    setLeafIcon(PARAMETER_ICON);
    setOpenIcon(FOLDER_OPEN_ICON);
    setClosedIcon(FOLDER_CLOSED_ICON);
  }

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {
    Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    // The tree's colours override those set by the superclass, and the label is made opaque so its
    // background is painted.
    component.setBackground(tree.getBackground());
    component.setForeground(tree.getForeground());
    if (component instanceof JLabel) {
      ((JLabel) component).setOpaque(true);
    }

    // The node is looked up by row, and the red marking below runs only when a node is found; red
    // replaces the tree foreground set above.
    DTObject dtObject = DTOServiceCallEditor.getDTOAtRow(tree, row);
    component.setEnabled(!DTObject.isAncestorPropertyForValue(dtObject));

    if (dtObject != null) {
      if (dtObject.getTargetObject().isClassNotFound()) {
        component.setForeground(Color.RED);
      }
    }

    return component;
  }
}
