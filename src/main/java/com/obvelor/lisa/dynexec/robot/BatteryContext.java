package com.obvelor.lisa.dynexec.robot;

import com.obvelor.lisa.test.TestExec;

/**
 * Carries the TestExec handed to batteries and robot runs; it is null until setTs is called.
 */
public class BatteryContext
{
    private TestExec ts;

    public TestExec getTs()
    {
        return ts;
    }

    public void setTs(TestExec ts)
    {
        this.ts = ts;
    }
}
