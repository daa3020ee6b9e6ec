package com.obvelor.lisa.dynexec.callparamtree;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ArrayObj;
import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.Utilities;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.smardec.asc.treetable.DefaultTreeTableModel;
import com.smardec.asc.treetable.TreeTableModel;

import java.awt.Component;
import java.util.EventListener;

import org.apache.commons.logging.Log;

/**
 * Tree/table model implementation that connects to a DTCallRoot and presents it
 * in a nested format. Handles editing a particular parameter of a dynamic method call.
 */
public class DTOTreeModel extends DefaultTreeTableModel {
    static Log log = DTObject.log;

    private static final String title = ModuleLegacy.resources.get("dynexec.paramstm.title");

    /**
     * Indicates the name column. This needs to be the first column for the tree expansion effect.
     */
    static final int NAME_COL = 0;
    /**
     * Indicates the actual type column.
     */
    static final int ACTTYPE_COL = 1;
    /**
     * Indicates the flag for whether this object is null or not.
     */
    static final int NULL_COL = 2;
    /**
     * Indicates the flag for whether this object is nillable and null or not.
     */
    static final int INFO_COL = 3;
    /**
     * Indicates the value column.
     */
    static final int VALUE_COL = 4;

    static String[] COL_NAMES =
            {
            ModuleLegacy.resources.get("dynexec.paramstm.name"),
            ModuleLegacy.resources.get("dynexec.paramstm.actualtype"),
            ModuleLegacy.resources.get("dynexec.paramstm.null"),
            ModuleLegacy.resources.get("dynexec.paramstm.info"),
            ModuleLegacy.resources.get("dynexec.paramstm.value")
            };

    /**
     * Each entry must line up with COL_NAMES and the column index constants; TreeTableModel in
     * column 0 makes it the tree column.
     */
    static Class[] COL_CLASSES =
            {
            TreeTableModel.class,
            String.class,
            Boolean.class,
            Boolean.class,
            String.class
            };

    /**
     * Text shown in the value column for a null value.
     */
    public static final String NULL_VALUE = "null";
    private Component owner;
    private TestExec ts;
    private TestNodeInfo tni;
    private boolean editable = true;

    /**
     * Constructor for the DTOTree model.
     *
     * @param owner - the component that is the owner of this tree.
     * @param tni - information about the node.
     * @param ts - execution environment.
     * @param pdto_root - root of the tree.
     */
    public DTOTreeModel(Component owner, TestExec ts, TestNodeInfo tni, DTCallRoot pdto_root) {
        super(pdto_root);
        this.owner = owner;
        this.tni = tni;
        this.ts = ts;
    }

    /**
     * Sets whether the tree can be edited.
     *
     * @param editable - true if the tree is editable.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Returns whether the tree can be edited.
     *
     * @return true if the tree is editable.
     */
    public boolean getEditable() {
        return editable;
    }

    /**
     * Refreshes the call tree.
     */
    public void refresh() {
        if (root == null) {
            return;
        }
        nodeStructureChanged(root);
    }

    /**
     * Returns the number of columns that the table has.
     *
     * @return the number columns that the table has.
     */
    public int getColumnCount() { return COL_NAMES.length; }

    /**
     * Returns the Class of the given column.
     *
     * @param col - target column.
     *
     * @return Class of the given column.
     */
    public Class getColumnClass(int col) { return COL_CLASSES[col]; }

