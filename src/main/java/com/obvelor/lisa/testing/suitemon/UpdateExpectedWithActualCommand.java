/*
 * Undoable edit that replaces an execution result's expected value with its actual value and
 * rebuilds its params from that value. execute() saves the original expected value and params
 * before changing them, and undo() and redo() switch between the saved and new pairs, so execute()
 * has to run before either.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.test.AssertDiffEngine;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class UpdateExpectedWithActualCommand extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1l;

    private ExecutionResult execResult;

    // Used to store original 
    private String originalExpectedResult;

    private String newExpectedResult;
    
    // Used to store original 
    private String originalParams;

    private String newParams;
    
    public UpdateExpectedWithActualCommand(ExecutionResult execResult) {
    	this.execResult = execResult;
    }

    public void execute() {

    	originalExpectedResult = execResult.getExpected();
    	newExpectedResult = execResult.getActual();
    	
    	originalParams = execResult.getParams();
    	// The new params come from AssertDiffEngine.getParamsStr on a one-element array that holds
    	// the actual value.
    	newParams = AssertDiffEngine.getParamsStr(new String[]{newExpectedResult});
    	
    	execResult.setExpected(newExpectedResult);
    	execResult.setParams(newParams);
    }

    public void undo() throws CannotUndoException {

    	execResult.setExpected(originalExpectedResult);
    	execResult.setParams(originalParams);
    }

    public void redo() throws CannotRedoException {

    	execResult.setExpected(newExpectedResult);
    	execResult.setParams(newParams);
    }

    public boolean canRedo() {
        return true;
    }

    public boolean canUndo() {
        return true;
    }
}
