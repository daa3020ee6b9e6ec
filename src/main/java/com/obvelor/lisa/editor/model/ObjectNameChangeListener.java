/*
 * Callback for a controller's object name changing, plus the property key used for that change.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.Controller;

public interface ObjectNameChangeListener {

    @NonNls
    public static final String OBJECT_NAME_PROPERTY = "ObjectNameProperty";

    void objectNameChanged(String newName, Controller controller);
}
