<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="props" version="5">
    <Node name="read" type="com.obvelor.lisa.test.PropReaderNode" next="write">
        <file>{{dir}}/{{inFile}}</file>
        <type>Name-Value-Pairs</type>
        <onError>missing</onError>
    </Node>
    <Node name="write" type="com.obvelor.lisa.utils.WritePropsNode" next="end">
        <file>{{dir}}/out.csv</file>
        <lineEnd>LF</lineEnd>
        <props>
            <Parameter><key>user</key><value>{{user}}</value></Parameter>
            <Parameter><key>total</key><value>{{count}} items</value></Parameter>
        </props>
    </Node>
    <Node name="missing" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>no file {{inFile}}</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
