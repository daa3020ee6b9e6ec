/*
 * Provides a parameter editor for choosing an HTTP header name from a prefill combo seeded with
 * the keys of the default header list. setParameter must be called before the other methods
 * because it creates the combo. validate always requires a non-empty key, and save writes the
 * selection to the parameter and then calls saveCurrentEntry on the combo.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Custom Editor for choosing an HTTP header key
 *
 */
public class CEHttpHeader extends AbstractParameterCustomEditor
{
  private TestNodeInfo n;
  private PrefillCombo cb;
  private Parameter    p;

  public CEHttpHeader(final TestNodeInfo n)
  {
    this.n = n;
  }
  
  
  @Override
public void setParameter(final Parameter parameter)
  {
    p = parameter;
    // When there is no default header list, keys stays null and is passed to the combo as null.
    ParameterList pl = CommTrans.getDefaultHeader();
    String[] keys = null;
    if (pl != null) 
        keys = pl.getKeyArray();
    
    // A new combo replaces any earlier one, so components fetched before a later setParameter call
    // are not the ones read by save.
    cb = new PrefillCombo("CEHttpHeader", null, keys, LisaPrefs.getLisaPrefsObj(), true, null);
  }

  @Override
public Component getLeftComponent(final Style s)
  {
    return new LisaLabel(p.getName());
  }
  
  @Override
public Component getCenterComponent(final Style s)
  {
    return cb.getComponent();
  }

  @Override
public Component getRightComponent(final Style s)
  {
    return null;
  }


  @Override
public void display()
  {
    cb.setSelectedItem(p.getValue());
  }

  @Override
public String validate()
  {
    final String s = (String) cb.getSelectedItem();
    // There is no required flag here: a null or empty key is always rejected.
    if (s == null || s.length() == 0)
      return ModuleLegacy.resources.get("editor.cehttphdr.needkeyMsg");
    return null;
  }

  @Override
public void save()
  {
    p.setValue((String) cb.getSelectedItem());
    cb.saveCurrentEntry();
  }


}
