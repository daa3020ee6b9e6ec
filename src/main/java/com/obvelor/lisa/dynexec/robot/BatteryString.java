package com.obvelor.lisa.dynexec.robot;

/**
 * Always supplies the fixed text "string" for String parameters.
 */
class BatteryString extends Battery
{
    public Object generateValue()
    {
        return "string";
    }
}
