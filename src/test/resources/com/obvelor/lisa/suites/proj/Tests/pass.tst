<?xml version="1.0" ?>

<TestCase name="pass" version="5">

<id>0EBECG444EZNK36F8Z950UJX7P</id>
<sig>ZWQ9LTEmdGN2PTUmbGlzYXY9MC4wLjAgKDApJm5vZGVzPS0xOTQxNzY0MTMy</sig>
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
    <Node name="say-pass" log="hello from pass"
          type="com.obvelor.lisa.test.TestNodeLogger" 
          version="1" 
          uid="0EBECG447JD3936F8Z950UJX7P" 
          think="0" 
          useFilters="true" 
          quiet="true" 
          next="end" > 

    </Node>

    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd" 
          version="1" 
          uid="0EBECG446WW0136F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend" 
          version="1" 
          uid="0EBECG447JD3536F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="abort" log="test.abortnode.logmsg"
          type="com.obvelor.lisa.test.AbortStep" 
          version="1" 
          uid="0EBECG447JD3736F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

</TestCase>
