/*
 * Undoable edit that flips a regression runner's active flag and copies the new value into the
 * matching ExecutionResult.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.testing.RegressionRunner;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class IgnoreTestCommand extends AbstractUndoableEdit {

    private static final long serialVersionUID = 1L;
    private RegressionRunner selectedTest;
    private ExecutionResult execResult;

    public IgnoreTestCommand(RegressionRunner selectedTest, ExecutionResult execResult) {
        this.selectedTest = selectedTest;
        this.execResult = execResult;
    }

    public void execute() {
        // The new value comes from the runner alone, so after every call both objects agree: a
        // runner at true leaves both at false.
        boolean isActive = !selectedTest.isActive();
        selectedTest.setActive(isActive);
        execResult.setActive(isActive);
    }

    @Override
    public void undo() throws CannotUndoException {
        // Undo and redo both toggle, because toggling twice restores the earlier state.
        execute();
    }

    @Override
    public void redo() throws CannotRedoException {
        execute();
    }

    @Override
    public boolean canRedo() {
        // Always true, so undo and redo can repeat without the base class's state checks.
        return true;
    }

    @Override
    public boolean canUndo() {
        return true;
    }
}
