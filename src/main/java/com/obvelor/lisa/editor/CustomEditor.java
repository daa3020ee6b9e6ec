package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JTabbedPane;

/**
 * Base class that represents the most base functionality of a custom editor.
 * <p>
 * NOTE: If your need to override <code>setController(Controller)</code> Please<br>
 * call <code>super.setController(Controller)</code> before any other code.
 *
 *
 */
public abstract class CustomEditor extends ScrollableJPanel
    implements Zoomable {
  
  private Controller ctr;
  private int overrideMaxInitialTrayWidth = -1;
  private boolean maxInitialTrayWidthPercent = false;
  
  protected CustomEditor() {
    super(false);
  }
  
  public void setController(Controller ctr) {
    this.ctr = ctr;
  }
  
  public Controller getController() {
    return this.ctr;
  }
  
  /**
   * When 'save' is pressed, this method shall verify that the fields on
   * if the panel are valid.
   *
   * When cancel is pressed this method is not called.
   * @return null if ok, and/or an error message string
   */
  public abstract String isEditorValid();
  
  /**
   * If your editor is 'short' like a tree or list of things,
   * than set this property to true.<br/>
   * False by default.
   * @return true if is compact, false otherwise
   */
  public boolean isEditorCompact() {
    return false;
  }
  
  public boolean haveOverrideMaxInitialTrayWidth() {
    // -1 is the "no override" marker; 0 or more counts as set.
    return this.overrideMaxInitialTrayWidth > -1;
  }
  
  /**
   * The max maxInitialWidth that this dialog wants.
   * Default is -1, which means no override (use Swings default).
   * Values >1, in pixels.
   * Values 0.0 - 1.0 add that fraction of the preferred width to the preferred width.
   * @param overrideWidth value
   */
  public void setOverrideMaxInitialTrayWidth(double overrideWidth) {
    // Values from 0 to 1 are a fraction of the current preferred width: with a preferred width of
    // 400 and 0.25, the override is 400 + 100 = 500. Note that 1 is treated as 100%, giving 800,
    // not 1 pixel.
    if((0 <= overrideWidth) && (overrideWidth <= 1)) {
      // it's a percentage value
      this.overrideMaxInitialTrayWidth =
          getPreferredSize().width +
          (int) Math.floor((getPreferredSize().width * overrideWidth));
    }
    else {
      // Any other value is floored to whole pixels; a negative value means no override.
      this.overrideMaxInitialTrayWidth = (int) Math.floor(overrideWidth);
    }
  }
  
  public int getOverrideMaxInitialTrayWidth() {
    return this.overrideMaxInitialTrayWidth;
  }
  
  /**
   * this will be called each time the editor will be shown
   */
  public abstract void display();
  
  /**
   * Stores the values edited in this editor.
   */
  public abstract void save();
  
  /**
   * This method is done for cleanup when this class is no longer needed.
   * Does nothing by default.
   */
  public void destroy() {
  }
  
  //////////////////////////////////////////////////////////////
  // Zoomable section
  @Override
  public void aboutToZoom() {
    // Remembers where this editor lived before zooming so finishedZoom can put it back.
    Container c = this.getParent();
    if(c instanceof JTabbedPane) {
      this.homeHold_zz = c;
      // In a tab pane the selected tab title is kept too, so the tab can be re-created with the
      // same name.
      this.homeTabName_zz =
          ((JTabbedPane) this.homeHold_zz).getTitleAt(
              ((JTabbedPane) this.homeHold_zz).getSelectedIndex()
          );
    }
    else
      this.homeHold_zz = c;
  }
  
  Container homeHold_zz = null;
  
  String homeTabName_zz = null;
  
  @Override
  public void finishedZoom() {
    if(this.homeHold_zz != null) {
      if(this.homeHold_zz instanceof JTabbedPane) {
        // Re-adding puts the tab at the end, so its position may change from where it was.
        this.homeHold_zz.add(this.homeTabName_zz, this);
        ((JTabbedPane) this.homeHold_zz).setSelectedComponent(this);
      }
      else
        this.homeHold_zz.add(this, BorderLayout.CENTER);
    }
    // Cleared so a second finishedZoom without aboutToZoom does nothing.
    this.homeHold_zz = null;
    this.homeTabName_zz = null;
  }
  
  public void exportAssets() {
    // Saves first so the export sees the current edits.
    save();
    getController().exportAssets();
  }

}
