package com.obvelor.lisa.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * JDBC Mode is used to take a Mode and interpret it into java. When a new mode
 * is added these are the methods that need to be implemented to properly use
 * that mode.
 */

public enum JDBCMode {

    /**
     * An input-only parameter needs no registration; its value is bound elsewhere, so this does
     * nothing.
     */
    IN {
        @Override
        public void setParameterMode(CallableStatement cStmt, int position, JDBCType parameterType) throws SQLException {
            // no out parameter for this parameter, so don't register it in the statement:
        }
    },
    OUT {
        @Override
        public void setParameterMode(CallableStatement cStmt, int position, JDBCType parameterType) throws SQLException {
            // Output parameters must be registered with their SQL type before the statement runs,
            // or their values cannot be read back.
            cStmt.registerOutParameter(position, parameterType.getType());
        }
    },
    INOUT {
        @Override
        public void setParameterMode(CallableStatement cStmt, int position, JDBCType parameterType) throws SQLException {
            // INOUT is registered the same way as OUT; its input value still has to be set
            // separately.
            cStmt.registerOutParameter(position, parameterType.getType());
        }
    };
    /**
     * this abstract method must be implemented when a new mode is added.
     * 
     * @param cStmt The callableStatement to set the parameter
     * @param position The position of the parameter
     * @param parameterType The parameter type
     * @throws SQLException
     */
    public abstract void setParameterMode(CallableStatement cStmt, int position, JDBCType parameterType)
            throws SQLException;
}
