/*
 * Data set whose records come from running a script. Each getNextRecord call copies the caller's
 * state into a new TestExec and runs the script: a compiled form is built once and reused when
 * possible; otherwise the script is parsed for state expressions and interpreted on every call.
 * The call returns the Map the script yields, with null meaning end of data. Language, script and
 * property-copy mode load either from XML or from an editor parameter list. Both load paths and
 * setScript drop the compiled form, so the next read compiles again.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reads data records from the result of a script
 */
@com.obvelor.lisa.annotations.DataSet(nameKey = "com.obvelor.lisa.test.ScriptedDataSet.name",
         descriptionKey = "com.obvelor.lisa.test.ScriptedDataSet.description",
         moduleKey = "com.obvelor.lisa.core.ModuleCore",
         category = "knowndatasets",
         controller = "com.obvelor.lisa.editor.DataSetController",
         editor = "com.obvelor.lisa.editor.ScriptedDataSetEditor")
public class ScriptedDataSet extends DataSetImpl implements Serializable {

    /**
     * tag for the script language
     */
    @NonNls
	public static final String LANGUAGE_TAG = "language";

    /**
     * tag for the script text
     */
    @NonNls
	public static final String SCRIPT_TAG = "script";

    /**
     * Holds the ScriptProperties code text, which both initialize methods turn back into a
     * constant with valueOf.
     */
    @NonNls
	public static final String COPYPROPS_TAG = "copyProps";

    private static final Logger logger = LoggerFactory.getLogger(ScriptedDataSet.class);
    private String language;
    private String script;
    private ScriptProperties copyProps;
    /**
     * Cached compiled form of script. It stays null until a read compiles it and is cleared
     * whenever the script is reloaded or replaced.
     */
    private CompiledScript compiledScript;

    /**
     * creates a scripted data set with the default language and an empty script.
     * @throws RemoteException if thrown by superclass
     */
    public ScriptedDataSet() throws RemoteException {
        language = ScriptExecHandler.getDefaultLanguage();
        script = "";
        copyProps = ScriptProperties.DEFAULT;
    }

    /**
     * get the parameters for editor
     * @return parameter list
     * @throws RemoteException if thrown by superclass
     */
    @Override
    public synchronized ParameterList getParameters() throws RemoteException {
        ParameterList p = super.getParameters();
        p.addParameter(new Parameter("Language", LANGUAGE_TAG, language, String.class));
        p.addParameter(new Parameter("Script", SCRIPT_TAG, script, String.class));
        // The code text, not the display text, is stored so that initialize(ParameterList) can
        // parse it with valueOf.
        p.addParameter(new Parameter("Copy Properties", COPYPROPS_TAG, copyProps.getCodeText(), String.class));

        return p;
    }

    /**
    *
    * @param e
    * @param tcProps
    *          ignored
    * @throws RemoteException
    * @throws TestDefException
    */
   @Override
   public void initialize(Element e, Map<String,?> tcProps) throws RemoteException, TestDefException {
       script = XMLUtils.getChildText(XMLUtils.findChildElement(e, SCRIPT_TAG));
       language = XMLUtils.getChildText(XMLUtils.findChildElement(e, LANGUAGE_TAG));
       // A missing copyProps element or unknown text falls back to the default, so older definitions
       // without it still load.
       String copyPropsText = XMLUtils.getChildText(XMLUtils.findChildElement(e, COPYPROPS_TAG));
       try {
           // valueOf is case-sensitive, so text such as "testexecprops" also falls back to the
           // default.
           copyProps = copyPropsText == null ? ScriptProperties.DEFAULT : ScriptProperties.valueOf(copyPropsText);
       } catch (IllegalArgumentException ex) {
           copyProps = ScriptProperties.DEFAULT;
       }
       compiledScript = null;
       logger.debug("initialized scripted data set language {} with script {}", language, script);
   }

