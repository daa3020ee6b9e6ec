/*
 * Parameter editor for a JDBC connection URL, shown as a label with the parameter's name beside a
 * prefill combo. setParameter must run first because it creates the combo used by display,
 * validate and save. validate rejects a null or empty URL, and save writes the selection to the
 * parameter and then calls saveCurrentEntry on the combo.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Custom Editor for the JDBCConnection
 *
 */
public class CEJDBCConnection extends AbstractParameterCustomEditor
{
  private ParameterList pl = null;
  private Component     owner;
  private PrefillCombo  cb;
  private Parameter     p;
  
  /**
   * A constant, so every instance of this editor uses the same prefill key.
   */
  private static final String PKEY = "lisa.prefill.jdbc.jdbcConnectionURLs";
  private static final String title = ModuleLegacy.resources.get("editor.cejdbc.testtitle");

  
  public CEJDBCConnection(Component owner, ParameterList pl)
  {
    this.owner = owner;
    this.pl = pl;
  }

  
  @Override
public void setParameter(final Parameter p)
  {
    this.p = p;
    // Passes the system properties and no fixed entry list, unlike CEHttpHeader, which passes an
    // array of keys.
    cb = new PrefillCombo(PKEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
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
    if (pl == null) return null;
    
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
    // The cast assumes String items; no selection yields null and a cleared entry yields "", and
    // both give the needconnecturl message.
    final String s = (String) cb.getSelectedItem();
    if (s == null || s.length() == 0)
      return ModuleLegacy.resources.get("editor.cejdbc.needconnecturlMsg");
    return null;
  }

  @Override
public void save()
  {
    // Stores the text as is; callers are expected to have passed validate first if an empty URL
    // must be blocked.
    p.setValue((String) cb.getSelectedItem());
    cb.saveCurrentEntry();
  }

}
