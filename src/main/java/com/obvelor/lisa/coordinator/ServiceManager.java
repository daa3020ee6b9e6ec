/*
 * Command-line tool that runs management commands against remote LISA services: status, reset,
 * stop, thread and heap dumps, garbage collection, diagnostics, attached-device listing and remote
 * server initialisation. main first rewrites legacy single-dash long switches. It then sends the
 * arguments either to handleRemoteInit or to handleStartStop, which calls one do* method per
 * recognised switch, in command-line order. Each do* method resolves a ServiceManagerSupportClient
 * through getService and authenticates with authenticateUser, which also replaces the
 * Environment's test registry as shared state. Some commands then check a per-type activity before
 * acting. Failures end the JVM through System.exit: 251 for a denied activity, 254 for command
 * errors, 255 for parse or remote-init failures and 1 for bad remote-init parameters.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.net.ServiceManagerSupportClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StringArgument;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceManager {
	
	// The logging categoy is com.obvelor.lisa.coordinator.ServiceManager
	@SuppressWarnings("nls")
    protected static Log cat = LogFactory.getLog(ServiceManager.class.getName());
	
	/**
	 * Dispatched to doStatus; besides a service name the value may be "all", which lists every
	 * service the registry knows.
	 */
	@NonNls
	// -s testreg:testreg@your-machine:1099/testreg
	private static final CmdLineArgument STATUS = new StringArgument('s', "status", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.1", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Dispatched to doReset, which checks the matching reset activity before sending the reset.
	 */
	@NonNls
	// -r I am resetting testreg:testreg@your-machine:1099/testreg
	private static final CmdLineArgument RESET = new StringArgument('r', "reset", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.3", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Dispatched to doStop; the legacy switch "-stop" is rewritten to this short form by
	 * upgradeOldCommandLineArgs.
	 */
	@NonNls
	// -o I am stopping testreg:testreg@your-machine:1099/testreg
	private static final CmdLineArgument STOP = new StringArgument('o', "stop", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.5", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Dispatched to doRemoteInit, where this value only appears in messages; the registry comes
	 * from -m and the target server from -n.
	 */
	@NonNls
	//    -i sim:testmgr:testmgr@yourmachine:1099/testmgr
    private static final CmdLineArgument INITIALIZE = new StringArgument('i', "initialize", "valid-remote-init-service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.8", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Dispatched to doThreadDump.
     */
    @NonNls
    // -t testreg:testreg@your-machine:1099/testreg
    private static final CmdLineArgument THREAD_DUMP = new StringArgument('t', "threaddump", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.10", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Dispatched to doAttachedDevices, which resolves the value through getService like any other
     * service name.
     */
    @NonNls
    // -b testreg:testreg@your-machine:1099/testreg
    private static final CmdLineArgument ATTACHED_MOBILE_DEVICES = new StringArgument('b', "attached", "simulator-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.22", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Dispatched to doHeapDump.
     */
    @NonNls
    // -e testreg:testreg@your-machine:1099/testreg
    private static final CmdLineArgument HEAP_DUMP = new StringArgument('e', "heapdump", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.12", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Dispatched to doGC.
     */
    @NonNls
    // -g testreg:testreg@your-machine:1099/testreg
    private static final CmdLineArgument GC = new StringArgument('g', "gc", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.14", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Dispatched to doDiagnostic, which also scans the raw arguments for a token containing
     * "loglevel".
     */
    @NonNls
    // -d testreg:testreg@your-machine:1099/testreg
    private static final CmdLineArgument DIAGNOSTIC = new StringArgument('d', "diagnostic", "service-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.15", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Has no branch in handleStartStop; getRegistryClientFromArgs reads "-m" straight from the raw
     * arguments instead.
     */
    @NonNls
    // -m testreg
    private static final CmdLineArgument REGISTRY = new StringArgument('m', "registry-name", "registry-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.16", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Has no branch in handleStartStop; getServiceNameOfServer reads "-n" from the raw arguments
     * when a remote init is requested.
     */
    @NonNls
    // -n sim:testexec:testexec@your-machine:1099/testexec
    private static final CmdLineArgument SERVER_NAME = new StringArgument('n', "component-name", "component-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.18", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Declared so the parser accepts it; no branch in handleStartStop acts on it.
     */
    @NonNls
    // -l testlab
    private static final CmdLineArgument LAB_NAME = new StringArgument('l', "lab-name", "lab-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.19", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Has no branch in handleStartStop; setupRisForInit matches "-a" or "-app" itself and maps the
     * value to an application id.
     */
    @NonNls
    // -a sim
    private static final CmdLineArgument APP_NAME = new StringArgument('a', "app", "app-name", ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.21", new String[] {})); //$NON-NLS-1$ //$NON-NLS-2$
	
	// List of command line args
	private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE,
			new CmdLineArgument[] {
					new CmdLineArgument.Help(), 
	                STATUS, 
	                RESET, 
	                STOP, 
	                INITIALIZE,
	                THREAD_DUMP,	
	                ATTACHED_MOBILE_DEVICES,
	                HEAP_DUMP,
	                GC,
	                DIAGNOSTIC, 
	                REGISTRY, 
	                SERVER_NAME, 
	                LAB_NAME, 
	                APP_NAME,
			});
	
	// Usage
	static {
		// Runs once at class load and appends every resource line under the "svcmgr.usage." prefix
		// to the argument set's usage text.
		CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("svcmgr.usage."));
	}

	/**
	 * Entry point for the service manager command line.
	 */
	public static void main(String[] args) {
		// The Environment is built only for its side effects; the instance is not kept.
		new Environment(ModuleLegacy.resources.get("svcmgr.envTitle", new String[] {}), 11);
		Environment.banner(ModuleLegacy.resources.get("svcmgr.banner", new String[] {}));
		LisaProductInfo.welcome();
		System.out.println();
		
        // switch out the old-school single dash long-style args
        args = upgradeOldCommandLineArgs(args);

		// The remote-init path handles its switches by hand, since handleRemoteInit treats
		// "-remoteInit" as its own switch and forwards unknown tokens to the server.
		if (RemoteInitServerImpl.requestForRemoteInit(args)) {
		    handleRemoteInit(args);
		} else {
		    handleStartStop(args);
		}
		
		// Reached only when no command has already exited; every failure path calls System.exit
		// with a nonzero code first.
		System.exit(0);
	}

    /**
     * Rewrites each token that equals a legacy long switch, ignoring case, to the short form. For
     * example {"-status", "reg"} becomes {"-s", "reg"}. Matching is on whole tokens only, so
     * values pass through unchanged unless they spell one of these six switches. Order and length
     * are preserved.
     */
    private static String[] upgradeOldCommandLineArgs(String[] args) {
        List<String> newCommandLineArgs = new ArrayList<String>();
        for (String oldArg : args) {
            if ("-status".equalsIgnoreCase(oldArg)) {
                // String.valueOf makes the right operand a String, so '-' is concatenated as a
                // character rather than added numerically, giving e.g. "-s".
                newCommandLineArgs.add('-' + String.valueOf(STATUS.getShortForm()));
            } else if ("-reset".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(RESET.getShortForm()));
            } else if ("-stop".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(STOP.getShortForm()));
            } else if ("-threadDump".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(THREAD_DUMP.getShortForm()));
            } else if ("-heapDump".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(HEAP_DUMP.getShortForm()));
            } else if ("-gc".equalsIgnoreCase(oldArg)) {
                newCommandLineArgs.add('-' + String.valueOf(GC.getShortForm()));
            } else {
                newCommandLineArgs.add(oldArg);
            }
        }
        
        return newCommandLineArgs.toArray(new String[newCommandLineArgs.size()]);
    }

	/**
	 * Display the service's status
	 * 
	 * @param serviceName
	 * @param commandLineArgs
	 */
	private static void doStatus(String serviceName, String[] commandLineArgs) {        
		try {
		    // The literal "all" is checked before any lookup, so it is never resolved as a service
		    // name.
		    if (serviceName.equalsIgnoreCase("all")) {
		        showKnownServices(commandLineArgs);		        
		    } else {
		        try {
	                printServiceStatus(serviceName, commandLineArgs, null);
	            } catch (SecurityException e) {
	                System.out.println(e.getMessage());	
	                System.exit(251);	                
	            }
		    }
		} catch (Exception e) {
			// Any other failure, including connection or authentication errors, prints a short
			// message, logs the stack and exits with 254.
			System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
			cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
			System.exit(254);			
		}
	}
	
	/**
	 * Resolves the service, authenticates and checks only the monitor activity matching the
	 * service's runtime type; a type outside these four is printed without an activity check. A
	 * denial is thrown rather than exiting, so showKnownServices can report it and move on to the
	 * next service. The label, when not null, is printed as a heading above the status text.
	 */
	private static void printServiceStatus(String serviceName, String[] commandLineArgs, String label) throws Exception {
	    ServiceManagerSupport ss = getService(serviceName);    
        User u = authenticateUser(ss, commandLineArgs);
        if ((ss instanceof TestRegistry) && (!u.canPerformActivity(ITKOActivity.MONITOR_REGISTRY, AuditLog.getAuditLog(u, ITKOActivity.MONITOR_REGISTRY, ((TestRegistry) ss).getName(), null)))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.MONITOR_REGISTRY));
        } else if ((ss instanceof CoordinatorServer) && (!u.canPerformActivity(ITKOActivity.MONITOR_COORDINATOR, AuditLog.getAuditLog(u, ITKOActivity.MONITOR_COORDINATOR, ((CoordinatorServer) ss).getName(), null)))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.MONITOR_COORDINATOR));            
        } else if ((ss instanceof SimulatorServer) && (!u.canPerformActivity(ITKOActivity.MONITOR_SIMULATOR, AuditLog.getAuditLog(u, ITKOActivity.MONITOR_SIMULATOR, ((SimulatorServer) ss).getName(), null)))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.MONITOR_SIMULATOR));    
        } else if ((ss instanceof VirtualServiceEnvironment) && (!u.canPerformActivity(ITKOActivity.MONITOR_VSE_SERVER, AuditLog.getAuditLog(u, ITKOActivity.MONITOR_VSE_SERVER, ((VirtualServiceEnvironment) ss).getName(), null)))) {
            throw new SecurityException(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.MONITOR_VSE_SERVER));            
        }
        if (label != null) {
            System.out.println(label);
        }
        System.out.println(ss.serviceStatus());
	}
	
	/**
	 * Reset the service
	 * 
	 * @param serviceName
	 * @param commandLineArgs
	 */
	private static void doReset(String serviceName, String[] commandLineArgs) {
		try {
			// Follows the same resolve, authenticate and type-checked activity pattern as
			// printServiceStatus, but a denial prints and exits with 251 directly.
			ServiceManagerSupport ss = getService(serviceName);
			User u = authenticateUser(ss, commandLineArgs);
			if ((ss instanceof TestRegistry) && (!u.canPerformActivity(ITKOActivity.RESET_REGISTRY, AuditLog.getAuditLog(u, ITKOActivity.RESET_REGISTRY, ((TestRegistry) ss).getName(), null)))) {
			    System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.RESET_REGISTRY));
		        System.exit(251);
			} else if ((ss instanceof CoordinatorServer) && (!u.canPerformActivity(ITKOActivity.RESET_COORDINATOR, AuditLog.getAuditLog(u, ITKOActivity.RESET_COORDINATOR, ((CoordinatorServer) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.RESET_COORDINATOR));
                System.exit(251);
            } else if ((ss instanceof SimulatorServer) && (!u.canPerformActivity(ITKOActivity.RESET_SIMULATOR, AuditLog.getAuditLog(u, ITKOActivity.RESET_SIMULATOR, ((SimulatorServer) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.RESET_SIMULATOR));
                System.exit(251);
            } else if ((ss instanceof VirtualServiceEnvironment) && (!u.canPerformActivity(ITKOActivity.RESET_VSE_SERVER, AuditLog.getAuditLog(u, ITKOActivity.RESET_VSE_SERVER, ((VirtualServiceEnvironment) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.RESET_VSE_SERVER));
                System.exit(251);
            }
            // The notice is printed before serviceReset is called, so it appears even when the
            // reset call then fails and the catch exits with 254.
            System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.sendingReset", new String[] {}), serviceName ));
			ss.serviceReset();
		} catch (Exception e) {
			System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
			cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
			System.exit(254);			
		}
	}
	
	/**
	 * Stop the service
	 * 
	 * @param serviceName
	 * @param commandLineArgs
	 */
	private static void doStop(String serviceName, String[] commandLineArgs) {
		try {
			// Uses the same flow as doReset with the stop activities; the notice is printed before
			// serviceStop.
			ServiceManagerSupport ss = getService(serviceName);
			User u = authenticateUser(ss, commandLineArgs);
			if ((ss instanceof TestRegistry) && (!u.canPerformActivity(ITKOActivity.STOP_REGISTRY, AuditLog.getAuditLog(u, ITKOActivity.STOP_REGISTRY, ((TestRegistry) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.STOP_REGISTRY));
                System.exit(251);
            } else if ((ss instanceof CoordinatorServer) && (!u.canPerformActivity(ITKOActivity.STOP_COORDINATOR, AuditLog.getAuditLog(u, ITKOActivity.STOP_COORDINATOR, ((CoordinatorServer) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.STOP_COORDINATOR));
                System.exit(251);
            } else if ((ss instanceof SimulatorServer) && (!u.canPerformActivity(ITKOActivity.STOP_SIMULATOR, AuditLog.getAuditLog(u, ITKOActivity.STOP_SIMULATOR, ((SimulatorServer) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.STOP_SIMULATOR));
                System.exit(251);
            } else if ((ss instanceof VirtualServiceEnvironment) && (!u.canPerformActivity(ITKOActivity.STOP_VSE_SERVER, AuditLog.getAuditLog(u, ITKOActivity.STOP_VSE_SERVER, ((VirtualServiceEnvironment) ss).getName(), null)))) {
                System.out.println(LisaSecurityManager.getAccessDeniedMessage(u, ITKOActivity.STOP_VSE_SERVER));
                System.exit(251);
            }
            System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.sendingStop", new String[] {}), serviceName ));
			ss.serviceStop();
		} catch (Exception e) {
			System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
			cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
			System.exit(254);			
		}
	}
	
	/**
	 * Thread dump
	 * @param serviceName
	 */
	private static void doThreadDump(String serviceName, String[] commandLineArgs) {
	    try {
	        ServiceManagerSupport ss = getService(serviceName);
	        // Authenticates only; the returned user is not checked against an activity before the
	        // dump is requested.
	        authenticateUser(ss, commandLineArgs); 
	        // dumpThreads is passed a resource string, and its result text is printed as returned.
	        System.out.println(ss.dumpThreads(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.29", new String[] {})));
	    } catch (Exception e) {
	        System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
            System.exit(254);
        }
	}

	
	/**
     * List the attached mobile devices
     * @param serviceName
     */
    private static void doAttachedDevices(String serviceName, String[] commandLineArgs) {
        try {
            ServiceManagerSupport ss = getService(serviceName);
            // Authenticates without an activity check, then prints whatever
            // getAttachedMobileDevices returns.
            authenticateUser(ss, commandLineArgs); 
            System.out.println(ss.getAttachedMobileDevices());
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
            System.exit(254);
        }
    }

    /**
     * Heap dump 
     * @param serviceName
     */
    private static void doHeapDump(String serviceName, String[] commandLineArgs) {
        try {
            ServiceManagerSupport ss = getService(serviceName);
            authenticateUser(ss, commandLineArgs);             
            // dumpHeap is passed the same resource string as dumpThreads, and its result is
            // inserted into the str.30 message.
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.30", new String[] {ss.dumpHeap(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.29", new String[] {}))}));
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.31", new String[] {}));
        } catch (Exception e){
            // Unlike the other commands, the full exception text is printed to the console before
            // the short error message.
            System.out.println(ExceptionUtils.exceptionToString(e));
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
            System.exit(254);
        }
    }


    /** 
     * Request a garbage collection
     * @param serviceName
     */
    private static void doGC(String serviceName, String[] commandLineArgs) {
        try {
            ServiceManagerSupport ss = getService(serviceName);
            // Authenticates without an activity check, then prints the result of the remote gc
            // request.
            authenticateUser(ss, commandLineArgs);             
            System.out.println(ss.gc());
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);        
            System.exit(254);
        }
    }    


    /**
     * Diagnostic
     * @param serviceName
     */
    private static void doDiagnostic(String serviceName, String[] commandLineArgs) {
        try {
            ServiceManagerSupport ss = getService(serviceName);
            authenticateUser(ss, commandLineArgs);
            String newLogLevel = null;
            // Scans every raw argument for one containing "loglevel" in any case and takes the
            // next token as the level; the first match wins. For example "--loglevel DEBUG" gives
            // "DEBUG".
            for (int i = 0; i < commandLineArgs.length; ++i) {
                if (commandLineArgs[i].toLowerCase().contains("loglevel")) {
                    newLogLevel = commandLineArgs[i+1];
                    break;
                }
            }
            if (newLogLevel != null) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.53", new String[] {newLogLevel}));
                // The pushed level stays active on the remote service until a line is read from
                // standard input; popLogging then restores it before the zip is fetched.
                ss.pushLogging(newLogLevel);
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.54", new String[] {newLogLevel}));
                Scanner keyIn = new Scanner(System.in);
                keyIn.nextLine();
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.55", new String[] {}));
                ss.popLogging();
            }
            // The zip is fetched after any pushed log level has been popped, or directly when no
            // loglevel argument was given.
            byte[] zipBytes = ss.getDiagnosticZip();
            String filename = serviceName.replace(':', '_');
            filename = filename.replace('/', '_');
            filename = filename.replace("__", "_");
            filename = filename + ".zip";
            // The path is relative, so the zip lands in the current working directory.
            File f = new File(filename);
            // An existing file of the same name is deleted and replaced, after a notice is
            // printed.
            if (f.exists()) {
                System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.47", new String[] {filename}));
                FileUtils.forceDelete(f);
            }
            FileUtils.writeByteArrayToFile(f, zipBytes);
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.48", new String[] {filename}));
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
            System.exit(254);           
        }
    }
	
	/**
     * Points the environment at the service's registry and authenticates the command line user.
     * @param s
     */
    private static User authenticateUser(ServiceManagerSupport s, String[] commandLineArgs) throws Exception {
    	// The service reports its own registry, and a client for it is installed as the
    	// environment's test registry. This happens before the command-line credentials are
    	// authenticated. Each call replaces whatever registry was installed before.
    	ServiceName registryServiceName = s.getRegistry();
    	TestRegistry registry = new RegistryClient(registryServiceName);
    	Environment.setTestRegistry(registry);
    	return LisaSecurityManager.authenticateUserFromCommandLine(commandLineArgs);
    }

// for command line:  com.obvelor.lisa.coordinator.ServiceManager -remoteInit -host this_machine -app Sim 
private static void handleRemoteInit(String[] args) {
    // Defaults apply when switches are absent: the host is "localhost", no license is sent, and an
    // appId of -1 means no -app was given.
    String host = "localhost";
    boolean sendLicense = false;
    int appId = -1;
    List<String> passThese = new ArrayList<String>();
    ParameterList sysprops = new ParameterList();
    try {
        for (int i = 0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-host")) {
                // A value-taking switch in last position has no value, so usage is printed and the
                // process exits with 1.
                if (i + 1 == args.length) {
                    badParamExit();
                }
                host = args[++i];
                // The host value is resolved through lookupLisaPropsValue before use, as are
                // registry and service names elsewhere in this class.
                host = TestExec.lookupLisaPropsValue(host);
            } else if (sw.equalsIgnoreCase("-app")) {
                if (i + 1 == args.length) {
                    badParamExit();
                }
                String appCode = args[++i];
                appId = RemoteInitServerImpl.getAppIdFromName(appCode);
            } else if (sw.equalsIgnoreCase("-sendLicense")) {
                sendLicense = true;
            } else if (sw.equalsIgnoreCase("-sysprop")) {
                if (i + 1 == args.length) {
                    badParamExit();
                }
                // The value is handed to ParameterList.addParameters; each resulting parameter
                // later becomes a remote system property.
                sysprops.addParameters(args[++i]);
            } else if (sw.equalsIgnoreCase("-h")) {
                // "-h" only prints the remote-init usage and exits with 1.
                badParamExit();
            } else if (sw.equals("-remoteInit")) {
                // our own switch, which the server's argument parser doesn't know
            } else {
                // everything else is passed through to the server
                passThese.add(sw);
            }
        }
        // -app is the one required switch; without it the message is printed and the process exits
        // with 1.
        if (appId < 0) {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.37", new String[] {}));
            badParamExit();
        }
        // The sequence is: get the remote object, send the license if asked, set system
        // properties, set pass-through parameters, then start. Properties and parameters are
        // therefore sent before startServer. Pass-through keeps token order, so "-port 2014"
        // arrives as {"-port", "2014"}.
        RemoteInitServer ris = RemoteInitServerImpl.getRemoteInitObj(appId, host);
        if (sendLicense) {
            RemoteInitServerImpl.sendMyLicense(ris);
        }
        for (int si = 0; si < sysprops.size(); si++) {
            Parameter p = sysprops.get(si);
            ris.setSystemProperty(p.getKey(), p.getValue());
        }
        
        String[] sendArgs = passThese.toArray(new String[passThese.size()]);
        ris.setCommandLineParameters(sendArgs);
        
        ris.startServer();
    } catch (Exception ex) {
        // NamingSupport turns the exception into a readable description; the stack trace follows,
        // and the process exits with 255.
        String msg = NamingSupport.describeTheProblem(ex);
        System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.38", new String[] {msg}));
        ex.printStackTrace();
        System.exit(255);
    }
}


/**
 * @param serviceName
 * @param args command line parameters
 * @return
 */
private static RemoteInitServerClient setupRisForInit(ServiceName serviceName, String[] args) {
    // Parses the arguments for the -i path differently from handleRemoteInit. -a or -app sets the
    // application id, and -i is dropped together with its value. Every other token is assumed to
    // be a switch followed by a value, and both are copied. For example
    // {"-i","x","-m","reg","-n","sim:...","-a","Sim"} yields {"-m","reg","-n","sim:..."} with the
    // id for "Sim".
    int appId = -1;
    ArrayList<String> argList = new ArrayList<String>();
    try {
        for (int i = 0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-app") || sw.equalsIgnoreCase("-a")) {
                if (i + 1 == args.length) {
                    badParamExit();
                }
                String appCode = args[++i];
                appId = RemoteInitServerImpl.getAppIdFromName(appCode);
            } else if (sw.equalsIgnoreCase("-i")) {
                // skip the -i, but increment the counter
                i++;
            } else {
                // assume a value follows the switch
                argList.add(sw);
                argList.add(args[++i]);
            }            
        }
        if (appId < 0) {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.37", new String[] {}));
            badParamExit();
        }
        // The client targets the host taken from the -n service name and carries the collected
        // switch-value pairs.
        RemoteInitServerClient ris = new RemoteInitServerClient(serviceName.getHost(), appId);
        ris.setCommandLineParameters(argList.toArray(new String[argList.size()]));
        return ris;
    } catch (Exception ex) {
        String msg = NamingSupport.describeTheProblem(ex);
        System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.38", new String[] {msg}));
        ex.printStackTrace();
        System.exit(255);
    }
    // Reached only after System.exit, which does not return normally; the return statement is
    // needed for compilation.
    return null;
}


/**
 * Callers treat this as non-returning: it prints a fixed usage line and exits with 1.
 */
private static void badParamExit() {
    System.out.println("Usage: -remoteInit -host hostname -app <Sim|CS|Reg|VSE> [-sendlicense] [-sysprop key=value] <args to send to Server>");
    System.exit(1);
}

    private static void handleStartStop(String[] args) {
        // Parse errors are reported through isAllOk; when it is false the process exits with 255
        // without running any command.
        CmdLineArgumentHandler commandLineArgs = new CmdLineArgumentHandler(CMD_LINE_ARGS, args, true);
        if (commandLineArgs.isAllOk()) {
            try {
                // Walks the parsed switches in command-line order, so "-s A -g B" runs a status
                // and then a gc. Every do* method receives the full raw arguments so it can read
                // credentials, -m, -n or loglevel from them. Switches without a branch here are
                // skipped.
                CmdLineArgumentHandler.Argument arg = commandLineArgs.getNextArgument();
                while (arg != null) {
                    CmdLineArgument spec = arg.getArgument();
                    if (STATUS.equals(spec)) {
                        doStatus(arg.getValueAsString(), args);
                    } else if (RESET.equals(spec)) {
                        doReset(arg.getValueAsString(), args);
                    } else if (INITIALIZE.equals(spec)) {
                        doRemoteInit(arg.getValueAsString(), args);
                    } else if (STOP.equals(spec)) {
                        doStop(arg.getValueAsString(), args);
                    } else if (THREAD_DUMP.equals(spec)) {
                        doThreadDump(arg.getValueAsString(), args);
                    } else if (ATTACHED_MOBILE_DEVICES.equals(spec)) {
                        doAttachedDevices(arg.getValueAsString(), args);
                    } else if (HEAP_DUMP.equals(spec)) {
                        doHeapDump(arg.getValueAsString(), args);
                    } else if (GC.equals(spec)) {
                        doGC(arg.getValueAsString(), args);                            
                    } else if (DIAGNOSTIC.equals(spec)) {
                        doDiagnostic(arg.getValueAsString(), args);
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        // The version switch stops the loop and exits with 0; any switches after
                        // it are not run.
                        System.exit(0);
                    }
                    arg = commandLineArgs.getNextArgument();
                }
            } catch (IllegalArgumentException iae) {
                // The message goes to stderr and the method returns normally, so main still exits
                // with 0.
                System.err.println(iae.getMessage());
            } catch (Throwable th) {
                // Any other throwable prints a generic message and stack trace and exits with 255.
                System.err.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.42", new String[] {}));
                th.printStackTrace();
                System.exit(255);
            } finally {
                // Logs out after the loop, or after a caught throwable on the way to exit. It is
                // skipped when a do* method calls System.exit, because exit does not return.
                LisaSecurityManager.logout();
            }
        } else {
            System.exit(255);
        }
    }

    /**
     * Needs -m for the registry and -n for the server to initialise. The registry is then asked to
     * remote-init the server using a client built by setupRisForInit. A missing registry throws a
     * LabException, which the catch turns into exit 254.
     */
    public static void doRemoteInit(String serviceName, String[] commandLineArgs) {
        try {
    		// Get the registry
    		TestRegistry reg = getRegistryClientFromArgs(commandLineArgs);
    		if (reg == null) {
                throw new LabException(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.43", new String[] { serviceName }));
            }
    		
            ServiceName serverName = getServiceNameOfServer(commandLineArgs);
            // pick up the command line args for the server being initialized
            RemoteInitServerClient ris = setupRisForInit(serverName, commandLineArgs);

        	reg.remoteInitThisServer(ris);
        	
        	System.out.println(MessageFormat.format(ModuleLegacy.resources.get("svcmgr.remoteInitServer", new String[] {}), serviceName ));
        } catch (Exception e) {
            System.out.println(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}) + " " + e.toString());
            cat.error(ModuleLegacy.resources.get("svcmgr.errorMsg", new String[] {}), e);
            System.exit(254);
        }
    }
	
    /**
     * Search out and return the -n parameter value as a ServiceName
     * @param args
     * @return
     */
    private static ServiceName getServiceNameOfServer(String[] args) {
        // Only an exact "-n" matches, ignoring case, and the first occurrence wins; its value is
        // resolved through lookupLisaPropsValue.
        for (int i = 0; i < args.length; i++) {
            String sw = args[i];
            if (sw.equalsIgnoreCase("-n")) { 
                String serviceName = args[++i];
                serviceName = TestExec.lookupLisaPropsValue(serviceName);
                return new ServiceName(serviceName);
            }
        }
        // Null means no -n switch was given.
        return null;
    }    

	/**
	 * Looks for the first "-m", ignoring case. A trailing "-m" with no value exits with 1 through
	 * badParamExit; otherwise a RegistryClient is built for the resolved name.
	 */
	private static TestRegistry getRegistryClientFromArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String sw = args[i];
			if (sw.equalsIgnoreCase("-m")) {
				if (i+1 == args.length) badParamExit();
			String registry = args[++i];
			registry = TestExec.lookupLisaPropsValue(registry);
			return new RegistryClient(new ServiceName(registry));
		}
	}
	// Null means no -m switch was given: doRemoteInit then fails, and showKnownServices falls back
	// to the default registry URL.
	return null;
	}
	
	// get the associated controller for all of the commands
	private static ServiceManagerSupport getService(String name) throws Exception {
        // The name is resolved through lookupLisaPropsValue before parsing, so the same lookup
        // applies to every command's service argument.
        name = TestExec.lookupLisaPropsValue(name);
        
        ServiceName sn = new ServiceName(name);
        // A service that NetConstants reports as local is rejected: a message is printed and the
        // process exits with 254.
        if (NetConstants.isServerLocal(sn)) {
            // a local service cannot be managed from here
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.46", new Object[] { ModuleLegacy.resources.get("svcmgr.noFind", new String[] {}), name, sn }));
            System.exit(254);
        }
        
        // Every command talks to the service through this client proxy.
        return new ServiceManagerSupportClient(sn);
	}

    @SuppressWarnings("boxing")
    private static void showKnownServices(String[] commandLineArgs) throws Exception {
        // Uses the registry from -m when given, otherwise the environment's default test registry
        // URL.
        TestRegistry registry = getRegistryClientFromArgs(commandLineArgs);
        if (registry == null) {
            registry = new RegistryClient(new ServiceName(Environment.getDefaultTestRegistryUrl()));
        }
        if (registry != null) {
            // The registry is installed and read back from Environment. Each printServiceStatus
            // call below replaces it through authenticateUser with the listed service's own
            // registry, while tr keeps the original.
            Environment.setTestRegistry(registry);
            TestRegistry tr = Environment.getTestRegistry();
            // Lists virtual service environments first, then coordinators, then simulators;
            // registries themselves are not listed.
            Collection<VirtualServiceEnvironment> vses = tr.getVirtualServiceEnvironments(null).values();
            if (vses != null) {
                Iterator<VirtualServiceEnvironment> vseItr = vses.iterator();
                while (vseItr.hasNext()) {
                    VirtualServiceEnvironment vse = vseItr.next();
                    try {
                        // A denial for one service is printed and the loop continues; any other
                        // exception propagates to doStatus, which exits with 254.
                        printServiceStatus(vse.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.49", new String[] { vse.getName() }));
                    } catch (SecurityException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            Collection<CoordinatorServer> coordinatorServers = tr.getCoordinatorServers(null).values();
            if (coordinatorServers != null) {
                Iterator<CoordinatorServer> csItr = coordinatorServers.iterator();
                while (csItr.hasNext()) {
                    CoordinatorServer cs = csItr.next();
                    try {
                        // Same per-service handling for coordinators, with a coordinator-specific
                        // heading.
                        printServiceStatus(cs.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.50", new String[] { cs.getName() }));
                    } catch (SecurityException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
            Collection<SimulatorServer> simulatorServers = tr.getSimulators(null).values();
            if (simulatorServers != null) {
                Iterator<SimulatorServer> csItr = simulatorServers.iterator();
                while (csItr.hasNext()) {
                    SimulatorServer ss = csItr.next();
                    try {
                        // Same per-service handling for simulators, with a simulator-specific
                        // heading.
                        printServiceStatus(ss.getName(), commandLineArgs, ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.51", new String[] { ss.getName() }));
                    } catch (SecurityException e) {
                        System.out.println(e.getMessage());
                    }
                }
            }
        } else {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.52", new String[] {}));
        }
    }
}
