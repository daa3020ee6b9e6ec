<?xml version="1.0" encoding="UTF-8"?>
<TestCase name="ftp" version="5">
    <Node name="upload" type="com.obvelor.lisa.ftp.FTPStep" next="download">
        <username>tester</username>
        <password>secret</password>
        <host>localhost</host>
        <port>{{port}}</port>
        <srcpath>{{dir}}/local.txt</srcpath>
        <destpath>up/{{remote}}</destpath>
        <direction>true</direction>
        <onError>ftpError</onError>
        <mode>passive</mode>
        <transfer_type>ASCII</transfer_type>
    </Node>
    <Node name="download" type="com.obvelor.lisa.ftp.FTPStep" next="end">
        <username>tester</username>
        <password>secret</password>
        <host>localhost</host>
        <port>{{port}}</port>
        <srcpath>{{fetch}}</srcpath>
        <destpath>{{dir}}/fetched.txt</destpath>
        <direction>false</direction>
        <onError>ftpError</onError>
        <mode>passive</mode>
        <transfer_type>ASCII</transfer_type>
    </Node>
    <Node name="ftpError" type="com.obvelor.lisa.test.TestNodeLogger" next="fail">
        <log>ftp failed</log>
    </Node>
    <Node name="end" type="com.obvelor.lisa.test.NormalEnd"/>
    <Node name="fail" type="com.obvelor.lisa.test.Abend"/>
</TestCase>
