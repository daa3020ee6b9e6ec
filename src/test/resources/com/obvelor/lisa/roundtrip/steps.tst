<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="steps" version="5">
    <CheckResult name="web" log="" type="com.obvelor.lisa.test.SimpleWebAssertion">
        <onErrorNode>fail</onErrorNode>
    </CheckResult>
    <Node name="file" type="com.obvelor.lisa.test.FileNode" next="checksum">
        <Loc>{{dir}}/in.bin</Loc>
        <charset>UTF-16</charset>
        <PropKey>content</PropKey>
        <binary>true</binary>
        <cache>true</cache>
        <onFail>fail</onFail>
    </Node>
    <Node name="checksum" type="com.obvelor.lisa.utils.ChecksumNode" next="convert">
        <Loc>{{dir}}/in.txt</Loc>
        <PropKey>sum</PropKey>
        <onFail>fail</onFail>
    </Node>
    <Node name="convert" type="com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse" next="snapshot">
        <Property>content</Property>
    </Node>
    <Node name="snapshot" type="com.obvelor.lisa.utils.FileSystemSnapshot" next="custom">
        <location>{{dir}}</location>
        <recursive>true</recursive>
        <size>true</size>
        <date>true</date>
        <onFail>fail</onFail>
    </Node>
    <Node name="custom" type="com.obvelor.lisa.test.CustJavaNode" next="end">
        <class>com.obvelor.lisa.files.SampleCustJavaNode</class>
        <parameters>
            <Parameter><key>user</key><value>{{user}}</value></Parameter>
        </parameters>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
