/*
 * Hosts a child editor in a collapsible panel and drives it from expand and collapse events:
 * expanding calls display(), collapsing saves only when the child reports no error, and otherwise
 * a warning icon marks the title bar. Every Editor method is forwarded to the center component,
 * directly when it is an Editor or through its controller when it is a CustomEditor; any other
 * component is ignored.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.gui.CollapsiblePanel;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;

// Wraps an editor in a collapsible panel with a title bar.
public class TwistyEditor extends CollapsiblePanel implements Editor {

    TwistyEditor(Icon icon, Object title, Editor editor) {
        super(title, (Component) editor);
        getTitleBar().setTitleIcon(icon);
        getTitleBar().setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    }

    void setShowWarningSign(boolean state) {
        getTitleBar().setRightIcon(state ? GraphRenderer.SMALL_WARNING_SIGN : null);
    }

    /** {@inheritDoc} */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Stays false after expanding or a successful save, which clears any earlier warning sign;
        // the superclass handler runs last.
        boolean showWarning = false;
        
        if (getTitleBar().isExpanded()) {
            display();
        } else if (getErrorMessage() == null) {
            save();
        } else {
            showWarning = true;
        }
        
        setShowWarningSign(showWarning);
        super.propertyChange(event);
    }

    /** {@inheritDoc} */
    @Override
    public void display() {
        Component component = getCenterComponent();
        if (component instanceof Editor) {
            ((Editor) component).display();
        } else if (component instanceof CustomEditor) {
            ((CustomEditor) component).getController().showEditor();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getErrorMessage() {
        Component component = getCenterComponent();
        String message = null;
        
        if (component instanceof Editor) {
            message = ((Editor) component).getErrorMessage();
        } else if (component instanceof CustomEditor) {
            // For a CustomEditor the controller's validity check supplies the message, and null
            // means valid.
            message = ((CustomEditor) component).getController().isEditorValid();
        }
        
        return message;
    }

    /** {@inheritDoc} */
    @Override
    public void save() {
        Component component = getCenterComponent();
        if (component instanceof Editor) {
            ((Editor) component).save();
        } else if (component instanceof CustomEditor) {
            ((CustomEditor) component).getController().save();
            // in case results of save require name change.
            ControllerBase.adjustName(((CustomEditor) component).getController());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
        Component component = getCenterComponent();
        if (component instanceof Editor) {
            ((Editor) component).destroy();
        } else if (component instanceof CustomEditor) {
            ((CustomEditor) component).destroy();
        }
    }
}
