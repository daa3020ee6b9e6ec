package com.obvelor.lisa.dynexec.robot;

/**
 * Always supplies a Float of 1.1, the double literal narrowed to float.
 */
class BatteryFloat extends Battery
{
    public Object generateValue()
    {
        return new Float(1.1);
    }
}
