package com.obvelor.lisa.dynexec.callparamtree;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.test.TestExec;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * DTCallRoot for a single Call.
 *
 */
public class DTCallRoot extends DTObject {
    
    private DTOTreeModel model;
    
    /**
     * Create with the single node call to use as the root
     * @param parent the parent of this DTObject in the Tree
     * @param c the single Call to use
     * @param tek the TestExec to use
     * @throws DynExecEx if there is a problem
     */
    public DTCallRoot(DTObject parent, Call c, TestExec tek) throws DynExecEx {
        super(parent, null, tek);
        // The root always allows children, even with no parameters.
        setAllowsChildren(true);
        setOurCall(c);
        refresh();
    }

    /**
     * Return true, it is always a read only message
     * @return true, it is always a read only msg 
     */
    public boolean isReadOnlyMsg() { return true; }
    
    /**
     * Return null always!  This is not a message.
     * @return null always!
     */
    public DynObject getTargetObject() { return null; }
    
    /**
     * Set the target DynObject (do nothing)
     * @param newDynObject the new dynamic object
     */
    public void setTargetObject( DynObject newDynObject ) { }

    /**
     * Return our Action's
     * @return our Actions
     */    
    public Action[] getActions() {
    	 LinkedList<Action> lactions = new LinkedList<Action>();
         lactions.addAll(Arrays.asList(super.getActions()));

    	 AbstractAction execall = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTCallRoot.str.0",new String[] {})) {
            public void actionPerformed(ActionEvent e) {
            	log.info("execAll");
            }
         };
         lactions.add(execall);		 
         // The execute-all action only logs; it is added after the inherited actions.
         return lactions.toArray(new Action[lactions.size()]);
    }

    /**
     * Return the name of this node
     * @return the name for this node (the display string of the call)
     */
    public String getFieldName() { 
        Call c = getOurCall();
        // With no call, a fixed resource string is shown in place of the call's display text.
        return c == null ? ModuleCore.resources.get("autogen.util.license.License.str.31",new String[] {}) : c.toDisplayString(); 
    }
    
    /**
     * Create the child nodes based upon our call's parameters
     * @throws DynExecEx if there is a problem
     */
    public void refresh() throws DynExecEx {
        Call owner = getOurCall();
        // Each parameter gets one child, named by the call's nice parameter name; nothing is
        // removed first, so a second refresh would add duplicates.
        for (int i=0; i<owner.getNumParameters(); i++) {
            DynObject dobj = owner.getParameter(i);
            String name   = owner.getNiceParamName(i);
            DTObject dto    = makeDTObject(this, name, owner.getParameterType(i), dobj, owner, null, getTestExec());
            add(dto);
        }
        // don't call super.refresh()...it isn't a msg
    }
    
    /**
     * Does nothing, it is not a msg
     */
    public void reset() { } 
    
    /**
     * Return true, we are a msg not a field
     * @return true, we are a msg not a field
     */
    public boolean isNull() { return true; }

    /**
     * Does nothing, we are a msg not a field
     */    
    public void setNull() { }

    /** 
     * Executes the call instead
     */    
    public void create() { 
        // Creating the root means executing the call; failures are only logged.
        try { exec(getTestExec()); } catch (DynExecEx e) { log.error("An unexpected exception occurred.", e); }
    }
    
    /**
     * return null for the desired type
     * @return null for the desired type
     */
    public Class getFieldBaseType() { return null; }

    /**
     * Return null, we are not a field 
     * @return null, we are not a field
     */
    public Class getFieldActualType() { return null; }
    
    /**
     * Always throws, we are not a field
     * @param ecls ignored, we are not a field
     */
    public void setFieldActualType(String ecls) throws DynExecEx {
        // The root has no field type, so any attempt to set one fails.
        throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTCallRoot.str.1",new String[] {}), null);
    }

    /**
     * Return null, we are not a field
     * @return null, we are not a field 
     */
    public String getPropForValue() { return null; }
    
    /**
     * Ignore, we are not a field
     * @param ts ignore, we are not a field
     * @param prop ignore, we are not a field 
     */
    public void setPropForValue(TestExec ts, String prop) { }
    
    /**
     * Return false, we are not a field 
     */
    public boolean isSimpleToSet() { return false; }
    
    /**
     * Return null, we are not a field 
     */
    public String getSimpleValue() { return null; }
    
    /**
     * Ignore, we are not a field 
     */
    public void setSimpleValue(TestExec ts, String value) throws DynExecEx { }

    /**
     * Set the DTOTreeModel
     * @param model the DTOTreeModel
     */
    public void setModel(DTOTreeModel model) {
        this.model = model;
    }
    
    /**
     * Return the DTOTreeModel
     * @return the DTOTreeModel
     */
    protected DTOTreeModel getModel() {
        return this.model;
    }
}
