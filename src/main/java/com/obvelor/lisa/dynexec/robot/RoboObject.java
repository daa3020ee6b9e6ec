package com.obvelor.lisa.dynexec.robot;

import com.obvelor.lisa.dynexec.Call;
import com.obvelor.lisa.dynexec.CallCtorCommon;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.Ctor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Exercises a ComplexObj at random. executeOnLiveObject first builds the object if its value is
 * null, using a random constructor or a reflective no-argument one. It then runs numExecutions
 * calls, each picked at random, with arguments produced by Battery objects. Failures are collected
 * as DynExecEx entries in the returned list instead of being thrown, and each failure ends the
 * call it belongs to. testConstructors instead runs every constructor on a clone. All instances
 * share one time-seeded Random.
 */
public class RoboObject
{
    private static int DEFAULT_NUM_EXECUTIONS = 100;
    /**
     * One generator shared by every instance, seeded from the clock, so the choice of calls
     * differs from run to run.
     */
    private static Random r = new Random(System.currentTimeMillis());
    private BatteryContext bc;
    private ComplexObj on;
    /**
     * In executeOnLiveObject this is the number of random calls; in testConstructors it is the
     * number of repeats for each constructor.
     */
    private int numExecutions = DEFAULT_NUM_EXECUTIONS;

    public RoboObject(BatteryContext bc, ComplexObj on)
    {
        this(bc, on, DEFAULT_NUM_EXECUTIONS);
    }

    public RoboObject(BatteryContext bc, ComplexObj on, int numExecs)
    {
        this.bc = bc;
        this.on = on;
        this.numExecutions = numExecs;
    }

    /**
     * Works on a clone so the original object is not changed. Every entry that is a Ctor is run
     * numExecutions times with fresh argument values after the clone is set null, and non-Ctor
     * entries are skipped. Any exception that escapes is wrapped in a DynExecEx.
     */
    public List testConstructors() throws DynExecEx
    {
        // this will attempt to test every constructor
        try {
            ComplexObj non = (ComplexObj) on.clone();
            List l = new ArrayList();
            Callable[] ctors = non.getAvailableConstructors();
            for (int i = 0; i < ctors.length; i++) {
                if (ctors[i] instanceof Ctor) {
                    Ctor ctor = (Ctor) ctors[i];
                    non.setNull(true); // must null it
                    execCall(bc, ctor, numExecutions, l);
                }
            }
            return l;
        }
        catch (Exception e) {
            throw new DynExecEx(e.getMessage(), e);
        }
    }

    /**
     * Returns an empty list when the object could not be built or offers no calls. Otherwise it
     * makes a fresh Call for each random pick and executes it once.
     */
    public List executeOnLiveObject() throws DynExecEx
    {
        construct();
        List l = new ArrayList();
        if (on.isNull()) {
            Battery.log.info("Could not construct, so we will skip");
            return l;
        }
        Callable[] calls = on.getAvailableCalls();
        if (calls.length == 0) {
            return l;
        }
        for (int i = 0; i < numExecutions; i++) {
            // The remainder lies strictly between -length and length, and abs maps it into range.
            // For example, -7 % 3 = -1 gives index 1. Taking the remainder before abs also avoids
            // Math.abs(Integer.MIN_VALUE), which stays negative.
            int calli = Math.abs(r.nextInt() % calls.length);
            Callable c = calls[calli];
            Call call = (Call) c.makeExecutableCall();
            execCall(bc, call, 1, l);
        }
        return l;
    }

    /**
     * Does nothing if the object already has a value. With no constructors, it uses the value
     * class's no-argument constructor through newInstance. Otherwise it runs one randomly chosen
     * constructor once and stores its conception as the value. If the chosen entry is not a Ctor,
     * the object stays null, and executeOnLiveObject then skips it.
     */
    private void construct() throws DynExecEx
    {
        try {
            if (!on.isNull()) return; // already constructed
            List l = new ArrayList();
            // can't just randomly execute on a null, so we must construct
            Callable[] ctors = on.getAvailableConstructors();
            if (ctors.length == 0)
                // no constructors available, fall back to the no-arg constructor
                on.setValue(on.getValueClass().newInstance());
            else {
                // let's select a ctor to execute
                Callable callable = ctors[Math.abs(r.nextInt() % ctors.length)];
                if (callable instanceof Ctor) {
                    execCall(bc, (Ctor) callable, 1, l);
                    on.setValue(((Ctor) callable).getConception());
                }
            }
        }
        catch (Exception e) {
            throw new DynExecEx(e.getMessage(), e);
        }
    }

    /**
     * Builds one Battery per parameter first. Then, for numExecs rounds, it stores a newly
     * generated value into each parameter and executes the call. The first failure, whether in
     * building a battery, generating a value or executing, is added to l and ends all remaining
     * rounds. For example, with numExecs 100 and a failure in round 3, l gains one entry and
     * rounds 4 to 100 never run.
     */
    private void execCall(BatteryContext bc, CallCtorCommon call, int numExecs, List l)
    {
        Battery[] batteries = new Battery[call.getNumParameters()];
        for (int i = 0; i < batteries.length; i++) {
            DynObject param = call.getParameter(i);
            try {
                batteries[i] = Battery.makeBattery(param, bc);
            } catch (DynExecEx dynExecEx) {
                Battery.log.info("Error building battery: " + dynExecEx.getMessage(),dynExecEx);
                l.add(dynExecEx);
                return;
            }
        }
        DynObject[] params = new DynObject[call.getNumParameters()];
        for (int i = 0; i < numExecs; i++) {
            for (int x = 0; x < call.getNumParameters(); x++) {
                params[x] = call.getParameter(x);
                try {
                    params[x].setValue(batteries[x].generateValue());
                } catch (DynExecEx dynExecEx) {
                    Battery.log.info("Error setting new value: " + dynExecEx.getMessage(),dynExecEx);
                    l.add(dynExecEx);
                    return;
                }
            }
            try {
                call.execute(null);
            } catch (DynExecEx dynExecEx) {
                Battery.log.info("Error during execution: " + dynExecEx.getMessage(),dynExecEx);
                l.add(dynExecEx);
                return;
            }
        }
    }
}
