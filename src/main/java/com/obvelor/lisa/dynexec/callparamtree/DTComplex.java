/*
 * Shows a complex bean value as a node in a call parameter tree, with one child node for each
 * writable single-argument JavaBean property of the wrapped ComplexObj. The constructor stores the
 * field name, base type and object and then calls refresh. refresh clears the children and
 * rebuilds them, either from the object's recorded setter calls when its class could not be found,
 * or by introspecting its value class. Each rebuilt setter is executed and recorded on the
 * ComplexObj, so findExistingSetter can reuse it on the next refresh. setNull, create,
 * setPropForValue and the data set action all change the ComplexObj first and then refresh.
 */
package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXLSGenerator;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXMLWriter;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.description.TypeDesc;

public class DTComplex extends DTObject {
  /**
   * Resolved once for the class and shared; isNillable and getDefaultValue use it to read Axis
   * field and attribute descriptors.
   */
  private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils
      .getModuleHelper(WSXMLHelper2.class);
  private String fieldName;
  private Class baseType;
  private ComplexObj co;

  /**
   * refresh runs last, so fieldName, baseType and co are already set when it builds the children;
   * a DynExecEx from refresh escapes the constructor.
   */
  public DTComplex(DTObject parent, String fieldName, Class baseType, ComplexObj co,
      Call call, Call getter, TestExec testExec) throws DynExecEx {
    super(parent, getter, testExec);
    setOurCall(call);
    this.fieldName = fieldName;
    this.baseType = baseType;
    this.co = co;
    refresh();
  }

  /**
   * getter for ComplexObj
   * @return DynObject
   */
  public DynObject getTargetObject() {
    return co;
  }

  /**
   * setter for ComplexObj
   * @param newDynObject the new instance
   * @throws DynExecEx on error
   */
  public void setTargetObject(DynObject newDynObject) throws DynExecEx {
    // replaceDynObject is handed the old object, because getTargetObject still returns it at this
    // point; co is switched only afterwards, and the cast fails if the new object is not a
    // ComplexObj.
    replaceDynObject(getOurCall(), (DTObject) getParent(), getTargetObject(), newDynObject);
    co = (ComplexObj) newDynObject;
  }

  /**
   * Keeps every action from the superclass and appends one action, labelled from a resource key,
   * that runs makeDTODS.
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
   * Any exception in this flow is logged and swallowed, so the action never throws into the Swing
   * event code.
   */
  private void makeDTODS() {
    try {
      DTCallRoot dtCallRoot = (DTCallRoot) getRoot();
      DTOTreeModel dtoTreeModel = dtCallRoot.getModel();

      Class cls2dto = getFieldActualType();

      // The recorded setter calls are made before the dialog opens, so the value handed to the
      // dialog comes after those calls.
      co.makeAllSetterCalls(getTestExec(), false);

      String prop = DTOXLSGenerator.doDialog(cls2dto, co.getValue());

      // A null or empty result from the dialog is taken as a cancel, and the node is left
      // unchanged.
      if (StrUtil.isEmpty(prop)) {
        return;
      }

      // setPropForValue clears the call cache and rebuilds the children itself; it gets a fresh
      // simple TestExec rather than this node's.
      setPropForValue(TestExec.makeSimpleTestExec(), prop);

      // The model is told only after the rebuild, so listeners see the new children and the new
      // value.
      dtoTreeModel.nodeStructureChanged(this);
      dtoTreeModel.dtoValueChanged(this);

    } catch (Exception e) {
      log.error("Unexpected error setting data set: " + e.getMessage(), e);
    }
  }

