<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="integrator" version="5">
    <Node name="order" type="com.obvelor.lisa.test.TestNodeLogger" next="check" quiet="false">
        <log>&lt;html&gt;&lt;body&gt;ordered&lt;LISAINT&gt;${lisaint}&lt;/LISAINT&gt;&lt;/body&gt;&lt;/html&gt;</log>
        <CheckResult assertTrue="false" name="daoSeen" type="com.obvelor.lisaint.AssertLisaIntContains">
            <then>fail</then>
            <param>InventoryDAO</param>
        </CheckResult>
    </Node>
    <Node name="check" type="com.obvelor.lisa.test.TestNodeLogger" next="end" quiet="false">
        <log>order {{orderId}} stock {{stock}}</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
