/*
 * Parameter editor for a JDBC driver class name: a prefill combo plus a " ... " button that opens
 * a classpath browser dialog and copies the chosen class into the combo. validate accepts a value
 * wrapped in {{ }} without loading it; otherwise the name must load through the environment class
 * loader and be assignable to java.sql.Driver. The dialog is held in a static field, so it is
 * created once and shared by all instances.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Parameter;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Driver;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Custom Editor for the JDBC Driver Parameter
 *
 */
public class CEJDBCDriver extends AbstractParameterCustomEditor
{
  private PrefillCombo cb;
  private JButton      dot;
  private Parameter    p;

  private static final String PKEY = "lisa.prefill.jdbc.jdbcDrivers";
  
  /**
   * Created lazily on the first button press; later presses from any instance reuse it, anchored
   * to the combo of the instance that created it.
   */
  private static ClasspathDlg driverDlg = null;

  
  public CEJDBCDriver()
  {
    
  }

  @Override
public void setParameter(final Parameter p)
  {
    this.p = p;
    // The key is a shared constant, so every driver editor uses the same prefill key.
    cb = new PrefillCombo(PKEY, System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    dot = new JButton(" ... ");
    // The listener calls doDriverDlg, which reads cb, so the combo is created before the button is
    // wired.
    dot.addActionListener(new ActionListener() {
      @Override
	public void actionPerformed(ActionEvent e) {
        doDriverDlg();
      }
    });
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
    return dot;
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
    if (s == null || s.length() == 0)
      return ModuleLegacy.resources.get("editor.cejdbcdriver.needdriverMsg");
    
    // A value in double braces, for example {{driverClass}}, skips the class check entirely; only
    // the first two and last two characters are tested.
    if (s.startsWith("{{") && s.endsWith("}}")) return null;
    
    try
    {
      // A name that fails to load gets the badload message, while a class that loads but is not a
      // Driver gets the badclass message.
      Class c = Environment.getClassLoader().loadClass(s);
      if (Driver.class.isAssignableFrom(c)) return null;
      return ModuleLegacy.resources.get("editor.cejdbcdriver.badclassMsg"); 
    }
    catch (final Exception ex)
    {
      return ModuleLegacy.resources.get("editor.cejdbcdriver.badloadMsg");
    }
  }

  @Override
public void save()
  {
    p.setValue((String) cb.getSelectedItem());
    cb.saveCurrentEntry();
  }

  private void doDriverDlg()
  {
    if (driverDlg == null) driverDlg = ClasspathDlg.makeClasspathDlg(cb.getComponent(), ClasspathFilter.getClassFilter());
    final String nc = driverDlg.getClassFromUser();
    // When the dialog returns null, the combo text is left unchanged.
    if (nc != null) cb.setText(nc);
  }
}
