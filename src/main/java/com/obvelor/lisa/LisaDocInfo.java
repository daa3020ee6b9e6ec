package com.obvelor.lisa;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the objects read from a document (test case, staging document, suite, audit document):
 * the launch state, the properties a run of it starts with, and the root of the project it
 * belongs to.
 */
public class LisaDocInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log cat = LogFactory.getLog(LisaDocInfo.class);

    /**
     * LinkedHashMap keeps insertion order, so the launch state iterates in the order keys were
     * first added.
     */
    private final Map<String, Object> launchState = new LinkedHashMap<String, Object>();
    private String projectRoot;

    /**
     * @return the properties a run of this document starts with; changes go into this object
     */
    public Map<String, Object> getLaunchState() {
        return launchState;
    }

    /**
     * Adds the parameters to the launch state, replacing the values of keys already there.
     */
    public void addToLaunchState(ParameterList params) {
        if (params == null) {
            return;
        }
        for (Parameter p : params) {
            // For a key given twice, the last value wins.
            launchState.put(p.getKey(), p.getValue());
        }
    }

    /**
     * Adds the entries to the launch state, replacing the values of keys already there.
     */
    public void addToLaunchState(Map<String, Object> values) {
        if (values != null) {
            launchState.putAll(values);
        }
    }

    /** @return the root folder of the project of this document, null outside a project */
    public String getProjectRoot() {
        return projectRoot;
    }

    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    /** @return the project root with '/' as separator, null outside a project */
    public String getProjectPath() {
        return calculateProjectPath(projectRoot);
    }

    /** @return the user who loaded the document (LISA_USER of the launch state), or null */
    public String getUserFromLaunchState() {
        Object user = launchState.get("LISA_USER");
        return user == null ? null : user.toString();
    }

    /**
     * Adds the project variables (LISA_PROJ_ROOT, LISA_PROJ_NAME, LISA_PROJ_URL, LISA_PROJ_PATH and
     * their LISA_RELATIVE_ forms) and the properties of the project's configurations (the default
     * one, then the active one) to the launch state. Values already in the launch state stay.
     */
    public void addProjectConfigPropsToLaunchState(String projectRoot) {
        if (StrUtil.isEmpty(projectRoot)) {
            return;
        }
        // The project variables are put unconditionally and replace values already there. Only the
        // configuration properties below keep existing values.
        putProjectVariables(launchState, projectRoot);
        ParameterList pl = new ParameterList();
        try {
            // If reading fails, the project variables stay in the launch state but no
            // configuration property is added.
            Project.getProjectConfigProps(projectRoot, pl);
        } catch (RuntimeException e) {
            cat.warn("Unable to read the configurations of project " + projectRoot + ": " + e.getMessage(), e);
            return;
        }
        for (Parameter p : pl) {
            // A key already in the launch state keeps its value.
            if (!launchState.containsKey(p.getKey())) {
                launchState.put(p.getKey(), p.getValue());
            }
        }
    }

    /**
     * Adds the project variables and configuration properties of a project to the launch state.
     *
     * @see #addProjectConfigPropsToLaunchState(String)
     */
    public void addProjectConfigPropsToLaunchState(Project project) throws LisaException {
        addProjectConfigPropsToLaunchState(calculateProjectRoot(project));
    }

    /**
     * Puts the project variables of a project root into a state.
     */
    static void putProjectVariables(Map<String, Object> state, String projectRoot) {
        // The LISA_RELATIVE_ forms always get the same values as the plain ones.
        state.put("LISA_RELATIVE_PROJ_ROOT", projectRoot);
        state.put("LISA_PROJ_ROOT", projectRoot);
        File dir = new File(projectRoot);
        // For a folder that does not exist, the name is empty and the URL and PATH variables are
        // not set.
        String name = dir.exists() ? dir.getName() : "";
        state.put("LISA_RELATIVE_PROJ_NAME", name);
        state.put("LISA_PROJ_NAME", name);
        if (dir.exists()) {
            String url = calculateProjectURL(projectRoot);
            if (!StrUtil.isEmpty(url)) {
                state.put("LISA_RELATIVE_PROJ_URL", url);
                state.put("LISA_PROJ_URL", url);
            }
            String path = calculateProjectPath(projectRoot);
            if (!StrUtil.isEmpty(path)) {
                state.put("LISA_RELATIVE_PROJ_PATH", path);
                state.put("LISA_PROJ_PATH", path);
            }
        }
    }

    /**
     * @return the root folder of a project, or null
     */
    public static String calculateProjectRoot(Project project) {
        if (project == null || project.getProjectDir() == null) {
            return null;
        }
        return project.getAbsoluteProjectPath();
    }

    /**
     * @return the absolute path of a project root with '/' as separator, or null
     */
    public static String calculateProjectPath(String projectRoot) {
        if (StrUtil.isEmpty(projectRoot)) {
            return null;
        }
        // A relative root is resolved against the working directory, e.g. "C:\proj\a" gives
        // "C:/proj/a".
        return new File(projectRoot).getAbsolutePath().replace('\\', '/');
    }

    /**
     * @return the file URL of a project root, or null
     */
    public static String calculateProjectURL(String projectRoot) {
        if (StrUtil.isEmpty(projectRoot)) {
            return null;
        }
        try {
            // File.toURI adds a trailing slash for an existing directory, e.g.
            // "file:/home/u/proj/".
            return new File(projectRoot).getAbsoluteFile().toURI().toURL().toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
