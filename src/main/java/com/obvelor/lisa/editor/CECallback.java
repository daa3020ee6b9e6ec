/*
 * Maps a parameter's declared type to the custom editor that edits it, handing on the test case,
 * node, parameter list, owner and dropdown callback kept from construction. Class types are
 * matched by assignability in a fixed order (JDBC driver, JDBC connection, test node, enum) and
 * then by a class-name convention loaded reflectively. String types are matched against TestExec
 * constants, and any other type yields null. showErrorMsg shows messages in an error dialog on the
 * stored owner, under the stored title.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.swing.ParameterCustomEditor;
import com.obvelor.lisa.swing.ParameterPanelCallback;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.awt.Component;
import java.sql.Connection;
import java.sql.Driver;

/**
 * Keep track of data for the Custom Editor Callback
 *
 */
public class CECallback
  implements ParameterPanelCallback
{
  String               title;
  Component            owner;
  TestCaseInfo         tc    = null;
  TestNodeInfo         n     = null;
  ParameterList        pl    = null;
  NodeDropdownCallback ndc;

  public CECallback(final String title,
                    final Component owner,
                    final TestCaseInfo tc,
                    final TestNodeInfo n,
                    final ParameterList pl)
  {
	  // The five-argument form leaves the node dropdown callback null, and CENodeSelector receives
	  // it as null.
	  this(title, owner, tc, n, pl, null);
  }
  
  public CECallback(final String title,
          final Component owner,
          final TestCaseInfo tc,
          final TestNodeInfo n,
          final ParameterList pl,
          final NodeDropdownCallback iNODC)
  {
      this.title = title;
      this.owner = owner;
      this.tc = tc;
      this.n = n;
      this.pl = pl;
      ndc = iNODC;
  }

  @Override
public ParameterCustomEditor getParameterCustomEditor(final Object type)
  {
    if (type instanceof Class)
    {
      final Class<?> c = (Class<?>)type;

      // Checks return at the first match, so a class that is both a Driver and a Connection gets
      // the driver editor.
      if (Driver.class.isAssignableFrom(c)) return new CEJDBCDriver();
      if (Connection.class.isAssignableFrom(c)) return new CEJDBCConnection(owner, pl);
      if (TestNode.class.isAssignableFrom(c)) return new CENodeSelector(tc, ndc);
      // The unchecked cast holds because isEnum has just been confirmed.
      if (c.isEnum()) return new CEEnumEditor((Class<? extends Enum<?>>)c);

      // Convention: the editor for a type named a.b.Widget is looked up as a.b.WidgetCEEditor; the
      // leading "" does not change the name.
      final String name = "" + c.getName() + "CEEditor";
      try
      {
        // Loaded through the environment's class loader and created with its no-argument
        // constructor; a class that is not a ParameterCustomEditor fails the cast.
        return (ParameterCustomEditor)Class.forName(name, true, Environment.getClassLoader()).newInstance();
      }
      catch (final Throwable th)
      {
        // Any failure, such as a missing class, no usable constructor or a wrong type, means no
        // custom editor, so null is returned instead of an exception.
        return null;
      }
    }
    // Types that are neither a Class nor a String, including null, have no editor.
    if (!(type instanceof String)) return null;
    final String s = (String)type;
    // Each plain/OPT pair of constants differs only in the required flag passed to the editor,
    // with OPT passing false.
    if (s.equals(TestExec.PROPERTY_PARAM_TYPE)) return new CEProperty(tc);
    if (s.equals(TestExec.PROPERTY_PARAM_TYPE_OPT)) return new CEProperty(tc,false);
    if (s.equals(TestExec.TAG_PARAM_TYPE)) return new CETag(n);
    if (s.equals(TestExec.TAG_PARAM_TYPE_OPT)) return new CETag(n,false);
    if (s.equals(TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER)) return new NonZeroParameterTextField();
    if (s.equals(TestExec.ATTRIB_PARAM_TYPE)) return new CEAttrib(n);
    if (s.equals(TestExec.ATTRIB_PARAM_TYPE_OPT)) return new CEAttrib(n, false);
    if (s.equals(TestExec.HTTPHDR_PARAM_TYPE)) return new CEHttpHeader(n);
    if (s.equals(TestExec.SCRIPT_PARAM_TYPE)) return new CEScriptEditor(n);
    return null;
  }

  @Override
public void showErrorMsg(final String s)
  {
    LisaGuiPanel.errorMsg(owner, title, s);
  }

}
