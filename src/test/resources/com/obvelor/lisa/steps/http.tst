<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="http" version="5">
    <Node name="greet" type="com.obvelor.lisa.test.URLTrans" next="post">
        <url>http://localhost:{{port}}/greet/{{who}}?lang=en</url>
        <header field="X-Caller" value="{{caller}}"/>
        <Filter type="com.obvelor.lisa.test.FilterParseOutByExpression">
            <param0>&lt;b&gt;</param0>
            <param1>{{greeting}}</param1>
            <param2>&lt;/b&gt;</param2>
        </Filter>
        <Filter type="com.obvelor.lisa.test.FilterGetHTTPHeader">
            <headerKey>X-Served-By</headerKey>
            <prop>server</prop>
        </Filter>
        <CheckResult name="not a greeting" type="com.obvelor.lisa.test.CheckResultRegEx" assertTrue="false">
            <then>wrong</then>
            <param>Hello \w+</param>
        </CheckResult>
        <CheckResult name="server error" type="com.obvelor.lisa.test.CheckResultHTTPResponseCode">
            <then>wrong</then>
            <param>5\d\d</param>
        </CheckResult>
    </Node>
    <Node name="post" type="com.obvelor.lisa.test.URLTrans" next="end">
        <url>http://localhost:{{port}}/echo</url>
        <postList>
            <Parameter><key>text</key><value>{{greeting}}</value></Parameter>
        </postList>
        <CheckResult name="echoed" type="contains" assertTrue="false">
            <then>wrong</then>
            <param>text=Hello%20bob</param>
        </CheckResult>
    </Node>
    <Node name="wrong" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>unexpected answer</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
