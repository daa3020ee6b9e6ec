package com.obvelor.lisa.dynexec.robot;

/**
 * Always supplies a new Double of 1.1 for Double parameters.
 */
class BatteryDouble extends Battery
{
    public Object generateValue()
    {
        return new Double(1.1);
    }
}
