<?xml version="1.0" ?>

<TestCase name="other" version="5">
<IsInProject>true</IsInProject>
</TestCase>
