<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="hello">
    <Node name="say hello" type="com.obvelor.lisa.test.TestNodeLogger" next="end" quiet="false">
        <log>Hello {{who}}</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd" next="fail" quiet="true">
    </Node>
    <Node name="fail" type="com.obvelor.lisa.test.Abend" next="fail" quiet="true">
    </Node>
</TestCase>
