<?xml version="1.0" ?>

<TestCase name="kinds" version="5">

<id>0EBECL7BQB4743UR04OMYLDT01</id>
<subprocess>false</subprocess>

<initState>
</initState>

<resultState>
</resultState>

<Companions>
      <Companion type="com.obvelor.lisa.test.WebProxyCompanion" >
<host>localhost</host>
<port>3128</port>
      </Companion>
</Companions>

    <Node name="say hello" log=""
          type="com.obvelor.lisa.test.TestNodeLogger"
          version="1"
          uid="0EBECEPKOMIO03UERFY0LRNT01"
          think="0"
          useFilters="true"
          quiet="true"
          next="end" >

<log>Hello {{n}}</log>
        <Filter type="com.obvelor.lisa.test.FilterScanJSForURLToken">
<jscall>go</jscall>
<attrib>href</attrib>
<prop>tok</prop>
        </Filter>
        <CheckResult name="greets" type="com.obvelor.lisa.test.CheckResultRegEx" assertTrue="false">
            <then>fail</then>
            <param>Hello \d</param>
        </CheckResult>
        <CheckResult name="contains" type="com.obvelor.lisa.test.CheckResultContains">
            <then>fail</then>
            <param>Hello</param>
        </CheckResult>
    <DataSet type="com.obvelor.lisa.test.CounterDataSet" name="counter" atend="" local="true" random="false" maxItemsToFetch="0" >
<propKey>n</propKey>
<countFrom>1</countFrom>
<countTo>3</countTo>
<countIncrement>1</countIncrement>
    </DataSet>
    </Node>

    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd"
          version="1"
          uid="0EBECL7GNLWQO3UR04OMYLDT02"
          think="0h"
          useFilters="true"
          quiet="true"
          next="fail" >
    </Node>

    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend"
          version="1"
          uid="0EBECL7GO8DTS3UR04OMYLDT03"
          think="0h"
          useFilters="true"
          quiet="true"
          next="fail" >
    </Node>

</TestCase>
