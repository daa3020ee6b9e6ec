/*
 * Supplies a parameter editor that pairs a label showing the parameter's name with an editable
 * prefill combo, and writes the chosen text back on save. setParameter must run first, since it
 * builds the combo that display, validate and save all use. display loads the parameter's current
 * value into the combo, validate rejects an empty selection only when required is set, and save
 * stores the selection and then calls saveCurrentEntry on the combo.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Custom Editor for choosing an Attribute from a TN
 *
 */
public class CEAttrib extends AbstractParameterCustomEditor
{
  private TestNodeInfo n;
  private PrefillCombo cb;
  private Parameter    p;
  private boolean      required;

  public CEAttrib(TestNodeInfo n)
  {
      // Defaults required to true, so validate rejects a null or empty selection.
      this(n, true);
  }
  
  public CEAttrib(TestNodeInfo n, boolean required)
  {
      this.required = required;
      this.n = n;
  }

  @Override
public void setParameter(final Parameter parameter)
  {
    p = parameter;
    final String[] actuals = genAttribList();
    // A new combo replaces any earlier one on each call, so components fetched before a later
    // setParameter call no longer belong to this editor.
    cb = new PrefillCombo("CEAttrib", null, actuals, LisaPrefs.getLisaPrefsObj(), true, null);
    // Editable so the user can type an attribute name that is not among the listed entries.
    cb.setEditable(true);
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
    if (required)
    {
        // The cast assumes the combo holds String items; no selection gives null, and a cleared
        // entry gives "".
        final String s = (String) cb.getSelectedItem();
        if (s == null || s.length() == 0)
          return ModuleLegacy.resources.get("editor.cdattrib.needattribMsg");
    }
    return null;
  }

  @Override
public void save()
  {
    // Stores the selection as is, so with required false a null or empty value can be saved.
    p.setValue((String) cb.getSelectedItem());
    cb.saveCurrentEntry();
  }

  // No prefill attribute list is generated yet
  private String[] genAttribList() {
    if (n == null) {
        return null;
    }
    return null;
  }

}
