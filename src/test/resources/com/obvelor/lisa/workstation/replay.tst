<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="replay" version="5">
    <Node name="first" type="com.obvelor.lisa.test.ScriptNode" next="second" quiet="false">
        <onerror>fail</onerror>
        <script>testExec.setStateValue("a", "1");
return "one";</script>
    </Node>
    <Node name="second" type="com.obvelor.lisa.test.ScriptNode" next="end" quiet="false">
        <onerror>fail</onerror>
        <script>testExec.setStateValue("b", "2");
return "two";</script>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
