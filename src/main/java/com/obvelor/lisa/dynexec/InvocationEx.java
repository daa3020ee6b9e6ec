package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents an exception from a method or ctor call that was an InvocationTargetException
 * type.
 */
public class InvocationEx extends DynExecEx {

    /**
     * must keep the same
     */
    private static final long serialVersionUID = -981333904024901801L;

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.InvocationEx");
    
    private Call call;
    private Ctor ctor;
    private int version = 1;

    /**
     * This creates an InvocationEx from a ctor.
     *  
     * @param ts the TestExec
     * @param ctor the ctor that throws the thing. 
     * @param itx the exception we catch
     */
    public InvocationEx(TestExec ts, Ctor ctor, InvocationTargetException itx) {
        // Dereferences ctor before the field is set, so a null ctor throws here.
        this(ts, ctor.toString(), itx);
        this.ctor = ctor;
    }

    public InvocationEx(TestExec ts, StaticCtor staticCtor, InvocationTargetException e) {
        // Unlike the other constructors, no StaticCtor is kept, only its text.
        this(ts, (staticCtor != null ? staticCtor.toString() : null), e);
    }

    /**
     * Create an InvocationEx from a normal method call
     * 
     * @param ts the TestExec
     * @param call the method call
     * @param itx the exception we caught
     */
    public InvocationEx(TestExec ts, Call call, InvocationTargetException itx) {
        this(ts, call.toString(), itx);
        this.call = call;
    }

    /**
     * Create an InvocationEx from a message and a Throwable
     * 
     * @param message the message
     * @param wrappedException the wrapped exception
     */
    public InvocationEx(String message, Throwable wrappedException) {
        super(message, wrappedException);
    }

    /**
     * Create an InvocationEx from a message
     * 
     * @param message the message
     */
    public InvocationEx(String message) {
        this(message, null);
    }
    
    /**
     * Create an InvocationEx.
     * 
     * @param ts the TestExec
     * @param toString describe where the exception came from
     * @param itx the InvocationTargetException
     */
    private InvocationEx(TestExec ts, String toString, InvocationTargetException itx) {
        // The node name falls back to a resource text when there is no TestExec or no current
        // node; the cause recorded is the target exception, not the wrapper.
        super(ModuleLegacy.resources.get("dynexec.invex.created") + " " + toString, 
            (ts == null || ts.getCurrentNode() == null) ? ModuleCore.resources.get("autogen.util.license.License.str.31") : ts.getCurrentNode().getName(), 
            itx.getTargetException());
        // for logs, print out the name of the exception, it's msg, and the stack trace
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print(ModuleLegacy.resources.get("dynexec.invex.exname") + " ");
        pw.println(itx.getMessage());
        itx.printStackTrace(pw);
        pw.flush();
        // The full trace is formatted even when debug logging is off.
        cat.debug(sw.getBuffer().toString()); 
    }

    public Throwable getInvocationExName() {
        // The private constructor stores the target exception itself; other constructors may
        // store an InvocationTargetException, whose target is returned.
        Throwable caught = getCaught();
        if (caught instanceof InvocationTargetException) {
            return ((InvocationTargetException) caught).getTargetException();
        }
        return caught;
    }
}
