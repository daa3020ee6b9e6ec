/*
 * Supplies the VSE pool's DataSource to the shared EclipseLink session setup.
 */
package com.obvelor.lisa.utils.db;

import javax.sql.DataSource;

public class VseSessionCustomizer extends LisaSessionCustomizer {

    @Override
    protected DataSource getDataSource() {
        return ConnectionPoolManager.getInstance().getVseDataSource();
    }

}
