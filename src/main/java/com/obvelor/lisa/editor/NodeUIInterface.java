/*
 * Node editor contract: it takes case and node info, displays, validates, saves, and receives
 * generic events and context help.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.ContextHelpSupport;
import com.obvelor.util.GenericEventSink;

/**
 * Interface for a node editor
 */
public interface NodeUIInterface extends GenericEventSink.Listener, ContextHelpSupport
{
    void setNodeInfo(TestCaseInfo tci, TestNodeInfo tni);
    String isEditorValid();
    void save();
    void display();
}
