package com.obvelor.util.swing.panels;

/**
 * Thrown by a processing dialog's task when the user cancelled it.
 */
public class ProcessingDialogCancelledException extends Exception {

    public ProcessingDialogCancelledException() {
        // A checked exception with a fixed message.
        super("Cancelled by the user");
    }
}
