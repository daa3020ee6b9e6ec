package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents basic error in a test run
 */
public class LisaException extends Exception
{
    private static final long serialVersionUID = -2420322381262285362L;

	/**
	 * Logged under the class's own name; its debug level also decides whether toString includes
	 * the stack trace.
	 */
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.LisaException");
	
	private String node;
    private String detail;
    private Throwable caught;

    /**
     * Kept as instance state only; nothing shown reads or changes it.
     */
    private int version = 1;

    
    /**
     * Constructor without NodeName This constructor is not advised for user because you should always have
     * basic informations about what caused the exception. 
     * 
     * @param detail explanation of the cause
     * @param caught the source exception or null if none
     */
    public LisaException(String detail, Throwable caught)
    {
        this.detail = detail;
        this.caught = caught;
        // Every construction logs a warning, so building an exception that is never thrown still
        // writes to the log.
        cat.warn("LisaException detail " + detail + " exception is " + ((caught == null)? ModuleCore.resources.get("autogen.util.license.License.str.31") : caught.toString()));
    }

    /**
     * Constructor, where caught can be null
     * @param node name of offending node or null 
     * @param detail explanation of the cause
     * @param caught the source exception or null if none
     */
    public LisaException(String node, String detail, Throwable caught)
    {
        this.node = node;
        this.detail = detail;
        this.caught = caught;
        // The node name is concatenated as is, so a null node prints as "null" in this warning.
        cat.warn("LisaException in " + node + " step, detail " + detail + " exception is " + ((caught == null)? ModuleCore.resources.get("autogen.util.license.License.str.31") : caught.toString()));
    }
 
    
    
    /**
     * returns node that caused the exception
     * @return node name or null if none
     */
    public String getNode()
    {
        return node;
    }
 
    /**
     * returns detailed description
     * @return the detail text
     */
    public String getMessage()
    {
        return detail;
    }    
    
    /**
     * returns wrapped exception that was thrown
     * @return exception or null if one was not provided
     */
    public Throwable getCaught()
    {
        return caught;
    }
        
    /**
     * The stack trace of the wrapped exception is appended only when debug logging is enabled for
     * this class.
     */
    public String toString()
    {
        return exceptionToString(ModuleCore.resources.get("autogen.test.LisaException.str.0"), node, detail, caught);
    }
      
    public static String exceptionToString(String header, String node, String detail, Throwable caught)
    {
        return exceptionToString(header, node, detail, caught, cat.isDebugEnabled());
    }
    
    /**
     * Pretty-printer 
     * 
     * @param header for example "A runtime exception occured"
     * @param node name of the offending node or null
     * @param detail detailed description or null
     * @param caught excpetion or null
     * @return the exception caught as a string presentable to the user
     */
    public static String exceptionToString(String header, String node, String detail, Throwable caught, boolean includeStackTrace)
    {
        // Each section is written only for a non-null argument, so with all three null the result
        // is just the header between two thick rules.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.println();
        pw.println();
        pw.println("============================================================================");
        pw.print  ("| ");
        pw.println(header);
        pw.println("============================================================================");
        if(node != null)
        {
            pw.print(ModuleCore.resources.get("autogen.test.LisaException.str.3"));
            pw.println(node);
            pw.println("----------------------------------------------------------------------------");
        }
        if(detail != null)
        {
            pw.print(ModuleCore.resources.get("autogen.test.LisaException.str.4"));
            pw.println(detail);
            pw.println("----------------------------------------------------------------------------");
        }
        if(caught != null)
        {
            pw.print(ModuleCore.resources.get("autogen.test.LisaException.str.5"));
            pw.println(caught.getMessage());
            pw.print(ModuleCore.resources.get("autogen.test.LisaException.str.6"));
            pw.println(caught.toString());
            pw.println("----------------------------------------------------------------------------");
            if(includeStackTrace)
            {
                pw.println(ModuleCore.resources.get("autogen.test.LisaException.str.7"));
                // Printed last because printStackTrace also includes the cause chain of the wrapped
                // exception.
                caught.printStackTrace(pw);
            }
        }
        pw.println("============================================================================");
        pw.println();
        pw.flush();
        return sw.getBuffer().toString();
    }


	/**
	 * Check the indicated stack trace exception for OutOfMemory exception
	 * 
	 * @param e
	 * 
	 * @return true if at least one OutOfMemory exception is involved
	 */
	public static boolean isOutOfMemoryCause(Throwable e) {
        // Null has no stack trace and is treated as no out-of-memory involvement.
        if (e == null) {
        	return (false); 
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The printed trace includes every "Caused by" section, so an OutOfMemoryError anywhere in
        // the cause chain is found, not only at the top.
        e.printStackTrace(pw);
        pw.flush();
        String st = sw.getBuffer().toString();
        // This is a text match, so a message that merely contains the class name also counts as a
        // match.
        return st.indexOf(OutOfMemoryError.class.getName()) > -1;
	}
    
    //---------------------------------------------------------------------------------------------
    // static strings
    //---------------------------------------------------------------------------------------------
    private static final @NonNls String thickLine = "============================================================================";
    /**
     * These constants repeat the rule strings written inline by exceptionToString.
     */
    private static final @NonNls String thinLine =  "----------------------------------------------------------------------------";

}
