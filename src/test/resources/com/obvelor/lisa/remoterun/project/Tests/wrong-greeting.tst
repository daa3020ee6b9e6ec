<?xml version="1.0" ?>

<TestCase name="wrong greeting" version="5">

<meta>
   <create version="0.0.0" buildNumber="0" author="root" date="2026-12-12 13:56:48" host="vm" />
   <lastEdited version="0.0.0" buildNumber="0" author="root" date="2026-12-12 13:56:48" host="vm" />
</meta>

<id>0EBECL7BQB4743UR04OMYLDSZJ</id>
<IsInProject>true</IsInProject>
<sig>ZWQ9LTEmdGN2PTUmbGlzYXY9MC4wLjAgKDApJm5vZGVzPTk3NDk1MDI3OA==</sig>
<subprocess>false</subprocess>

<initState>
</initState>

<resultState>
</resultState>

<deletedProps>
</deletedProps>

    <Node name="say hello" log=""
          type="com.obvelor.lisa.test.TestNodeLogger" 
          version="1" 
          uid="0EBECEPKOMIO03UERFY0LRNB33-say-hello" 
          think="0" 
          useFilters="true" 
          quiet="true" 
          next="end" > 

<log>Hello {{who}}</log>
        <CheckResult name="greets bob" type="com.obvelor.lisa.test.CheckResultRegEx" assertTrue="false">
            <then>fail</then>
            <param>Hello bob</param>
        </CheckResult>
    </Node>


    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd" 
          version="1" 
          uid="0EBECL7GNLWQO3UR04OMYLDSZH" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>


    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend" 
          version="1" 
          uid="0EBECL7GO8DTS3UR04OMYLDSZH" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>


    <Node name="abort" log=""
          type="com.obvelor.lisa.test.AbortStep" 
          version="1" 
          uid="0EBECL7GO8DTU3UR04OMYLDSZH" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>


</TestCase>
