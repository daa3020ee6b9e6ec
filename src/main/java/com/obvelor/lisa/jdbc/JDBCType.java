/*
 * Binds column values to JDBC statement parameters, with one constant per value kind. Each
 * constant can bind a value from text, after parsing it into its Java type, or from an object that
 * is already typed and is cast. Each also reports its java.sql.Types code and can check text in
 * advance. validateValue returns null when the text is accepted, and otherwise a localized message
 * from ModuleLegacy.resources built from the parameter index and either the expected class or the
 * rejected text. Validating first lets a caller turn bad text into a message, while the String
 * overload of setParameter lets the parse exception propagate instead.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 *  Enum for Column data types
 *
 * 
 */

public enum JDBCType {

    /**
     * Binds text unchanged and accepts any text, so validateValue never rejects a value for this
     * constant.
     */
    STRING {
        public void setParameter( PreparedStatement pStmt, int index, String value ) throws SQLException {
            pStmt.setString(index, value);
        }

        @Override
        public void setParameter( PreparedStatement pStmt, int index, Object value ) throws SQLException {
            pStmt.setString(index, (String)value);
        }

        @Override
        public int getType() {
            // Strings are reported as fixed-length CHAR, not VARCHAR.
            return Types.CHAR;
        }

        @Override
        public String validateValue(Integer index, String value) {
            // No need to check strings
            return null;
        }
    },
    
    BIGDECIMAL {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // The text is parsed directly as a decimal, so every digit is kept.
            pStmt.setBigDecimal(index, new BigDecimal(value.trim()));
        }

        @Override
        public void setParameter( PreparedStatement pStmt, int index, Object value ) throws SQLException {
            // The cast throws ClassCastException for anything but a BigDecimal, for example a
            // Double.
            pStmt.setBigDecimal(index, (BigDecimal) value);
        }

