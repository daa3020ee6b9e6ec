package com.obvelor.lisa.gui;

import javax.swing.JPanel;

/**
 * Implements a filter information panel interface for retrieving
 * information about filters.  Filters can be described in various ways,
 * so subclasses will need to override all of these methods.
 */
public abstract class GenFilterInfoPanel extends JPanel {
  /**
   * Obtain the properties in a string filter format.
   * Provides properties in the form key=value.
   * 
   * @return    the string filter properties
   */
  public abstract String getPropKey();
	
  /**
   * Determine if an assertion should be created
   * @return     defined if TRUE
   */
  public abstract boolean isAssertDefined();
	
  /**
   * Retrieves the assert value  as a String, case is unimportant.  Valid only if isAssertDefined() is true
   * @return  this method can return the following string values:
   * <BLOCKQUOTE><ul>
   * <li>CONTAINS
   * <li>DOES NOT CONTAIN
   * <null>
   * </ul></BLOCKUOTE>
   */
  public abstract String getAssert();
	
  /**
   * Determine if the value of assertion should be inverted
   * @return       invert if true
   */
  public abstract boolean isAssertTrue();
	
  /**
   * The node to apply the assertion to.
   * @return   the node
   */
  public abstract String getAssertNode();
	
}
