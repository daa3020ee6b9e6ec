/*
 * Shows an interface-typed value as a node in a call parameter tree, with one child for each
 * writable single-argument property found by introspecting the InterfaceObj's value class. It
 * follows DTComplex's pattern: the constructor stores its fields and refreshes, and setNull,
 * create and setPropForValue change the object and then refresh. Unlike DTComplex, there is no
 * class-not-found branch, and setters are never looked up or recorded on the object, so each
 * refresh builds new ones. The data set action also passes no current value to the dialog.
 */
package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InterfaceObj;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXLSGenerator;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXMLWriter;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DTInterface extends DTObject {
  private String fieldName;
  private Class baseType;
  private InterfaceObj co;

  public DTInterface(DTObject parent, String fieldName, Class baseType, InterfaceObj co,
      Call call, Call getter, TestExec testExec) throws DynExecEx {
    super(parent, getter, testExec);
    setOurCall(call);
    this.fieldName = fieldName;
    this.baseType = baseType;
    this.co = co;
    refresh();
  }

  /**
   * getter for InterfaceObj
   * @return DynObject
   */
  public DynObject getTargetObject() {
    return co;
  }

  /**
   * setter for InterfaceObj
   * @param newDynObject the new instance
   * @throws DynExecEx on error
   */
  public void setTargetObject(DynObject newDynObject) throws DynExecEx {
    // The old object is passed to replaceDynObject before co is replaced; the cast requires an
    // InterfaceObj.
    replaceDynObject(getOurCall(), (DTObject) getParent(), getTargetObject(), newDynObject);
    co = (InterfaceObj) newDynObject;
  }

  /**
   * Appends one data set action, sharing DTComplex's resource label, to the superclass actions.
   */
  public Action[] getActions() {
    LinkedList<Action> ll = new LinkedList<Action>();
    ll.addAll(Arrays.asList(super.getActions()));

    AbstractAction makeDTODS = new AbstractAction(ModuleCore.resources
        .get("autogen.dynexec.callparamtree.DTComplex.str.0", new String[] {})) {
      public void actionPerformed(ActionEvent actionEvent) {
        makeDTODS();
      }
    };
    ll.add(makeDTODS);

    return ll.toArray(new Action[ll.size()]);
  }

  /**
   * Exceptions are logged and swallowed, so the action cannot throw into the Swing event code.
   */
  private void makeDTODS() {
    try {
      DTCallRoot dtCallRoot = (DTCallRoot) getRoot();
      DTOTreeModel dtoTreeModel = dtCallRoot.getModel();

      Class cls2dto = getFieldActualType();

      // The dialog gets only the class, with null instead of a current value.
      String prop = DTOXLSGenerator.doDialog(cls2dto, null);

      if (StrUtil.isEmpty(prop)) {
        return;
      }

      // setPropForValue clears the cache and rebuilds the children before the tree model is
      // notified.
      setPropForValue(TestExec.makeSimpleTestExec(), prop);

      dtoTreeModel.nodeStructureChanged(this);
      dtoTreeModel.dtoValueChanged(this);

    } catch (Exception e) {
      log.error("Unexpected error setting data set: " + e.getMessage(), e);
    }
  }

  /**
   * @throws DynExecEx if the atributes cannot be refreshed.
   */
  public void refresh() throws DynExecEx {
    // Children are cleared and marked as not allowed; a flagged-null object keeps no children and
    // gets only the superclass refresh.
    removeAllChildren();
    setAllowsChildren(false);
    boolean todo = !co.isNull();
    if (!todo) {
      super.refresh();
      return;
    }

    try {
      PropertyDescriptor[] propertyDescriptors =
          Introspector.getBeanInfo(co.getValueClass()).getPropertyDescriptors();
      for (int i = 0; i < propertyDescriptors.length; i++) {
        // Only properties with a write method taking exactly one argument get a child node.
        if ((propertyDescriptors[i].getWriteMethod() != null)
            && (propertyDescriptors[i].getWriteMethod().getParameterTypes().length == 1)) {
          setAllowsChildren(true);
          Call getter = null;
          Method readMethod = propertyDescriptors[i].getReadMethod();
          if (readMethod != null) {
            getter = new Call(co, readMethod);
          }
          // A fresh setter is built on every refresh and is never recorded on co, so its parameter
          // gets a value here only from the getter, under a property-for-value.
          Call setter = new Call(co, propertyDescriptors[i].getWriteMethod());
          if ((DTObject.isAncestorPropertyForValue(this) || co.isPropForValue())
              && (getter != null)) {
            getter.execute(getTestExec());
            setter.setParameter(0, getter.getResult());
          }
          // A failing setter is logged at debug, and its child node is still added.
          try {
            setter.execute(getTestExec());
          } catch (DynExecEx e) {
            log.debug("An exception occurred executing the setter call, call="
                + setter.toDisplayString() + ", message=" + e.getMessage(), e);
          }
          DTObject dto =
              makeDTObject(this, setter, getter, propertyDescriptors[i], getTestExec());
          add(dto);

        }
      }
    } catch (IntrospectionException e) {
      throw new DynExecEx(ModuleCore.resources.get(
          "autogen.dynexec.callparamtree.DTComplex.str.2", new String[] { e.getMessage() }
      ), e);
    } catch (ClassNotFoundException e) {
      throw new DynExecEx(ModuleCore.resources.get(
          "autogen.dynexec.callparamtree.DTComplex.str.3", new String[] { e.getMessage() }
      ), e);
    }
    super.refresh();
  }

  public boolean isReadOnlyMsg() {
    return false;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isNull() {
    return co.isNull();
  }

  /**
   * Only the null flag is set; constructors and setters stay on co, and refresh then removes the
   * children.
   */
  public void setNull() throws DynExecEx {
    co.setNull(true);
    clearCallCache();
    refresh();
  }

  /**
   * A null shallow DTO leaves the node unchanged; otherwise the object is replaced, the call
   * executed, the cache cleared and the children rebuilt, and any Throwable is wrapped in
   * DynExecEx.
   */
  public void create() throws DynExecEx {
    try {
      DTCallRoot dtCallRoot = (DTCallRoot) getRoot();
      DTOTreeModel dtoTreeModel = dtCallRoot.getModel();

      InterfaceObj complexObj = (InterfaceObj) DTOXMLWriter.createShallowDTO(co.getValueClass(),
          dtoTreeModel.getTestNodeInfo(), dtoTreeModel.getOwner());
      if (complexObj != null) {
        setTargetObject(complexObj);
        exec(getTestExec());
        clearCallCache();
        refresh();
      }
    } catch (Throwable t) {
      throw new DynExecEx(ModuleCore.resources.get(
          "autogen.dynexec.callparamtree.DTComplex.str.4", new String[] { t.getMessage() }
      ), t);
    }
  }

  /**
   * @return Class
   */
  public Class getFieldBaseType() {
    return baseType;
  }

  public Class getFieldActualType() throws ClassNotFoundException {
    return co.getValueClass();
  }

  /**
   * getter for PropForValue
   * @return the value
   */
  public String getPropForValue() {
    return co.getPropForValue();
  }

  /**
   * setter for PropForValue
   * @param ts the test execution context
   * @param prop the property name
   * @throws DynExecEx on error
   */
  public void setPropForValue(TestExec ts, String prop) throws DynExecEx {
    co.setPropForValue(prop);
    clearCallCache();
    refresh();
  }

  public boolean isSimpleToSet() {
    return false;
  }

  /**
   * getter for the simple value
   * @return the value
   * @throws DynExecEx on error
   */
  public String getSimpleValue() throws DynExecEx {
    log.error("Don't call getSimpleValue() on a complex object");
    return null;
  }

  /**
   * setter for the simple value
   * @param ts the test execution context
   * @param s the value
   * @throws DynExecEx on error
   */
  public void setSimpleValue(TestExec ts, String s) throws DynExecEx {
    log.error("Don't call setSimpleValue() on a complex object");
  }

  public boolean isPropertyForValue() {
    return co.isPropForValue();
  }
}
