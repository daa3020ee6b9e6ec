<?xml version="1.0" encoding="UTF-8"?>
<!-- The HTML report of a test run (TestRunner -html): one row per cycle of the run, then the steps
     of each cycle that carries them. Input: LisaTestResults holding CycleHistory elements. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" indent="yes" encoding="UTF-8"/>

    <xsl:template match="/">
        <html>
            <head><title>Test run report</title></head>
            <body>
                <h1>Test run report</h1>
                <table border="1" cellpadding="3">
                    <tr><th>Run</th><th>Cycle</th><th>Instance</th><th>Simulator</th><th>Started</th><th>Ended</th><th>Errors</th><th>Warnings</th><th>Ended state</th></tr>
                    <xsl:for-each select="//CycleHistory">
                        <tr>
                            <td><xsl:value-of select="Run"/></td>
                            <td><xsl:value-of select="Cycle"/></td>
                            <td><xsl:value-of select="Instance"/></td>
                            <td><xsl:value-of select="Sim"/></td>
                            <td><xsl:value-of select="StartTime"/></td>
                            <td><xsl:value-of select="EndTime"/></td>
                            <td><xsl:value-of select="ErrorCount"/></td>
                            <td><xsl:value-of select="WarningCount"/></td>
                            <td><xsl:value-of select="EndedState"/></td>
                        </tr>
                    </xsl:for-each>
                </table>
                <xsl:for-each select="//CycleHistory[Workflow/StepExecHistory]">
                    <h2>Cycle <xsl:value-of select="Cycle"/> (<xsl:value-of select="CycleUniqueId"/>)</h2>
                    <table border="1" cellpadding="3">
                        <tr><th>Step</th><th>Type</th><th>Time</th><th>Response time (ms)</th><th>Ended state</th></tr>
                        <xsl:for-each select="Workflow/StepExecHistory">
                            <tr>
                                <td><xsl:value-of select="StepName"/></td>
                                <td><xsl:value-of select="TypeName"/></td>
                                <td><xsl:value-of select="Timestamp"/></td>
                                <td><xsl:value-of select="RespTime"/></td>
                                <td><xsl:value-of select="EndedState"/></td>
                            </tr>
                        </xsl:for-each>
                    </table>
                </xsl:for-each>
            </body>
        </html>
    </xsl:template>
</xsl:stylesheet>
