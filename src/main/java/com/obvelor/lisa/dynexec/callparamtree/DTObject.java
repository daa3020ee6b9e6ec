package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.ArrayObj;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InterfaceObj;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.test.TestExec;
import com.smardec.asc.treetable.TreeTableNode;

import java.awt.event.ActionEvent;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for all our various objects that represent an object or piece of data in a Call 
 * parameter.
 */
public abstract class DTObject extends TreeTableNode {

	static Log log = LogFactory.getLog("DTObject");
	private Call call;
	private Action addAction;
	private Action delAction;
	private Action upAction;
	private Action downAction;
	private Action reset;
	private Action[] actions;
	private TestExec testExec;
	private Call getter;
	private DTObject parentDTObject;

	/**
	 * Creates a new DTObject with the parent DTObject.
	 * 
	 * @param parentDTObject
	 *          The parent DTObject.
	 * @param getter
	 *          The call for the getter.
	 * @param testExec
	 *          The TestExec being operated on.
	 */
	public DTObject(DTObject parentDTObject, Call getter, TestExec testExec) {
		super(new Object[0]);
		this.parentDTObject = parentDTObject;
		this.testExec = testExec;
		this.getter = getter;
		makeActions(parentDTObject);
	}


	private void makeActions(DTObject parent) {
		reset = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.0", //$NON-NLS-1$
				new String[0]
		)) {
			public void actionPerformed(ActionEvent actionEvent) {
				reset();
			}
		};
		// Add, delete, up and down are only offered under a DTHasOrdinals parent, because those
		// actions forward to the parent. Every other node gets just the reset action.
		if( parent!=null && parent instanceof DTHasOrdinals ) {
			addAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.0", //$NON-NLS-1$
					new String[0]
							)) {
				public void actionPerformed(ActionEvent actionEvent) {
					doAddAction();
				}
			};
			delAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.1", //$NON-NLS-1$
					new String[0]
							)) {
				public void actionPerformed(ActionEvent actionEvent) {
					doDelAction();
				}
			};
			upAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.2", //$NON-NLS-1$
					new String[0]
							)) {
				public void actionPerformed(ActionEvent actionEvent) {
					doUpAction();
				}
			};
			downAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.3", //$NON-NLS-1$
					new String[0]
							)) {
				public void actionPerformed(ActionEvent actionEvent) {
					doDownAction();
				}
			};
			// This order sets the order in which getActions() returns the actions, with reset
			// always last.
			actions = new Action[] {
					addAction, delAction, upAction, downAction, reset
			};
		}
		else {
			actions = new Action[] {
					reset
			};
		}
	}

	/**
	 * The add, delete and move handlers reach the parent through getParent(). If the node has been
	 * detached from a DTHasOrdinals parent, they fail on the null that getHasOrdinalsParent()
	 * returns.
	 */
	private void doAddAction() {
		try {
			getHasOrdinalsParent().addOne(this);
		}
		catch( DynExecEx d ) {
			log.error(
					"Could not add to the collection: " + d.getMessage(), d //$NON-NLS-1$
			);
		}
	}

	private void doDelAction() {
		getHasOrdinalsParent().deleteOne(this);
	}

	private void doUpAction() {
		DTHasOrdinals parent = this.getHasOrdinalsParent();
		parent.moveUp(this);
	}

	private void doDownAction() {
		DTHasOrdinals parent = this.getHasOrdinalsParent();
		parent.moveDown(this);
	}

	/**
	 * This returns null when the tree parent is absent or is not a DTHasOrdinals.
	 */
	protected DTHasOrdinals getHasOrdinalsParent() {
		TreeNode dto = this.getParent();
		if( !(dto instanceof DTHasOrdinals) )
			return null;
		return (DTHasOrdinals)dto;
	}

	public abstract boolean isReadOnlyMsg();

	/**
	 * Refresh ourselves if our parent object is a DTCollection object. We really don't care about
	 * the other kinds of DTObjects above us in the tree, but refreshing a collection should really
	 * refresh things.
	 */
	public void refresh() throws DynExecEx {
		// Only a DTCollection parent causes a refresh here. The collection is refreshed first, and
		// nodeStructureChanged is fired afterwards so the tree redraws its rebuilt children. This
		// assumes the root is a DTCallRoot.
		DTObject parent = (DTObject)getParent();
		if( parent instanceof DTCollection ) {
			DTCallRoot callRoot = (DTCallRoot)parent.getRoot();
			DTOTreeModel treeModel = callRoot.getModel();
			parent.refresh();
			treeModel.nodeStructureChanged(parent);
		}
	}

	/**
	 * Walk from our node up to the root node and for every node that has a Call object, clear the
	 * call's cache of its invoked flag.
	 */
	protected void clearCallCache() throws DynExecEx {
		// Every ancestor's call, including this node's own, is marked as not made, so the next
		// execution reruns the whole chain from here up to the root.
		DTObject currentDTObject = this;
		do {
			Call call = currentDTObject.getOurCall();
			if( call != null )
				call.setIsCallMade(false);
			currentDTObject = (DTObject)currentDTObject.getParent();
		} while( currentDTObject != null );
	}

	/**
	 * Returns the Action objects for this DTObject.
	 */
	public Action[] getActions() {
		return actions;
	}

	/**
	 * Invoke our call if we have one and if the parent is not a DTCallRoot.
	 */
	protected void exec(TestExec ts) throws DynExecEx {
		// Can't set/get root nodes...
		if( getParent() instanceof DTCallRoot )
			return;

		// Can't set/get elements of arrays...
		if( getParent() instanceof DTArray )
			return;

		// A node without a call, or without a parent, executes nothing.
		if( call != null && getParent() != null ) {
			if( call.getTargetObject() instanceof ComplexObj ) {
				ComplexObj co = (ComplexObj)call.getTargetObject();
				// The call is registered as a setter on its ComplexObj at most once, and never
				// when the ComplexObj wraps a Collection. The call is then executed, whether or
				// not it was registered.
				if( !co.getSetters().contains(call) ) // Only add it once, please.
					if( !(co.getValue() instanceof Collection) )
						co.getSetters().add(call);
			}
			call.execute(ts);
		}
	}

	/**
	 * Reset this DTObject back to its initial state, with no ComplexObj a payload.
	 * Note: all it really does is throw us away from the parent's list of setters. The ComplexObj
	 * is not touched.
	 */
	public void reset() {

		//
		// All we can really do is remove the call from the list of setters
		// in the target ComplexObj.
		//
		log.debug("Reset called, we will remove our call from the target ComplexObj if possible."); //$NON-NLS-1$
		// Only the setter registration is undone. The ComplexObj's value stays as it is.
		if( call != null && call.getTargetObject() != null ) {
			DynObject d = call.getTargetObject();
			if( d instanceof ComplexObj ) {
				ComplexObj co = (ComplexObj)call.getTargetObject();
				co.getSetters().remove(call);
			}
		}
		try {
			refresh();
		}
		catch( DynExecEx dynExecEx ) {
			// A failure to refresh is logged rather than thrown, so reset() never throws a
			// DynExecEx.
			log.info("Error refreshing after reset: " + dynExecEx.getMessage(), dynExecEx); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the underlying DynObject.
	 */
	public abstract DynObject getTargetObject();

	/**
	 * Changes the value of the DynObject and updates the call's parameter or the array object's
	 * element.
	 */
	public abstract void setTargetObject(DynObject newDynObject) throws DynExecEx;

	/**
	 * Replaces one DynObject with another. If the parent DTObject is a DTArray, then the element in
	 * the array will be replaced, otherwise the call's parameter will be replaced.
	 * 
	 * @param call
	 *          The call
	 * @param parentDTObject
	 *          The parent object node, can be a DTArray which throws us off into a different axis.
	 * @param oldDynObject
	 *          The old object.
	 * @param newDynObject
	 *          The new object.
	 */
	public static void replaceDynObject(
			Call call, DTObject parentDTObject, DynObject oldDynObject, DynObject newDynObject
	)
					throws DynExecEx {
		// When the parent is not an array, the old object is looked up among the call's parameters
		// by equals(). If it is never found, setParameter is handed index -1.
		if( !(parentDTObject instanceof DTArray) ) {
			int parameterIndex = -1;
			for( int i = 0; i < call.getNumParameters(); i++ )
				if( oldDynObject.equals(call.getParameter(i)) ) {
					parameterIndex = i;
					break;
				}
			call.setParameter(parameterIndex, newDynObject);
			return;
		}

		DTArray parentDTArray = (DTArray)parentDTObject;
		ArrayObj arrayObj = (ArrayObj)parentDTArray.getTargetObject();
		try {
			// The new value's class must be assignable to the array's element class. Otherwise a
			// DynExecEx is thrown before the list is touched. If the element class cannot be
			// loaded, this is only logged and the replacement still goes ahead.
			if( !arrayObj.getElementClass().isAssignableFrom(newDynObject.getValueClass()) )
				throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.4", //$NON-NLS-1$
						new Object[] {
								arrayObj.getElementClass().getName(), newDynObject.getValueClass()
						}), null
				);
		}
		catch( ClassNotFoundException e ) {
			DTObject.log.error("An unexpected exception occurred.", e); //$NON-NLS-1$
		}
		List arrayValues = arrayObj.getArrayValues();
		// The old element is removed and the new one is inserted at that same index, so the
		// array's order is kept. If the old object is not in the list, the array is left unchanged
		// and no error is raised.
		int index = arrayValues.indexOf(oldDynObject);
		if( index > -1 ) {
			arrayValues.remove(index);
			arrayValues.add(index, newDynObject);
		}
	}

	/**
	 * Is the underlying DynObject null?
	 */
	public abstract boolean isNull();

	/**
	 * Attempts to set the underlying DynObject to null.
	 */
	public abstract void setNull() throws DynExecEx;

	/**
	 * Attempts to create the underlying DynObject, i.e., make it non-null.
	 */
	public abstract void create() throws DynExecEx;

	/**
	 * Gets the display name of the underlying DynObject.
	 */
	public abstract String getFieldName();

	/**
	 * Gets the Class object of the underlying DynObject.
	 */
	public abstract Class getFieldBaseType();

	/**
	 * Gets the Class object of the actual object pointed to by the underlying DynObject.
	 */
	public abstract Class getFieldActualType() throws ClassNotFoundException;

	/**
	 * Gets the property string for the underlying DynObject.
	 */
	public abstract String getPropForValue();

	/**
	 * Sets the property string for the underlying DynObject.
	 */
	public abstract void setPropForValue(TestExec ts, String prop) throws DynExecEx;

	/**
	 * Does the underlying DynObject support setting a simple value?
	 */
	public abstract boolean isSimpleToSet();

	/**
	 * Returns the String representation of the underlying DynObject.
	 */
	public abstract String getSimpleValue() throws DynExecEx;

	public boolean isSimpleRefObjCreated() {
		return false;
	}

	/**
	 * Sets the String representation of the underlying DynObject.
	 */
	public abstract void setSimpleValue(TestExec ts, String s) throws DynExecEx;

	/**
	 * A helper function for making the top-level tree node.
	 */
	public static DTCallRoot makeDTObjectRoot(Call call, TestExec testExec) throws DynExecEx {
		return new DTCallRoot(null, call, testExec);
	}

	/**
	 * A helper function for making a tree node. This is called mostly for the non-top-level tree
	 * nodes.
	 */
	public static DTObject makeDTObject(
			DTObject parent, Call setter, Call getter, PropertyDescriptor pd, TestExec testExec
	)
					throws DynExecEx {
		// The display name is used when present, with the property name as the fallback.
		String fieldName = pd.getDisplayName();
		if( fieldName == null )
			fieldName = pd.getName();
		Class baseType = pd.getPropertyType();
		// The setter's first parameter supplies the node's DynObject.
		return makeDTObject(parent, fieldName, baseType, setter.getParameter(0), setter, getter, testExec);
	}

	/**
	 * A helper function for making a tree node. This is mostly called by the above function.
	 */
	public static DTObject makeDTObject(
			DTObject dtop, String fieldName, Class baseType, DynObject d, Call parent, Call getter,
			TestExec testExec
	)
					throws DynExecEx {

		DynObject dObj = d;
		try {
			// The order of these checks matters. A SimpleObj wins first, and a value whose class
			// is a Collection then becomes a DTCollection before the ArrayObj, ComplexObj and
			// InterfaceObj checks are reached.
			if( dObj instanceof SimpleObj )
				return new DTSimple(dtop, fieldName, baseType, (SimpleObj)dObj, parent, getter, testExec);

			if( dObj.getValueClass() != null && Collection.class.isAssignableFrom(dObj.getValueClass()) ) {
				return new DTCollection(dtop, fieldName, baseType, dObj, parent, getter, testExec);
			}

			if( dObj instanceof ArrayObj )
				return new DTArray(dtop, fieldName, baseType, (ArrayObj)dObj, parent, getter, testExec);

			if( dObj instanceof ComplexObj )
				return new DTComplex(dtop, fieldName, baseType, (ComplexObj)dObj, parent, getter, testExec);

			if( dObj instanceof InterfaceObj )
				return new DTInterface(dtop, fieldName, baseType, (InterfaceObj)dObj, parent, getter, testExec);

			// hmm, we should not get here...
			throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.5", //$NON-NLS-1$
					new String[] {
							dObj.getClass().getName()
					}), new Exception(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.5", //$NON-NLS-1$
							new String[] {
									dObj.getClass().getName()
							})));
		}
		catch( ClassNotFoundException e ) {
			throw new DynExecEx(e.getMessage(), e);
		}

	}

	/**
	 * The default String representation is the display field name.
	 */
	public String toString() {
		return getFieldName();
	}

	/**
	 * Sets the call (if any) that points at this DTObject.
	 */
	public void setOurCall(Call parent) {
		call = parent;
	}

	/**
	 * Returns the Call object that points to this object.
	 */
	protected Call getOurCall() {
		return call;
	}

	public Action getAddAction() {
		// Each of these action getters returns null while the target's class is not found. They
		// also return null on any node that is not under a DTHasOrdinals parent.
		if( getTargetObject().isClassNotFound() )
			return null;
		return addAction;
	}

	public Action getDelAction() {
		if( getTargetObject().isClassNotFound() )
			return null;
		return delAction;
	}

	public Action getUpAction() {
		if( getTargetObject().isClassNotFound() )
			return null;
		return upAction;
	}

	public Action getDownAction() {
		if( getTargetObject().isClassNotFound() )
			return null;
		return downAction;
	}

	public TestExec getTestExec() {
		return testExec;
	}

	public boolean isNillable() {
		return true;
	}

	public boolean isPropertyForValue() {
		return false;
	}

	/**
	 * The given node itself is not checked; the walk starts at its parent. A null node gives
	 * false.
	 */
	public static boolean isAncestorPropertyForValue(DTObject dtObject) {
		if( dtObject == null ) {
			return false;
		}
		DTObject current = dtObject.getParentDTObject();
		while( current != null ) {
			if( current.isPropertyForValue() ) {
				return true;
			}
			current = current.getParentDTObject();
		}
		return false;
	}

	public Call getGetter() {
		return getter;
	}

	public DTObject getParentDTObject() {
		return parentDTObject;
	}
}
