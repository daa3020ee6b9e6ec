<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="static-headers" version="5">
    <Node name="call" type="com.obvelor.lisa.test.URLTrans" next="end">
        <url>http://localhost:{{port}}/page</url>
        <header field="X-Caller" value="step"/>
        <Filter type="com.obvelor.lisa.test.FilterGetHTTPHeader">
            <headerKey>X-Served-By</headerKey>
            <prop>server</prop>
        </Filter>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
</TestCase>
