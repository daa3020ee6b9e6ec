package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.ArrayObj;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.dtodatasets.DTOXMLWriter;
import com.obvelor.lisa.test.TestExec;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * DTObject representing the Array object for ETE
 */
public class DTArray extends DTHasOrdinals {
    
    private String fieldName;     // the name from the parent
    private Class baseType;       // the base type of the field we are editing
    private ArrayObj array;       // the ArrayObj
    private Action addAction;     // an Action to add another entry
    
    /**
     * Create for the ArrayObj dobj.  parent is the parent it is in to manage tree removal.
     * fieldName is the name we give to it for the display.  baseType is the base type
     * of the field.
     * @param parent the parent of this DTObject in the Tree
     * @param fieldName the name of the field this describes
     * @param baseType the base type of the field this describes
     * @param dobj the DynObject this describes
     * @param owner the Call that this is a parameter to
     * @param getter the Call to refresh this DTObject if needed
     * @param tek the TestExec to use
     * @throws DynExecEx if there is a problem
     */
    public DTArray(DTObject parent, String fieldName, Class baseType, ArrayObj dobj, Call owner, Call getter, TestExec tek) throws DynExecEx {
        // The getter is kept by the superclass and is read back in refresh() to re-read the array
        // when it is a property for a value.
        super(parent, getter, tek);
        setOurCall(owner);
        this.fieldName = fieldName;
        this.baseType  = baseType;
        this.array     = dobj;
        // Actions must exist before refresh() so children built during refresh can see this node's
        // add action.
        makeActions();
        refresh();
    }
    
