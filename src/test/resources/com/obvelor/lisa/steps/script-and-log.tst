<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="script-and-log" version="5">
    <CheckResult name="negative sum" type="com.obvelor.lisa.test.CheckResultRegEx">
        <then>fail</then>
        <param>sum=-</param>
    </CheckResult>
    <Node name="compute" type="com.obvelor.lisa.test.ScriptNode" next="say" quiet="false">
        <onerror>scriptError</onerror>
        <script>int n = Integer.parseInt("{{base}}");
testExec.setStateValue("doubled", String.valueOf(n * 2));
return "sum=" + (n + 1);</script>
    </Node>
    <Node name="say" type="com.obvelor.lisa.test.TestNodeLogger" next="end" quiet="false">
        <log>doubled is {{doubled}}</log>
    </Node>
    <Node name="scriptError" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>bad base {{base}}</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
