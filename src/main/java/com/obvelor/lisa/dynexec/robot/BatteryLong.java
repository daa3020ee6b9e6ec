package com.obvelor.lisa.dynexec.robot;

/**
 * Always supplies a new Long of 1 for Long parameters.
 */
class BatteryLong extends Battery
{
    public Object generateValue()
    {
        return new Long(1);
    }
}
