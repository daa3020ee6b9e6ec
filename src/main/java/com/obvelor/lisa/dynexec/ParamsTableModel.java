/*
 * Swing table model that shows one row per parameter of a CallCtorCommon call and lets the user
 * edit each parameter's actual type, null flag, property binding and value. Every cell is read
 * from and written back to the call through getParameter and setParameter, and a row whose
 * parameter is still null reads as null, not property-bound, and shows its declared type. Edits
 * arrive in setValueAt, which dispatches by column to helpers that build replacement DynObjects
 * and then fire row-update events. Failures are reported in LisaGuiPanel dialogs owned by the
 * owner component instead of being thrown back to the JTable.
 */
package com.obvelor.lisa.dynexec;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.javadoc.JavaDocUtils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParamsTableModel extends AbstractTableModel {
    protected static Log cat;
    private static final String title;
    private static final String NULL_VALUE;
    /**
     * Header texts are indexed by the *_COL constants, and VALUE_COL must stay the last index
     * because getColumnCount hides the value column only by dropping the final entry.
     */
    static String[] COL_NAMES;
    static final int NAME_COL = 0;
    static final int BASETYPE_COL = 1;
    static final int ACTTYPE_COL = 2;
    static final int NULL_COL = 3;
    static final int PROP_COL = 4;
    static final int VALUE_COL = 5;
    /**
     * Parallel to COL_NAMES; declaring Boolean for the null and property columns makes a JTable
     * use its default check-box renderer and editor for them.
     */
    static Class[] COL_CLASSES;
    private Component owner;
    private TestNodeInfo tni;
    private boolean editable;
    private boolean showValueColumn;
    private CallCtorCommon call;

    public ParamsTableModel(TestNodeInfo tni, Component owner, CallCtorCommon call) {
        this(tni, owner, call, true);
    }

    public ParamsTableModel(TestNodeInfo tni, Component owner, CallCtorCommon call, boolean showValueColumn) {
        // Fields get defaults and are then overwritten from the arguments; editable starts true
        // and changes only through setEditable.
        this.owner = null;
        this.tni = null;
        this.editable = true;
        this.showValueColumn = true;
        this.owner = owner;
        this.tni = tni;
        this.call = call;
        this.showValueColumn = showValueColumn;
    }

    public boolean isShowingValueColumn() {
        return this.showValueColumn;
    }

    public void setShowingValueColumn(boolean showIt) {
        // A structure change makes the JTable rebuild its columns, so it is fired only when the
        // flag really flips.
        boolean ignore = showIt == this.showValueColumn;
        if (!ignore) {
            this.showValueColumn = showIt;
            this.fireTableStructureChanged();
        }

    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean getEditable() {
        return this.editable;
    }

    public void refresh() {
        this.fireTableDataChanged();
    }

    /**
     * The view's selected row is used directly as the model row, so this holds only while the view
     * is neither sorted nor filtered.
     */
    public DynObject getCurrentParam(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        return this.call.getParameter(row);
    }

    public int getRowCount() {
        return this.call.getNumParameters();
    }

    public int getColumnCount() {
        if (this.showValueColumn) {
            return COL_NAMES.length;
        } else {
            return COL_NAMES.length - 1;
        }
    }

    public Class getColumnClass(int col) {
        return COL_CLASSES[col];
    }

    /**
     * With editing switched off no cell is editable; name and base type are never editable, and
     * the value cell only for an existing parameter that is simple or bound to a property.
     */
    public boolean isCellEditable(int row, int col) {
        if (!this.editable) {
            return false;
        } else {
            DynObject d = this.call.getParameter(row);
            switch (col) {
                case NAME_COL:
                    return false;
                case BASETYPE_COL:
                default:
                    return false;
                case ACTTYPE_COL:
                    return true;
                case NULL_COL:
                    return true;
                case PROP_COL:
                    return true;
                case VALUE_COL:
                    return d != null && (d.isSimple() || d.isPropForValue());
            }
        }
    }

    public String getColumnName(int col) {
        return COL_NAMES[col];
    }

    /**
     * getValueAt runs while the table paints, so any exception is shown in a dialog and the cell
     * falls back to an empty string.
     */
    public Object getValueAt(int row, int col) {
        try {
            DynObject d = this.call.getParameter(row);
            String s;
            switch (col) {
                case NAME_COL:
                    return this.call.getNiceParamName(row);
                case BASETYPE_COL:
                    return this.call.getNiceParamType(row);
                case ACTTYPE_COL:
                    if (d == null) {
                        // With no DynObject yet, the declared parameter type is returned as a
                        // Class object rather than a string.
                        return this.call.getParameterType(row);
                    }

                    s = d.getClassName();
                    // A class name without the character code 40 is replaced by the readable name
                    // of the value class; a name containing it is shown as stored.
                    if (s.indexOf(40) == -1) {
                        return JavaDocUtils.getNiceClassName(d.getValueClass());
                    }

                    return s;
                case NULL_COL:
                    if (d == null) {
                        return Boolean.TRUE;
                    } else {
                        return d.isNull() ? Boolean.TRUE : Boolean.FALSE;
                    }
                case PROP_COL:
                    if (d == null) {
                        return Boolean.FALSE;
                    } else {
                        return d.isPropForValue() ? Boolean.TRUE : Boolean.FALSE;
                    }
                case VALUE_COL:
                    return getValueCol(d);
                default:
                    s = ModuleLegacy.resources.get("dynexec.paramstm.naMsg");
                    return s;
            }
        } catch (Exception ex) {
            LisaGuiPanel.errorMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.paramstm.badgetparamvalMsg"), ex);
            return "";
        }
    }

    /**
     * The checks run in priority order: a missing parameter shows "null", a property binding wins
     * over the null flag, then a simple value shows its toString, and anything else shows one of
     * two resource messages depending on isComposite.
     */
    private static String getValueCol(DynObject dynObject) throws DynExecEx {
        if (dynObject == null) {
            return "null";
        } else if (dynObject.isPropForValue()) {
            return dynObject.getPropForValue();
        } else if (dynObject.isNull()) {
            return "null";
        } else if (dynObject.isSimple()) {
            if (dynObject.getValue() == null) {
                return "null";
            } else {
                return dynObject.getValue().toString();
            }
        } else {
            return dynObject.isComposite() ? ModuleLegacy.resources.get("dynexec.paramstm.ctrlclick2edMsg") : ModuleLegacy.resources.get("dynexec.paramstm.naMsg");
        }
    }

    /**
     * A property-bound parameter stores the text as its property reference, a parameter whose
     * value class is plain Object is refused with a message, a simple one takes the string as its
     * value, and any other kind is left unchanged.
     */
    private void setValueCol(DynObject d, String val) {
        try {
            if (d.isPropForValue()) {
                d.setPropForValue(val);
            } else if (d.getValueClass().equals(Object.class)) {
                LisaGuiPanel.errorMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.paramstm.cannotsetvalneedtypeMsg"));
            } else if (d.isSimple()) {
                d.setValue((Object)val);
            }
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.paramstm.badsetvalueMsg"), tw);
        }

    }

    /**
     * Each column branch changes the call's parameter, then the row is redrawn; any Throwable is
     * routed to handleSetNewObjException so classpath problems get their own message.
     */
    public void setValueAt(Object aValue, int row, int col) {
        try {
            DynObject d = this.call.getParameter(row);
            switch (col) {
                case ACTTYPE_COL:
                    this.figureOutTypeChange(row, (String)aValue);
                    break;
                case NULL_COL:
                    Boolean b = (Boolean)aValue;
                    // Toggling null first makes sure a DynObject exists, creating one of the
                    // declared type when the row is empty.
                    d = this.ensureWeHaveOne(row);
                    // An interface parameter cannot be un-nulled and a primitive cannot be nulled;
                    // otherwise ticking marks the object null and unticking builds a fresh object
                    // of the same class name in its place.
                    if (d.isInterface() && !b) {
                        LisaGuiPanel.infoMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.paramstm.interfacemustbenullMsg"));
                    } else if (this.call.getParameter(row).isPrimitive() && b) {
                        LisaGuiPanel.infoMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.paramstm.primNoNullMsg"));
                    } else if (b) {
                        d.setNull(true);
                    } else {
                        this.setNewObj(row, d.getClassName(), d);
                    }
                    break;
                case PROP_COL:
                    boolean propertyValue = ((Boolean)aValue).booleanValue();
                    // Unticking the property box drops the whole parameter to null, value
                    // included; ticking reuses the current object or builds one from the declared
                    // type before marking it property-bound.
                    if (!propertyValue) {
                        this.call.setParameter(row, (DynObject)null);
                    } else {
                        d = this.call.getParameter(row);
                        if (d == null) {
                            d = this.createDynObjectForProperty(row);
                        }

                        d.setIsPropForValue(true);
                    }
                    break;
                case VALUE_COL:
                    this.setValueCol(d, (String)aValue);
            }

            this.fireTableRowsUpdated(row, row);
        } catch (Throwable tw) {
            this.handleSetNewObjException(ModuleLegacy.resources.get("dynexec.paramstm.badsetvalat"), tw);
        }

    }

    /**
     * The parameter is read again after setNewObj because that call installs a new object; the
     * result can still be null when the factory returns nothing.
     */
    public DynObject ensureWeHaveOne(int row) throws DynExecEx, ClassNotFoundException, EvalError {
        DynObject d = this.call.getParameter(row);
        if (d == null) {
            this.setNewObj(row, this.call.getParameterType(row).getName(), (DynObject)null);
        }

        return this.call.getParameter(row);
    }

    /**
     * When the factory returns null the row is not replaced; a previous object is flagged null
     * instead, and an empty row simply stays empty.
     */
    private void setNewObj(int row, String typ, DynObject oldD) throws DynExecEx, ClassNotFoundException, NoClassDefFoundError, EvalError {
        DynObject d = DynObject.makeDynObjectOf(typ, this.tni.getTestCaseInfo().getTestExec(), this.tni, this.owner);
        if (d != null) {
            this.call.setParameter(row, d);
        } else if (oldD != null) {
            oldD.setNull(true);
        }

        this.fireTableRowsUpdated(row, row);
    }

    private DynObject createDynObjectForProperty(int row) throws ClassNotFoundException, DynExecEx {
        String newObjectTypeName = this.call.getParameterType(row).getName();
        // Primitive names are mapped to wrapper names first because Class.forName cannot load a
        // primitive such as "int"; the class is loaded and initialised through the Environment
        // class loader.
        Class newObjectTypeClass = Class.forName(primToProper(newObjectTypeName), true, Environment.getClassLoader());
        DynObject dynObject = DynObject.makeDynObjectFrom(newObjectTypeClass, (Object)null, false, this.tni, this.owner, false);
        this.call.setParameter(row, dynObject);
        return dynObject;
    }

    private void emptyObj(int row) throws DynExecEx {
        this.call.setParameter(row, (DynObject)null);
        this.fireTableRowsUpdated(row, row);
    }

    /**
     * A null or empty type clears the row. Otherwise the normalised name is compared with the
     * current class name and the object is rebuilt only when they differ, so re-entering the same
     * type keeps the entered values. After an error the whole table is refreshed to redraw the
     * type cell from the model.
     */
    public void figureOutTypeChange(int row, String newType) {
        try {
            DynObject d = this.call.getParameter(row);
            if (newType == null || newType.length() == 0) {
                this.emptyObj(row);
                return;
            }

            newType = this.massageNewType(newType);
            if (d == null) {
                this.setNewObj(row, newType, (DynObject)null);
            } else {
                String prevType = d.getClassName();

                if (!prevType.equals(newType)) {
                    this.setNewObj(row, newType, d);
                }
            }
        } catch (Exception ex) {
            this.handleSetNewObjException(ModuleLegacy.resources.get("dynexec.paramstm.badsetnewtypeMsg"), ex);
            this.refresh();
        }

    }

    /**
     * Example: "int" becomes "java.lang.Integer" and then passes through niceNameToRealName; a
     * string containing the character code 40 skips both steps.
     */
    private String massageNewType(String newType) {
        if (newType.indexOf(40) != -1) {
            return newType;
        } else {
            newType = primToProper(newType);
            newType = JavaDocUtils.niceNameToRealName(newType);
            return newType;
        }
    }

    /**
     * Example: "long" gives "java.lang.Long"; null and "void" both give "java.lang.Void"; any
     * other string is returned unchanged.
     */
    @NonNls
    private static String primToProper(String prim) {
        if (prim == null) {
            return Void.class.getName();
        } else if (prim.equals("boolean")) {
            return Boolean.class.getName();
        } else if (prim.equals("byte")) {
            return Byte.class.getName();
        } else if (prim.equals("char")) {
            return Character.class.getName();
        } else if (prim.equals("short")) {
            return Short.class.getName();
        } else if (prim.equals("int")) {
            return Integer.class.getName();
        } else if (prim.equals("long")) {
            return Long.class.getName();
        } else if (prim.equals("double")) {
            return Double.class.getName();
        } else if (prim.equals("float")) {
            return Float.class.getName();
        } else {
            return prim.equals("void") ? Void.class.getName() : prim;
        }
    }

    /**
     * Classpath problems get the class-not-found message followed by the class string parsed from
     * the throwable; every other failure shows the caller's default message.
     */
    private void handleSetNewObjException(String defError, Throwable tw) {
        if (Utilities.isClasspathIssue(tw)) {
            LisaGuiPanel.errorMsg(this.owner, title, ModuleLegacy.resources.get("dynexec.deed.classnotfoundMsg") + Utilities.parseForClassString(tw), tw);
        } else {
            LisaGuiPanel.errorMsg(this.owner, title, defError, tw);
        }

    }

    static {
        // Header texts and the dialog title are read from ModuleLegacy resources once, when the
        // class is loaded.
        cat = LogFactory.getLog("com.obvelor.lisa.dynexec.ParamsTableModel");
        title = ModuleLegacy.resources.get("dynexec.paramstm.title");
        NULL_VALUE = "null";
        COL_NAMES = new String[]{ModuleLegacy.resources.get("dynexec.paramstm.name"), ModuleLegacy.resources.get("dynexec.paramstm.basetype"), ModuleLegacy.resources.get("dynexec.paramstm.actualtype"), ModuleLegacy.resources.get("dynexec.paramstm.null"), ModuleLegacy.resources.get("dynexec.paramstm.useprop"), ModuleLegacy.resources.get("dynexec.paramstm.value")};
        COL_CLASSES = new Class[]{String.class, String.class, String.class, Boolean.class, Boolean.class, String.class};
    }
}