    /**
     * Determines whether the given node in the given column is editable.
     *
     * @param odto - a dto object.
     * @param col - the column.
     *
     * @return true if the given node in the given column is editable.
     */
    public boolean isCellEditable(Object odto, int col) {
        // The editable flag overrides every per-cell rule below.
        if (!editable) {
            return false;  // whole tree is not
        }

        DTObject dto = (DTObject) odto;
        if (dto.isReadOnlyMsg()) {
            return false;
        }

        switch (col) {
            case NAME_COL:
                return false;
            case ACTTYPE_COL:
                // can not change if not found
                return !dto.getTargetObject().isClassNotFound() && !DTObject.isAncestorPropertyForValue(dto);
            case VALUE_COL:
                // can not change if not found
                return !dto.getTargetObject().isClassNotFound() && !DTObject.isAncestorPropertyForValue(dto);
            case NULL_COL:
                if (dto.getTargetObject().isClassNotFound()) {
                    return false;
                } else {
                    Class cls = dto.getFieldBaseType();
                    // Only loaded, non-primitive fields without a property-bound ancestor can
                    // toggle null; a null base type also disables it.
                    return cls != null
                                && !cls.isPrimitive()
                                && !DTObject.isAncestorPropertyForValue(dto);
                }

            case INFO_COL:
                return false;
            default:
                return false;
        }
    }

    /**
     * The name of the given column.
     *
     * @param col - the column.
     *
     * @return the name of the given column.
     */
    public String getColumnName(int col) {
        return COL_NAMES[col];
    }

