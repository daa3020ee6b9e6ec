package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;

import java.security.Permission;

/**
 * A <code>SecurityManager</code> that stops entered scripts from exiting
 * the VM or executing commands. The constructor is intentionally package
 * level access, since it should not be created outside of the test package.
 */
public class ScriptExecSecurityManager extends SecurityManager {

	/**
	 * restrict script from doing something at various times?
	 */
	private static boolean restricted;

	/**
	 * Keeps track of script entry that is per-thread, since multiple
	 * scripts may be running at any one time on different threads.
	 */
	private static final ThreadLocal<Integer> scriptEntryCount = new ThreadLocal<Integer>();

	/**
	 * Tracks the number of times a security manager was set to know when to
	 * actually unset it.
	 */
	private static int setManagerCount = 0;

	/**
	 * The previous security manager so if present, it can be restored when
	 * the last script is exited.
	 */
	private static SecurityManager previousSecurityManager = null;

        static {
            // Restriction is on unless the beanshell.restrict system property is set to something
            // other than "true"; read once at class load.
            restricted = Boolean.parseBoolean(System.getProperty("beanshell.restrict", "true"));
        }

    ScriptExecSecurityManager() {
        // package protection
    }

    /**
     * Every script execution MUST call this to indicate it is being entered
     * for the current thread.
     */
    public static void enterScript() {
        // Installs the manager before the count rises, so checks are active by the time the script
        // is counted as entered.
        setSecurityManager();

        int count = getScriptEntryCount();
        scriptEntryCount.set(count + 1);
    }

    /**
     * Every script execution MUST call this at the end of its execution
     * indicating it is no longer being entered for the current thread.
     */
    public static void exitScript() {
        int count = getScriptEntryCount();
        // An exit without a matching enter on this thread is rejected and leaves both counts
        // unchanged.
        if (count == 0) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.test.ScriptExecSecurityManager.str.0"));
        }

        scriptEntryCount.set(count - 1);

        // Global and per-thread counts move together; each enterScript needs exactly one
        // exitScript, or the manager is never removed.
        unsetSecurityManager();
    }

    /**
     * Helper method to just get the count of script entries with default
     * being 0.
     *
     * @return an <code>int</code> value
     */
    private static int getScriptEntryCount() {
        Integer count = scriptEntryCount.get();
        return (count == null) ? 0 : count;
    }

    /**
     * We will track a count of the number of times this method is called;
     * the security manager is only installed on the first call.
     */
    private static synchronized void setSecurityManager() {
        // Counts across all threads; only the transition from 0 to 1 installs the manager.
        if (++setManagerCount == 1) {
            // Only store the previous security manager the first time this is
            // set and if it is not the result of our previous attempt.

            previousSecurityManager = System.getSecurityManager();

            // If one of ours is already installed it is kept and not remembered.
            if (previousSecurityManager instanceof ScriptExecSecurityManager) {
                // this should not be remembered, since we do not want it
                // restored later
                previousSecurityManager = null;
            }
            else {
                // system security manager is NOT one of ours, so set our
                // instance
                System.setSecurityManager(new ScriptExecSecurityManager());
            }
        }
    }

    /**
     * Whenever setSecurityManager() is called, this must be called to
     * decrement the number of times it has been called. In an exception
     * condition, this should be called as many times as the latest
     * setSecurityManager() but otherwise just once.
     */
    private static synchronized void unsetSecurityManager() {
        if (--setManagerCount == 0) {
            if (previousSecurityManager != null) {
                System.setSecurityManager(previousSecurityManager);
                previousSecurityManager = null;
            }
            else if (System.getSecurityManager() instanceof ScriptExecSecurityManager) {
                // none was installed before the scripts: take ours away again, so that code which
                // asks the access controller itself (an embedded Derby, for one) runs as before
                System.setSecurityManager(null);
            }
        }
    }

    /**
     * Only exit, exec (see checkExit and checkExec) and replacing this manager from inside a script
     * are restricted; every other permission is granted, so installing this manager does not bring
     * in the platform policy for the whole VM.
     */
    @Override
    public void checkPermission(Permission perm) {
        if (restricted && getScriptEntryCount() > 0 && perm instanceof RuntimePermission
                && "setSecurityManager".equals(perm.getName())) {
            throw new SecurityException("Scripts may not replace the security manager");
        }
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    /**
     * Ensures the currently entered script does not system exit.
     *
     * @param i
     *            status of exit value
     */
    @Override
    public void checkExit(int i) {
        if (restricted) {
            // Only threads currently inside a script are blocked; other threads may still exit or
            // exec.
            if (getScriptEntryCount() > 0) {
                throw new SecurityException(ModuleCore.resources.get("autogen.test.ScriptExecSecurityManager.str.1"));
            }
        }
    }

    /**
     * Ensuure the currently entered script does not execute a command.
     *
     * @param s
     *            the command to be executed
     */
    @Override
    public void checkExec(String s) {
        if (restricted) {
            if (getScriptEntryCount() > 0) {
                throw new SecurityException(ModuleCore.resources.get("autogen.test.ScriptExecSecurityManager.str.2"));
            }
        }
    }

        /**
         * @return whether script restriction is in place
         */
        public static boolean isRestricted() {
            return restricted;
        }

    }
