package com.obvelor.lisa;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A document read from a file (test case, staging document, suite, audit document) together with
 * where it came from: its path and URL, the user and host that loaded it and the root of the
 * project it lies in. These become the LISA_* variables of the launch state.
 */
public class LisaDocument implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log cat = LogFactory.getLog(LisaDocument.class);

    /**
     * transient, so after deserialization doc is null and only the location data remain.
     */
    protected transient Document doc;
    protected String extension;
    /**
     * absolute path of the document (or its URL or class path name as given), null when it was
     * not read from anywhere
     */
    protected String path;
    /** file URL of the document */
    protected String url;
    protected User user;
    protected String host;
    /** root folder of the project holding the document, null outside a project */
    protected String projectRoot;

    /**
     * Used by subclasses that only compute the location data.
     */
    protected LisaDocument() {
    }

    /**
     * Reads the document from a file; the extension is added to a path that has none.
     */
    public LisaDocument(String pathToDoc, String extension) throws IOException, SAXException {
        calculate(pathToDoc, extension);
        this.doc = XMLUtils.openXMLDoc(this.path);
    }

    /**
     * Wraps a document already read; pathToDoc may be null.
     */
    public LisaDocument(Document doc, String pathToDoc, String extension) {
        calculate(pathToDoc, extension);
        this.doc = doc;
    }

    /**
     * Works out the path, URL, user, host and project root of a document.
     */
    protected void calculate(String pathToDoc, String extension) {
        this.extension = extension;
        // User and host are recorded even when no path is given.
        this.user = LisaSecurityManager.getCurrentUser();
        this.host = OSUtils.getHostName();
        if (StrUtil.isEmpty(pathToDoc)) {
            this.path = null;
            this.url = null;
            this.projectRoot = null;
            return;
        }
        String p = pathToDoc;
        if (p.indexOf("://") > 0) {
            // a document read from a URL lies in no project
            this.path = p;
            this.url = p;
            this.projectRoot = null;
            return;
        }
        // a name given without any extension gets the document kind's one, unless a file stands
        // under the name as given
        if (!StrUtil.isEmpty(extension) && new File(p).getName().indexOf('.') < 0 && !new File(p).exists()) {
            p = p + extension;
        }
        // The class path is tried only when no file stands under the name.
        if (!new File(p).exists() && StreamHelp.checkFileStreamExists(p)) {
            // a document shipped on the class path (e.g. com.obvelor.lisa.files.1user1cycle.stg)
            this.path = p;
            this.url = null;
            this.projectRoot = null;
            return;
        }
        // A relative path is resolved against the working directory.
        File f = new File(p).getAbsoluteFile();
        this.path = f.getPath();
        try {
            this.url = f.toURI().toURL().toString();
        } catch (MalformedURLException e) {
            cat.debug("No URL for " + f, e);
            this.url = null;
        }
        this.projectRoot = ProjectManager.getProjectRoot(this.path);
    }

    public Document getDoc() {
        return doc;
    }

    public String getPath() {
        return path;
    }

    /** @return the file name of the document without its folder, null when not read from a file */
    public String getFileName() {
        // For a URL or class path name this is the part after the last separator.
        return path == null ? null : new File(path).getName();
    }

    /** @return the absolute path of the document, folder and file name */
    public String getPathAndFile() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    /**
     * Puts the user, host and project variables of this document into a launch state.
     */
    public void addSourceInfoToLaunchState(Map<String, Object> launchState) {
        if (user != null) {
            // LISA_USER is set only when a user is known. LISA_HOST is always put.
            launchState.put("LISA_USER", user.getUniqueId());
        }
        launchState.put("LISA_HOST", StrUtil.safeString(host));
        // Without a project root, project variables already in the launch state stay.
        if (projectRoot != null) {
            LisaDocInfo.putProjectVariables(launchState, projectRoot);
        }
    }
}
