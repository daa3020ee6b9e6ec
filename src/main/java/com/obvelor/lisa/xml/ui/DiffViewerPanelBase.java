package com.obvelor.lisa.xml.ui;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.xml.XMLDiffOptions;

import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentListener;

/**
 * Editor panel comparing left and right text, optionally as XML using XMLDiffOptions; it listens
 * to text edits and option property changes.
 */
public abstract class DiffViewerPanelBase
        extends CustomEditor
        implements Controller, DocumentListener, PropertyChangeListener {
    public abstract XMLDiffOptions getXMLDiffOptions();

    public abstract void setLeftTitle(String paramString);

    public abstract void setLeftText(String paramString);

    public abstract void setRightTitle(String paramString);

    public abstract void setRightText(String paramString);

    public abstract void showDiffView(boolean paramBoolean);

    public abstract void setCompareAsXML(boolean paramBoolean);

    public abstract void setConfiguration(Configuration paramConfiguration);

    public abstract void setXMLDiffOptionsPropertyName(String paramString);

    public abstract void setAlwaysUseXMLDiffOptionsFromProperty(boolean paramBoolean);

    public abstract void setAutoFormatSelectContentsText(boolean paramBoolean);
}
