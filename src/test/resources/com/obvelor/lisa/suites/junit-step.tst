<?xml version="1.0" ?>

<TestCase name="junit-step" version="5">

<id>0EBECIF378RGG1MHYKAED1M8P7</id>
<sig>ZWQ9LTEmdGN2PTUmbGlzYXY9MC4wLjAgKDApJm5vZGVzPTE5NzMzNTA2Mw==</sig>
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
</Configuration>
</Configurations>
    <Node name="junit" log=""
          type="com.obvelor.lisa.junit.ExecJUnitTestCase" 
          version="1" 
          uid="0EBECIF7YAT4X1MHYKAED1M8P7" 
          think="0" 
          useFilters="true" 
          quiet="false" 
          next="end" > 

<testCase>${class}</testCase>
<onFailure>fail</onFailure>
    </Node>

    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd" 
          version="1" 
          uid="0EBECIF7XOC1S1MHYKAED1M8P7" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend" 
          version="1" 
          uid="0EBECIF7XOC1U1MHYKAED1M8P7" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="abort" log="test.abortnode.logmsg"
          type="com.obvelor.lisa.test.AbortStep" 
          version="1" 
          uid="0EBECIF7XOC1W1MHYKAED1M8P7" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

</TestCase>