    @Override
    public void initialize(ParameterList params, TestExec ts) throws RemoteException, TestDefException {
        script = params.getParameterValue(SCRIPT_TAG);
        language = params.getParameterValue(LANGUAGE_TAG);
        // Unlike the XML path, nothing is defaulted here. A missing value makes valueOf throw
        // NullPointerException, and unknown text makes it throw IllegalArgumentException.
        copyProps = ScriptProperties.valueOf(params.getParameterValue(COPYPROPS_TAG));
        compiledScript = null;
        logger.debug("initialized scripted data set language {} with script {}", language, script);
    }

    @Override
    public Map<String,?> getRecord(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
        // Delegates to the synchronized getNextRecord, so record reads are serialized and null
        // still signals the end of data.
        return getNextRecord(testState);
    }

    @Override
    public void validateData(Map<Serializable,Serializable> map) throws RemoteException, TestRunException {
        // do nothing
    }

    /**
     * get next items from dataset
     * @return a map of all key-value In record
     * @param ps Current testexec state
     * @throws RemoteException   if a socket or RMI problem happens
     * @throws TestRunException  if the data set cannot be read
     */
    @Override
    protected synchronized Map<String,?> getNextRecord(Map<Serializable,Serializable> ps)
            throws RemoteException, TestRunException {
        // Each call starts from a new TestExec filled from ps, so the script sees the caller's
        // state values.
        TestExec ts = TestExec.makeSimpleTestExec();
        ts.setStateValues(ps, false, false);

        try {
            // Compiles only when nothing is cached, the language can be compiled and the script
            // has no state expressions. Expressions are substituted per call by parseInState, so a
            // compiled form would lock in a single substitution.
            if(compiledScript == null &&
               ScriptExecHandler.isCompilable(getLanguage()) &&
               !TestExec.hasState(getScript())) {
                // script should be compiled...
                logger.info("Compiling script for re-use on dataset {}", getName());
                // If this leaves compiledScript null, the else branch interprets the script
                // instead and compilation is tried again on the next call.
                compiledScript = ScriptExecHandler.compileScript(getLanguage(), ts, getScript(), getCopyprops());
            }

            Object dataSetResult;

            if ( compiledScript != null ) {
                logger.debug("Executing compiled script");
                dataSetResult = ScriptExecHandler.executeCompiledScript(ts, compiledScript, getCopyprops());
            } else {
                logger.debug("The language is not compilable or the script has {{expressions}} so we can't compile it. Interpreting instead (slower)");
                // State expressions are replaced with the current values of ts before each run.
                String parsedScript = ts.parseInState(getScript());
                dataSetResult = ScriptExecHandler.executeScript(getLanguage(), ts, parsedScript, getCopyprops());
            }

            // A null result ends the data set. For example, a script that returns a Map on its
            // first three calls and then null yields three records.
            if ( dataSetResult == null ) {
                logger.info("dataset script returned null (end of data set)");
                return null;
            } else if (!(dataSetResult instanceof Map)) {
	            // A non-null result that is not a Map is an error, not an end of data.
	            throw new TestRunException("Script did not return a Map???", new UnsupportedOperationException());
            } else {
            	logger.debug("ScriptedDataSet returned map {}", dataSetResult);
            	return (Map) dataSetResult;
            }
        } catch(ScriptException e) {
            // Only ScriptException is logged here with the script text and wrapped; other
            // exceptions propagate unchanged.
            logger.error("Error evaluating script " + getScript(), e);
            throw new TestRunException("Error evaluating script for data set " + getName(), e);
        }
    }

    @Override
    public String getTypeName() throws Exception {
        return "ScriptedDataSet";
    }

    public String getLanguage(){
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getScript(){
        return script;
    }

    /**
     * Unlike the other setters, this clears the compiled form, so the next read compiles or
     * interprets the new text.
     */
    public void setScript(String script) {
        this.script = script;
        //invalidate compiled script
        compiledScript = null;
    }

    public ScriptProperties getCopyprops() {
        return copyProps;
    }

    public void setCopyprops(ScriptProperties copyProps) {
        this.copyProps = copyProps;
    }
}
