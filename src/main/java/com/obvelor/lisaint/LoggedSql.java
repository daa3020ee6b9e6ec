package com.obvelor.lisaint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQL execution seen inside a component.
 */
public class LoggedSql implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The statement as executed. */
    private String sql;

    /** The prepared statement text; empty when the statement was not prepared. */
    private String prepared;

    /**
     * Summed per component by CompInfo.getTotalSqlExecTimeMs and per SQL text by UniqueSql.
     */
    private long elapsedMs;
    /**
     * Counted into UniqueSql.batchCount.
     */
    private boolean batch;
    private String connectionInfo;
    private List<LoggedResultSet> loggedResultSets = new ArrayList<LoggedResultSet>();

    public String getSQL() {
        return sql;
    }

    /**
     * UniqueSql treats any non-empty value here as a prepared statement.
     */
    public String getPrepared() {
        return prepared;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public boolean isBatch() {
        return batch;
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public List<LoggedResultSet> getLoggedResultSets() {
        return loggedResultSets;
    }
}
