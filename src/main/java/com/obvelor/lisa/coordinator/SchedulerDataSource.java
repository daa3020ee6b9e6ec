/*
 * Hands Quartz its JDBC connections by passing each getConnection request to the scheduler data
 * source held by ConnectionPoolManager, which is looked up once at construction.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.utils.db.ConnectionPoolManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.utils.ConnectionProvider;

/**
 * Implementation of scheduler DataSource for storing persistence.
 */
public class SchedulerDataSource implements ConnectionProvider {
    static Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator.SchedulerDataSource");
    private DataSource dataSource = null;

    /**
     * Throws IllegalStateException when the pool manager has no scheduler data source, so Quartz
     * setup fails at once rather than at its first connection request.
     */
    public SchedulerDataSource() {
        dataSource = ConnectionPoolManager.getInstance().getSchedulerDataSource();
        if (dataSource == null) {
            throw new IllegalStateException(
                    ModuleCore.resources.get("autogen.coordinator.SchedulerDataSource.str.0", new String[0]));
        }
    }

    public Connection getConnection() throws SQLException {
        logger.debug("Quartz asking for connection");
        // Each call obtains a fresh connection from the data source; Quartz is responsible for
        // closing it.
        return dataSource.getConnection();
    }

    public void shutdown() throws SQLException {
        logger.debug("Quartz shutting down");
        // the shared connection pool is left open
    }
}
