<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="jdbc" version="5">
    <Node name="create" type="com.obvelor.lisa.jdbc.JDBCNode" next="insert">
        <driver>org.apache.derby.jdbc.EmbeddedDriver</driver>
        <connect>jdbc:derby:memory:{{db}};create=true</connect>
        <onSQLError>fail</onSQLError>
        <resultSet>false</resultSet>
        <maxRows>-1</maxRows>
        <sql>CREATE TABLE person (id INT, name VARCHAR(40))</sql>
    </Node>
    <Node name="insert" type="com.obvelor.lisa.jdbc.JDBCNode" next="query">
        <driver>org.apache.derby.jdbc.EmbeddedDriver</driver>
        <connect>jdbc:derby:memory:{{db}}</connect>
        <onSQLError>fail</onSQLError>
        <resultSet>false</resultSet>
        <maxRows>-1</maxRows>
        <sql>INSERT INTO person (id, name) VALUES (?, ?)</sql>
        <jdbcParam index="1" type="INT" mode="IN" value="{{id}}"/>
        <jdbcParam index="2" type="STRING" mode="IN" value="{{who}}"/>
        <IsStoredProc>false</IsStoredProc>
    </Node>
    <Node name="query" type="com.obvelor.lisa.jdbc.JDBCNode" next="end">
        <driver>org.apache.derby.jdbc.EmbeddedDriver</driver>
        <connect>jdbc:derby:memory:{{db}}</connect>
        <onSQLError>sqlError</onSQLError>
        <resultSet>true</resultSet>
        <maxRows>-1</maxRows>
        <sql>SELECT id, name FROM {{table}} WHERE id = 7</sql>
        <Filter type="com.obvelor.lisa.jdbc.JDBCValueFilter">
            <row>0</row>
            <col>NAME</col>
            <prop>found</prop>
        </Filter>
        <CheckResult name="no bob" type="com.obvelor.lisa.jdbc.CheckResultJDBCValue" assertTrue="false">
            <then>wrong</then>
            <column>NAME</column>
            <regEx>^bob$</regEx>
        </CheckResult>
    </Node>
    <Node name="sqlError" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>query failed</log>
    </Node>
    <Node name="wrong" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>unexpected rows</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