        @Override
        public int getType() {
            return Types.DECIMAL;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                // Checks the same decimal parse that setParameter uses, so any text that
                // passes here also binds.
                new BigDecimal(value.trim());
                return null;
            } catch (NumberFormatException nfe) {
                // Reached for text such as "12,5" or "abc"; a null value instead throws
                // NullPointerException from trim(), which this catch does not handle.
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),BigDecimal.class.toString()});
            }
        }
    },
    
    BOOLEAN {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Boolean.valueOf yields true only for "true" in any letter case and false for every
            // other text, including null, so this binding never throws on parsing.
            pStmt.setBoolean(index, Boolean.valueOf(value));
        }

        @Override
        public int getType() {
            return Types.BIT;
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            // Unboxing the cast value throws NullPointerException when value is null.
            pStmt.setBoolean(index, (Boolean) value);
        }

        @Override
        public String validateValue(Integer index, String value) {
            // Only the two lowercase words pass after trimming: " true " passes, while "TRUE" and
            // "yes" are rejected.
            if ("true".equals(value.trim())||"false".equals(value.trim())) {
                return null;
            }
            return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Boolean.class.toString()});
        }
    },
    
    DATE {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Date.valueOf expects the JDBC escape form yyyy-[m]m-[d]d and throws
            // IllegalArgumentException otherwise.
            pStmt.setDate(index, Date.valueOf(value));
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setDate(index, (Date) value);
        }

        @Override
        public int getType() {
            return Types.DATE;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                // Uses the same parse as the String setter, so text that passes here binds without
                // a parse error.
                Date.valueOf(value);
                return null;
            } catch (IllegalArgumentException iae) {
                return ModuleLegacy.resources.get("jdbc.type.dateValidation", new String[] {index.toString(),value});
            }
        }
        
    },
    
    DOUBLE {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Double.parseDouble ignores surrounding whitespace and also accepts forms such as
            // "1e3", "NaN" and "Infinity".
            pStmt.setDouble(index, Double.parseDouble(value));
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setDouble(index, (Double) value);
        }

        @Override
        public int getType() {
            return Types.DOUBLE;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                // A null value throws NullPointerException here, which this catch does not handle.
                Double.valueOf(Double.parseDouble(value));
                return null;
            } catch (NumberFormatException nfe) {
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Double.class.toString()});
            }
        }
    },
    
    FLOAT {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Float.parseFloat accepts the same forms as Double.parseDouble but rounds to single
            // precision, so "0.1" binds as the nearest float.
            pStmt.setFloat(index, Float.parseFloat(value));
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setFloat(index, (Float) value);
        }

        @Override
        public int getType() {
            // REAL is the JDBC code for a single-precision floating value.
            return Types.REAL;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                Float.parseFloat(value);
                return null;
            } catch (NumberFormatException nfe) {
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Double.class.toString()});
            }
        }
    },
    
    INT {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Integer.parseInt does not trim, so " 12" fails here with NumberFormatException, as
            // do "12.0" and values beyond the int range such as "3000000000".
            pStmt.setInt(index, Integer.parseInt(value));
        }

        @Override
        public void setParameter( PreparedStatement pStmt, int index, Object value ) throws SQLException {
            pStmt.setInt(index, (Integer)value);
        }

        @Override
        public int getType() {
            return Types.INTEGER;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                // Null text also ends in the catch, since parseInt throws NumberFormatException
                // for null.
                Integer.parseInt(value);
                return null;
            } catch (NumberFormatException nfe) {
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Integer.class.toString()});
            }
        }
        
        
    },
    
    LONG {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            pStmt.setLong(index, Long.parseLong(value));
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setLong(index, (Long) value);
        }

        @Override
        public int getType() {
            // BIGINT holds the full range of a Java long.
            return Types.BIGINT;
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                Long.parseLong(value);
                return null;
            } catch (NumberFormatException nfe) {
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Long.class.toString()});
            }
        }
        
    },
    
    SHORT {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Short.parseShort accepts only -32768 to 32767, so "40000" throws
            // NumberFormatException here and is rejected by validateValue.
            pStmt.setShort(index, Short.parseShort(value));
        }

        @Override
        public int getType() {
            return Types.SMALLINT;
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setShort(index, (Short) value);
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                Short.parseShort(value);
                return null;
            } catch (NumberFormatException nfe) {
                return ModuleLegacy.resources.get("jdbc.type.typeValidation", new String[] {index.toString(),Short.class.toString()});
            }
        }
    },
    
    TIME {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Time.valueOf expects hh:mm:ss and throws IllegalArgumentException otherwise.
            pStmt.setTime(index, Time.valueOf(value));
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setTime(index, (Time) value);
        }

        @Override
        public int getType() {
            return Types.TIME;
        }
        
        @Override
        public String validateValue(Integer index, String value) {
            // The pattern is compiled on each call and tested with matches(), so the whole text
            // must be three two-digit groups: "09:05:30" passes, while "9:05:30" and "09:05" fail;
            // only the digit layout is checked, not the field ranges.
            Pattern timePattern = Pattern.compile("([0-9][0-9]):([0-9][0-9]):([0-9][0-9])");
            Matcher matcher = timePattern.matcher(value);
            if (matcher.matches()) {
                return null;
            } 
            return ModuleLegacy.resources.get("jdbc.type.timeValidation", new String[] {index.toString(),value});
        }
    },
    
    TIMESTAMP {
        public void setParameter(PreparedStatement pStmt, int index, String value ) throws SQLException {
            // Timestamp.valueOf expects yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
            // IllegalArgumentException otherwise.
            pStmt.setTimestamp(index, Timestamp.valueOf(value));
        }

        @Override
        public int getType() {
            return Types.TIMESTAMP;
        }

        @Override
        public void setParameter(PreparedStatement pStmt, int index, Object value) throws SQLException {
            pStmt.setTimestamp(index, (Timestamp) value);
        }

        @Override
        public String validateValue(Integer index, String value) {
            try {
                Timestamp.valueOf(value);
                return null;
            } catch (IllegalArgumentException iae) {
                return ModuleLegacy.resources.get("jdbc.type.timestampValidation", new String[] {index.toString(),value});
            }
        }
    }
    
    ;

    /**
     * Parses text into the constant's Java type and binds it at the 1-based parameter index; parse
     * failures propagate as unchecked exceptions.
     */
    public abstract void setParameter(PreparedStatement pstmt, int index, String value) throws SQLException;
    
    /**
     * Binds an object already of the constant's Java type; any other type fails the cast with
     * ClassCastException.
     */
    public abstract void setParameter(PreparedStatement pstmt, int index, Object value) throws SQLException;
    
    /**
     * Returns the java.sql.Types code that matches the value this constant binds.
     */
    public abstract int getType();
    
    /**
     * Returns null when the text is accepted, else a localized message that names index.
     */
    public abstract String validateValue(Integer index,String value);
    
}
