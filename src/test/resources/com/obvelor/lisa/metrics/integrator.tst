<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="integrator" version="5">
    <Node name="order" type="com.obvelor.lisa.test.ScriptNode" next="check" quiet="false">
        <onerror>fail</onerror>
        <script>import com.obvelor.lisaint.*;
import com.obvelor.lisaint.java.JavaIntegrator;
// the system under test reports the work the request caused
JavaIntegrator ji = new JavaIntegrator();
TransInfo t = ji.getCurTrans();
t.setName("OrderService");
t.setLISAProp("orderId", "42");
CompInfo dao = new CompInfo();
dao.setName("InventoryDAO");
dao.setLISAProp("stock", "7");
dao.setBuildStatus("${status}", "${statusMsg}");
t.getChildren().add(dao);
String enc = java.util.Base64.getEncoder().encodeToString(ji.toXML().getBytes("UTF-8"));
return "&lt;html&gt;&lt;body&gt;ordered&lt;LISAINT&gt;" + enc + "&lt;/LISAINT&gt;&lt;/body&gt;&lt;/html&gt;";</script>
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
    <Node name="abort" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