  /**
   * @throws DynExecEx on error
   */
  public void refresh() throws DynExecEx {
    // Children are cleared and marked as not allowed first; allowsChildren becomes true only once
    // a child is added, so a bean with no usable setters shows as a leaf.
    removeAllChildren();
    setAllowsChildren(false);
    if (co.isClassNotFound()) {
      // The class cannot be loaded, so introspection is impossible; the children come only from
      // the setter calls already recorded on co.
      List setters = co.getSetters();
      for (Iterator iter = setters.iterator(); iter.hasNext();) {
        Call setter = (Call) iter.next();
        String childFieldName = setter.getSetterJavaBeanFieldName();
        // A blank setter field name is replaced by a resource string; otherwise only the first
        // character is lowercased, so "FirstName" becomes "firstName".
        if (childFieldName == null || childFieldName.length() == 0) {
          childFieldName = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5",
              new String[] {});
        } else {
          StringBuilder stringBuilder = new StringBuilder(childFieldName);
          stringBuilder.setCharAt(0, Character.toLowerCase(stringBuilder.charAt(0)));
          childFieldName = stringBuilder.toString();
        }
        // The child wraps the setter's first parameter and is given this node's own baseType.
        DTObject child =
            makeDTObject(this, childFieldName, baseType, setter.getParameter(0), setter, null,
                getTestExec());
        setAllowsChildren(true);
        add(child);
      }
      super.refresh();
      return;
    }

    // The node counts as null when co is flagged null, or when co is a property-for-value whose
    // property evaluates to null; any failure while checking is rethrown as DynExecEx.
    boolean isNull = false;
    try {
      isNull =
          co.isNull()
              || (co.isPropForValue() && (Call.getValueOfProperty(co, co.getValueClass(),
                  getTestExec(), true, false) == null));
    } catch (Exception e) {
      throw new DynExecEx(ModuleCore.resources.get(
          "autogen.dynexec.callparamtree.DTComplex.str.1", new String[] {}), e);
    }
    // A null value gets no children, only the superclass refresh.
    if (isNull) {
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
          // Reusing a recorded setter keeps the parameter value edited earlier. A new setter for a
          // primitive property is seeded from the object's current value, but only when the target
          // object, the read method and the live value all exist; reflection failures are logged
          // at debug and leave the parameter unset.
          Call setter = findExistingSetter(propertyDescriptors[i]);
          if (setter == null) {
            setter = new Call(co, propertyDescriptors[i].getWriteMethod());
            if (propertyDescriptors[i].getPropertyType().isPrimitive()) {
              try {
                if ((setter.getTargetObject() != null) && (readMethod != null)
                    && (setter.getTargetObject().getValue() != null)) {
                  Object o =
                      (propertyDescriptors[i].getReadMethod()).invoke(setter
                          .getTargetObject().getValue());
                  setter.setParameter(
                      0,
                      DynObject.makeDynObjectFrom(propertyDescriptors[i].getPropertyType(),
                          o));
                }
              } catch (IllegalAccessException e) {
                log.debug("Unable to build setter param", e);
              } catch (InvocationTargetException e) {
                log.debug("Unable to build setter param", e);
              }
            }
          }
          // When this node or an ancestor is driven by a property-for-value, the getter's result
          // overwrites the setter parameter, even on a reused setter.
          if ((DTObject.isAncestorPropertyForValue(this) || co.isPropForValue())
              && (getter != null)) {
            getter.execute(getTestExec());
            setter.setParameter(0, getter.getResult());
          }
          // A failing setter is only logged; its child node is still added, so the tree shows
          // every property.
          try {
            setter.execute(getTestExec());
          } catch (DynExecEx e) {
            log.debug("An exception occurred executing the setter call, call="
                + setter.toDisplayString() + ", message=" + e.getMessage(), e);
          }
          // Recording the setter on co is what lets findExistingSetter find it on the next
          // refresh.
          co.addSetter(setter);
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
    // Reached only after every property has been processed; each early-return branch above makes
    // its own superclass refresh call.
    super.refresh();
  }

