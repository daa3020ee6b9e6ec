/*
 * Wraps a pooled DataSource to log connection requests and to hold back the first request in the
 * process. Both getConnection variants log, optionally record the caller's stack at trace level,
 * pass through the one-time wait, and then delegate. The remaining DataSource methods forward to
 * the delegate, except getParentLogger.
 */
package com.obvelor.lisa.utils.db;

import com.obvelor.lisa.core.ModuleCore;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps the pooled DataSource so that acquiring connections from the pool
 * is logged and controlled in one place.
 */
public class LisaWrappedDataSource implements DataSource {
    private DataSource delegate;

    private static Log logger = LogFactory.getLog("com.obvelor.lisa.utils.db.LisaWrappedDataSource");

    /**
     * Static, so the flag is shared by every wrapper of every pool.
     */
    private static final AtomicBoolean firstCall = new AtomicBoolean();

    static {
        firstCall.set(true);
    }

    public LisaWrappedDataSource(DataSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public Connection getConnection() throws SQLException {
        logger.debug("Get Connection");
        // The Exception is never thrown; it only captures the caller's stack in the trace log.
        if (logger.isTraceEnabled()) {
            logger.trace("This is not an error trace, it is here to help figure out who is asking for connections",
                         new Exception());
        }
        waitFirstCall();
        return delegate.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        logger.debug("Get Connection");
        if (logger.isTraceEnabled()) {
            logger.trace("This is not an error trace, it is here to help figure out who is asking for connections",
                         new Exception());
        }
        waitFirstCall();
        return delegate.getConnection(username, password);
    }

    // The very first connection request in the process waits five seconds once.
    private static synchronized void waitFirstCall() {
        if (firstCall.get()) {
            try {
                // Cleared before sleeping so an interrupted wait is not repeated. The static
                // method lock makes concurrent first callers block until the sleep ends.
                firstCall.set(false);
                Thread.currentThread().sleep(5000);
            } catch (InterruptedException e) {
                logger.error("Unexpected interrupt", e);
            }
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return delegate.isWrapperFor(iface);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Always throws instead of delegating, whatever the pooled source supports.
        throw new SQLFeatureNotSupportedException(ModuleCore.resources.get("autogen.utils.db.LisaWrappedDataSource.str.0",
                                                                                new String[] {}));
    }

    @Override
    public String toString() {
        return "LisaWrappedDataSource [delegate=" + delegate + "]";
    }

}
