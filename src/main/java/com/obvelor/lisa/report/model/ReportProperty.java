/*
 * Holds one custom name/value pair of a report; both strings are fitted to the 255-character
 * column when set, and the report back-reference is left to Report's add and remove methods.
 */
package com.obvelor.lisa.report.model;

import com.obvelor.lisa.core.ModuleLegacy;

import org.apache.log4j.Logger;

/**
 * A custom name/value property of a report.
 */
public class ReportProperty extends AbstractModelObject {

    private static final Logger LOG = Logger.getLogger(ReportProperty.class.getName());

    private static final String NAME_NAME = ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.0");
    private static final String VALUE_NAME = ModuleLegacy.resources.get("autogen.report.model.ReportProperty.str.1");

    /*
     * The database-generated ID
     */
    private Integer id;

    private String name;

    private String value;

    /**
     * Back-reference to the owning report. It is set and cleared by Report.addCustomProperty and
     * Report.removeCustomProperty.
     */
    private Report report;

    public ReportProperty() {
    }

    public String getName() {
        return name;
    }

    /**
     * A longer name keeps only its first 255 characters and logs a warning; the label comes from
     * the same resource key that Metric uses for its name column.
     */
    public void setName(String name) {
        this.name = enforceColumnLength(LOG, ReportProperty.class, NAME_NAME, name);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = enforceColumnLength(LOG, ReportProperty.class, VALUE_NAME, value);
    }

    public void setReport(Report report) {
        this.report = report;
    }
}
