package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.test.TestExec;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * DTObject representing a Collection object for ETE
 */
public class DTCollection extends DTHasOrdinals {
    
    private String fieldName;     // the name from the parent
    private Class baseType;       // the base type we are editing
    private DynObject dynObject;  // the DynObject to edit
    private Action addAction;     // an Action to add another entry
    
    /**
     * Create for the DynObject dobj.  parent is the parent it is in to manage tree removal.
     * fieldName is the name we give to it for the display.  baseType is the base type
     * of the field.
     * @param parent the parent of this DTObject in the Tree
     * @param fieldName the name of the field this describes
     * @param baseType the base type of the field this describes
     * @param dobj the DynObject this describes
     * @param logCall the Call that this is a parameter to
     * @param getter the Call to refresh this DTObject if needed
     * @param tek the TestExec to use
     * @throws DynExecEx if there is a problem
     */
    public DTCollection(DTObject parent, String fieldName, Class baseType, DynObject dobj, Call logCall, Call getter, TestExec tek) throws DynExecEx {
        super(parent, getter, tek);
        setOurCall(logCall);
        this.fieldName = fieldName;
        this.baseType  = baseType;
        this.dynObject = dobj;
        makeActions();
        refresh();
    }
    
    /*
     * build the Action
     */
    private void makeActions() {
        // The label reuses the array's resource key, so both show the same add text.
        this.addAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.0",new String[] {})) {
            public void actionPerformed(ActionEvent e) {
                doAddAction();
            }
            // Adding is disabled while the collection is null.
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
    public DynObject getTargetObject() { return this.dynObject; }

    /**
     * Set the target DynObject
     * @param newDynObject the new dynamic object
     * @throws DynExecEx if there is a problem
     */
    public void setTargetObject( DynObject newDynObject ) throws DynExecEx {
        // The old object must be replaced in the owning call before the field points to the new
        // one.
        replaceDynObject(getOurCall(), (DTObject) getParent(), getTargetObject(), newDynObject);
        this.dynObject = newDynObject;
    }    

    /**
     * Add Add to the actions
     * @return Action[] the actions
     */
    public Action[] getActions() {
        LinkedList<Action> lactions = new LinkedList<Action>();
        lactions.addAll(Arrays.asList(super.getActions()));
        return lactions.toArray(new Action[lactions.size()]);
    }
    
    /**
     * called when the addAction is run
     */
    private void doAddAction() {
        try {
            addOne(null);
        }
        catch ( DynExecEx ex ) {
            log.error("Could not add to the collection: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * add a new one of the same sort as like, or the same as the last one
     * @param like create a new one like this one
     * @throws DynExecEx if there is a problem
     */
    public void addOne(DTObject like) throws DynExecEx {
        try {
            Call c    = null;
            List<Call> vals = this.dynObject.getCalls();
            if ( like != null ) {
                // A template node's add call is cloned, so the new entry starts with the same
                // parameter as that one.
                c = (Call) like.getOurCall().clone();
            }
            else if ( this.dynObject.getCalls().size() > 0 ) {
                Call lastAdd = vals.get(this.dynObject.getCalls().size()-1);
                c = (Call) lastAdd.clone();
            }
            else {
                Callable metcal = this.dynObject.findCall("add", new Class[] { Object.class });
                c = (Call) metcal.makeExecutableCall();
            }
            // The collection is defined by its list of add calls, not its value; refresh replays
            // them to rebuild the value.
            vals.add(c);
            
            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            try { clearCallCache(); refresh(); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
            dtoTreeModel.nodeStructureChanged(this);
            // The new call is last in the list, so after refresh it is the last child.
            dtoTreeModel.dtoCreated((DTObject) getChildAt(getChildCount()-1));   
        }
        catch ( CloneNotSupportedException ex ) { log.error("Internal error has occurred: " + ex.getMessage(), ex); }
    }

    /** 
     * Delete me from the parent's list of items - parent is an DTCollection 
     * @param me DTObject to delete
     */
    public void deleteOne(DTObject me) {
        try {
            List calls = this.dynObject.getCalls();
            // The add call is removed by equality; refresh then rebuilds the value without it.
            calls.remove(me.getOurCall());
            remove(me);
            
            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            clearCallCache();
            refresh();
            dtoTreeModel.nodeStructureChanged(this);
            dtoTreeModel.dtoValueChanged(this);   
        }
        catch (DynExecEx ex) { log.error("An unexpected exception occurred.", ex); }
    }
    
    /** 
     * We need to get its index in its parent (this)'s list of items
     * @param myAddCall the add call to get the index for
     */
    public int getIndexOf(Call myAddCall) { 
        try { 
            List calls = this.dynObject.getCalls();
            return calls.indexOf(myAddCall);
        }
        catch (DynExecEx ex) { log.error("An unexpected exception occurred.", ex); }
        return -1;
    }

    /** 
     * MoveUp an item - parent is an DTCollection 
     * @param me the DTObject to move up
     */
    public void moveUp(DTObject me) {
        try {
            List calls = this.dynObject.getCalls();
            Call mymo      = me.getOurCall();
            // If me's call is not in the list indexOf gives -1 and get(-2) throws.
            int i        = calls.indexOf(mymo);
            // The first call cannot move up; order matters because refresh replays the calls in
            // list order.
            if ( i == 0 ) return;
            
            Call willBecomeMine = (Call) calls.get(i-1);
            calls.set(i-1, mymo);
            calls.set(i, willBecomeMine);
            
            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            clearCallCache();
            refresh();
            dtoTreeModel.nodeStructureChanged(this);
            dtoTreeModel.dtoValueChanged(this);   
        }
        catch (DynExecEx ex) { log.error("An unexpected exception occurred.", ex); }
    }
    
    /** 
     * MoveDown an item - parent is an DTCollection 
     * @param me the DTObject to move down
     */
    public void moveDown(DTObject me) {
        try {
            List calls = this.dynObject.getCalls();
            Call mymo      = me.getOurCall();
            int i        = calls.indexOf(mymo);
            // The last call cannot move down; for 3 calls this is index 2.
            if ( i == (calls.size()-1) ) return;
            
            Call willBecomeMine = (Call) calls.get(i+1);
            calls.set(i+1, mymo);
            calls.set(i, willBecomeMine);
            
            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            clearCallCache();
            refresh();
            dtoTreeModel.nodeStructureChanged(this);
            dtoTreeModel.dtoValueChanged(this);   
        }
        catch (DynExecEx ex) { log.error("An unexpected exception occurred.", ex); }
    }

    /**
     * Rebuild our TreeNodes and child TreeNodes
     * @throws DynExecEx if something bad happens
     */
    public void refresh() throws DynExecEx {
        Call getter = getGetter();
        if ( getter != null && DTObject.isAncestorPropertyForValue(this) ) { // we are a property for the Value, so re-read it
            getter.execute(getTestExec());
            // The fresh result has its current elements turned into add calls, one add(Object) per
            // element; a null element is typed as Object.
            this.dynObject = getter.getResult();
            Collection vals = (Collection) this.dynObject.getValue();
            for (Iterator itr = vals.iterator(); itr.hasNext(); ) {
                Object o = itr.next();
                Callable metcal = this.dynObject.findCall("add", new Class[] { Object.class });
                Call addC = (Call) metcal.makeExecutableCall();
                DynObject value = DynObject.makeDynObjectFrom(o != null ? o.getClass() : Object.class, o);
                addC.setParameter(0, value);
                // These add calls are appended to those already held by the new result.
                this.dynObject.addCall(addC);
            }
        } 
        
        removeAllChildren();
        setAllowsChildren(false); // we will decide if needed
        boolean todo = !this.dynObject.isNull();
        if ( todo ) {
            // the add calls below fill the collection again
            Collection vals = (Collection) this.dynObject.getValue();
            // The value is emptied because each add call executed below puts its element back;
            // without this, elements would be added twice.
            vals.clear();
            int i = 0;
            List calls = this.dynObject.getCalls();
            for (Iterator itr = calls.iterator(); itr.hasNext(); i++) {
                Call c = (Call) itr.next();
                // The node is made before the call runs, so a failing execute leaves the node in
                // place and stops the loop.
                addAddCall(c, i);
                c.execute(getTestExec());
            }
        }
        
        // call refresh on everyone
        super.refresh();
    }

    /*
     * Add a TreeNode representing the add using addC
     * @param addC the add Call
     * @param i the index
     * @throws DynExecEx if something bad happens 
     */
    private void addAddCall(Call addC, int i) throws DynExecEx {
        DynObject value = addC.getParameter(0);
        Class vcls = null;
        try {
            // An unloadable parameter class is logged and the child is built with a null class.
            vcls = value.getValueClass();
        } catch (ClassNotFoundException ex) { log.error("An unexpected exception occurred.", ex); }
        String name = String.valueOf(i);
        setAllowsChildren(true);
        DTObject dto = makeDTObject(this, name, vcls, value, addC, null, getTestExec());
        add(dto);
    }

    /* 
     * Return false, this is a Collection, not an msg.
     */
    public boolean isReadOnlyMsg() { return false; }
    
    /* 
     * Return the name of the field
     */
    public String getFieldName() { return this.fieldName; }

    /* 
     * Return True if the resulting object is null
     */
    public boolean isNull() { return this.dynObject.isNull(); }

    /* 
     * Set the object as null. The DTObject will be refreshed afterwards.
     */    
    public void setNull() { 
        this.dynObject.setNull(true);
        // A null complex object also drops its constructors, so a later create must build a new
        // instance.
        if(this.dynObject instanceof ComplexObj){
            ComplexObj cobj = (ComplexObj)this.dynObject;
            cobj.setConstructor(null);        	
            cobj.setStaticConstructor(null);
        }
        try {
            List calls = this.dynObject.getCalls();
            calls.clear();
            clearCallCache();
            refresh();
        }
        catch ( DynExecEx ex ) { log.error("An unexpected exception occurred.", ex); }
    }

    /* 
     * Create a new collection object. The DTObject will be refreshed afterwards.
     */    
    public void create() throws DynExecEx {
        try {
            DTCallRoot dtCallRoot  = (DTCallRoot) getRoot();
            DTOTreeModel dtoTreeModel = dtCallRoot.getModel();
            // A new object of the same runtime class replaces the current one, using the model's
            // test context.
            DynObject newDO = DynObject.makeDynObjectOf(this.dynObject.getValueClass().getName(),
                                                        dtoTreeModel.getTestExec(),
                                                        dtoTreeModel.getTestNodeInfo(),
                                                        dtoTreeModel.getOwner());
            setTargetObject(newDO);
            // The call is executed so the new object is applied before the tree is rebuilt.
            exec(getTestExec());
            clearCallCache();
            refresh();
        }
        catch (Exception ex) { log.error("An unexpected exception occurred.", ex); } 
    }
    
    /* 
     * @return the base type of the field
     */    
    public Class getFieldBaseType() { return this.baseType; }

    /* 
     * @return the actual class of the collection
     */    
    public Class getFieldActualType() throws ClassNotFoundException { return this.dynObject.getValueClass(); }

    /* 
     * @return the property used for the value
     */    
    public String getPropForValue() { return this.dynObject.getPropForValue(); }

    /* 
     * set the prop prop as the PropForValue, and refresh()
     */    
    public void setPropForValue(TestExec ts, String prop) throws DynExecEx {
        this.dynObject.setPropForValue(prop);
        clearCallCache();
        refresh();
        // Changing the property for the value re-executes the call so the tree shows the new
        // result.
        exec(ts);
    }
    
    /*
     * @return false, this cannot be a simple value
     */
    public boolean isSimpleToSet() { return false; }

    /*
     * @return null, this is not a simple value
     */
    public String getSimpleValue() throws DynExecEx { log.error("Don't call getSimpleValue() on a complex object"); return null; }
    
    /*
     * do nothing, this is not a simple value
     */
    public void setSimpleValue(TestExec ts, String value) throws DynExecEx { log.error("Don't call setSimpleValue() on a complex object"); }
    
    /*
     * @return true if the DynObject is marked as a prop for something else
     */
    public boolean isPropertyForValue() { return this.dynObject.isPropForValue(); }
}
