/*
 * Runs the hook classes named in the comma-separated lisa.hooks state value at the start and end
 * of a test. executeHooks loads each name through the Environment class loader, builds a new
 * instance with its no-argument constructor, and calls startupHook or endHook. It then raises a
 * companion-executed event with the hook's long message. Because each call makes a new instance, a
 * message set during startup is not seen at end time unless it is set again.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

public abstract class Hook {
    private static final String HOOKS_KEY = "lisa.hooks";
    private String startingLongMsg = null;
    private String endedLongMsg = null;

    static void executeStartHooks(TestExec ts) throws TestRunException {
        executeHooks(ts, true);
    }

    static void executeEndHooks(TestExec ts) throws TestRunException {
        executeHooks(ts, false);
    }

    /**
     * Hooks run in list order and each name is trimmed first; an empty lisa.hooks value goes
     * through StrUtil.makeArrayFromCommas.
     */
    private static void executeHooks(TestExec ts, boolean start) throws TestRunException {
        String[] hooks = StrUtil.makeArrayFromCommas(ts.getStateString("lisa.hooks", ""));

        for(int i = 0; i < hooks.length; ++i) {
            String hook = StrUtil.trimBoth(hooks[i]);

            try {
                Class<?> cls = Environment.getClassLoader().loadClass(hook);
                Hook hk = (Hook)cls.newInstance();
                if (start) {
                    hk.startupHook(ts);
                } else {
                    hk.endHook(ts);
                }

                String longMsg = start ? hk.getStartingLongMsg() : hk.getEndedLongMsg();
                // At end time, if the new instance has neither message set, a default message from
                // the resources is reported instead.
                if (!start && longMsg == null && hk.getStartingLongMsg() == null) {
                    longMsg = ModuleCore.resources.get("autogen.test.event.value.notImpl");
                }

                if (longMsg != null) {
                    ts.raiseEvent(TestEvent.EVENT_COMPANION_EXECUTED, hook, StrUtil.getCompanionPrefix(start) + longMsg);
                }
            } catch (TestRunException tre) {
                throw tre;
            } catch (Throwable tw) {
                ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, hook, ModuleCore.resources.get("autogen.test.Hook.str.0", hook, tw.getMessage()), tw);
            }
        }

    }

    public abstract void startupHook(TestExec ts) throws TestRunException;

    public abstract void endHook(TestExec ts);

    public String getStartingLongMsg() {
        return this.startingLongMsg;
    }

    public String getEndedLongMsg() {
        return this.endedLongMsg;
    }

    /**
     * The message passes through StrUtil.getEventDataInMaxLen before being stored for the start or
     * end event.
     */
    public void setLongMsg(boolean isStarting, String msg) {
        msg = StrUtil.getEventDataInMaxLen(msg);
        if (isStarting) {
            this.startingLongMsg = msg;
        } else {
            this.endedLongMsg = msg;
        }

    }

    public static enum HOOK_TYPE {
        HOOK;
    }
}
