package com.obvelor.lisa.dynexec.robot;

/**
 * Always supplies a new Integer of 1 for Integer parameters.
 */
class BatteryInt extends Battery
{
    public Object generateValue()
    {
        return new Integer(1);
    }
}
