package com.obvelor.lisa.gui;

/**
 * <p>Title: ViewUnknownResult</p>
 * <p>Description: This will show 'nothing to show' messages, this view is used
 *    when a type of content is sent/recived that has no 'view' avalaible yet.</p>
 */

public class ViewUnknownResult extends ViewResultsPanel {

  /**
   * A null message keeps the default nothing-to-show text.
   */
  public ViewUnknownResult(ViewResultMasterPanel mp, String msg) {
    super(mp);
    if (msg != null) setNothingToShowMsg(msg);
  }

  protected void setup() {
  }

  public void setResult(Object result) {
  }

  /**
   * Always shows the message; setResult ignores every input.
   */
  public void display() {
    showNothingDoing(this);
  }

}
