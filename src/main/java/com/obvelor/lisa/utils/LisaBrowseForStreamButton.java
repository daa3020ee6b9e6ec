package com.obvelor.lisa.utils;

import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.Component;
import java.io.File;

/**
 * Browse button that converts property strings to paths before browsing
 * and chosen paths back to project property strings afterwards.
 */
public class LisaBrowseForStreamButton extends BrowseForStreamButton {
    public LisaBrowseForStreamButton(boolean open, SimpleFileFilter ff, Component editBox) {
        super(open, ff, editBox);
    }
    public LisaBrowseForStreamButton(boolean open, SimpleFileFilter ff, Component editBox, boolean includeDirBrowser) {
        super(open, ff, editBox, includeDirBrowser);
    }
    
    
    /**
     * See comments for the detailed method.
     */
    public static String browseFilesystem(boolean open, String title,
            SimpleFileFilter fileFilter, Component closeTo) {
        return browseFilesystem(open, title, fileFilter, closeTo, null);
    }

    /**
     * See comments for the detailed method.
     */
    public static String browseFilesystem(boolean open, String title,
            SimpleFileFilter fileFilter, Component closeTo,
            String defaultSaveFileName) {
        return browseFilesystem(open, title, null, fileFilter, closeTo,
                defaultSaveFileName);
    }

    /**
     * See comments for the detailed method.
     */
    public static String browseFilesystem(boolean open, String title,
            String cur, SimpleFileFilter fileFilter, Component closeTo) {
        return browseFilesystem(open, title, cur, fileFilter, closeTo, null);
    }

    /**
     * See comments for the detailed method.
     */
    public static String browseFilesystem(boolean open, String title,
            String cur, SimpleFileFilter fileFilter, Component closeTo,
            String defaultSaveFileName) {
        // The conversion here uses no project root; the longer overload converts again with the
        // root it is handed, which is null on this path.
        return browseFilesystem(open, title, ProjectManager.convertPropertyStringToPath(cur, null), fileFilter, closeTo,
                defaultSaveFileName, false);
    }

    /**
     * See comments for the detailed method.
     */
    public static String browseFilesystem(boolean open, String title,
            String cur, SimpleFileFilter fileFilter, Component closeTo,
            String defaultSaveFileName, boolean doUrl) {
        return browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName, doUrl, null);
    }

    /**
     * Presents a browse dialog (open or save). If a String is passed in as cur,
     * open it from this location.
     */
    public static String browseFilesystem(boolean open, String title, String cur,
            SimpleFileFilter fileFilter, Component closeTo, String defaultSaveFileName, boolean doUrl, String projectRoot) {
    	// The starting location is turned from a property string into a real path before the
    	// dialog sees it; the chosen path is converted back so callers always get a project
    	// property string.
    	String filePath = BrowseForStreamButton.browseFilesystem(open, title, ProjectManager.convertPropertyStringToPath(cur,projectRoot), fileFilter, closeTo, defaultSaveFileName, doUrl);
    	// When no root is given, the root of the document in the active editor is used for the
    	// conversion back, so the result is relative to that project.
    	if(projectRoot == null) {
    		projectRoot = getCurrentDocProjectRoot();
    	}
    	filePath = ProjectManager.convertPathToPropertyString(filePath, projectRoot, doUrl);
    	return filePath;
    }
    
    /**
     * Presents a browse dialog to get a directory. If a String is passed in as cur,
     * open it from this location.
     */
    public static String browseForDirectory(String title, String cur, Component closeTo, String projectRoot) {
    	// The result of the dialog is dereferenced without a null check, so a cancelled dialog
    	// must not return null here.
    	File filePath = browseForDirectory(title, ProjectManager.convertPropertyStringToPath(cur,projectRoot), closeTo);
    	if(projectRoot == null) {
    		projectRoot = getCurrentDocProjectRoot();
    	}
    	return ProjectManager.convertPathToPropertyString(filePath.getPath(),projectRoot);
    }
    
    // project root of the document in the active editor panel, if any
    private static String getCurrentDocProjectRoot() {
    	// Returns null when there is no main panel, no active panel, the panel is not one of the
    	// three editor types, or its info object is null.
    	String projectRoot = null;
    	if(LisaFrame.getLisaMainPanel() != null){
	    	Component activePanel = LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
	    	if(activePanel != null){
	    		if(activePanel instanceof TestCaseEditor){
	    			TestCaseEditor tce = (TestCaseEditor) activePanel;
	    			projectRoot = tce.getTestCaseInfo() != null ? tce.getTestCaseInfo().getProjectRoot() : null;
	    		}
	    		// The checks are independent ifs, so a panel matching more than one type takes the
	    		// root from the last match.
	    		if(activePanel instanceof SuiteEditor){
	    			SuiteEditor se = (SuiteEditor) activePanel;
	    			projectRoot = se.getSuiteInfo() != null ? se.getSuiteInfo().getProjectRoot() : null;
	    		}
	    		if(activePanel instanceof RunDocEditor){
	    			RunDocEditor rde = (RunDocEditor) activePanel;
	    			projectRoot = rde.getRi() != null ? rde.getRi().getProjectRoot() : null;
	    		}
	    	}
    	}
    	return projectRoot;
    }
    
    /**
     * Presents a browse dialog (open or save). If a String is passed in as cur,
     * open it from this location.
     */
    public static String browseForURL(String title, String cur, Component closeTo) {
    	String filePath = BrowseForStreamButton.browseForURL(title, cur, closeTo);
    	// URL and classpath results are converted with no project root, unlike filesystem results.
    	filePath = ProjectManager.convertPathToPropertyString(filePath, (String) null);
    	return filePath;
    }
    
    /**
     * Presents a browse dialog (open or save). If a String is passed in as cur,
     * open it from this location.
     */
    public static String browseClasspath(String title, String cur, Component closeTo) {
    	String filePath = BrowseForStreamButton.browseClasspath(title, cur, closeTo);
    	filePath = ProjectManager.convertPathToPropertyString(filePath, (String) null);
    	return filePath;
    }
    
    /**
     * Set the text on the edit box.
     * 
     * @param filePath the text to set
     */
    @Override
    protected void setEditBoxText(String filePath) {
    	// Text typed or chosen into the edit box is stored as a property string relative to the
    	// current document's project.
    	filePath = ProjectManager.convertPathToPropertyString(filePath, getCurrentDocProjectRoot());
    	super.setEditBoxText(filePath);
    }
}
