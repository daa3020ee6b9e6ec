/*
 * Sums up executions of one SQL text: each add call folds one LoggedSql into an invocation count,
 * a batch count, a prepared flag and a running total of elapsed milliseconds, from which the
 * average is derived.
 */
package com.obvelor.lisaint;

import com.obvelor.util.StrUtil;

import java.io.Serializable;

/**
 * The executions of one distinct SQL text within a component, summed up.
 */
public class UniqueSql implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String sql;
    private boolean preparedStatement;
    private int numInvocations;
    private int batchCount;
    private long totalExecMillis;

    public UniqueSql(String id, String sql) {
        this.id = id;
        this.sql = sql;
    }

    /**
     * Count one more execution of this SQL.
     */
    public void add(LoggedSql ls) {
        numInvocations++;
        if (ls.isBatch()) {
            batchCount++;
        }
        // The flag stays true once any added execution had non-empty prepared text, even if later
        // ones had none.
        if (!StrUtil.isEmpty(ls.getPrepared())) {
            preparedStatement = true;
        }
        totalExecMillis += ls.getElapsedMs();
    }

    public String getId() {
        return id;
    }

    public String getSql() {
        return sql;
    }

    public boolean isPreparedStatement() {
        return preparedStatement;
    }

    public int getNumInvocations() {
        return numInvocations;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public long getTotalExecMillis() {
        return totalExecMillis;
    }

    public long getAverageExecMillis() {
        // Integer division truncates, so 3 calls totalling 10 ms give 3; with no calls it returns
        // 0 instead of dividing by zero.
        return (numInvocations == 0) ? 0 : totalExecMillis / numInvocations;
    }
}
