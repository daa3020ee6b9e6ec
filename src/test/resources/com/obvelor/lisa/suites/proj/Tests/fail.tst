<?xml version="1.0" ?>

<TestCase name="fail" version="5">

<id>0EBECG44N588W36F8Z950UJX7P</id>
<sig>ZWQ9LTEmdGN2PTUmbGlzYXY9MC4wLjAgKDApJm5vZGVzPS0xOTQyMDYyMzU5</sig>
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
    <Node name="say-fail" log="hello from fail"
          type="com.obvelor.lisa.test.TestNodeLogger" 
          version="1" 
          uid="0EBECG44N589436F8Z950UJX7P" 
          think="0" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="end" log=""
          type="com.obvelor.lisa.test.NormalEnd" 
          version="1" 
          uid="0EBECG44N588Y36F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="fail" log=""
          type="com.obvelor.lisa.test.Abend" 
          version="1" 
          uid="0EBECG44N589036F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

    <Node name="abort" log="test.abortnode.logmsg"
          type="com.obvelor.lisa.test.AbortStep" 
          version="1" 
          uid="0EBECG44N589236F8Z950UJX7P" 
          think="0h" 
          useFilters="true" 
          quiet="true" 
          next="fail" > 

    </Node>

</TestCase>
