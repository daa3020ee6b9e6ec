package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.core.ModuleCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class can be used to run programs.  This uses {@link java.lang.Runtime#exec(String[], String[], File) }.
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "legacy code with inconsistent synchronization", value = "IS")
public class ProcessStarter {
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.swing.server.utils.ProcessStarter");

    private static final Runtime runtime = Runtime.getRuntime();

    private ProcessStreamReader stdoutThread;
    private ProcessStreamReader stderrThread;

    private String[] cmdarray;
    private String[] envp;
    private File dir;

    private Process process;
    private int exitValue = -1;

    /**
     * Thread waiting for an asynchronously started process to terminate.
     */
    private AsyncProcessExecThread asyncProcessExecThread;


    public ProcessStarter() {
        this(null);
    }

    public ProcessStarter(String[] cmdarray) {
        this(cmdarray, null, null);
    }

    public ProcessStarter(String[] cmdarray, String[] envp, File dir) {
        this.cmdarray = cmdarray;
        this.envp = envp;
        this.dir = dir;
    }

    /**
     * Blocks until the process exits. If a previous run is still active it is destroyed first, and
     * -1 is returned when the launch fails.
     */
    public synchronized int exec() {
        if (cmdarray == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.swing.server.utils.ProcessStarter.str.0",
                    new String[0]));
        }
        // process stays non-null after a synchronous run, so any later exec destroys that finished
        // Process and resets exitValue first.
        if (isProcessExecuting()) {
            destroyProcess();
        }

        try {
            execProcess();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return -1;
        }

        // Both streams are drained on their own threads so the child cannot block on a full pipe
        // while waitFor runs.
        stdoutThread = new ProcessStreamReader(process.getInputStream());
        stderrThread = new ProcessStreamReader(process.getErrorStream());

        // start reading the output
        stdoutThread.start();
        stderrThread.start();

        try {
            // If interrupted, exitValue keeps its prior value, which may be -1.
            exitValue = process.waitFor();
            stdoutThread.join();
            stderrThread.join();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        return exitValue;
    }

    private void execProcess() throws IOException {
        // A dir that is missing or is not a directory falls back to the current working directory
        // instead of failing.
        if (isValidDir()) {
            process = runtime.exec(cmdarray, envp, dir);
        } else {
            process = runtime.exec(cmdarray, envp, null);
        }
    }

    public synchronized void execAsync(ProcessTerminatedCallback processTerminatedCallback) {
        if (cmdarray == null) {
            throw new NullPointerException(ModuleCore.resources.get("autogen.swing.server.utils.ProcessStarter.str.0",
                    new String[0]));
        }
        if (isProcessExecuting()) {
            destroyProcess();
        }

        try {
            execProcess();
        } catch (IOException ioe) {
            logger.error("An unexpected exception occurred.", ioe);
            return;
        }

        stdoutThread = new ProcessStreamReader(process.getInputStream());
        stderrThread = new ProcessStreamReader(process.getErrorStream());

        // start reading the output
        stdoutThread.start();
        stderrThread.start();

        // The launch has already failed and returned before this point when execProcess threw, so
        // the thread only starts for a live process.
        asyncProcessExecThread = new AsyncProcessExecThread(processTerminatedCallback);
        asyncProcessExecThread.start();
    }

    public synchronized void execAsync() {
        execAsync(null);
    }

    public synchronized boolean isProcessExecuting() {
        if (process != null) {
            return true;
        } else {
            return asyncProcessExecThread != null && asyncProcessExecThread.isAlive();
        }
    }

    public synchronized void destroyProcess() {
        if (process != null) {
            if (asyncProcessExecThread != null) {
                asyncProcessExecThread.setProcessWasDestroyed(true);
            }
            process.destroy();
            process = null;
            exitValue = -1;
        }
        if (asyncProcessExecThread != null) {
            asyncProcessExecThread.interrupt();
            asyncProcessExecThread = null;
        }
    }

    /**
     * The output is read without waiting for the reader thread, so it may be partial while the
     * process is still running.
     */
    public String getStdout() {
        return (stdoutThread != null ? stdoutThread.getOutput() : "");
    }

    public String getStderr() {
        return (stderrThread != null ? stderrThread.getOutput() : "");
    }

    public Process getProcess() {
        return process;
    }

    public synchronized int getExitValue() {
        if (asyncProcessExecThread != null && asyncProcessExecThread.isAlive()) {
            // Asynchronous process execution is still in progress.
            return -1;
        } else {
            // There's either nothing going on, or asynchronous process execution has finished.
            return exitValue;
        }
    }

    private static class ProcessStreamReader extends Thread {
        private InputStream inputStream;
        private StringBuffer buf = new StringBuffer();

        public ProcessStreamReader(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public void run() {
            try {
                int c;
                // The output is decoded with the platform default charset.
                InputStreamReader reader = new InputStreamReader(inputStream);
                while (-1 != (c = reader.read()))
                    buf.append((char) c);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        public String getOutput() {
            return buf.toString();
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "legacy", value = "IS")
    private class AsyncProcessExecThread extends Thread {
        private ProcessTerminatedCallback processTerminatedCallback;
        private boolean processWasDestroyed;
        private final Process ownProcess = process;

        public AsyncProcessExecThread() {
            this(null);
        }

        public AsyncProcessExecThread(ProcessTerminatedCallback processTerminatedCallback) {
            this.processTerminatedCallback = processTerminatedCallback;
        }

        public void run() {
            try {
                if (ownProcess != null) {
                    int exitCode = ownProcess.waitFor();
                    synchronized (this) {
                        // The lock here is the thread object, not the ProcessStarter, so it does
                        // not serialize with the synchronized methods of the outer class.
                        exitValue = exitCode;
                    }
                }
            } catch (InterruptedException ignore) {
            }

            // release the ref to <code>process</code> (so isProcessExecuting() works properly
            // and the process exit val can be obtained
            synchronized (ProcessStarter.this) {
                if (process == ownProcess) {
                    process = null;
                }
            }

            // notify the client, that the process has been terminated
            if (processTerminatedCallback != null) {
                processTerminatedCallback.processTerminated(isProcessWasDestroyed());
            }

            // notify any threads, that are possibly there that are waiting on this instance, that
            // the process has terminated
            synchronized (ProcessStarter.this) {
                ProcessStarter.this.notifyAll();
            }
        }

        public boolean isProcessWasDestroyed() {
            return processWasDestroyed;
        }

        public void setProcessWasDestroyed(boolean processWasDestroyed) {
            this.processWasDestroyed = processWasDestroyed;
        }

    }

    public synchronized String[] getCmdarray() {
        return cmdarray;
    }

    public synchronized void setCmdarray(String[] cmdarray) {
        this.cmdarray = cmdarray;
    }

    public synchronized File getDir() {
        return dir;
    }

    public synchronized void setDir(File dir) {
        this.dir = dir;
    }

    public boolean isValidDir() {
        return dir != null && dir.exists() && dir.isDirectory();
    }

    public synchronized String[] getEnvp() {
        return envp;
    }

    public synchronized void setEnvp(String[] envp) {
        this.envp = envp;
    }


    /**
     * Represents a callback method, which is used to notify the using party, that an external process has been terminated.
     */
    public static interface ProcessTerminatedCallback {

        /**
         * Called, when an external process has been terminated.
         *
         * @param processWasDestroyed Indicates whether the process was terminated because of calling destroy() (param has
         *     the value true) on the ProcessStarter instance executing the process or due to any other reason (param has the
         *     value false).
         */
        public void processTerminated(boolean processWasDestroyed);
    }
}
