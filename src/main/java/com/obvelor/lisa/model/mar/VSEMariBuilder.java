package com.obvelor.lisa.model.mar;

/**
 * Utility for building a VSE model archive information object. Non VSE Marii
 * objects cannot use this -- use the TestMariBuilder instead.
 *
 */
public final class VSEMariBuilder {

    /**
     * Creates a new builder.
     *
     * @return VSEMariBuilder
     */
    public static VSEMariBuilder newBuilder() {
        return new VSEMariBuilder();
    }

    /** VSE's configuration file. */
    private String configFile = null;
    /** capacity, at least one. */
    private int capacity = 1;
    /** scale applied to think times. */
    private int thinkScale = 100;
    /** auto restart. */
    private boolean autoRestart = true;
    /** start right after being deployed. */
    private boolean startOnDeploy = true;
    /** Coordinator Server VSE group tag. */
    private String groupTag = null;

    /**
     * Default constructor.
     *
     * @see #newBuilder
     */
    private VSEMariBuilder() {
    }

    /**
     * @param config
     *            the file to set VSE
     * @return VSEMariBuilder
     */
    public VSEMariBuilder configFile(final String config) {
        this.configFile = config;
        return this;
    }

    /**
     * @param cap capacity; values below one become one
     * @return VSEMariBuilder
     */
    public VSEMariBuilder capacity(final int cap) {
        // Zero and negative capacities become one, keeping the capacity at least one.
        this.capacity = (cap > 0 ? cap : 1);
        return this;
    }

    /**
     * @param scale think scale; negative values become zero
     * @return VSEMariBuilder
     */
    public VSEMariBuilder thinkScale(final int scale) {
        // Negative think scales become zero; zero itself is kept.
        this.thinkScale = scale > -1 ? scale : 0;
        return this;
    }

    /**
     * @param doAutoRestart auto restart flag
     * @return VSEMariBuilder
     */
    public VSEMariBuilder autoRestart(final boolean doAutoRestart) {
        this.autoRestart = doAutoRestart;
        return this;
    }

    /**
     * @param doStartOnDeploy whether to start right after being deployed
     * @return VSEMariBuilder
     */
    public VSEMariBuilder startOnDeploy(final boolean doStartOnDeploy) {
        this.startOnDeploy = doStartOnDeploy;
        return this;
    }

    /**
     * @param groupTag property
     * @return VSEMariBuilder
     */
    public VSEMariBuilder groupTag(final String groupTag) {
        this.groupTag = groupTag;
        return this;
    }

    /**
     * @param vaa the virtual service model file
     * @return ModelArchiveInfo
     */
    public ModelArchiveInfo build(final String vaa) {
        // Unset fields go through as their defaults: null config and group tag, capacity 1, think
        // scale 100, both flags true.
        return ModelArchiveInfo.createVSMARInfo(vaa, configFile, capacity,
                                                thinkScale, autoRestart,
                                                startOnDeploy, groupTag);
    }

}
