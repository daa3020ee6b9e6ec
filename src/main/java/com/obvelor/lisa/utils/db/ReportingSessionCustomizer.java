/*
 * Supplies the reporting pool's DataSource to the shared EclipseLink session setup.
 */
package com.obvelor.lisa.utils.db;

import javax.sql.DataSource;

public class ReportingSessionCustomizer extends LisaSessionCustomizer {

    @Override
    protected DataSource getDataSource() {
        return ConnectionPoolManager.getInstance().getReportingDataSource();
    }

}
