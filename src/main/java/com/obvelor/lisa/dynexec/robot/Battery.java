package com.obvelor.lisa.dynexec.robot;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.TPSimple;
import com.obvelor.lisa.test.Environment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generates argument values for parameters during robot runs. makeBattery looks at a parameter's
 * value class and picks a subclass: one per boxed number type or String, or a ComplexObj-driving
 * one. It then fills in the shared class and context fields, and callers ask the result for values
 * through generateValue.
 */
public abstract class Battery
{
    /**
     * Also used by RoboObject for its own logging.
     */
    protected static Log log = LogFactory.getLog(Battery.class);
    private Class cls;
    private BatteryContext bc;

    /**
     * Matches the value class by name against the boxed types only, so a parameter whose class is
     * the primitive int (name "int") is not matched here. Unless it is a ComplexObj, it is logged
     * and null is returned. Any Throwable, including one from getValueClass, is wrapped in a
     * DynExecEx.
     */
    public static Battery makeBattery(DynObject d, BatteryContext bc) throws DynExecEx
    {
        try {
            Battery b = null;
            Class cls = d.getValueClass();
            String nm = cls.getName();

            if (Integer.class.getName().equals(nm))
                b = new BatteryInt();
            else if (Long.class.getName().equals(nm))
                b = new BatteryLong();
            else if (Float.class.getName().equals(nm))
                b = new BatteryFloat();
            else if (Double.class.getName().equals(nm))
                b = new BatteryDouble();
            else if (String.class.getName().equals(nm))
                b = new BatteryString();
            else if (d instanceof ComplexObj) {
                log.debug("Asked to make a Battery for a complex class: " + nm);
                b = new BatteryComplexObj((ComplexObj) d);
            } else {
                log.error("Can't make a Battery for " + nm);
                return null;
            }
            // These private fields are set here, after the subclass is created, because the
            // subclass constructors do not take them.
            b.cls = cls;
            b.bc = bc;
            return b;
        } catch (Throwable tw) {
            throw new DynExecEx(ModuleCore.resources.get("autogen.dynexec.robot.Battery.str.0"), tw);
        }
    }

    public Class getCls()
    {
        return cls;
    }

    public BatteryContext getBc()
    {
        return bc;
    }

    /**
     * Returns a value suited to getCls(), to be stored into a parameter before a call runs.
     */
    abstract public Object generateValue() throws DynExecEx;

    /**
     * Sets up an Environment, builds a DynObject for TPSimple and runs a RoboObject on it with the
     * default execution count; any failure is logged.
     */
    @NonNls
    public static void main(String[] args)
    {
        new Environment("battery");
        try {
            BatteryContext bc = new BatteryContext();
            ComplexObj d = (ComplexObj) DynObject.makeDynObjectOf(TPSimple.class);

            RoboObject ro = new RoboObject(bc, d);
            ro.executeOnLiveObject();

        } catch (Throwable tw) {
            log.error("Bad: " + tw.getMessage(), tw);
        }
    }
}
