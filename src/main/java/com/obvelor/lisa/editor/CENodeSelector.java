/*
 * Parameter editor for picking a test node by name from a dropdown filled with the test case's
 * nodes. setParameter creates the dropdown and passes it the optional callback. display refreshes
 * the list from the test case on each call and preselects the stored name when there is one.
 * validate defers to the dropdown's own node check, and save stores the current node name.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Custom Editor for choosing a TestNode
 *
 */
public class CENodeSelector extends AbstractParameterCustomEditor
{
  private TestCaseInfo        tci;
  private NodeListDropdown list;
  private Parameter           p;
  private NodeDropdownCallback ndc;

  public CENodeSelector(final TestCaseInfo tci)
  {
	  // With this constructor the dropdown receives a null callback.
	  this(tci, null);
  }
  
  /**
   * Constructor
   * 
   * @param tci the test case whose nodes are listed
   * @param ndc callback can be null
   */
  public CENodeSelector(final TestCaseInfo tci, NodeDropdownCallback ndc)
  {
    this.tci = tci;
    this.ndc = ndc;
  }

  @Override
public void setParameter(final Parameter parameter)
  {
    p = parameter;
    // A new dropdown replaces any earlier one, so setParameter must come before getCenterComponent
    // and display.
    list = new NodeListDropdown(false, true, true, ndc);
  }

  @Override
public Component getLeftComponent(final Style s)
  {
    return new LisaLabel(p.getName());
  }

  @Override
public Component getCenterComponent(final Style s)
  {
    return list;
  }

  @Override
public Component getRightComponent(final Style s)
  {
    return null;
  }


  @Override
public void display()
  {
    // The list is reset from tci on each call before the stored value is selected, so the
    // selection is applied to the fresh list.
    list.setList(tci.getNodes());
    // A null value leaves the dropdown's selection as the new list set it.
    if (p.getValue() != null)
      list.setCurrElement(p.getValue());
  }

  @Override
public String validate()
  {
    if (!list.isNodeValid())
      return ModuleLegacy.resources.get("editor.cenodesel.badnodeselMsg"); 
    return null;
  }

  @Override
public void save()
  {
	// Stores whatever name the dropdown reports, without checking it here.
	p.setValue(list.getCurrentNodeName());
  }
}
