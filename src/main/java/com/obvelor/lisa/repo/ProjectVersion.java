/*
 * Pairs each project version number with the ProjectManager that handles it; each constant creates
 * its own manager once, when the enum is initialized.
 */
package com.obvelor.lisa.repo;

/**
 * The available project versions and their project managers.
 */
public enum ProjectVersion {
    V1(1, new ProjectManagerV1()), V2(2, new ProjectManagerV2());

    /**
     * Returns V2 by name rather than by comparing version numbers, so adding a newer constant also
     * needs this method updated.
     */
    public static ProjectVersion getLatest() {
        return V2;
    }

    private int displayInt;
    private ProjectManager projectManager;

    ProjectVersion(int displayInt, ProjectManager projectManager) {
        this.displayInt = displayInt;
        this.projectManager = projectManager;
    }

    public int getVersionInt() {
        return this.displayInt;
    }

    public ProjectManager getProjectManager() {
        return this.projectManager;
    }
}
