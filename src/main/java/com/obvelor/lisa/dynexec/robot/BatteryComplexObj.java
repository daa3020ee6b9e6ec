package com.obvelor.lisa.dynexec.robot;

import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;

/**
 * Produces a complex argument by running five random calls on the wrapped ComplexObj, constructing
 * it first if null, and returning its value; state carries over between generateValue calls.
 */
class BatteryComplexObj extends Battery
{
    private ComplexObj co;

    public BatteryComplexObj(ComplexObj co)
    {
        this.co = co;
    }

    public Object generateValue() throws DynExecEx
    {
        RoboObject ro = new RoboObject(getBc(), co, 5);
        ro.executeOnLiveObject();
        return co.getValue();
    }
}
