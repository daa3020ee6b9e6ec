/*
 * Abstract editor panel that shows left and right texts, each with a title, and compares them
 * either as plain text or as XML with XMLDiffOptions. It also reacts to document edits and
 * property changes. The options can come from a named configuration property.
 */
package com.obvelor.lisa.xml.ui;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.xml.XMLDiffOptions;

import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;

public abstract class DiffViewerPanelBase
        extends CustomEditor
        implements Controller, DocumentListener, PropertyChangeListener {
    public abstract XMLDiffOptions getXMLDiffOptions();

    public abstract void setLeftTitle(String title);

    public abstract void setLeftText(String text);

    public abstract void setRightTitle(String title);

    public abstract void setRightText(String text);

    public abstract void showDiffView(boolean show);

    public abstract void setCompareAsXML(boolean xml);

    public abstract void setConfiguration(Configuration configuration);

    public abstract void setXMLDiffOptionsPropertyName(String name);

    public abstract void setAlwaysUseXMLDiffOptionsFromProperty(boolean alwaysUse);

    public abstract void setAutoFormatSelectContentsText(boolean autoFormat);
}
