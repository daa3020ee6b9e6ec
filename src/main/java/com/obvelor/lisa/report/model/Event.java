package com.obvelor.lisa.report.model;

/**
 * A test event that occurred during the test of a report.
 */
public class Event extends AbstractModelObject {

    /*
     * The database-generated ID
     */
    private Integer id;

    /**
     * Back-reference to the owning report. It is set and cleared by Report.addEvent and
     * Report.removeEvent.
     */
    private Report report;

    public Event() {
    }

    /**
     * Call through Report.addEvent and removeEvent so both sides stay in step.
     */
    public void setReport(Report report) {
        this.report = report;
    }
}
