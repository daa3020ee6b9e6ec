/*
 * Handles test case files. Constructors without an extension use ".tst". Both methods fill
 * launch-state entries that describe the document. The static method builds an instance with the
 * empty constructor and fills it through calculate. The override adds the path, the URL and an
 * empty last-step entry to what the superclass puts in.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Document for a test case file.
 *
 */
public class TestCaseDocument extends LisaDocument {
	
	/**
	 * <code>cat</code> - apache commons logging
	 */
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestCaseDocument");

	private static final long serialVersionUID = -2615148741966840973L;

	protected TestCaseDocument() {
		// nothing
	}
	
	public TestCaseDocument(final String pathToDoc) throws IOException, SAXException {
		this(pathToDoc, ".tst");
	}
	
	public TestCaseDocument(final String pathToDoc, final String extension) throws IOException, SAXException {
		super(pathToDoc, extension);
	}

	public TestCaseDocument(final Document doc, final String pathToDoc) {
		this(doc, pathToDoc, ".tst");
	}

	public TestCaseDocument(final Document doc, final String pathToDoc, final String extension) {
		super(doc, pathToDoc, extension);
	}
	
    /**
     * LISA_USER is added only when a user was resolved. Each project entry is stored twice, under
     * a LISA_RELATIVE_ name and a LISA_ name, with the same value.
     */
    public static ParameterList getInjectedLaunchState(final String pathToDoc, final String fileExtension) {
        TestCaseDocument tcd = new TestCaseDocument();
 
        // resolve path, URL, user, host and project root for the document
        tcd.calculate(pathToDoc, fileExtension);
        ParameterList launchState = new ParameterList();
        launchState.put("LISA_TC_PATH", tcd.path);
        launchState.put("LISA_TC_URL", tcd.url);
        if (tcd.user != null) {
            launchState.put("LISA_USER", tcd.user.getUniqueId());
        }
        launchState.put("LISA_HOST", tcd.host);
        
        launchState.put("LISA_RELATIVE_PROJ_ROOT", tcd.projectRoot);
        launchState.put("LISA_PROJ_ROOT", tcd.projectRoot);
        // The project name is empty when the root is null or the directory does not exist. The URL
        // and path entries are added only when they are non-empty.
        if (tcd.projectRoot != null) {
            final File projectDir = new File(tcd.projectRoot);
            if (projectDir.exists()) {
                launchState.put("LISA_RELATIVE_PROJ_NAME", projectDir.getName());
                launchState.put("LISA_PROJ_NAME", projectDir.getName());
                String projectURL = LisaDocInfo.calculateProjectURL(tcd.projectRoot);
                if (!StrUtil.isEmpty(projectURL)) {
                    launchState.put("LISA_RELATIVE_PROJ_URL", projectURL);
                    launchState.put("LISA_PROJ_URL", projectURL);
                }
                String projectPath = LisaDocInfo.calculateProjectPath(tcd.projectRoot);
                if (!StrUtil.isEmpty(projectPath)) {
                    launchState.put("LISA_RELATIVE_PROJ_PATH", projectPath);
                    launchState.put("LISA_PROJ_PATH", projectPath);
                }
            } else {
                launchState.put("LISA_RELATIVE_PROJ_NAME", "");
                launchState.put("LISA_PROJ_NAME", "");
            }
        } else {
            launchState.put("LISA_RELATIVE_PROJ_NAME", "");
            launchState.put("LISA_PROJ_NAME", "");
        }
        return launchState;
    }
    
    @Override
    public void addSourceInfoToLaunchState(final Map<String, Object> launchState) {
        super.addSourceInfoToLaunchState(launchState);
        
        // Goes through StrUtil.safeString, unlike the static method, which stores tcd.path as it
        // is.
        launchState.put("LISA_TC_PATH", StrUtil.safeString(path));
        launchState.put("LISA_TC_URL", StrUtil.safeString(url));
        // Resets the last-step entry to empty for each launch.
        launchState.put("LISA_LAST_STEP",  "");
    }
}
