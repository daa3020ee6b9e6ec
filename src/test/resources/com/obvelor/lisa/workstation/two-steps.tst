<?xml version="1.0" ?>

<TestCase name="two-steps" version="5">

<meta>
   <create version="0.0.0" buildNumber="0" author="root" date="2026-12-12 13:56:48" host="vm" />
   <lastEdited version="0.0.0" buildNumber="0" author="root" date="2026-12-12 13:56:48" host="vm" />
</meta>

<id>0EBECL7BQB4743UR04OMYLDSZA</id>
<subprocess>false</subprocess>

<initState>
</initState>

<resultState>
</resultState>

<deletedProps>
</deletedProps>

<Configurations>
<Configuration>
<name>default</name>
<external>false</external>
<props>
    <Parameter>
        <key>who</key>
        <value>world</value>
    </Parameter>
</props>
</Configuration>
</Configurations>
    <Node name="first" log=""
          type="com.obvelor.lisa.test.TestNodeLogger" 
          version="1" 
          uid="0EBECEPKOMIO03UERFY0LRNB31-first" 
          think="0" 
          useFilters="true" 
          quiet="false" 
          next="second" > 

<log>Hello {{who}} from step one</log>
    </Node>

    <Node name="second" log=""
          type="com.obvelor.lisa.test.TestNodeLogger" 
          version="1" 
          uid="0EBECEPKOMIO03UERFY0LRNB32-second" 
          think="0" 
          useFilters="true" 
          quiet="false" 
          next="end" > 

<log>Bye {{who}} from step two</log>
    </Node>

    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd" 
          version="1" 
          uid="0EBECL7GNLWQO3UR04OMYLDSZA" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend" 
          version="1" 
          uid="0EBECL7GO8DTS3UR04OMYLDSZA" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="abort" log=""
          type="com.obvelor.lisa.test.AbortStep" 
          version="1" 
          uid="0EBECL7GO8DTU3UR04OMYLDSZA" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

</TestCase>
