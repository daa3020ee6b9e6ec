package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.test.TestExec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.axis.description.FieldDesc;
import org.apache.axis.description.TypeDesc;

/**
 * Represents a simple value in our call parameter tree.
 */
public class DTSimple extends DTObject {

	private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils
			.getModuleHelper(WSXMLHelper2.class);
	/**
	 * The actual field name of this object's reference in the parent DynObject.
	 */
	private String fieldName;
	private Class baseType;
	private SimpleObj so;
	/**
	 * Set by create() when the value is still null afterwards, cleared again by setNull().
	 */
	private boolean simpleRefObjCreated;

	/**
	 * Creates this new DTSimple object with the specified parent DTObject, the field name, the
	 * Class, the SimpleObj, the calls associated with this DTObject.
	 */
	public DTSimple(DTObject parent, String fieldName, Class baseType, SimpleObj so, Call call,
			Call getter, TestExec testExec) throws DynExecEx {
		super(parent, getter, testExec);
		setOurCall(call);
		this.fieldName = fieldName;
		this.baseType = baseType;
		this.so = so;
		setAllowsChildren(false);
		refresh();
	}

	/**
	 * Returns the underlying DynObject.
	 */
	public DynObject getTargetObject() {
		return so;
	}

	/**
	 * Changes the underlying DynObject and updates the parent reference pointing to the changed
	 * object.
	 */
	public void setTargetObject(DynObject newDynObject) throws DynExecEx {
		replaceDynObject(getOurCall(), (DTObject) getParent(), getTargetObject(), newDynObject);
		so = (SimpleObj) newDynObject;
	}

	/**
	 * Re-reads our SimpleObj through the getter when an ancestor is a property for value, then
	 * refreshes as the superclass does.
	 */
	public void refresh() throws DynExecEx {
		// When an ancestor is marked as a property for value, the SimpleObj held here may be
		// stale. It is therefore replaced with a fresh result from the getter before the normal
		// refresh. If there is no getter, the old SimpleObj is kept.
		if (DTObject.isAncestorPropertyForValue(this)) {
			Call getter = getGetter();
			if (getter != null) {
				getter.execute(getTestExec());
				this.so = (SimpleObj) getter.getResult();
			}
		}
		super.refresh();
	}

	/**
	 * Returns false.
	 */
	public boolean isReadOnlyMsg() {
		return false;
	}

	/**
	 * Returns the field name for this object.
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * Returns true if the underlying SimpleObj is null.
	 */
	public boolean isNull() {
		return so.isNull();
	}

	/**
	 * Sets the underlying SimpleObj rep to null.
	 */
	public void setNull() throws DynExecEx {
		try {
			// Primitives cannot be null, so this returns early, leaving the value and the call
			// cache untouched.
			if (so.isPrimitive()) {
				return;
			}
			if (getFieldActualType() != null) {
				// This clears the created flag when the value is already null.
				if (so.getValue() == null) {
					simpleRefObjCreated = false;
				}
			}
		} catch (ClassNotFoundException exp) {
			log.error("An unexpected exception occurred.", exp);
		}
		so.setNull(true);
		clearCallCache();
		refresh();
	}

	/**
	 * Creates the underlying SimpleObj rep.
	 */
	public void create() {
		try {
			// The new value comes from the schema default, or null when none is found. exec() runs
			// the setter before the cache is cleared and the node refreshed.
			so.setValue(DynObject.makeValueObj(getFieldActualType(), getDefaultValue()));
			exec(getTestExec());
			clearCallCache();
			refresh();
			// The flag is only set when the reference value is still null after creation. Any
			// failure in create() is logged and never thrown.
			if (getFieldActualType() != null) {
				if (so.getValue() == null) {
					simpleRefObjCreated = true;
				}
			}
		} catch (Exception e) {
			log.error("An unexpected exception occurred.", e);
		}
	}

	public boolean isSimpleRefObjCreated() {
		return simpleRefObjCreated;
	}

	/**
	 * Returns the Class object associated with the underlying SimpleObj rep.
	 */
	public Class getFieldBaseType() {
		return baseType;
	}

	/**
	 * Returns the Class object assoicated with the underlying SimpleObj rep.
	 */
	public Class getFieldActualType() throws ClassNotFoundException {
		return so.getValueClass();
	}

	/**
	 * Returns the property string for the underlying SimpleObj.
	 */
	public String getPropForValue() {
		return so.getPropForValue();
	}