  /**
   * Return a setter call associated with this co if it exists.
   * 
   * @param pd the property whose setter is looked up
   */
  private Call findExistingSetter(PropertyDescriptor pd) {
    // Matches the JavaBean field name without regard to case, so a recorded "FirstName" setter
    // matches property "firstName". Setters with no field name are skipped, the first match wins,
    // and null means no match.
    List setters = co.getSetters();
    for (Iterator iter = setters.iterator(); iter.hasNext();) {
      Call setter = (Call) iter.next();
      String setFN = setter.getSetterJavaBeanFieldName();
      if ((setFN != null) && setFN.equalsIgnoreCase(pd.getName())) {
        return setter;
      }
    }
    return null;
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
   * Besides the null flag, the constructors and all recorded setters are dropped, so nothing from
   * the old value survives; refresh then leaves the node without children.
   */
  public void setNull() throws DynExecEx {
    co.setNull(true);
    co.setConstructor(null);
    co.setStaticConstructor(null);
    co.getSetters().clear();
    clearCallCache();
    refresh();
  }

  /**
   * A null shallow DTO leaves the node unchanged. Otherwise the new object replaces the old one,
   * the node's call is executed, and the cache is cleared before the rebuild. Any Throwable is
   * wrapped in DynExecEx.
   */
  public void create() throws DynExecEx {
    try {
      DTCallRoot dtCallRoot = (DTCallRoot) getRoot();
      DTOTreeModel dtoTreeModel = dtCallRoot.getModel();

      ComplexObj complexObj =
          (ComplexObj) DTOXMLWriter.createShallowDTO(co.getValueClass(),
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

  /**
   * Complex nodes are never edited as one string, which is also why the simple value methods below
   * only log an error.
   */
  public boolean isSimpleToSet() {
    return false;
  }

  /**
   * getter for the simple value
   * @return the simple value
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

  /**
   * Whether or not this simple element can be set the xml nillable="true".
   */
  public boolean isNillable() {
    // The static getTypeDesc of the call target's class is called by reflection, and this node's
    // field name is looked up in it. An element is not nillable when it is not nillable and its
    // minOccurs is not zero; otherwise the check falls through. An attribute is nillable exactly
    // when it is optional. A missing class or method, or a failed call, falls back to the
    // superclass answer.
    try {
      Class aClass = getOurCall().getTargetObject().getValueClass();
      if (aClass == null) return false;

      Method method = aClass.getMethod("getTypeDesc", (Class[]) null);
      Object o = method.invoke(aClass, (Object[]) null);
      if (o instanceof TypeDesc) {
        TypeDesc desc = (TypeDesc) o;

        FieldDesc fieldDesc = desc.getFieldByName(getFieldName());
        if (WSXML_HELPER2.isElementDesc(fieldDesc)) {
          if (WSXML_HELPER2.isElementDescNotNillableAndMinOccoursNotZero(fieldDesc)) return false;
        } else if (WSXML_HELPER2.isAttributeDesc(fieldDesc)) {
          return WSXML_HELPER2.isAttributeDescOptional(fieldDesc);
        }
      }
    } catch (ClassNotFoundException e) {
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
    return super.isNillable();
  }

  /**
   * Gets the default value
   * @return String
   */
  public String getDefaultValue() {
    // Uses the same getTypeDesc lookup as isNillable and returns the element or attribute default;
    // it returns null when there is no TypeDesc, when the field is neither kind, or when
    // reflection fails.
    try {
      Class aClass = getOurCall().getTargetObject().getValueClass();

      Method method = aClass.getMethod("getTypeDesc", (Class[]) null);
      Object o = method.invoke(aClass, (Object[]) null);
      if (!(o instanceof TypeDesc)) return null;

      TypeDesc desc = (TypeDesc) o;

      FieldDesc fieldDesc = desc.getFieldByName(getFieldName());
      if (WSXML_HELPER2.isElementDesc(fieldDesc)) {
        return WSXML_HELPER2.getElementDescDefaultValue(fieldDesc);
      } else if (WSXML_HELPER2.isAttributeDesc(fieldDesc)) {
        return WSXML_HELPER2.getAttributeDescDefaultValue(fieldDesc);
      }
    } catch (ClassNotFoundException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    }
    return null;
  }
  
  public boolean isPropertyForValue() {
    return co.isPropForValue();
  }
}
