package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Wraps a PropertyDescriptor of a ComplexObj so that the property can be read
 * and set through the ComplexObj's setter calls.
 */
class BeanPropCallObjInfo implements DynObjectPropertyInfo {

    private PropertyDescriptor pd;
    private ComplexObj co;
    private Call setter;
    private TestExec testExec;
    private String fieldName;
    private String typeName;
    private String initialValue;
    private String currentValue;
    private boolean writeable;

    /**
     * Create the instance by passing the enclosing ComplexObj and a
     * PropertyDescriptor. The object will use the ComplexObj to ensure that
     * any changed state is done properly.
     */
    public BeanPropCallObjInfo(ComplexObj co, PropertyDescriptor pd, TestExec testExec) {
        this.pd = pd;
        this.co = co;
        this.testExec = testExec;
        // see if the setter is in the setters collection...
        for (Call setter : co.getSetters()) {
            // Setters whose bean field name is null are skipped; the first setter whose name
            // matches the property name, ignoring case, becomes this property's setter.
            String setFN = setter.getSetterJavaBeanFieldName();
            if (setFN != null && setFN.equalsIgnoreCase(pd.getName())) {
                this.setter = setter;
                break;
            }
        }
        // Reads the current value through the getter before any setter is replaced, so the initial
        // value reflects the object's state at construction time.
        this.initialValue = execRead();
        this.fieldName = pd.getDisplayName();
        if (this.fieldName == null) {
            this.fieldName = pd.getName();
        }

        // Only a single-argument write method whose parameter type makes a simple DynObject counts
        // as writeable; a missing setter or one with any other arity is read-only.
        if (pd.getWriteMethod() == null) {
            this.writeable = false;
        } else if (pd.getWriteMethod().getParameterTypes().length != 1) {
            this.writeable = false;
        } else {
            Method m = pd.getWriteMethod();
            Class[] params = m.getParameterTypes();
            DynObject ph = DynObject.makeDynObjectOf(params[0]);
            this.writeable = ph.isSimple();
        }
    }

    public String getFieldName() {
        return this.fieldName;
    }

    public String getTypeName() {
        if (this.typeName != null) {
            return this.typeName;
        }
        if (this.pd.getPropertyType() == null) {
            this.typeName = "null";
        } else {
            this.typeName = this.pd.getPropertyType().getName();
            // Keeps only the simple class name, so "java.lang.String" becomes "String"; the result
            // is cached after the first call.
            if (this.typeName.indexOf('.') > -1) {
                this.typeName = this.typeName.substring(this.typeName.lastIndexOf('.') + 1);
            }
        }
        return this.typeName;
    }

    public boolean isWriteable() {
        // A ComplexObj whose value comes from a property is never writeable here, whatever the
        // write method allows.
        return !this.co.isPropForValue() && this.writeable;
    }

    public String getInitialValue() {
        return this.initialValue;
    }

    public String getCurrentValue() {
        if (this.currentValue == null) {
            if (this.setter == null) {
                return this.initialValue;
            }
            // When the setter's argument is bound to a property, the value is shown as "{{name}}"
            // and is not cached, so a later rebinding shows up.
            if (this.setter.getParameter(0).isPropForValue()) {
                return "{{" + this.setter.getParameter(0).getPropForValue() + "}}";
            }
            this.currentValue = this.initialValue;
        }
        return this.currentValue;
    }

    /**
     * Returns whether the property has a write method.
     */
    public boolean hasWriteMethod() {
        return this.pd.getWriteMethod() != null;
    }

    /**
     * Make a new Call of the write method on the enclosed ComplexObj, execute
     * it and record it as the property's setter.
     */
    public void makeAndInvokeSetter(TestExec ts, String value) throws DynExecEx {
        // make a sub-Call of ComplexObj
        Call set = new Call(this.co, this.pd.getWriteMethod());
        DynObject ph = DynObject.makeDynObjectOf(set.getParameterType(0));
        if (value == null) {
            ph.setNull(true);
        } else if (value.startsWith("{{") && value.endsWith("}}")) {
            String prop = value.substring(2, value.length() - 2);
            ph.setPropForValue(prop);
        } else {
            ph.setValue(value);
        }
        set.setParameter(0, ph);
        // execute
        set.execute(ts);
        this.currentValue = value;
        // replace any previous setter with the new one
        if (this.setter != null) {
            this.co.getSetters().remove(this.setter);
        }
        this.co.getSetters().add(set);
        this.setter = set;
    }

    public void unsetSetter() {
        if (this.setter == null) {
            return;
        }
        this.co.getSetters().remove(this.setter);
        this.setter = null;
        // With the setter removed, the current value is read again from the object rather than
        // kept from the removed setter.
        this.currentValue = execRead();
    }

    /**
     * Answer our PropertyDescriptor
     */
    public PropertyDescriptor getPd() {
        return this.pd;
    }

    public Call getSetter() {
        return this.setter;
    }

    public void setSetter(Call setter) {
        this.setter = setter;
    }

    private String execRead() {
        // Returned when the getter yields null; any failure while reading, including a missing
        // read method, yields a localized message instead of throwing.
        String r = "(null)";
        try {
            this.pd.getReadMethod().setAccessible(true);
            // read, determining target object
            Object targetObject;
            // If the ComplexObj is bound to a property, the target object is resolved through that
            // property at read time.
            if (!this.co.isPropForValue()) {
                targetObject = this.co.getValue();
            } else {
                targetObject = Call.getValueOfProperty(this.co, this.co.getValueClass(), this.testExec, true, false);
            }
            Object v = this.pd.getReadMethod().invoke(targetObject);
            if (v != null) {
                if (SimpleObj.isSimple(v.getClass())) {
                    r = SimpleObj.makeString(v);
                } else {
                    r = v.toString();
                }
            }
        } catch (Throwable tw) {
            r = ModuleLegacy.resources.get("dynexec.objstate.accessprop");
        }
        return r;
    }

}
