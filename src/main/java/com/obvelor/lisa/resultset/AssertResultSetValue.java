package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Checks if a column of a result set contains the specified regular expression. This class
 * takes a {@link ResultSetCache} object, determines whether the specified column
 * contains a value that matches the regular expression. If it does,
 * the assertion is true; otherwise, false. 
 * <p>
 * The assertion parameters are the followings:
 * <ul>
 * <li>column : The column to search for the 
 * regular expression. In the case of multiple matches, the first match is 
 * recorded.</li>
 * <li>regEx: The regular expression to find in this metadataIn.</li>
 * </ul>
 * <p>The following are some examples how it can be configured:
 * <p>
 * Checks if the column called "ENAME" contains "(ILY)?$":
 * <code>
 * <pre>
   &lt;AssertResultSetValue 
	   ...>  
	   &lt;column>ename&lt;/column>  
       &lt;regEx>(ILY)?$&lt;/regEx>    
       ...    
   &lt;/AssertResultSetValue>
 * </pre> 
 * </code>
 */
@Assertion(nameKey = "rset.chkvalue.typeNameMsg", 
		descriptionKey= "rset.chkvalue.typeNameMsg", 
		moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
		category = { }, 
		controller = "com.obvelor.lisa.editor.DefaultAssertController", 
		editor = "com.obvelor.lisa.editor.DefaultAssertEditor" )
	public class AssertResultSetValue extends CheckResult
{
	/** column to search for the string */
	@NonNls public static final String COLUMN       = "column";
	/** Column description */
	public static final String COLUMN_DESC = ModuleLegacy.resources.get("rset.chkvalue.columndesc", new String[0]);

	/** Regular expression to be searched in the provided result set */
	@NonNls public static final String REGEX        = "regEx";
	/** regex description */
	public static final String REGEX_DESC = ModuleLegacy.resources.get("rset.chkvalue.regexdesc", new String[0]);
			
	/* Log that is used for log messages */
	private static final Logger log = Logger.getLogger(AssertResultSetValue.class);
	/** whether to debug */
	private static final boolean DEBUG = log.isDebugEnabled();

	/** column */
	private String column;
	/** reg ex */
	private String regEx;	

    /**
     * Empty constructor
     */
    public AssertResultSetValue() {
    	super();
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("rset.chkvalue.typeNameMsg", new String[0]);
    }

    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(COLUMN_DESC, COLUMN, this.column, String.class));
        pl.addParameter(new Parameter(REGEX_DESC, REGEX, this.regEx, String.class));
        return pl;
    }
    
    /**
     * Checks whether the configured column of the result set matches the regular expression
     */
    protected boolean evaluate(TestExec ts, Object oresult) {
      String actualVal= null, expectedVal= null;
      
      if (DEBUG) log.debug("evaluate(): enter");
      
      try {
        if (!(oresult instanceof ResultSetCache)) {
            if (DEBUG) log.debug("An object NOT of type ResultSetCache was passed to this assertion. Only ResultSetCache objects can be evaluated by this assertion. Returning 'false' as the verdict.");
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), AssertResultSetValue.class.getName() + " " + ModuleLegacy.resources.get("rset.chkvalue.notgivenresset", new String[0]));
            return false;
        }
        
        ResultSetCache rsc = (ResultSetCache) oresult;
        // The actual value is the whole cached result set as text, which the cache builds once and
        // reuses.
        actualVal = rsc.toString();
        String sCol = ts.parseInState(this.column);
        String sRegEx = ts.parseInState(this.regEx);
        
        expectedVal = ModuleCore.resources.get("autogen.resultset.AssertResultSetValue.str.4", new String[] {sRegEx, sCol});
        
        // A parsed value that still holds a property reference means the property was undefined;
        // the event is raised here and the throw is caught below, so no fail detail is set.
        if (TestExec.hasState(sCol)) {
    		String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[] {sCol});
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
            throw new IllegalStateException(err);
    	} else if ( TestExec.hasState(sRegEx) ) {
    		String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[] {sRegEx});
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
            throw new IllegalStateException(err);
    	}
        
        // The column may be given by name or by 1-based number; a negative row means no match or a
        // bad column.
        int row = rsc.getRowOfColValueContains(ts, sCol, sRegEx, true);
        boolean expressionFound = row >= 0;
        
        if (isAssertTrue() && expressionFound)
        	setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSetValue.str.2", new String[] {sRegEx, sCol, "\r\n" + rsc.toString()}));
        else if (!isAssertTrue() && !expressionFound)
        	setFailDetail(ModuleCore.resources.get("autogen.resultset.AssertResultSetValue.str.3", new String[] {sRegEx, sCol, "\r\n" + rsc.toString()}));
        
        return expressionFound;
      } catch (IllegalStateException ise) {
    	  log.warn(ise.toString());
    	  //no detail here, error message is raised by above call
    	  return false;
      } catch (Throwable tw) {
    	  log.warn(tw.toString());
          // Other failures, such as a runtime exception from the regex search, become a fail
          // detail and a false result instead of propagating.
          setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6", new String[] {tw.toString()}));
          return false;
      } finally {
    	  setValueDetail(actualVal, expectedVal);
      }
    }


    public void initialize(Element rNode) throws TestDefException
    {
        column = XMLUtils.findChildGetItsText(rNode, COLUMN);
        // Column and regex are both required; an empty element counts as missing and stops the
        // test definition from loading.
        if ( column == null || column.length() == 0 )
        {
			throw new TestDefException(getName(), ModuleLegacy.resources.get("rset.chkvalue.musthave.column", new String[0]), null);
        }
        
        regEx = XMLUtils.findChildGetItsText(rNode, REGEX);
        if ( regEx == null || regEx.length() == 0 ) {
            throw new TestDefException(getName(), ModuleLegacy.resources.get("rset.chkvalue.musthave.regex", new String[0]), null);
        }
    }
}
