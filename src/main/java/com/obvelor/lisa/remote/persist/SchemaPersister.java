package com.obvelor.lisa.remote.persist;

/**
 * Column types of the schemas the agents' data is stored in, per database dialect.
 */
public final class SchemaPersister {

    private SchemaPersister() {
    }

    /**
     * Returns the column type for binary data (large objects) in the given dialect.
     *
     * @param dialect one of derby, oracle, sqlserver, postgres, mysql, db2 (anything else is
     *        treated as a database with standard BLOBs)
     * @return the DDL type
     */
    public static String getBinaryDDL(String dialect) {
        // The comparisons are case-sensitive and accept null, so "SQLServer" or null falls through
        // to plain BLOB.
        if ("sqlserver".equals(dialect)) {
            return "VARBINARY(MAX)";
        }
        if ("postgres".equals(dialect)) {
            return "BYTEA";
        }
        if ("mysql".equals(dialect)) {
            return "LONGBLOB";
        }
        // Derby and DB2 take a length with BLOB. 2G leaves room for values up to two gigabytes.
        if ("derby".equals(dialect) || "db2".equals(dialect)) {
            return "BLOB(2G)";
        }
        return "BLOB";
    }
}
