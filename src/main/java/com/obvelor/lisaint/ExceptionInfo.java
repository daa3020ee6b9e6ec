/*
 * Captures a Throwable as three strings (class name, message and printed stack trace), so it can
 * be serialized without keeping the exception object itself.
 */
package com.obvelor.lisaint;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * An exception thrown inside a component, kept as text so it travels in the Integrator XML.
 */
public class ExceptionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String msg;
    private String stack;

    public ExceptionInfo() {
    }

    public ExceptionInfo(Throwable t) {
        className = t.getClass().getName();
        msg = t.getMessage();
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushing the PrintWriter pushes everything printStackTrace wrote into the StringWriter
        // before it is read.
        pw.flush();
        stack = sw.toString();
    }

    public String getClassName() {
        return className;
    }

    public String getMsg() {
        return msg;
    }

    public String getStack() {
        return stack;
    }

    public String toString() {
        // A null message gives just the class name, so the text never ends in ": null".
        return (msg == null) ? className : className + ": " + msg;
    }
}
