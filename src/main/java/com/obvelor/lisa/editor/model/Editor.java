/*
 * Lifecycle contract for editors: display, validate, save and destroy.
 */
package com.obvelor.lisa.editor.model;

public interface Editor {
    public void display();

    public String getErrorMessage();

    public void save();

    public void destroy();
}
