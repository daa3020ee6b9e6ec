/*
 * Runs an external command as a test step and picks the next step from how it ended. execute
 * expands the command line against test state and passes it down a chain of executeCmdLine
 * overloads. These turn the string settings into typed flags, build the environment and working
 * directory, and split the command or wrap it in an OS shell before starting it. Two reader
 * threads drain stdout and stderr while the caller polls for exit until a limit in seconds passes;
 * the pid and exit code go into test state and the combined output becomes the last response.
 * Exit-code lists, the timeout step or the error step then choose where the test goes, and
 * processes marked kill-at-end are collected in a ManagedState. initialize and writeSubXML read
 * and write the same settings as XML child tags.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey="com.obvelor.lisa.utils.CommandLineExecNode.name", 
		descriptionKey="com.obvelor.lisa.utils.CommandLineExecNode.description",
		moduleKey="com.obvelor.lisa.core.ModuleCore",
		category="externalNodes",
		controller="com.obvelor.lisa.utils.CommandLineExecController",
		editor="com.obvelor.lisa.utils.CommandLineExecEditor",
		iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.commandexenode",
		iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.commandexenode.lg")
public class CommandLineExecNode extends TestNode implements PropertyUser, StepWithErrorHandler {

	protected static Log log = LogFactory.getLog("com.obvelor.lisa.test.CommandLineExecNode");

	public final static boolean DO_EXEC_SHELL = true;
	public final static boolean DO_SPAWN_PROCESS = true;
	public final static boolean DO_WAIT_COMPLETION = true;
	public final static boolean DO_USE_LISA_ENV = true;

	/**
	 * Child tag names shared by initialize and writeSubXML; renaming one stops steps saved under
	 * the old name from loading that setting.
	 */
	@NonNls private static final String CMDLINE      = "cmd";
	@NonNls private static final String CHARSET_TAG  = "charset";
	@NonNls private static final String BASEDIR      = "basedir";
	@NonNls private static final String TIMEOUT      = "timeOut";
	@NonNls private static final String TIMEOUTNODE  = "toNode";
	@NonNls private static final String EXCCEPTIONNODE = "exceptionNode";
	@NonNls private static final String ENVIRONMENT  = "env";
	@NonNls private static final String EXIT_CODES   = "exitCodes";
	@NonNls private static final String WAIT         = "wait";
	@NonNls private static final String ADD_TO_ENV   = "addToEnv";
	@NonNls private static final String SPAWN        = "spawn";
	@NonNls private static final String EXEC_SHELL   = "execShell";
	@NonNls private static final String KILL_AT_END  = "killAtEnd";

	/**
	 * The exit code of the spawned process. This only holds a value
	 * if {@link #getWaiting <code>getWaiting</code>} is set to
	 * <code>true</code> and the process finished.
	 */
	public final static String CMDEXITCODE = "lisa.command.exit.code";
	/**
	 * The pid ( or Windows handle) of the spawned process
	 */
	public final static String CMDPID_HANDLE = "lisa.command.pid_handle";

	/**
	 * Holds the spawned processes in a ManagedState
	 */
	private final static String PROCESSES = "lisa.command.procs";

	/**
	 * The interval between checks for process completion, in milliseconds
	 */
	public static long POLL_INTERVAL = 250;

	/**
	 * The default timeout
	 */
	public static int DEFAULT_TIMEOUT = 300;

	/**
	 * Stands in for spaces inside quoted arguments while tokenizing
	 */
	private static final String CMD_SEP = "#";


	/**
	 * Field initializers run before the constructor body, which replaces this value with an empty
	 * string, so a new step starts with no command.
	 */
	private String cmdLine = ModuleLegacy.resources.get("editor.cmde.defcmd", new String[0]);
	private String baseDir;
	private String timeoutNode;
	private String onError;
	private String addToEnv;
	private String wait;
	private String spawnProcess;
	private String execShell;
	private String maxRunTime;
	private String killAtEnd;
	/**
	 * Name/value pairs, both expanded against test state, that become NAME=value strings just
	 * before launch.
	 */
	private ParameterList environment;
	/**
	 * Each key is a comma-separated list of exit codes, or -1 for any code, and each value names
	 * the step to go to next.
	 */
	private ParameterList exitCodes;
	/**
	 * AUTO_CHARSET makes readStream guess the encoding from the captured bytes; DEFAULT_CHARSET or
	 * null are swapped there for DEFAULT_CHARSET_IMPL.
	 */
	private Charset charset = StreamHelp.DEFAULT_CHARSET;


	




	/**
	 * Reports every property this step reads, so the string settings are scanned for references
	 * and the two parameter lists go through the brace-brace helper.
	 */
	public void fillAllPropertiesReferenced(Collection l) {
		PropertyUserUtils.fillGettersFromString(l,cmdLine);
		PropertyUserUtils.fillGettersFromString(l,baseDir);
		PropertyUserUtils.fillGettersFromString(l,timeoutNode);
		PropertyUserUtils.fillGettersFromString(l, onError);
		PropertyUserUtils.addAllPropsWithBraceBrace(l,environment);
		PropertyUserUtils.addAllPropsWithBraceBrace(l,exitCodes);
		PropertyUserUtils.fillGettersFromString(l, wait);
		PropertyUserUtils.fillGettersFromString(l, addToEnv);
		PropertyUserUtils.fillGettersFromString(l, spawnProcess);
		PropertyUserUtils.fillGettersFromString(l, execShell);
		PropertyUserUtils.fillGettersFromString(l, maxRunTime);
		PropertyUserUtils.fillGettersFromString(l, killAtEnd);
	}

	/**
	 * The two state keys written by the ts overload of executeCmdLine on each launch that finds a
	 * shell.
	 */
	public void fillAllPropertiesSet(Collection l) {
		l.add(CMDEXITCODE);
		l.add(CMDPID_HANDLE);
	}

	/**
	 * Holds the processes registered by addProcessToList under the PROCESSES key; destroy ends
	 * each of them.
	 */
	private static class ProcessHolder extends ManagedState {
		private List<Process> processes = new LinkedList<Process>();

		public void destroy(TestExec ts) {
			if (cat.isDebugEnabled()) {log.debug("destroy() -- entered");}

			// A failure destroying one process is logged to the test and the loop continues with
			// the rest.
			for (Iterator<Process> i=processes.iterator(); i.hasNext();) {
				Process p = i.next();
				try {
					p.destroy();
				} catch (Throwable tw) {
					ts.log(
							ModuleCore.resources.get("autogen.utils.CommandLineExecNode.ProcessHolder.str.0" ),
									LisaException.exceptionToString(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.ProcessHolder.str.0"), ModuleCore.resources.get("autogen.utils.CommandLineExecNode.ProcessHolder.str.1"), "", tw));
				}
			}
			// Clearing the list means a later destroy call does not touch processes already ended.
			processes.clear();
		}
	}

	/**
	 * Defaults for a step built in code; initialize uses fail instead of abort when the XML has no
	 * timeout or error step.
	 */
	public CommandLineExecNode() {
		cmdLine          = "";
		baseDir          = "";
		timeoutNode      = "abort";
		onError          = "abort";
		maxRunTime       = String.valueOf(DEFAULT_TIMEOUT);
		wait             = String.valueOf(Boolean.TRUE);
		addToEnv         = String.valueOf(Boolean.FALSE);
		spawnProcess     = String.valueOf(Boolean.FALSE);
		execShell        = String.valueOf(Boolean.FALSE);
		killAtEnd        = String.valueOf(Boolean.FALSE);
		environment      = new ParameterList();
		exitCodes        = new ParameterList();
	}

	public String getTypeName() {
		return ModuleLegacy.resources.get("test.cmde.typeNameMsg", new String[0]);
	}


	public String getCommandLine() { return cmdLine; }
	public void setCommandLine(String cmd) { cmdLine = cmd; }

	public String getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}

	public String getOnError() {
		return onError;
	}
	public void setOnError(String onError) {
		this.onError = onError;
	}

	public String getTimeoutNode() { return timeoutNode; }
	public void  setTimeoutNode(String timeoutNode) { this.timeoutNode = timeoutNode; }

	public String getMaxRunTime() {
		return maxRunTime;
	}
	public void setMaxRunTime(String maxRunTime) {

		// Empty, zero or negative text falls back to DEFAULT_TIMEOUT, so "-5" and "0" both store
		// "300"; anything else, including non-numeric text, is kept as given.
		if (StrUtil.isEmpty(maxRunTime) || maxRunTime.equals("0") || maxRunTime.startsWith("-")) {
			this.maxRunTime = String.valueOf(DEFAULT_TIMEOUT);
		} else {
			this.maxRunTime = maxRunTime;
		}
	}


	public String getKillAtEnd() {
		return killAtEnd;
	}
	public void setKillAtEnd(String killAtEnd) {
		this.killAtEnd = killAtEnd;
	}

	public ParameterList getEnvironment() { return environment; }
	public void setEnvironment(ParameterList pl) { environment = pl; }

	public ParameterList getExitCodes() { return exitCodes; }
	public void setExitCodeNode(ParameterList exitCodes) { this.exitCodes = exitCodes; }


	public String getWaiting() {
		return wait;
	}

	public void setWaiting(String wait) {
		this.wait = wait;
	}

	public String getAddToEnv() {
		return addToEnv;
	}

	public void setAddToEnv(String addToEnv) {
		this.addToEnv = addToEnv;
	}

	public String getSpawnProcess() {
		return spawnProcess;
	}

	public void setSpawnProcess(String spawnProcess) {
		this.spawnProcess = spawnProcess;
	}


	public String getExecShell() {
		return execShell;
	}

	public void setExecShell(String execShell) {
		this.execShell = execShell;
	}





	public Charset getCharset() {
		return charset;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/***************************************************************************
	 * execute the process. stdout/stderr of the process become the last response.
	 * if an exception is thrown, the next node is the error node
	 * <P><STRONG>NOTE: </STRONG>on return there is a lisa.command.exit.code var
	 * in the ts state, that will yield the exit code of the process
	 * if it was waited for and finished
	 * @param ts
	 * @throws TestRunException
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "Catching Exception in order to report and recover.")
	public void execute(TestExec ts) throws TestRunException {

		// Starts empty so the catch block can still name a command when parseInState itself
		// throws.
		String      execThis  = ""; // default for exception reporting
		StringBuffer stdout    = new StringBuffer();
		StringBuffer stderr 	= new StringBuffer();

		try {
			// The command is expanded against test state only here; the lower overloads expand the
			// base directory, the environment and the flag strings but not the command.
			execThis = ts.parseInState(cmdLine);
			ts.raiseEvent(TestEvent.EVENT_REQUEST, name, execThis, false);
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, execThis, false);

			// exec holds wall time in milliseconds covering launch and, when waiting, the whole
			// run; it is reported as the exec-time event.
			long    s    = System.currentTimeMillis(),
			exec = 0;

			// killAtEnd travels in the parameter named timeout of the string overload.
			boolean finished = executeCmdLine(ts, baseDir, execThis, environment, maxRunTime, killAtEnd, 
					stdout, stderr, wait, spawnProcess, execShell, addToEnv, charset);
			
			exec = System.currentTimeMillis() - s;
			// finished is false only when the process outlived maxRunTime; a step that did not
			// wait, or found no shell, counts as finished.
			if (finished) {
				Parameter p           = null;
				// The exit code comes back through test state and is empty when the step did not
				// wait, so only a -1 entry can match then.
				String    processExitCode = ts.getStateString(CMDEXITCODE, "");
				int       sz          = exitCodes.size();

				for (int i = 0; i < sz; i++) {
					p = exitCodes.get(i);
					// Entries are tried in list order and the first match wins; each key is
					// HTML-decoded before it is split on commas.
					if (exitCodeMatch(HtmlUtils.encodeDecodeString(p.getKey(), HtmlUtils.DECODE),processExitCode )) {
						// got it, tell everyone
						cat.debug("Process exit code " + processExitCode + " matched " + p.getKey());
						
						// Both continue values also become the next step name below; they differ
						// only in raising an error event or a warning event.
						if(p.getValue().equals("continue")) {
							String msg = ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.10", new String[]{ts.getCurrentNodeName(), processExitCode});
							ts.raiseEvent(TestEvent.EVENT_ERROR, msg, msg);
						} else if(p.getValue().equals("continue (quiet)")) {
							String msg = ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.10", new String[]{ts.getCurrentNodeName(), processExitCode});
							ts.raiseEvent(TestEvent.EVENT_WARNING, msg, msg);
						}
						
						ts.setNextNode(p.getValue());
						break;
					} else {
						cat.debug("Process exit code " + processExitCode + " no match " + p.getKey());
					}
				}
			} else {
				// A timed-out process has already been destroyed by readStreams; the test goes to
				// the configured timeout step.
				ts.warn(name, ModuleLegacy.resources.get("test.cmde.timeout", new String[0]));
				ts.setNextNode(timeoutNode);
			}
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
			// The last response is all of stdout followed by all of stderr, with no separator
			// between them.
			stdout.append(stderr);
			String allout = stdout.toString();
			ts.setLastResponse(allout);
			if(cat.isDebugEnabled())
				cat.debug(getTestCaseName()+ " step "+ getName() + " : Next step name is "+ ts.getNextNode());

			// The full output event is raised only when the test has not filtered that event type
			// out.
			if (!TestEvent.isEventFiltered(ts, TestEvent.EVENT_NODERESPONSE)) {
				ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, allout, false);
			}

		} catch (Exception ex) {
			// Any exception, including the RuntimeExceptions for a bad base directory or an empty
			// command, clears the last response, raises an error naming the command and routes to
			// onError.
			ts.setLastResponse(null);
			ts.raiseEvent(TestEvent.EVENT_ERROR, name, LisaException.exceptionToString(ModuleLegacy.resources.get("test.cmde.badexe", new String[0])+ " " +execThis,
					name, ex.getMessage(), ex, true));
			ts.setNextNode(onError);
		}
	}





	/**
	 * Splits on commas and compares each token exactly: "0,1" matches "1", but "0, 1" does not
	 * because the token " 1" keeps its space; the whole list "-1" matches any code, even an empty
	 * one.
	 */
	private boolean exitCodeMatch(String csvCodeList, String exitCode) {
		if ("-1".equals(csvCodeList))
			return true;

		StringTokenizer st = new StringTokenizer(csvCodeList, ",");

		while(st.hasMoreTokens()) {
			if(st.nextToken().equals(exitCode)) {
				return true;
			}
		}

		return false;
	}
	
	
	
	
	/**
	 * execute a command line
	 * 
	 * @param ts
	 * @param baseDir
	 * @param _cmdLine
	 * @param environment
	 * @param _maxRunTime
	 * @param timeout
	 * @param stdout
	 * @param stderr
	 * @param wait
	 * @param spawn
	 * @param exec
	 * @param charset
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 */
	public static boolean executeCmdLine(TestExec ts, String baseDir, String _cmdLine,
			ParameterList environment, String _maxRunTime, String timeout, 
			StringBuffer stdout, StringBuffer stderr, String wait,
			String spawn, String exec, Charset charset) throws IOException, 
			     IllegalAccessException, SecurityException {
	    // Keeps addToEnv off, so a non-empty environment list replaces the child's environment
	    // instead of extending it.
	    return executeCmdLine(ts, baseDir, _cmdLine, environment, _maxRunTime, timeout, stdout, stderr, wait, spawn, exec, "false", charset);
	}
		
	/**
	 * execute a command line
	 * 
	 * @param ts
	 * @param baseDir
	 * @param _cmdLine
	 * @param environment
	 * @param _maxRunTime
	 * @param timeout
	 * @param stdout
	 * @param stderr
	 * @param wait
	 * @param spawn
	 * @param exec
	 * @param addToEnv
	 * @param charset
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 */
	public static boolean executeCmdLine(TestExec ts, String baseDir, String _cmdLine,
			ParameterList environment, String _maxRunTime, String timeout, 
			StringBuffer stdout, StringBuffer stderr, String wait,
			String spawn, String exec, String addToEnv, Charset charset) throws IOException, 
			     IllegalAccessException, SecurityException {
	// Each setting is expanded against test state before conversion, with DEFAULT_TIMEOUT or false
	// passed as the fallback value.
	int     _maxRunTim         = StrUtil.safeIntValue(ts.parseInState(_maxRunTime), DEFAULT_TIMEOUT);
	boolean _killAtEnd      = StrUtil.safeBooleanValue(ts.parseInState(timeout), false);
	boolean _wait           = StrUtil.safeBooleanValue(ts.parseInState(wait), false);
	boolean _spawnProcess   = StrUtil.safeBooleanValue(ts.parseInState(spawn), false);
	boolean _execShell      = StrUtil.safeBooleanValue(ts.parseInState(exec), false);
	boolean _addToEnv      = StrUtil.safeBooleanValue(ts.parseInState(addToEnv), false);

	return executeCmdLine(ts, baseDir, _cmdLine, environment, _maxRunTim, _killAtEnd,
			stdout, stderr, _wait, _spawnProcess, _execShell, _addToEnv, charset);
	}

	public static boolean executeCmdLine(TestExec ts, String baseDir, String _cmdLine,
			ParameterList environment, int _maxRunTime, boolean _killAtEnd,
			StringBuffer stdout, StringBuffer stderr, boolean _wait,
			boolean _spawn, boolean _execShell, Charset charset) throws IOException, 
			     IllegalAccessException, SecurityException {	   
	    // Typed entry point with addToEnv off, so the environment list replaces the inherited
	    // environment.
	    return executeCmdLine(ts, baseDir, _cmdLine, environment, _maxRunTime, _killAtEnd, stdout, stderr, _wait, _spawn, _execShell, false, charset);
	}
	
	/**
	 * execute a command line
	 * 
	 * @param ts
	 * @param baseDir
	 * @param _cmdLine
	 * @param environment
	 * @param _maxRunTime
	 * @param _killAtEnd
	 * @param stdout
	 * @param stderr
	 * @param _wait
	 * @param _spawn
	 * @param _execShell
	 * @param _addToEnv
	 * @param charset
	 * @return
	 * @throws IOException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 */
	public static boolean executeCmdLine(TestExec ts, String baseDir, String _cmdLine,
			ParameterList environment, int _maxRunTime, boolean _killAtEnd,
			StringBuffer stdout, StringBuffer stderr, boolean _wait,
			boolean _spawn, boolean _execShell, boolean _addToEnv, Charset charset) throws IOException, 
			     IllegalAccessException, SecurityException {

	    if(cat.isDebugEnabled())cat.debug("executeCmdLine() - cmdline="+ _cmdLine);

	    // With no base directory bd stays null and the child runs in this JVM's current working
	    // directory.
	    File bd = null;
	    if (!StrUtil.isEmpty(baseDir)) {
	        bd = new File(ts.parseInState(baseDir));
	    }

	    String[] envp = null;
	    if (environment != null) {
	        int sz = environment.size();
	        if (sz > 0) {
	            envp = new String[sz];
	            for (int i = 0; i < sz; i++) {
	                Parameter p = environment.get(i);
	                // Key A with value b becomes "A=b"; an empty or null list leaves envp null, so
	                // the child inherits this JVM's environment.
	                envp[i] = ts.parseInState(p.getKey()) + "=" +
	                ts.parseInState(p.getValue());
	            }
	        }
	    }
	    // Returns null only when a shell or spawn launch was asked for and no shell command is
	    // configured for this OS.
	    ProcessState state=executeCmdLine(bd, _cmdLine, envp, _maxRunTime, _killAtEnd, stdout, stderr, _wait,
	            _spawn, _execShell, _addToEnv, charset );
	    // With a null state nothing was started, no state key is written and the method reports
	    // true.
	    if(state!=null){ 
	        // record the pid/handle of the started process
	        ts.setStateValue(CMDPID_HANDLE, String.valueOf(OSUtils.getPid_Handle(state.proc)));

	        // The exit code is stored only when the run was waited for and ended in time;
	        // otherwise the key is reset to empty so a code left by an earlier launch is not read.
	        if (_wait && state.finished) {
	            ts.setStateValue(CMDEXITCODE, String.valueOf(state.proc.exitValue()));
	        } else {
	            ts.setStateValue(CMDEXITCODE, "");
	            // Without waiting nothing is captured, so a fixed no-response message naming the
	            // command becomes the output.
	            if (!_wait && stdout != null) {
	                stdout.append(ModuleLegacy.resources.get("test.cmde.noresp", new String[] {
	                    _cmdLine
	                }));
	            }
	        }
	        // Registered processes are ended when the holder's destroy is called, whether or not
	        // this step waited for them.
	        if (_killAtEnd) {
	            addProcessToList(ts, state.proc);
	        }
	    }else
	        return true;// no shell known for this OS, nothing was started

	    // Mirrors readStreams: false means the time limit passed and the process was destroyed, or
	    // that neither output buffer was given so nothing was read.
	    return state.finished;
	}
	
	
	
	
	
	
	
	
	/***************************************************************************
	 * execute a command line
	 * 
	 * @param baseDir
	 * @param _cmdLine
	 * @param envp
	 * @param _maxRunTime
	 * @param _killAtEnd
	 * @param stdout
	 * @param stderr
	 * @param _wait
	 * @param _spawn
	 * @param _execShell
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static ProcessState executeCmdLine(File baseDir, String _cmdLine,
			String[] envp, int _maxRunTime, boolean _killAtEnd,
			StringBuffer stdout, StringBuffer stderr, boolean _wait,
			boolean _spawn, boolean _execShell, Charset charset) throws IOException {
	    // Same launch with addToEnv off.
	    return executeCmdLine(baseDir, _cmdLine, envp, _maxRunTime, _killAtEnd, stdout, stderr, _wait, _spawn, _execShell, false, charset);
	}

	/***************************************************************************
	 * execute a command line
	 * 
	 * @param baseDir
	 * @param _cmdLine
	 * @param envp
	 * @param _maxRunTime
	 * @param _killAtEnd
	 * @param stdout
	 * @param stderr
	 * @param _wait
	 * @param _spawn
	 * @param _execShell
	 * @param _addToEnv
	 * @param charset
	 * @return
	 * @throws IOException
	 */
	public static ProcessState executeCmdLine(File baseDir, String _cmdLine,
			String[] envp, int _maxRunTime, boolean _killAtEnd,
			StringBuffer stdout, StringBuffer stderr, boolean _wait,
			boolean _spawn, boolean _execShell, boolean _addToEnv, Charset charset) throws IOException {

		// Checks run in this order: a path naming a file is rejected, an unreadable directory is
		// rejected, and a missing directory is created with its parents, failing if that cannot be
		// done.
		if ((baseDir != null) && (baseDir.isFile())) {
			throw new RuntimeException(
					ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.13", baseDir));
		}

		if ((baseDir != null) && baseDir.isDirectory() && !baseDir.canRead()) {
			throw new RuntimeException(
					ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.14", baseDir));
		}

		if ((baseDir != null) && !baseDir.isDirectory() && !baseDir.mkdirs()) {
			throw new RuntimeException(
					ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.15", baseDir));
		}


		ProcessState ps = new ProcessState();
		String[] cmd = null;

		// Shell or spawn mode hands the whole command line to the shell as one argument instead of
		// splitting it here.
		if (_execShell || _spawn) {
			cmd = buildCmdLine(_cmdLine, _execShell, _spawn);
			if (cmd == null) {
				return null;
			}
		} else {
			// Direct execution needs a program name, so an empty line is rejected before anything
			// is started.
			if (_cmdLine == null || _cmdLine.equals("")) {
				throw new RuntimeException(
						ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.16"));
			}
			// Without quotes a plain whitespace split is enough: "ls -l /tmp" gives three
			// arguments.
			if (_cmdLine.indexOf('"') < 0 && _cmdLine.indexOf('\'') < 0) {
				StringTokenizer st = new StringTokenizer(_cmdLine);
				cmd = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					cmd[i] = st.nextToken();
					i++;
				}
			} else {
				// Quotes present need the quote-aware splitter so a quoted argument with spaces
				// stays one element.
				cmd = buildCmdLineNormal(_cmdLine);
			}
		}

		// ProcessBuilder starts from this JVM's environment, so the listed entries are added or
		// override existing ones instead of replacing the whole set.
		if (_addToEnv && envp != null) {
			ProcessBuilder builder = new ProcessBuilder(cmd);
			Map<String, String> envMap = builder.environment();
			for(String fullenv : envp) { 
				// The limit of 2 keeps later equals signs in the value: "A=b=c" gives key A and
				// value "b=c".
				String[] envpair = fullenv.split("=", 2);
				if(envpair != null && envpair.length > 0) {
					String key = envpair[0];
					String value = null;
					if(envpair.length > 1) {
						value = envpair[1];
					} 
					envMap.put(key, value);
				} 
			}
			ps.proc = builder.directory(baseDir).start();
		} else { 
			// With envp non-null, Runtime.exec gives the child only those variables.
			ps.proc = Runtime.getRuntime().exec(cmd, envp, baseDir);
		}

		// Readers start only when a buffer is given; otherwise finished keeps its default of
		// false.
		if ((stdout != null) || (stderr != null)) {
			ps.finished = readStreams(ps.proc, _maxRunTime, stdout, stderr, _wait, charset);
		}

		return ps;
	}
	
	
	/**
	 * Quote-aware split that first swaps spaces inside double quotes for CMD_SEP, then splits on
	 * whitespace and restores them: x "a b" becomes x "a#b", then the arguments x and a b.
	 */
	public static String[] buildCmdLineNormalOld(String _cmdLine) {
		// replace spaces with # in the quoted parameters
		int index =0;
		// Only double quotes are handled; the scan jumps past each closing quote.
		while(index < _cmdLine.length()) {
			if(_cmdLine.charAt(index) == '"') { 
				int start = index + 1;
				int end = _cmdLine.indexOf('"', start);
				String orig = _cmdLine.substring(start, end);
				String newStr = orig.replaceAll(" ", CMD_SEP);
				_cmdLine = _cmdLine.replaceAll(orig, newStr);
				index = end + 1;
			}			
			index++;
		}


		StringTokenizer st = new StringTokenizer(_cmdLine);
		String[] cmd = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			cmd[i] = st.nextToken();
			// Only tokens that start with a quote get spaces restored and their first and last
			// characters removed.
			if(cmd[i].charAt(0) == '"') { 
				cmd[i] = cmd[i].replaceAll(CMD_SEP, " ").
				substring(1, cmd[i].length() - 1);
			}
			i++;
		}
		return cmd;
	}
	
	
	/**
	 * Splits on whitespace outside quotes, treating single and double quotes alike, then strips
	 * the outer quotes from each argument.
	 */
	public static String[] buildCmdLineNormal(String _cmdLine) {
		if(_cmdLine == null) { 
			return null;
		}
		
		List<String> cmd = new ArrayList<String>();
		char separator = 0; // the quote that ends the current quoted argument
		boolean inArg = false;
		char prev = 0;

		int start = 0;
		int end = 0;
		boolean inWhitespace = false;
		
		for (int i = 0; i < _cmdLine.length(); i++) {
			char c = _cmdLine.charAt(i);
			
			// Leaving a whitespace run outside quotes closes the previous argument at end and
			// starts a new one here; leading whitespace adds nothing because end equals start.
			if(!inArg && inWhitespace && !Character.isWhitespace(c)) { 
				if(end > start) { 
					String arg = _cmdLine.substring(start, end);
					cmd.add(arg);
				}

				start = i;
				end = i;
				inWhitespace = false;
			} 
		
			// A whitespace character outside quotes marks where the current argument ends.
			if(!inArg && !inWhitespace && Character.isWhitespace(c)) { 
				inWhitespace = true;
				end = i;
			}
		
			// A quote preceded by a backslash neither opens nor closes a span, and a different
			// quote kind inside a span is plain text, so "it's" stays one argument.
			if (prev != '\\' && (c == '\'' || c == '"')) {
				// when not in a token, single and double quotes are allowed as starting characters of an argument
				// to delineate the start, set the flag
				if (!inArg) {
					separator = c;
					inArg = true; 
				} 
				else if (separator == c) {
					// Matching quote found, break out of quoted string
					inArg = false;
					separator = 0;
				}
			}

			prev = c;
		}

		// The last argument runs to the end of the line, since no whitespace follows it to close
		// it.
		end = _cmdLine.length();
		
		if(end > start) { 
			cmd.add(_cmdLine.substring(start));
		}

		String result[] = new String[cmd.size()];
		int cmdSize = cmd.size();
		for(int i=0; i < cmdSize; i++) {			
			String arg = cmd.get(i);			
			// Only arguments that start and end with the same quote and are longer than two
			// characters are unwrapped, so --x="a b" keeps its quotes and "" is kept as is;
			// escaped quotes inside are then unescaped.
			if(arg.length() > 2 && arg.charAt(0) == '"' && arg.charAt(arg.length()-1) == '"') { 
				arg = arg.substring(1, arg.length()-1);
				arg = arg.replaceAll("\\\\\"", "\"");
			} else if(arg.length() > 2 && arg.charAt(0) == '\'' && arg.charAt(arg.length()-1) == '\'') { 
				arg = arg.substring(1, arg.length()-1);
				arg = arg.replaceAll("\\\\'", "'");
			}
			result[i] = arg;
		}
		return result;		
	}



	/***************************************************************************
	 *
	 * @param ts
	 * @param p
	 */
	private static void addProcessToList(TestExec ts, Process p) {
		// One holder per test state, created on first use, collects the processes from every
		// kill-at-end launch made with this TestExec.
		ProcessHolder ph = (ProcessHolder)ts.getStateObject(PROCESSES);

		if (ph == null) {
			ph = new ProcessHolder();
			ts.setStateValue(PROCESSES, ph, false);
		}

		ph.processes.add(p);
	}

	/***************************************************************************
	 * build a command line for shell invocation
	 * @param cmd
	 * @param execShell
	 * @param spawn
	 * @return
	 */
	protected static String[] buildCmdLine(String cmd, boolean execShell, boolean spawn) {
		// Returns null when no shell is configured, which the caller reports as nothing started.
		String shell = getOSShellCommand(); 
		if (shell == null){
			return null;
		}
		String[] cmdArr = null;
		// On Windows a spawned command goes through the shell's start command, so with a shell of
		// cmd /c the array becomes cmd, /c, start, then the command.
		if (spawn && Utilities.isWindows()) {
			// on Windows a spawned process goes through the shell's start command
			shell = shell + " start";
		}

		// Elsewhere spawning backgrounds the command inside the shell with a trailing ampersand.
		if (spawn && !Utilities.isWindows()) {
			cmd += " &";
		}
		
		StringTokenizer st = new StringTokenizer(shell);
		int sz = st.countTokens();
		int i = 0;
		// One slot per shell token plus one for the whole command, which is passed as a single
		// argument.
		cmdArr = new String[sz+1];
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			// On Windows a token that begins with a drive letter and colon has forward slashes
			// turned into backslashes.
			if (Utilities.isWindows() && token.length()>2 && Character.isLetter(token.charAt(0)) && token.charAt(1) == ':') {
				token = token.replace('/', '\\');
			}
			// Off Windows a drive prefix such as C: is dropped and backslashes become slashes, so
			// one shell setting can serve both families.
			if (!Utilities.isWindows()) {
				if (token.length()>2 && Character.isLetter(token.charAt(0)) && token.charAt(1) == ':') {
					token = token.substring(2);
				}
				token = token.replace('\\', '/');
			}
			cmdArr[i++] = token;
		}
		cmdArr[i++] = cmd;

		cat.debug("Command line:"+Arrays.asList(cmdArr));
		return cmdArr;
	}

	/***************************************************************************
	 * return the proper shell string according to the OS currently running
	 * @return
	 */
	private static String getOSShellCommand() {
		String osname = System.getProperty("os.name");
		String shell  = null;
		// Spaces in the OS name become dots, so Mac OS X looks up test.cmde.Mac.OS.X.shell first.
		String shellKey = ("test.cmde."+osname+".shell").replace(' ','.');

		shell = System.getProperty(shellKey);
		// Without an OS-specific entry the family-wide property for Windows or Unix-like systems
		// is used; any other OS gets null and a warning.
		if (shell == null) {
			if (Utilities.isWindows()) {
				shell = System.getProperty("test.cmde.win.shell");
			} else if (Utilities.isUnix() || Utilities.isOSX()) {
				shell = System.getProperty("test.cmde.unix.shell");
			} else { // we can't handle this platform's os
				log.warn("LISA does not know how to launch an external process for the identified OS: "+ osname);
				log.warn("Please enter a property entry for the key: " + shellKey);
			}
		}
		return shell;
	}

	/***************************************************************************
	 * read the output streams - this will return false for a process that does not finish in time
	 * @param p
	 * @param maxRunTime
	 * @return
	 */
	private static boolean readStreams(final Process p, final int maxRunTime, final StringBuffer stdout, final StringBuffer stderr, final boolean waitForCompletion, final Charset charset) {
		// Each holder is set once its reader reaches end of stream, which isItDone needs before
		// the run counts as complete.
		ObjectHolder out = new ObjectHolder();
		Thread t = new Thread(new Runnable() {
			public void run() {
				readStream(p.getInputStream(), stdout, out, waitForCompletion, charset);
			}
		});
		// Reader threads become daemons only when not waiting, so they do not keep the JVM alive
		// for a process left running.
		t.setDaemon(!waitForCompletion);
		t.start();
		ObjectHolder err = new ObjectHolder();
		t = new Thread(new Runnable() {
			public void run() {
				readStream(p.getErrorStream(), stderr, err, waitForCompletion, charset);
			}
		});
		t.setDaemon(!waitForCompletion);
		t.start();

		// Polls every POLL_INTERVAL ms: with maxRunTime 3 and 250 ms polls, the loop stops after
		// 12 sleeps when sofar reaches 3000 and 3000/1000 is 3.
		if (waitForCompletion) {
			int sofar = 0;
			do {
				try {
					Thread.sleep(POLL_INTERVAL);
					sofar += POLL_INTERVAL;
				} catch (InterruptedException ie) {}
			} while (!isItDone(p, out, err) && (sofar/1000 < maxRunTime));

			// The limit is checked after the loop, so a process still counted as done on the poll
			// that reaches the limit is destroyed and reported unfinished; a limit of zero or
			// below ends after the first poll.
			if (sofar/1000 >= maxRunTime) {
				p.destroy();
				return false;
			}
		}
		return true;
	}

	/**
	 * this runs in the reader threads
	 */
	private static void readStream(InputStream stream, StringBuffer sb, ObjectHolder doneHolder, boolean waitForCompletion, Charset charset) {
		// Bytes are kept only when waiting; otherwise the stream is still read to its end and the
		// data dropped.
		ByteArrayOutputStream out = waitForCompletion ? new ByteArrayOutputStream(4096) : null;
		byte[] buffer = new byte[1024];
		int read;
		
		try {
			// Reading to end of stream keeps the child from blocking on a full output pipe.
			while((read = stream.read(buffer)) >= 0) {				
				if(out!=null && read>0) {
					out.write(buffer, 0, read);
				}
							
			}
		} catch (Exception e) {
			log.error("An unexpected error occurred reading from a process.", e);
		}
		
		if(out!=null) {
			byte[] bytes = out.toByteArray();
			// Encoding is guessed from the whole output at once, so text is decoded only after the
			// stream closes.
			if(charset==StreamHelp.AUTO_CHARSET) {
				try{
					charset = StreamHelp.getCharset(StreamHelp.guessEncoding(new ByteArrayInputStream(bytes)));
				} catch(IOException e) {
					cat.debug("Unable to guess commnad line output string encoding");
				}
			}
			if( charset==StreamHelp.DEFAULT_CHARSET || charset==null) { 
				// use a broader default implementation in case the current one 
				// is not correctly initialized 
				charset = StreamHelp.DEFAULT_CHARSET_IMPL; 
			}
			
			sb.append(new String(bytes,charset));
		}

		// Set after any appending, even after a read error, so the poll loop does not wait on a
		// reader that has stopped.
		doneHolder.setO(Boolean.TRUE);
	}


	/**
	 * @param p
	 * @param out
	 * @param err
	 * @return
	 */
	private static boolean isItDone(Process p, ObjectHolder out, ObjectHolder err) {
		// exitValue throws while the process is still running, which counts as not done; after
		// exit both readers must also have finished.
		try {
			p.exitValue();
		} catch (Exception e) {
			return false;
		}
		return out.getO() != null && err.getO() != null;
	}		

	/* inherit javadoc */
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.22"));
		sb.append(name);
		sb.append(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.23"));
		sb.append(type);
		return sb.toString();
	}

	/**
	 * init self.
	 */
	public void initialize(TestCase test, Element node) throws TestDefException {
		// initializing object from org.w3c.dom.Element: node
		cmdLine = StrUtil.safeString(XMLUtils.findChildGetItsText(node, CMDLINE));
		// The charset tag is read before the other settings and written by writeSubXML only when
		// the charset is non-null.
		charset = StreamHelp.getCharset(XMLUtils.findChildGetItsText(node, CHARSET_TAG));
		baseDir = StrUtil.safeString(XMLUtils.findChildGetItsText(node, BASEDIR));		
		// A missing timeout or error step defaults to fail.
		timeoutNode = StrUtil.safeString(XMLUtils.findChildGetItsText(node, TIMEOUTNODE), "fail");
		onError     = StrUtil.safeString(XMLUtils.findChildGetItsText(node, EXCCEPTIONNODE), "fail");
		// Read without going through setMaxRunTime, so a stored "-1" or "0" can reach
		// executeCmdLine as is. A missing entry defaults to DEFAULT_TIMEOUT, as in the constructor.
		maxRunTime  = StrUtil.safeString(XMLUtils.findChildGetItsText(node, TIMEOUT), String.valueOf(DEFAULT_TIMEOUT));
		killAtEnd 	= StrUtil.safeString(XMLUtils.findChildGetItsText(node, KILL_AT_END), String.valueOf(Boolean.FALSE));
		wait        = StrUtil.safeString(XMLUtils.findChildGetItsText(node, WAIT), String.valueOf(Boolean.TRUE));
		addToEnv    = StrUtil.safeString(XMLUtils.findChildGetItsText(node, ADD_TO_ENV), String.valueOf(Boolean.FALSE));
		spawnProcess = StrUtil.safeString(XMLUtils.findChildGetItsText(node, SPAWN), String.valueOf(Boolean.FALSE));
		execShell   = StrUtil.safeString(XMLUtils.findChildGetItsText(node, EXEC_SHELL), String.valueOf(Boolean.FALSE));

		// When the element is absent the list from the constructor stays, so environment and
		// exitCodes are never null after loading.
		Element env  = XMLUtils.findChildElement(node, ENVIRONMENT);
		if (env != null) {
			environment  = new ParameterList(env);
		}
		Element exit = XMLUtils.findChildElement(node, EXIT_CODES);
		if (exit != null) {
			exitCodes = new ParameterList(exit);
		}

		if (cmdLine == null) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.cmde.needstuff", new String[0]), null);
		}
	}

	/**
	 * write this data to target
	 */
	public void writeSubXML(PrintWriter pw) {
		// writing to target : java.io.PrintWriter : var_name : pw
		XMLUtils.streamTagAndChild(pw, CMDLINE    , cmdLine);
		XMLUtils.streamTagAndChild(pw, BASEDIR    , baseDir);
		XMLUtils.streamTagAndChild(pw, TIMEOUTNODE, String.valueOf(timeoutNode));
		XMLUtils.streamTagAndChild(pw, EXCCEPTIONNODE,String.valueOf(onError));
		XMLUtils.streamTagAndChild(pw, TIMEOUT    , maxRunTime);
		XMLUtils.streamTagAndChild(pw, KILL_AT_END, killAtEnd);
		XMLUtils.streamTagAndChild(pw, WAIT       , wait);
		XMLUtils.streamTagAndChild(pw, ADD_TO_ENV , addToEnv);
		XMLUtils.streamTagAndChild(pw, SPAWN      , spawnProcess); 
		XMLUtils.streamTagAndChild(pw, EXEC_SHELL , execShell);
		// Skipped when null, so such a step is written without a charset tag.
		if(charset!=null) {
			XMLUtils.streamTagAndChild(pw, CHARSET_TAG,  charset.name());
		}
		// Each list is nested inside its own tag, indented by 4, matching what initialize reads
		// back through ParameterList.
		if (environment != null) {
			XMLUtils.streamOpenTag(pw, ENVIRONMENT);
			environment.writeXML(pw, 4);
			XMLUtils.streamCloseTag(pw, ENVIRONMENT);
		}
		if (exitCodes != null) {
			XMLUtils.streamOpenTag(pw, EXIT_CODES);
			exitCodes.writeXML(pw, 4);
			XMLUtils.streamCloseTag(pw, EXIT_CODES);
		}
	}

	/**
	 * Launch the app
	 */
    @NonNls
	public static void main(String[] args) {    // start test main
		// Runs one command from the command line as a quick check outside a test.
		new Environment("testme");
		
		// Without an argument a Windows directory listing is run through the shell.
		if (args.length == 0){  // windows
			args = new String[]{"cmd /c dir"};
		}
		
		TestExec ts = TestExec.makeSimpleTestExec();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		boolean finished = true;
		
		try {
			// The shell is used and the run is waited for with a 3-second limit; a timeout or an
			// exception ends the JVM with status 1.
			finished = executeCmdLine(ts, null, args[0], null, 3, false, stdout, stderr, true, false, true, StreamHelp.DEFAULT_CHARSET);
			if (!finished) {
				System.out.println("Time out");
				System.exit(1);
			}
			
			String out = stdout.toString() + stderr.toString();
			System.out.println(out);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}   // end test main


	/*** to hold process results ***/
	public static class ProcessState {
		/**
		 * Left null when no process was started; finished becomes true only when readStreams
		 * reports the run ended in time.
		 */
		public Process proc    = null;
		public boolean finished = false;
	}
	
	public Object clone() throws CloneNotSupportedException {	
	    try{
	    	// The two parameter lists are cloned as well, so editing the copy's environment or
	    	// exit codes leaves the original step unchanged.
	    	CommandLineExecNode clone = (CommandLineExecNode)super.clone();
	    	clone.setEnvironment((ParameterList)clone.getEnvironment().clone());
	    	clone.setExitCodeNode((ParameterList)clone.getExitCodes().clone());
	    	return clone;
	    } catch(CloneNotSupportedException ignore) { 
		}
	    
	    return null;
	}
	
	/**
	 * Uses the first whitespace token of the raw, unexpanded command line: ls -l gives the
	 * resource prefix followed by ls; an empty or all-blank line falls back to the superclass
	 * name.
	 */
	public String generateName() {		
		StringBuilder buf = new StringBuilder();		
		if(!StringUtils.isEmpty(getCommandLine())) {
			String command = getCommandLine();
			StringTokenizer tokenizer = new StringTokenizer(command);	
			if(tokenizer.countTokens() > 0) { 
				buf.append(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.24")).append(tokenizer.nextToken());
			} else { 
				buf.append(super.generateName());
			}
		} else { 
			buf.append(super.generateName());			
		}
		
		return buf.toString();
	}

}
