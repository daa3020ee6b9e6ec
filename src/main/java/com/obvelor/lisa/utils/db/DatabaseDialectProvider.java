/*
 * Picks database-specific class names from the pool URLs that ConnectionPoolManager resolves. For
 * the scheduler pool it gives a Quartz job-store delegate. For the VSE, reporting, ACL and Dradis
 * cache pools it gives EclipseLink platform names through a VSEHelper module helper.
 */
package com.obvelor.lisa.utils.db;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.VSEHelper;

public class DatabaseDialectProvider {

    private DatabaseDialectProvider() {
        super();
    };

    /**
     * Looked up once when the class loads, and every platform lookup goes through it.
     */
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    public static String getSchedulerDriverDelegateClassName() {
        // Uppercasing makes each check case-insensitive, and the first match wins. For example, a
        // jdbc:sybase URL gives MSSQLDelegate, and MySQL URLs get the same StdJDBCDelegate as
        // unmatched ones.
        String url = ConnectionPoolManager.getInstance().getSchedulerUrl().toUpperCase();
        if (url.contains("DERBY"))
            return "org.quartz.impl.jdbcjobstore.CloudscapeDelegate";
        if (url.contains("ORACLE"))
            return "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate";
        if (url.contains("DB2"))
            return "org.quartz.impl.jdbcjobstore.DB2v7Delegate";
        if (url.contains("SQLSERVER"))
            return "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        if (url.contains("SYBASE"))
            return "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
        if (url.contains("MYSQL"))
            return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";

        // Default
        return "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";

    }

    private static String getEclipselinkPlatform(String url) {
        return VSE_HELPER.getEclipselinkPlatform(url);
    }

    public static String getVseEclipselinkPlatform() {
        return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getVseUrl());
    }

    public static String getReportingEclipselinkPlatform() {
        return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getReportingUrl());
    }

    public static String getAclEclipselinkPlatform() {
        return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getAclUrl());
    }

    public static String getDradisCacheEclipselinkPlatform() {
        return getEclipselinkPlatform(ConnectionPoolManager.getInstance().getDradisCacheUrl());
    }

}
