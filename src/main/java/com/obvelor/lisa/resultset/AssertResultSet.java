package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jdbc.JDBCResultSetCache;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Class AssertResultSet asserts if a {@link ResultSetCache} matches
 * the criterion of this assertion. Similar to the
 * {@link AssertResultSetValue} class, this assertion takes only one
 * parameter which should contain the {@link ResultSetCache}.
 * <p>
 * Following XML is an example of how this assertion can be written:
 * <code>
 * <pre>
     &lt;AssertResultSet
      ...>
         &lt;hasWarnings>true&lt;/hasWarnings>
         &lt;rowsAtLeast>0&lt;/rowsAtLeast>
         &lt;rowsNoMore>0&lt;/rowsNoMore>
     &lt;/AssertResultSet>
 * </pre>
 * </code>
 * 
 *
 */
@Assertion(nameKey = "rset.chkresset.typeNameMsg", 
		descriptionKey= "rset.chkresset.typeNameMsg", 
		moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
		category = { }, 
		controller = "com.obvelor.lisa.editor.DefaultAssertController", 
		editor = "com.obvelor.lisa.editor.DefaultAssertEditor" )
	public class AssertResultSet extends CheckResult {
	
	private static final String WARNING_FOUND = ModuleLegacy.resources.get("rset.chkresset.warningfound", new String[0]);
	private static final String ROW_COUNT_WITHIN_RANGE = ModuleLegacy.resources.get("rset.chkresset.rowcountwirange", new String[0]);
	private static final String TYPE_NAME = ModuleLegacy.resources.get("rset.chkresset.typeNameMsg", new String[0]);
	
	/** logger */
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.result.AssertResultSet");
	/**
	 * You can verify if your result set has warnings
	 */
	@NonNls public static final String HASWARNINGS = "hasWarnings";
	/** Assert the minimal number of rows returned is at least the specified number
	 */
	@NonNls public static final String ROWCOUNTATLEAST = "rowsAtLeast";
	/** Assert the maximal number of rows returned is at most (or no more) the specified number
	 */
	@NonNls public static final String ROWCOUNTNOMORE = "rowsNoMore";
	
	/**
	 * Whether to check the result set for warnings.
	 */
	private boolean hasWarnings;
	/**
	 * minimal row count
	 */
	private String rowsAtLeast = "";
	/**
	 * maximal row count
	 */
	private String rowsNoMore = "";
	

    /**
     * In case this assertion does not recognize the metadata object
     * type in the stream, whether to give an error instead of a warning.
     */
    private boolean errorWhenNotAppropriate = true;

    public AssertResultSet() {    	
    	super();
    }
    
    /**
     * Constructor with the row limits given as strings
     */
    public AssertResultSet(boolean hasWarnings, String rowsAtLeast, String rowsNoMore, String then) {
    	this.hasWarnings = hasWarnings;
    	// String.valueOf turns a null argument into the text "null", not null.
    	this.rowsAtLeast = String.valueOf(rowsAtLeast);
    	this.rowsNoMore = String.valueOf(rowsNoMore);
    	setThen(then);    	
    }

    /**
     * Constructor with the row limits given as numbers
     */
    public AssertResultSet(boolean hasWarnings, int rowsAtLeast, int rowsNoMore, String then) {
    	this.hasWarnings = hasWarnings;
    	this.rowsAtLeast = String.valueOf(rowsAtLeast);
    	this.rowsNoMore = String.valueOf(rowsNoMore);
    	setThen(then);    	
    }

    /**
     * Whether we should have errors when the metadata cannot be
     * found in the metadata stream.
     * 
     * @return <code>true</code> if the assertion should have errors when
     * the metadata passed is not a certain type; <code>false</code> otherwise.
     */
    public boolean isErrorWhenNotAppropriate() {
    	return errorWhenNotAppropriate;
    }
    
    /**
     * Set whether we should have errors when the metadata cannot be
     * found in the metadata stream.
     * 
     * @param error if the assertion should have errors when
     * the metadata passed is not a certain type; <code>false</code> otherwise.
     */
    public void setErrorWhenNotAppropriate(boolean error) {
    	this.errorWhenNotAppropriate = error;
    }
    
    /** 
     * Get the name of the given assertion
     * 
     * @return the assertion type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }
    
    /** 
     * Get all parameters to be shown in the UI. When this assertion
     * is brought up in the UI, these parameters show up for user's
     * configuration.
     * 
     * @return a list of parameters to be shown in a GUI environment
     */
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.haswarnsparam", new String[0]), HASWARNINGS, String.valueOf(this.hasWarnings), Boolean.class));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.rowcountparam", new String[0]), ROWCOUNTATLEAST, String.valueOf(this.rowsAtLeast), String.class));
        pl.addParameter(new Parameter(ModuleLegacy.resources.get("rset.chkresset.rowcountnomorethanparam", new String[0]), ROWCOUNTNOMORE, String.valueOf(this.rowsNoMore), String.class));
        return pl;
    }

    /**
     * Do the evaluation of this assertion against a result
     */
    protected boolean evaluate(TestExec ts, Object oresult) {
      String actualVal = null, expectedVal = null;
      try {
        if (!(oresult instanceof ResultSetCache)) {
        	// With errorWhenNotAppropriate event 23 is raised instead of 22; either way the
        	// assertion returns false.
        	int eid = TestEvent.EVENT_NODEMSG;
        	if (this.errorWhenNotAppropriate)
        		eid = TestEvent.EVENT_TESTDEFERROR;
            ts.raiseEvent(eid, getName(), ModuleLegacy.resources.get("rset.chkresset.notajdbcresset", new String[]{AssertResultSet.class.getName()}));
            return false;  //whether warn or error, we return false
        }
        ResultSetCache rsc = (ResultSetCache) oresult;
        String obtained = null;
        
        //First, let's inspect the warnings
        if (rsc instanceof JDBCResultSetCache) {
            JDBCResultSetCache jdbc = (JDBCResultSetCache) rsc;
            // A warning is only reported when hasWarnings is set; once it is, obtained is
            // non-null, the row count check is skipped and the assertion returns true.
            if ( this.hasWarnings && jdbc.getWarnings() != null )
            {
            	obtained = WARNING_FOUND
                + " " + jdbc.getWarnings().toString();
            }
        }
            
        //Now, let's inspect the row count
        if ( obtained == null ) {
        	String sRowsNoMore = ts.parseInState(this.rowsNoMore);
        	String sRowsAtLeast = ts.parseInState(this.rowsAtLeast);
        	
        	// A parsed value that still holds a property reference means the property was
        	// undefined; the event is raised here and the throw is caught below without setting a
        	// fail detail.
        	if (TestExec.hasState(sRowsNoMore)) {
        		String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[] {sRowsNoMore});
                ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
        	} else if ( TestExec.hasState(sRowsAtLeast) ) {
        		String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[] {sRowsAtLeast});
                ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
        	}

        	// Empty or unparseable limits default to no upper bound and a lower bound of -1, so an
        	// unset range accepts any row count, e.g. 0 rows passes [-1, MAX_VALUE].
        	int iRowsNoMore = TestExec.convertStateInt(ts.parseInState(this.rowsNoMore), Integer.MAX_VALUE);
        	int iRowsAtLeast = TestExec.convertStateInt(ts.parseInState(this.rowsAtLeast), -1);
        	
        	// The expected text is built before -1 is mapped, so a rowsNoMore of -1 shows as -1
        	// here although it is treated as unbounded.
        	expectedVal = ModuleCore.resources.get("autogen.resultset.AssertResultSet.range", new Object[] {Integer.valueOf(iRowsAtLeast), Integer.valueOf(iRowsNoMore)});  
        	
        	
        	// A rowsNoMore of -1 means no upper limit.
        	if (iRowsNoMore == -1)
        		iRowsNoMore = Integer.MAX_VALUE;
            int rc = rsc.getRowCount();
            actualVal = String.valueOf(rc);
            
            boolean rowCountInRange = false;
            
            // Both bounds are inclusive: with rowsAtLeast 2 and rowsNoMore 5, counts 2 through 5
            // are in range.
            if ( (iRowsAtLeast <= rc) && (rc <= iRowsNoMore) ) {
                obtained = ROW_COUNT_WITHIN_RANGE;
                rowCountInRange = true;
            }       
            
            // The fail detail is written only where the outcome would fail given the assert-true
            // or assert-false setting, per the base class convention.
            if (isAssertTrue() && rowCountInRange)
            	setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSet.in.range", new Object[] {Integer.valueOf(rc),Integer.valueOf(iRowsAtLeast), Integer.valueOf(iRowsNoMore)}));
            else if (!isAssertTrue() && !rowCountInRange)
            	setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSet.not.in.range", new Object[] {Integer.valueOf(rc),Integer.valueOf(iRowsAtLeast), Integer.valueOf(iRowsNoMore)}));

        }
        
        //Warnings were found or the row count is within range
        if ( obtained != null ) {
            return true;
        }
      } catch (IllegalStateException ise) {
    	  cat.warn(ise.toString());
    	  //we aren't setting the fail detail here as the event was raised
    	  return false;
      } catch (Throwable tw) {
    	  // Any other failure raises event 23 and returns false; the finally block still records
    	  // whatever actual and expected values were set before the failure.
    	  cat.warn(tw.toString());
          ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), 
        		  AssertResultSet.class.getName() + " " + ModuleLegacy.resources.get("rset.chkresset.exception", new String[0]), false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
          return false;
      } finally {
    	  setValueDetail(actualVal, expectedVal);
      }
        
        return false;
    }

    /**
     * Set the parameters from the given xml
     */
    public void initialize(Element rNode) 
        throws TestDefException 
    {
        String s = XMLUtils.findChildGetItsText(rNode, HASWARNINGS);
        // A missing or unparseable hasWarnings element defaults to false.
        this.hasWarnings = TestExec.convertStateBoolean(s, false);

        // The limits are kept as raw text so that properties are resolved against the state at
        // each evaluation.
        this.rowsAtLeast = XMLUtils.findChildGetItsText(rNode, ROWCOUNTATLEAST);
        this.rowsNoMore = XMLUtils.findChildGetItsText(rNode, ROWCOUNTNOMORE);
    }
}