	/**
	 * Sets the property string for the underlying SimpleObj.
	 */
	public void setPropForValue(TestExec ts, String prop) throws DynExecEx {
		so.setPropForValue(prop);
		clearCallCache();
		refresh();
	}

	/**
	 * Returns true, as we always claim that the underlying SimpleObj string rep is settable.
	 */
	public boolean isSimpleToSet() {
		return true;
	}

	/**
	 * Returns the toString() value of the underlying SimpleObj, or an empty string if there is no
	 * value.
	 */
	public String getSimpleValue() throws DynExecEx {
		if (so == null || so.getValue() == null) {
			return ""; //$NON-NLS-1$
		}
		return so.getValue().toString();
	}

	/**
	 * Sets the string rep of the underlying SimpleObj. This also clears the property string.
	 */
	public void setSimpleValue(TestExec ts, String s) throws DynExecEx {
		// Setting a literal value turns off the property-for-value binding first, so the literal
		// takes effect.
		so.setIsPropForValue(false);
		try {
			so.setValue(DynObject.makeValueObj(so.getValueClass(), s));
		} catch (ClassNotFoundException e) {
			DTSimple.log.error("An unexpected exception occurred.", e); //$NON-NLS-1$
		}
		clearCallCache();
		refresh();
	}

	/**
	 * Look inside the WSDL data to determine if the element is nillable or not.
	 */
	public boolean isNillable() {

		try {

			// The nillable check reads the Axis TypeDesc through a static getTypeDesc() method on
			// the parent call's target class. If there is no class, the field is not nillable.
			Class aClass = getOurCall().getTargetObject().getValueClass();
			if (aClass == null) {
				return false;
			}
			Method method = aClass.getMethod("getTypeDesc", (Class[]) null); //$NON-NLS-1$
			Object o = method.invoke(aClass, (Object[]) null);
			if (o instanceof TypeDesc) {
				TypeDesc desc = (TypeDesc) o;
				FieldDesc fieldDesc = desc.getFieldByName(getFieldName());
				if (WSXML_HELPER2.isElementDesc(fieldDesc)) {

					// If the elementDesc is not attribute, element
					// By default all the elements are nillable
					return !WSXML_HELPER2.isElementDescNotNillableAndMinOccoursNotZero(fieldDesc);
				}
				if (WSXML_HELPER2.isAttributeDesc(fieldDesc)) {

					// If the elementDesc is attribute, attribute
					// if minoccurs is 0 then attribute is optional
					return WSXML_HELPER2.isAttributeDescOptional(fieldDesc);

				}

				return super.isNillable();

			}
			return super.isNillable();

		} catch (ClassNotFoundException e) {
			// shouldn't be the case
		} catch (NoSuchMethodException e) {
			// shouldn't be the case
		} catch (IllegalAccessException e) {
			// shouldn't be the case
		} catch (InvocationTargetException e) {
			// shouldn't be the case
		}
		// Reflection failures fall back to the superclass answer, which is true.
		return super.isNillable();

	}

	/**
	 * Return the default value as define in xml schema
	 * 
	 * @return the default value or null
	 */
	public String getDefaultValue() {
		String defaultValue = null;
		try {
			// A missing value class yields a null default, as do the reflective exceptions caught
			// below.
			Class aClass = getOurCall().getTargetObject().getValueClass();
			if (aClass == null) {
				return defaultValue;
			}
			Method method = aClass.getMethod("getTypeDesc", (Class[]) null); //$NON-NLS-1$
			Object o = method.invoke(aClass, (Object[]) null);
			if (o instanceof TypeDesc) {
				TypeDesc desc = (TypeDesc) o;
				FieldDesc fieldDesc = desc.getFieldByName(getFieldName());
				if (WSXML_HELPER2.isElementDesc(fieldDesc)) {
					defaultValue = WSXML_HELPER2.getElementDescDefaultValue(fieldDesc);
				} else if (WSXML_HELPER2.isAttributeDesc(fieldDesc)) {
					defaultValue = WSXML_HELPER2.getAttributeDescDefaultValue(fieldDesc);
				}
			}
		} catch (ClassNotFoundException e) {
			// don't do anything
		} catch (NoSuchMethodException e) {
			// don't do anything
		} catch (IllegalAccessException e) {
			// don't do anything
		} catch (InvocationTargetException e) {
			// don't do anything
		}
		return defaultValue;
	}

	public boolean isPropertyForValue() {
		return so.isPropForValue();
	}

}
