<?xml version="1.0" ?>

<TestCase name="hello" version="5">
<meta>
   <create version="0.0.0" buildNumber="0" author="dev" date="12/12/2026" host="localhost"  />
   <lastEdited version="0.0.0" buildNumber="0" author="dev" date="12/12/2026" host="localhost"  />
</meta>
<id>00000000000000000000000000000001</id>
<IsInProject>true</IsInProject>
<Node name="read" type="com.obvelor.lisa.test.FileNode" log="" next="end">
<Loc>{{LISA_RELATIVE_PROJ_ROOT}}/Data/data.csv</Loc>
</Node>
<Node name="end" type="com.obvelor.lisa.test.NormalEnd" log="" next="fail">
</Node>
</TestCase>