    /**
     * The value of the given node in the given column.
     *
     * @param odto - a dto object.
     * @param col - the column.
     *
     * @return The value of the given node in the given column.
     */
    public Object getValueAt(Object odto, int col) {
        DTObject dto = (DTObject) odto;

        // If it is a message object, only the name column has content
        if (dto.isReadOnlyMsg()) {
            if (col == NAME_COL) {
                return dto.getFieldName();
            } else {
                return "";
            }
        }

        switch (col) {
            case NAME_COL: {
                    String retStr;
                    try {
                        retStr = dto.getFieldName();
                    } catch (Exception e) {
                        log.error("DTOTreeModel: an unexpected error occurred.", e);
                        retStr = ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.0");
                    }
                    return retStr;
                }

            case ACTTYPE_COL:
                // actual type column
                try {
                    if (dto.getTargetObject().isClassNotFound()) {
                        // If we did not find the class lets just show it as not found.
                        return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.1",
                                dto.getTargetObject().getClassName());
                    } else {
                        Class cls = dto.getFieldActualType();

                        if (cls == null) {
                            return "";
                        }

                        String clsSt = JavaDocUtils.getNiceClassName(cls);
                        clsSt = JavaDocUtils.makeEvenNicer(clsSt);
                        return clsSt;
                    }
                } catch (Exception e) {
                    log.error("DTOTreeModel: an unexpected error occurred.", e);
                    return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.0");
                }
            // Nodes whose class was not found always show as not null.
            case NULL_COL:
                // null column
                try {
                    if (dto.getTargetObject().isClassNotFound()) {
                        return Boolean.FALSE;
                    } else {
                        return getNullColumn(dto);
                    }
                } catch (Exception e) {
                    log.error("DTOTreeModel: an unexpected error occurred.", e);
                    return Boolean.FALSE;
                }
            case INFO_COL:
                // info column
                try {
                    return getInfo(dto);
                } catch (Exception e) {
                    log.error("DTOTreeModel: an unexpected error occurred.", e);
                    // On failure the info column shows a neither-nillable-nor-null state instead
                    // of blanking the row.
                    return new DTOInfo(false, false);
                }

            case VALUE_COL:
                // value column
                try {
                    return getValueCol(dto);
                } catch (Exception e) {
                    log.error("DTOTreeModel: an unexpected error occurred.", e);
                    return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.0");
                }

        }
        // Reached only for a column number outside the five defined ones.
        return ModuleLegacy.resources.get("dynexec.paramstm.naMsg");
    }

    /**
     * Handles creating a DTOInfo object and setting up the nillable and isNull properties.
     *
     * @param dto - a dto object.
     *
     * @return a DTOInfo object.
     *
     * @throws DynExecEx if problems populating the DTOInfo object.
     */
    private DTOInfo getInfo(DTObject dto) throws DynExecEx {
        return new DTOInfo(getNillableColumn(dto), getNullColumn(dto));
    }

    /**
     * Returns the null property for the given dto.
     *
     * @param dto - a dto object.
     *
     * @return the null property for the given dto.
     */
    private Boolean getNullColumn(DTObject dto) throws DynExecEx {
        // A null node with a created simple reference object is shown as not null; if that check
        // throws, the node is shown as null.
        if (dto.isNull()) {
            DynObject dobj = dto.getTargetObject();
            if (dobj != null) {
                try {
                    // a created simple reference object does not count as null
                    if (dto.isSimpleRefObjCreated()) {
                        return Boolean.FALSE;
                    }
                } catch (Exception exp) {
                    return Boolean.TRUE;
                }
            }
            // return true to represent null
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the nillable property for the given dto.
     *
     * @param dto - a dto object.
     *
     * @return the nillable property for the given dto.
     */
    private Boolean getNillableColumn(DTObject dto) throws DynExecEx {
        return dto.isNillable();
    }

    /**
     * Returns the value column.
     *
     * @param dtObject - a dto object.
     *
     * @return the text for the value column.
     *
     * @throws DynExecEx
     */
    private static String getValueCol(DTObject dtObject) throws DynExecEx {
        if (dtObject == null) {
            return "";
        }

        // A property reference always wins
        if (!StrUtil.isEmpty(dtObject.getPropForValue())) {
            return "{{" + dtObject.getPropForValue() + "}}";
        }

        if (dtObject.isNull()) {
            DynObject dobj = dtObject.getTargetObject();
            if (dobj != null) {
                Object dobj_val = dobj.getValue();
                try {
                    // A null node can still hold a value in its DynObject; that value is shown
                    // before falling back to "null".
                    if (dobj_val != null) {
                        return dobj_val.toString();
                    }
                    if (!dtObject.isSimpleRefObjCreated()) {
                        return NULL_VALUE;
                    }
                    return "";
                } catch (Exception exp) {
                    return NULL_VALUE;
                }
            } else {
                return NULL_VALUE;
            }
        }

        // Simple values are shown from the node's own stored text, with null turned into an empty
        // string.
        if (dtObject.isSimpleToSet()) {
            return StrUtil.safeString(dtObject.getSimpleValue());
        }

        DynObject dobj = dtObject.getTargetObject();
        if (dobj != null) {
            Object dobj_val = dobj.getValue();
            try {
                // With no value, show "null" unless a simple reference object was created,
                // and also show "null" if that check throws.
                if (dobj_val != null) {
                    return dobj_val.toString();
                }
                if (!dtObject.isSimpleRefObjCreated()) {
                    return NULL_VALUE;
                }
                return "";
            } catch (Exception exp) {
                return NULL_VALUE;
            }
        } else {
            // A non-null node with no target object shows the not-available message.
            return ModuleLegacy.resources.get("dynexec.paramstm.naMsg");
        }
    }


    /**
     * Sets the value in the value column.
     *
     * @param dto - the dto object.
     * @param pval - the value.
     */
    private void setValueCol(DTObject dto, String pval) {
        pval = StrUtil.safeString(pval);
        String val = null;
        try {
            // Read the current value so an unchanged value can be skipped.
            val = getValueCol(dto);
        } catch (Exception exp) {
        }

        // If reading the current text failed, val stays null and the edit always goes ahead rather
        // than being treated as unchanged.
        if ((val != null)) {
            // Both sides go through safeString, so a null edit and an empty current value count as
            // equal and nothing is written.
            if (StrUtil.safeString(val).equals(pval)) {
                // nothing changed
                return;
            }
        }

        String oldPval = null;
        if (dto.isPropertyForValue()) {
            oldPval = dto.getPropForValue();
        }

        // what type of string property is it??  simple or (use) property
        try {
            // A value wrapped in double braces, e.g. "{{userId}}", binds the node to the property
            // "userId"; substring(2, length-2) strips the two braces on each side. A string
            // shorter than four characters such as "{}" cannot match both tests.
            if (pval.startsWith("{{") && pval.endsWith("}}")) {
                //property...
                dto.setPropForValue(ts, pval.substring(2, pval.length() - 2));
            } else if (dto.isPropertyForValue() && StrUtil.isEmpty(pval)) {
                // Its potentially set and the user is turning it off
                DynObject dobj = dto.getTargetObject();
                // Turning off a property binding re-reads the property's current value into the
                // object so it keeps a concrete value.
                dobj.setValue(Call.getValueOfProperty(dobj, dobj.getValueClass(), ts, true, false));
                dobj.setIsPropForValue(false);
            } else {
                // A field typed as plain Object has no type to convert text into, so the edit is
                // rejected with a message instead of an exception.
                if (dto.getFieldActualType().equals(Object.class)) {
                    // Just make sure its polite
                    LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("dynexec.paramstm.cannotsetvalneedtypeMsg"));
                } else {
                    // Its either the base type for DTAMBaseValue or an java simple.
                    if (dto.isSimpleToSet()) {
                        dto.setSimpleValue(ts, pval);
                    } else {
                        // Its neither a property nor a simple value to set, so raise an error.
                        throw new TestDefException(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.2",
                                new String[]{pval, dto.getFieldName()}), null);
                    }
                }
            }
        } catch (Exception exp) {
            // oldPval is only set when the node was bound to a property before the edit, so only
            // that binding is restored; a failed simple value edit leaves whatever state the
            // failing call left.
            if (oldPval != null) {
                // Well, maybe they just tried setting property incorrectly - rollback
                try {
                    dto.setPropForValue(ts, oldPval);
                } catch (DynExecEx dynExecEx) {
                    log.error("Internal error restoring previous property key.", dynExecEx);
                }
            }
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("dynexec.paramstm.badsetvalueMsg"), exp);
        }
    }


    /**
     * Sets the value at the given row/col.
     *
     * @param aValue - the new value.
     * @param odto - the dto node.
     * @param col - the target column.
     */
    public void setValueAt(Object aValue, Object odto, int col) {
        try {
            DTObject dto = (DTObject) odto;

            if (dto.isReadOnlyMsg()) {
                return;
            }

            switch (col) {
                case NAME_COL:
                    return;
                case VALUE_COL:
                    // The value column editor hands back a String; a non-String value fails this
                    // cast and ends in the catch below.
                    String pval = (String) aValue;
                    if (dto.isNull()) {
                        // Leaving the text "null" on a node that is already null is a no-op, so no
                        // listeners are notified.
                        if (NULL_VALUE.equals(pval)) {
                            // no real reason to bother all the listeners
                            return;
                        }
                    }

                    boolean beforeVCIsProp = dto.isPropertyForValue();

                    setValueCol(dto, pval);
                    // if not currently a value to a property and was not before ...
                    // there is no structural work for the tree ..

                    boolean afterVCIsProp = dto.isPropertyForValue();
                    // Only a change into or out of a property binding reshapes the subtree; a
                    // plain value edit on both sides just repaints this node.
                    if (!(afterVCIsProp || beforeVCIsProp)) {
                        nodeChanged(dto);
                    } else {
                        // We have a tree change .. do all the work
                        nodeStructureChanged(dto);
                    }

                    // Let any listeners know.
                    dtoValueChanged(dto);
                    break;
                case ACTTYPE_COL:
                    // It could be a concrete class spec ..
                    // If so try instantiating an object and changing the original
                    // Dynamic object.
                    String newType = (String) aValue;
                    figureOutTypeChange(dto, newType);
                    break;
                case NULL_COL:
                    // Unparseable text counts as false, which means "create an object" rather than
                    // "set to null".
                    boolean set = StrUtil.safeBooleanValue(aValue.toString(), false);

                    // Clearing the null flag on an interface-typed field is refused because no
                    // concrete type is known to instantiate.
                    if (dto.getFieldActualType().isInterface() && !set) {
                        // Can not create a parameter whose type is an interface. We need
                        // to know what type to put in it.
                        LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("dynexec.paramstm.interfacemustbenullMsg"));
                        break;
                    }

                    // Setting a primitive field to null is refused; isCellEditable already hides
                    // this case for primitive base types.
                    if (dto.getFieldBaseType().isPrimitive() && set) {
                        // Can not leave a primitive with null.
                        LisaGuiPanel.infoMsg(owner, title, ModuleLegacy.resources.get("dynexec.paramstm.primNoNullMsg"));
                        break;
                    }

                    if (set) {
                        dto.setNull();
                    } else {
                        try {
                            // If creation fails the node is forced back to null before rethrowing,
                            // so the tree never shows a half-built object; the outer catch then
                            // reports it.
                            dto.create();
                        } catch (DynExecEx dynExecEx) {
                            // if exception is thrown, reset to null
                            dto.setNull();
                            throw dynExecEx;
                        }
                    }
                    // note: we always have a tree change when a parameter is set to null/create
                    // now fire changed event.
                    nodeStructureChanged(dto);
                    // A null set fires a value change while a create fires a created event; both
                    // follow the structure change so listeners see the new subtree.
                    if (set) {
                        // valued object is null
                        dtoValueChanged(dto);
                    } else {
                        dtoCreated(dto);
                    }
                    break;
                case INFO_COL:
                    // read only column
                    break;
            }
        } catch (Throwable tw) {
            // Throwable is caught so class loading errors such as NoClassDefFoundError also reach
            // the user as a message instead of escaping the Swing handler.
            handleSetNewObjException(ModuleLegacy.resources.get("dynexec.paramstm.badsetvalat"), tw);
        }
    }

    /**
     * Makes sure that the given table has some real value.
     *
     * @param pdto - the object to make sure is real.
     *
     * @return an existing object.
     *
     * @throws DynExecEx
     * @throws ClassNotFoundException
     * @throws bsh.EvalError
     */
    public DynObject ensureWeHaveOne(DTObject pdto) throws DynExecEx, ClassNotFoundException, EvalError {
        // If it is a message object, always return null ...
        if (pdto.isReadOnlyMsg()) {
            return null;
        }
        // A null node is filled with a fresh object of its actual field type; a class that cannot
        // be loaded throws to the caller.
        if (pdto.isNull()) {
            // we need one.
            setNewObj(pdto, pdto.getFieldActualType().getName());
        }
        return pdto.getTargetObject();
    }


    /**
     * Sets the new object into the dto.
     *
     * @param opdto - the old dto.
     * @param ctype - the new type.
     *
     * @throws DynExecEx
     * @throws ClassNotFoundException
     * @throws NoClassDefFoundError
     * @throws bsh.EvalError
     */
    private void setNewObj(DTObject opdto, String ctype)
            throws DynExecEx, ClassNotFoundException, NoClassDefFoundError, EvalError {
        DynObject o;
        // The class is loaded and initialised through the environment class loader, so types from
        // test project jars resolve as well.
        o = DynObject.makeDynObjectFrom(Class.forName(ctype, true, Environment.getClassLoader()), null, false, tni, owner);

        // The call cache is cleared after the target swap so the node does not keep results
        // computed for the old object.
        opdto.setTargetObject(o);
        opdto.clearCallCache();
        opdto.refresh();
    }

    /**
     * We need to see if it is building an array, or a list etc. If so the DynObject need to be copied over.
     * If it is a memberitem or simple the call stuff/state can be disregarded.
     *
     * @param dto - node to have its type figured out.
     * @param newType - the new type.
     */
    public void figureOutTypeChange(DTObject dto, String newType) {
        try {
            if (StrUtil.isEmpty(newType)) {
                return;
            }

            // Turns the displayed name back into a loadable class name, e.g. "int" becomes
            // "java.lang.Integer".
            newType = massageNewType(newType);

            // We need to create an object of this type then, but first
            // lets see whats behind the door.

            DynObject dobj = dto.getTargetObject();
            String typeName = dobj.getClassName();
            // Swing can commit the same type again; an unchanged name returns before any object is
            // rebuilt.
            if (typeName.equals(newType)) {
                // we get all kinds of buyer-remorse events from Swing ...
                return;
            }

            Class newTypeCls = Class.forName(newType, true, Environment.getClassLoader());
            DTObject parentDTObj = (DTObject) dto.getParent();

            // We are essentially replacing the DynObject in the hierarchy.
            // But we are keeping around the call and all of that stuff.
            if (parentDTObj instanceof DTHasOrdinals) {
                if (parentDTObj instanceof DTArray) {
                    // We are an array. We have to check if the element type of the array
                    // is compatible with the type we are resetting.
                    DTArray parentDTAry = (DTArray) parentDTObj;
                    ArrayObj dobj_pAry = (ArrayObj) parentDTAry.getTargetObject();
                    // The new type must be assignable to the element type, e.g. an Object[] slot
                    // accepts java.lang.String but a String[] slot rejects java.lang.Integer.
                    if (!dobj_pAry.getElementClass().isAssignableFrom(newTypeCls)) {
                            throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTObject.str.4",
                                    new String[]{dobj_pAry.getElementClass().getName(), newTypeCls.getName()}), null);
                    }
                }
            } else {
                // Otherwise, check that this type is compatible.
                if (dto.getFieldBaseType().isAssignableFrom(newTypeCls)) {
                    // That's fine, then.
                } else {
                    throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.str.3",
                            new String[]{dto.getFieldBaseType().getName(), newTypeCls.getName()}), null);
                }
            }

            // Now synth up our new DynObject for the same type.  Note that it is initially null
            // so this is like destructively clearing.
            DynObject newDynObj = DynObject.makeDynObjectFrom(newTypeCls, null, false, tni, owner);
            //  As we dont provide a value here this will always be null.
            newDynObj.setNull(true);

            // Finally, replace this with our new object type, and since the call
            // is the part of the outer hierarchy, all the rest of the structure is
            // unchanged.
            DTObject.replaceDynObject(dto.getOurCall(), parentDTObj, dto.getTargetObject(), newDynObj);

            // refresh our immediate area.
            dto.exec(dto.getTestExec());

            // Blow away the DTO below us, but for now we
            // leave the call structure and params in place
            parentDTObj.remove(dto);
            parentDTObj.clearCallCache();
            parentDTObj.refresh();

            nodeStructureChanged(parentDTObj);
        } catch (Exception exp) {
            // Any failure, including a type that cannot be loaded, ends in an error message and
            // leaves the tree unchanged from the point where it threw.
            handleSetNewObjException(ModuleLegacy.resources.get("dynexec.paramstm.badsetnewtypeMsg"), exp);
        }
    }

    /**
     * Turns a type name as shown in the tree into a real class name, mapping
     * primitive names to their wrapper classes.
     *
     * @param newType - type name entered for the node.
     *
     * @return the real class name.
     */
    private String massageNewType(String newType) {
        newType = primToProper(newType);

        newType = JavaDocUtils.unMakeEvenNicer(newType);
        newType = JavaDocUtils.niceNameToRealName(newType);

        return newType;
    }

    /**
     * Maps a primitive type name to the name of its wrapper class.
     *
     * @param s - string to convert.
     *
     * @return the corrected string.
     */
    @NonNls
    private static String primToProper(String s) {
        // A null name maps to java.lang.Void rather than passing null on to the class lookup.
        if (s == null) {
            return Void.class.getName();
        } else if (s.equals("boolean")) {
            return Boolean.class.getName();
        } else if (s.equals("byte")) {
            return Byte.class.getName();
        } else if (s.equals("char")) {
            return Character.class.getName();
        } else if (s.equals("short")) {
            return Short.class.getName();
        } else if (s.equals("int")) {
            return Integer.class.getName();
        } else if (s.equals("long")) {
            return Long.class.getName();
        } else if (s.equals("double")) {
            return Double.class.getName();
        } else if (s.equals("float")) {
            return Float.class.getName();
        } else if (s.equals("void")) {
            return Void.class.getName();
        }
        return s;
    }

    /**
     * Shows an error message for a failed change, pointing out classpath problems.
     *
     * @param defError - error message.
     * @param tw - throwable
     */
    private void handleSetNewObjException(String defError, Throwable tw) {
        // Classpath failures get a message naming the missing class, since a bad type name and a
        // missing jar look the same here.
        if (Utilities.isClasspathIssue(tw)) {
            // We either screwed the type, or we are missing a jar for
            // our expected type.
            LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("dynexec.deed.classnotfoundMsg") + Utilities.parseForClassString(tw), tw);
        } else {
            LisaGuiPanel.errorMsg(owner, title, defError, tw);
        }
    }

    public Component getOwner() {
        return owner;
    }

    public TestNodeInfo getTestNodeInfo() {
        return tni;
    }

    public TestExec getTestExec() {
        return ts;
    }


    //-----------------------------------------------------------------
    // Events
    //-----------------------------------------------------------------
    /**
     * Listener interface for DTOTree events
     */
    public interface DTOTreeModelListener extends EventListener {

        /**
         * Called when the value of a DTObject has been explicitly set.
         *
         * @param dto_updated Who it was applied to
         */
        public void dtoValueChanged(DTObject dto_updated);

        /**
         * DTObject created by user.
         *
         * @param dto_updated the created object
         */
        void dtoCreated(DTObject dto_updated);
    }

    /**
     * This class contains general information about a DTObject.
     * It currently contains info for two values, the nillable, and the value null.
     * Primarily, this is so that if either value changes, both values can be updated
     * by the same method, that is passes this object as the return value.
     */
    public static class DTOInfo {
        private boolean nillable;
        private boolean isNull;

        /**
         * Constructor for the DTOInfo.
         *
         * @param nillable - the nillable aspect of the dto.
         * @param isNull - the null aspect of the dto.
         */
        public DTOInfo(boolean nillable, boolean isNull) {
            this.nillable = nillable;
            this.isNull = isNull;
        }

        /**
         * DTOInfo.toString checks nillable first, so a nillable null node shows the nillable text.
         */
        public boolean isNillable() {
            return nillable;
        }

        public boolean isNull() {
            return isNull;
        }

        @Override
        public String toString() {
            if (nillable) {
                return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.DTOInfo.str.0");
            }

            if (isNull) {
                return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.DTOInfo.str.1");
            }

            return ModuleCore.resources.get("autogen.dynexec.callparamtree.DTOTreeModel.DTOInfo.str.2");
        }
    }

    /**
     * Add a (bean) listener for DTObject events
     *
     * @param listener Listener for swing event
     */
    public void addDTOTreeModelListener(DTOTreeModelListener listener) {
        listenerList.add(DTOTreeModelListener.class, listener);
    }

    /**
     * Remove a (bean) listener for DTObject events
     *
     * @param listener Listener for swing event
     */
    public void removeDTOTreeModelChangedEventListener(DTOTreeModelListener listener) {
        listenerList.remove(DTOTreeModelListener.class, listener);
    }

    /**
     * Fires a DTObject value changed event to all current listeners.
     *
     * @param dtObject the object that changed
     */
    public void dtoValueChanged(DTObject dtObject) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DTOTreeModelListener.class) {
                ((DTOTreeModelListener) listeners[i + 1]).dtoValueChanged(dtObject);
            }
        }
    }

    /**
     * Fires a DTObject created event to all current listeners.
     *
     * @param dtObject the object that event happened to
     */
    public void dtoCreated(DTObject dtObject) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == DTOTreeModelListener.class) {
                ((DTOTreeModelListener) listeners[i + 1]).dtoCreated(dtObject);
            }
        }
    }
}
