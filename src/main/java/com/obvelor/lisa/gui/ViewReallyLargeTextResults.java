/*
 * Puts a ReallyLargeTextEditor in the results panel and shows a result's text in it. setResult
 * only stores the string, and display later copies that string into the editor.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.ReallyLargeTextEditor;

import java.awt.BorderLayout;

/**
 * Shows Results in a View Result Panel
 *
 */
public class ViewReallyLargeTextResults extends ViewResultsPanel {
    @NonNls public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd. All rights reserved";
    private ReallyLargeTextEditor editor;
    
    private String result = "";
   
    public ViewReallyLargeTextResults(ViewResultMasterPanel mp) {
        super(mp);
        
        setup();
    }
    
    protected void setup() {
        setLayout( new BorderLayout());
        
        editor = new ReallyLargeTextEditor();

        editor.setEnabled( false);
        
        add(editor, BorderLayout.CENTER);
    }
    
    public void setResult( Object value) {
        // value must not be null; the string is kept until display() is called.
        result = value.toString();
    }

    public void display() {
        editor.setText( result);
    }

}
