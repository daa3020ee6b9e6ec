/*
 * Creates a fresh identifier for each record instead of reading stored data, returning a
 * single-entry map keyed by the data set's name. The return type set through either initialize
 * overload picks the form of the identifier. Alphanumeric gives the prefix plus the GUID text,
 * Hyphenated gives a random UUID string with no prefix, and any other type gives the prefix plus
 * the absolute hash of the GUID text. The prefix may contain state variables, which getPrefix
 * resolves against the test-case properties whenever those are available. There is no stored data,
 * so validateData does nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Implementation of a prefixed guid
 */
@com.obvelor.lisa.annotations.DataSet( nameKey          = "com.obvelor.lisa.test.DataSetIDGenerator.name",
        descriptionKey   = "com.obvelor.lisa.test.DataSetIDGenerator.description",
        moduleKey        = "com.obvelor.lisa.core.ModuleCore",
        category         = "knowndatasets",
        controller       = "com.obvelor.lisa.editor.IDGenDataSetController",
        editor          = "com.obvelor.lisa.editor.DefaultDataSetEditor"
    )
public class DataSetIDGenerator extends DataSetImpl
{
    /**
     * Used to warn when a type name cannot be matched to a DataType.
     */
    private static final Logger logger = Logger.getLogger(DataSetIDGenerator.class);

    @NonNls public static final String TYPE = "type";
    @NonNls public static final String PREFIX = "prefix";

    /**
     * Kept unresolved; variable references are resolved on each getPrefix call.
     */
    private String prefix;
    /**
     * Null until one of the setReturnType overloads runs; getNextRecord needs it set.
     */
    private DataType returnType;

    //#region instantiation
    public DataSetIDGenerator() throws RemoteException {}
    //#endregion

    //#region ConfigurableTestElement methods

    public String getTypeName() {return  ModuleLegacy.resources.get("test.dsguid.typeNameMsg");}

    /**
     * An unset return type is shown as Alphanumeric, the same fallback that setReturnType uses.
     */
    public synchronized ParameterList getParameters() throws RemoteException {
        ParameterList p = super.getParameters();

        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dsguid.typedesc"), TYPE, returnType == null ? DataType.Alphanumeric.name() : returnType.name(), DataType.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dsguid.prefixdesc"), PREFIX, prefix == null ? "" : prefix, String.class));
        return p;
    }
    //#endregion

    //#region accessors/mutators
    public String getPrefix() {return prefix != null && getTestCaseProps() != null ? TestExec.parseInState(prefix, getTestCaseProps()) : prefix;}
    public void setPrefix(String prefix) {this.prefix = prefix;}

    // String form of the return type, for callers expecting String values
    public synchronized String getReturnType() {return returnType.toString();}
    /**
     * Names are matched case-sensitively by Enum.valueOf. For example, "Numeric" maps to Number,
     * while "hyphenated" or an unknown name logs a warning and falls back to Alphanumeric.
     */
    public synchronized void setReturnType(String newReturnType){
        try {
            // 'Numeric' is accepted as a name for Number
            if ("Numeric".equals(newReturnType)) newReturnType = DataType.Number.name();
            // Throwing here sends null through the same catch, so a missing type also becomes
            // Alphanumeric.
            if (newReturnType == null) throw new IllegalArgumentException("null DataType");
            setReturnType(DataType.valueOf(newReturnType));  // `Alphanumeric`, `Hyphenated`, `Numeric`/`Number`
        }
        catch (IllegalArgumentException iae) {
            logger.warn("unknown DataType (\"" + newReturnType + "\")");  // default to return of just the guid (old way)
            setReturnType(DataType.Alphanumeric);
        }
    }

    public synchronized void setReturnType(DataType type) {this.returnType = type;}
    //#endregion

    //#region public/protected methods


    public synchronized Map<String,?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
        if (isRandom()) {
            return getRandomRecord(testState);
        }
        else {
            return getNextRecord(testState);
        }
    }

    protected Map<String,?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException {
        HashMap<String,String> map = new HashMap<String,String>();
        // Only the Hyphenated type uses java.util.UUID; the other types use the GUID class's
        // string form.
        String guid = returnType.equals(DataType.Hyphenated) ? UUID.randomUUID().toString() : (new GUID()).toString();

        // If `Alphanumeric`: prefix + guid
        // If `Hyphenated`: guid (don't add prefix)
        // Otherwise: prefix + absolute hash of the guid

        int hashCode = guid.hashCode();
        // Negates negative hashes, so -42 becomes 42 and 0 stays 0.
        int positiveInt = hashCode > 0 ? hashCode : -1 * hashCode;

        if (returnType.equals(DataType.Alphanumeric)) {
            // getPrefix() may return null, so use an empty string then
            map.put(getName(), StrUtil.safeString(getPrefix()) + guid);
        }
        else if (returnType.equals(DataType.Hyphenated)){
            map.put(getName(), guid);
        }
        else{  // we have a `Numeric` value
            // Each call to getPrefix resolves variables again; for example, prefix "ID-" with hash
            // 12345 gives "ID-12345".
            if (!StrUtil.isEmpty(getPrefix())) map.put(getName(), getPrefix() + positiveInt);
            else map.put(getName(), "" + positiveInt);
        }

        return map;
    }

    public synchronized void initialize(Element dataset, Map tcProps) throws TestDefException {
        // The type is set before the prefix; neither depends on the other.
        setReturnType(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, TYPE)));
        setPrefix(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, PREFIX)));

        if (getReturnType() == null) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.dsguid.needstuff"), null);
        }
    }

    public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException {
        // Both values are resolved against the supplied TestExec before they are stored, so the
        // raw prefix saved here may already be free of variables.
        setReturnType(ts.parseInState(pl.getParameterValue(TYPE)));
        setPrefix(ts.parseInState(pl.getParameterValue(PREFIX)));

        if (getReturnType() == null) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.dsguid.needstuff"), null);
        }
    }

    /**
     * Nothing is checked here, since identifiers are generated on demand rather than read from a
     * source.
     */
    public void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {}
    //#endregion
}