    /*
     * build the Action
     */
    private void makeActions() {
        this.addAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.0",new String[] {})) {
            public void actionPerformed(ActionEvent e) {
                doAddAction();
            }
            // Adding is disabled while the array is null, since there is no value list to append
            // to.
            public boolean isEnabled() { return !isNull(); }
        };
    }
    
    /**
     * Add Add to the Actions
     * @return Action the Action of this to run to add a new item * 
     */
    public Action getAddAction() { return this.getTargetObject().isClassNotFound() ? null : this.addAction; }
    
    /**
     * Return the DynObject this DTObject is for
     * @return the DynObject this is for
     */
    public DynObject getTargetObject() { return this.array; }
    
    /**
     * Set the target DynObject
     * @param newDynObject the new dynamic object
     * @throws DynExecEx if there is a problem
     */
    public void setTargetObject( DynObject newDynObject ) throws DynExecEx {
        // The old object must still be the target while replacing it in the owning call, so the
        // field is updated only afterwards.
        replaceDynObject(getOurCall(), (DTObject) getParent(), getTargetObject(), newDynObject);
        this.array = (ArrayObj) newDynObject;
    }    
    
    /**
     * Add Add to the actions
     * @return Action[] the actions
     */
    public Action[] getActions() {
        LinkedList<Action> actions = new LinkedList<Action>();
        // No array-specific actions are added here; adding goes through getAddAction().
        actions.addAll(Arrays.asList(super.getActions()));
        return actions.toArray(new Action[actions.size()]);   
    }
    
    /**
     * called when the addAction is run
     */
    private void doAddAction() {
        try {
            addOne(null);
        }
        catch ( DynExecEx ex ) { log.error("Could not add to the collection: " + ex.getMessage(), ex); }
    }
    
    /**
     * add a new one of the same sort as like, or of the array's element class
     * @param like create a new one like this one
     * @throws DynExecEx if there is a problem
     */
    public void addOne(DTObject like) throws DynExecEx {
        try {
            // With no template, the array's element class is used; otherwise the new element takes
            // the runtime class of the given node's value.
            Class vc = like == null ? this.array.getElementClass() : like.getTargetObject().getValueClass();
            Object tmp   = DTOXMLWriter.createShallowDTO(vc);
            DynObject value = DynObject.makeDynObjectFrom(vc, tmp);

            List vals = this.array.getArrayValues();
            // The value list is changed in place, so the ArrayObj and any listeners see the new
            // element at once.
            vals.add(value);

            // make it happen
            this.array.fireElementAddedEvent(value);

            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            // Children are rebuilt from the value list, so the new element becomes the last child,
            // which dtoCreated relies on.
            try { clearCallCache(); refresh(); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
            dtoTreeModel.nodeStructureChanged(this);
            dtoTreeModel.dtoCreated((DTObject) getChildAt(getChildCount()-1));   
        }
        catch (Exception ex) { log.error("Internal error has occurred: " + ex.getMessage(), ex); }
    }
        
    /** 
     * Delete me from the parent's list of items - parent is an DTArray 
     * @param me DTObject to delete
     */
    public void deleteOne(DTObject me) {
        // The tree node is detached first; the matching value is then removed by equality, so with
        // equal duplicates the first match goes.
        remove(me);

        DynObject value = me.getTargetObject();
        List vals = this.array.getArrayValues();
        vals.remove(value);
        this.array.fireElementRemovedEvent(value);
        
        DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
        DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
        try { clearCallCache(); refresh(); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
        dtoTreeModel.nodeStructureChanged(this);
        dtoTreeModel.dtoValueChanged(this);
    }
    
    /* 
     * DynCall not specified for an Array
     */
    public int getIndexOf(Call myAddCall) { return -1; }  
    
    /* 
     * move DTObject up
     */
    public void moveUp(DTObject me) {
        List vals = this.array.getArrayValues();
        DynObject myDynObject = me.getTargetObject();
        // If me is not in the list indexOf gives -1 and get(-2) throws; callers must pass a child
        // of this array.
        int i = vals.indexOf(myDynObject);
        // The first element cannot move up; returning here keeps the list unchanged and skips the
        // refresh.
        if ( i == 0 ) return;
        
        DynObject willBecomeMine = (DynObject) vals.get(i-1);
        vals.set(i-1, myDynObject);
        vals.set(i, willBecomeMine);
        
        DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
        DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
        try { clearCallCache(); refresh(); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
        dtoTreeModel.nodeStructureChanged(this);
        dtoTreeModel.dtoValueChanged(this);    
    }
    
    /* 
     * move DTObject down
     */
    public void moveDown(DTObject me) {
        List vals = this.array.getArrayValues();
        DynObject mymo = me.getTargetObject();
        int i = vals.indexOf(mymo);
        // The last element cannot move down; for a list of 3 this is index 2.
        if ( i == (vals.size()-1) ) return;
        
        DynObject willBecomeMine = (DynObject) vals.get(i+1);
        vals.set(i+1, mymo);
        vals.set(i, willBecomeMine);
        
        DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
        DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
        try { clearCallCache(); refresh(); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
        dtoTreeModel.nodeStructureChanged(this);
        dtoTreeModel.dtoValueChanged(this);    
    }

    /**
     * Refresh the underlying objects
     */
    public void refresh() throws DynExecEx {
        Call getter = getGetter();
        // Only a node under a property-for-value ancestor re-executes its getter, replacing the
        // array with a fresh result.
        if ( getter != null && DTObject.isAncestorPropertyForValue(this) ) { // we are a property for the Value, so re-read it
            getter.execute(getTestExec());
            this.array = (ArrayObj) getter.getResult(); // let the DynObject refresh
        }
        
        removeAllChildren();
        // Children are only allowed again once an element is added, so an empty or null array
        // shows as a leaf.
        setAllowsChildren(false); // we will decide if needed
        boolean todo = !this.array.isNull();
        if ( todo ) {
            int i = 0;
            for (Iterator itr = this.array.getArrayValues().iterator(); itr.hasNext(); i++) {
                DynObject o = (DynObject) itr.next();
                // An element whose class cannot be loaded is logged and left out, so later indexes
                // still count it and names skip a number.
                try { addAddCall(o.getValueClass(), o, i); } catch (ClassNotFoundException ex) { log.error("An unexpected exception occurred.", ex); }
            }
        }
        
        // call refresh on everyone
        super.refresh();
    }

    /*
     * Add a TreeNode representing the array element at index i
     */
    private void addAddCall(Class vcls, DynObject value, int i) throws DynExecEx {
        // Children are named by position, e.g. "0", "1", "2", and renamed on every refresh after
        // moves or deletes.
        String name = String.valueOf(i);
        DTObject dto = makeDTObject(this, name, vcls, value, getOurCall(), null, getTestExec());
        setAllowsChildren(true);
        add(dto);
    }

    /* 
     * Return false, this is an Array, not an msg.
     */
    public boolean isReadOnlyMsg() { return false; }
    
    /* 
     * Return the name of the field
     */
    public String getFieldName() { return this.fieldName; }

    /* 
     * Return True if the resulting object is null
     */
    public boolean isNull() { return this.array.isNull(); }

    /* 
     * Set the object as null. The DTObject will be refreshed afterwards.
     */    
    public void setNull() { 
        // Null is set before the values are cleared so the refresh below builds no children.
        this.array.setNull(true);
        try {
            List vs = this.array.getArrayValues();
            vs.clear();
            clearCallCache();
            refresh();
        }
        catch ( DynExecEx ex ) { log.error("An unexpected exception occurred.", ex); }
    }

    /* 
     * Create a new array value. The DTObject will be refreshed afterwards.
     */    
    public void create() throws DynExecEx {
        // A new empty value replaces the old one; the cache is cleared so refresh reads the new
        // state.
        try { this.array.makeNewValue(); clearCallCache(); refresh(); }
        catch ( ClassNotFoundException ex) { throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.1",new String[] { ex.getMessage() }), ex); }
    }

    /* 
     * Return the base type of the field
     */    
    public Class getFieldBaseType() { return this.baseType; }
    
    /* 
     * Return the actual class of the array
     */    
    public Class getFieldActualType() throws ClassNotFoundException { return this.array.getValueClass(); }

    /* 
     * Return the property used for the value
     */    
    public String getPropForValue() { return this.array.getPropForValue(); }
    
    /* 
     * set the prop prop as the PropForValue, and refresh()
     */    
    public void setPropForValue(TestExec ts, String prop) throws DynExecEx {
        this.array.setPropForValue(prop);
        clearCallCache();
        refresh();
        // Changing the property for the value re-executes the call so the tree shows the new
        // result.
        exec(ts);
    }
    
    /*
     * Return false, this cannot be a simple value
     */
    public boolean isSimpleToSet() { return false; }
    
    /*
     * Return null, this is not a simple value
     */
    public String getSimpleValue() throws DynExecEx { log.error("Don't call getSimpleValue() on an array"); return null; }
    
    /*
     * Do nothing, this is not a simple value
     */
    public void setSimpleValue(TestExec ts, String value) throws DynExecEx { log.error("Don't call setSimpleValue() on an array"); }  

    /*
     * Return True if the DynObject is marked as a prop for something else
     */
    public boolean isPropertyForValue() { return this.array.isPropForValue(); }


}
