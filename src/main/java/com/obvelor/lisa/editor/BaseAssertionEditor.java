/*
 * Abstract base for assertion editors that keeps one AssertBaseInfoEditor per editor, created on
 * the first request. Name and step-reference changes are forwarded to it once it exists. Property
 * changes it fires are re-fired from this editor, so listeners on the editor see them.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.test.StepConnection;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class BaseAssertionEditor extends CustomEditor 
    implements ObjectNameChangeListener, StepReferenceChangeListener, PropertyChangeListener {

    private AssertBaseInfoEditor baseInfo;
	
    protected AssertBaseInfoEditor getBaseInfoEditor(AssertControllerBase assertionController) {
        return getBaseInfoEditor(assertionController, null);
    }
    
    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore their controller and listener, so the property change listener is registered only
     * once.
     */
    protected AssertBaseInfoEditor getBaseInfoEditor(
            AssertControllerBase assertionController,
            ActionListener testExecListener) {
        if (baseInfo == null) {
            baseInfo = 
                new AssertBaseInfoEditor(assertionController, testExecListener);
            baseInfo.addPropertyChangeListener(this);
        }
        return baseInfo;
    }
    


    // implementations for ObjectNameChangeListener
    public void objectNameChanged(String oldName, Controller controller) {
        // Notifications that arrive before the base info editor exists are dropped.
        if (baseInfo != null) baseInfo.objectNameChanged(oldName, controller);
    }

    // implementations for StepReferenceChangeListener
    public void stepReferenceChanged(StepConnection connection, String newTargetStep) {
        if (baseInfo != null) baseInfo.stepReferenceChanged(connection, newTargetStep);
    }

    // implementations for PropertyChangeListener
    public void propertyChange(PropertyChangeEvent event) {
        // Relays only events whose source is this editor's own base info panel.
        if (baseInfo != null && baseInfo.equals(event.getSource())) {
            firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
        }
    }
}
