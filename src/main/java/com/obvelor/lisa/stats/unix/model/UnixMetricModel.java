/*
 * Flat bean that holds, in one object, fields matching the command-level settings of
 * MetricCollectorSet (platform, command name, line and description, ignore settings, continuous
 * flag) and the settings of a single MetricDef. Its accessors only store and return fields, with
 * no checks or copies. toString renders every field through a resource-bundle message.
 */
package com.obvelor.lisa.stats.unix.model;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.Arrays;

public class UnixMetricModel {

    private String platform;
    private String cmdName;
    /**
     * Description of the command itself. It is kept apart from description, which belongs to the
     * metric.
     */
    private String commandDescription;
    private String commandLine;
    private int ignoreLineCount;
    private String[] ignoreTokenList;
    /**
     * From here down to tokenIndex, the fields match MetricDef's per-metric settings; the fields
     * above match the command settings.
     */
    private boolean gauge;
    private String name;
    private int startOffset;
    private int endOffset;
    private int decimalPlaces;
    /**
     * Metric-level description, matching MetricDef's description rather than the command's.
     */
    private String description;
    private boolean useTokenizer;
    private String tokenDelimeter;
    private int tokenIndex;
    /**
     * Starts false; only setContinous changes it.
     */
    private boolean continous = false;

    public boolean isGauge() {
        return gauge;
    }

    public void setGauge(boolean gauge) {
        this.gauge = gauge;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getCmdName() {
        return cmdName;
    }

    public void setCmdName(String cmdName) {
        this.cmdName = cmdName;
    }

    public String getCommandDescription() {
        return commandDescription;
    }

    public void setCommandDescription(String commandDescription) {
        this.commandDescription = commandDescription;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public void setCommandLine(String cmd) {
        this.commandLine = cmd;
    }

    public int getIgnoreLineCount() {
        return ignoreLineCount;
    }

    public void setIgnoreLineCount(int ignoreLineCount) {
        this.ignoreLineCount = ignoreLineCount;
    }

    public String[] getIgnoreTokenList() {
        return ignoreTokenList;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getIgnoreTokenList.
     */
    public void setIgnoreTokenList(String[] ignoreTokenList) {
        this.ignoreTokenList = ignoreTokenList;
    }

    public String getTokenDelimeter() {
        return tokenDelimeter;
    }

    public void setTokenDelimeter(String tokenDelimeter) {
        this.tokenDelimeter = tokenDelimeter;
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    public void setTokenIndex(int tokenIndex) {
        this.tokenIndex = tokenIndex;
    }

    public boolean isUseTokenizer() {
        return useTokenizer;
    }

    public void setUseTokenizer(boolean useTokenizer) {
        this.useTokenizer = useTokenizer;
    }


    public boolean isContinous() {
        return continous;
    }

    public void setContinous(boolean continous) {
        this.continous = continous;
    }

    public String toString() {
        // All sixteen fields are passed by position to the resource message, so reordering this
        // array changes which value appears in each slot. The token array is wrapped with
        // Arrays.asList so that formatting uses List.toString, which prints the elements. The null
        // check is needed because Arrays.asList throws on a null array.
        return ModuleLegacy.resources.get("autogen.stats.unix.model.UnixMetricModel.str.0", 
        		new Object[]{cmdName, platform, commandDescription, commandLine, 
        				ignoreLineCount, 
        				ignoreTokenList == null ? null : Arrays.asList(ignoreTokenList), 
                        gauge, name, startOffset, endOffset, decimalPlaces, description, 
                        useTokenizer, tokenDelimeter, tokenIndex, continous});
    }
}
