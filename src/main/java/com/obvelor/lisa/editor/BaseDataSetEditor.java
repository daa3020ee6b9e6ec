/*
 * Abstract base for data set editors, built like the assertion base. It creates one
 * DataSetBaseInfoEditor lazily, forwards name and step-reference changes to it, and re-fires its
 * property changes as this editor's own.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.editor.model.ObjectNameChangeListener;
import com.obvelor.lisa.editor.model.StepReferenceChangeListener;
import com.obvelor.lisa.test.StepConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public abstract class BaseDataSetEditor extends CustomEditor
    implements ObjectNameChangeListener, StepReferenceChangeListener, PropertyChangeListener {

    private DataSetBaseInfoEditor baseInfo;

    /**
     * The controller is used only on the first call; later calls return the same instance.
     */
    protected DataSetBaseInfoEditor getBaseInfoEditor(DataSetController controller) {
        if (baseInfo == null) {
            baseInfo = new DataSetBaseInfoEditor(controller);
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
        // Events from other sources are ignored, so only the base info panel's changes are
        // re-fired.
        if (baseInfo != null && baseInfo.equals(event.getSource())) {
            firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
        }
    }

}
