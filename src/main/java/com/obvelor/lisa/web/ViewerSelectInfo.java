package com.obvelor.lisa.web;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * Create this in the ViewerSupport objects to pass to calling code when updating what is selected
 *
 */
public class ViewerSelectInfo
{
  private ViewerSupport viewer;
  /**
   * Start and end are positions in the source text, not in the rendered view.
   */
  private int start, end;
  private String tagName;
  /**
   * 0 points to raw text, 1 means tagName is the selected tag, and more than 1 means several tags
   * were covered.
   */
  private int count;

  /**
   * Constructor
   * @param viewer the viewer involved (this must be an implementation of the ViewerSupport class)
   */
  public ViewerSelectInfo(ViewerSupport viewer, int start, int end, String tagName, int count)
  {
    // The values are stored without any checks, so start may be greater than end and tagName may
    // be null.
    this.viewer=viewer;
    this.start=start;
    this.end=end;
    this.tagName=tagName;
    this.count=count;
  }

  /**
   * Access the viewer that is the source of this information.
   * @return the ViewerSupport implementation object that created all this.
   */
  public ViewerSupport getViewer()
  {
    return viewer;
  }

  /**
   * Access the start of the highlight in the source text
   * @return the 0-based start index
   */
  public int getSourceStart()
  {
    return start;
  }

  /**
   * Access the end of the highlight in the source text
   * @return the 0-based end index
   */
  public int getSourceEnd()
  {
    return end;
  }

  /**
   * Get the tag that was selected (if it was...)
   * @return the tag involved
   */
  public String getTagName()
  {
    return tagName;
  }

  /**
   * Get the number of tags that matched the selection. If this is 1, then tagName is the name of the selected tag.
   * If 0 then most likely its raw text. If > 1 then a range of items were encompassed by the selection
   * @return the number of tags that matched the selection.
   */
  public int getTagCount()
  {
    return count;
  }

  /**
   * Show us what we selected
   */
  @Override
  public String toString()
  {
    // The message is taken from the resource bundle, filled with start, end, tag and count.
    return (ModuleLegacy.resources.get("autogen.web.ViewerSelectInfo.str.0",  start, end, tagName, count));
  }
}
