package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LisaProductInfo;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.FileArgument;
import com.obvelor.util.FlagArgument;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringArgument;
import com.obvelor.util.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A command line app for managing the Continuous Validation Service.
 */

public class CVSManager {

    /**
     * Logger for this command line tool, looked up by the fully qualified class name.
     */
    private static Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.CVSManager");

    /**
     * Shared static formatter; SimpleDateFormat is not thread safe, so every use below holds its
     * lock.
     */
    private static DateFormat fmt = new SimpleDateFormat(ResourceLoader.undoPseudoL10N(
            ModuleCore.resources.get("autogen.coordinator.CVSManager.str.0")));

    // registry
    private static final CmdLineArgument REGISTRY = new RegistryArgument();
    
    // cvs attributes
    @NonNls private static final FileArgument DEPLOY =
        new FileArgument('d', "deploy", 10, "archive-file", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.deploy"));
    /**
     * Redeploy takes an archive file just like deploy; the two differ only in the flag passed to
     * deployMonitor.
     */
    @NonNls private static final FileArgument REDEPLOY =
        new FileArgument('r', "redeploy", 10, "archive-file", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.redeploy"));
    @NonNls private static final CmdLineArgument LIST =
        new FlagArgument('l', "list", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.list"));
    @NonNls private static final CmdLineArgument PAUSE =
        new FlagArgument('D', "pause", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.pause"));
    @NonNls private static final CmdLineArgument RESUME =
        new FlagArgument('A', "resume", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.resume"));
    @NonNls private static final CmdLineArgument EXEC_NOW =
        new FlagArgument('e', "execute-now", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.exec.now"));
    @NonNls private static final CmdLineArgument DELETE =
        new FlagArgument('x', "remove", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.remove"));
	/**
	 * Remove-all reads the service name as an optional argument; without one it removes every
	 * monitor on every service.
	 */
	@NonNls private static final CmdLineArgument DELETE_ALL =
        new FlagArgument('X', "remove-all", //$NON-NLS-1$
                ModuleLegacy.resources.get("cvsman.remove.all"));
    @NonNls private static final CmdLineArgument SERVICE_NAME =
        new StringArgument('s', "service-name", "name", //$NON-NLS-1$ //$NON-NLS-2$
                ModuleLegacy.resources.get("cvsman.service.name"));
    @NonNls private static final CmdLineArgument MONITOR_NAME =
        new StringArgument('n', "monitor-name", "name", //$NON-NLS-1$ //$NON-NLS-2$
        		ModuleLegacy.resources.get("cvsman.monitor.name"));
    
    // the argument set
    private static final CmdLineArgumentSet CMD_LINE_ARGS = new CmdLineArgumentSet(Integer.MAX_VALUE,
        new CmdLineArgument[] {
                new CmdLineArgument.Help(),
                REGISTRY,
                DEPLOY, REDEPLOY,
                LIST,
                PAUSE, RESUME, EXEC_NOW, DELETE, DELETE_ALL,
                SERVICE_NAME, MONITOR_NAME,
    });

    static {
        // Usage text is built in order: header lines, then every argument, then trailer lines.
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("cvsman.header.")); //$NON-NLS-1$
        CMD_LINE_ARGS.addUsage(CmdLineArgumentSet.ALL_ARGUMENTS);
        CMD_LINE_ARGS.addUsage(ModuleLegacy.resources.getAll("cvsman.trailer.")); //$NON-NLS-1$
    }

    /** Don't allow instances to be created. */
    private CVSManager() {}

    /**
     * The main.
     * 
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        // The Environment has to be set up before anything else, since the banner, registry lookup
        // and security calls below all depend on it.
        new Environment(ModuleLegacy.resources.get("cvsman.envName"), 6);
        Environment.banner(ModuleLegacy.resources.get("cvsman.banner"));
        int returnCode = 0;
        LisaProductInfo.welcome();
        System.out.println();

        // make the handler
        final CmdLineArgumentHandler cmdLine = new CmdLineArgumentHandler(CMD_LINE_ARGS,
                args, true);

        // If parsing failed, nothing runs and the process exits with 255.
        if (cmdLine.isAllOk()) {
            try {
                // initial state
                registryName = Environment.getDefaultTestRegistryUrl();

                // check each argument
                for (CmdLineArgumentHandler.Argument arg = cmdLine.getNextArgument();
                     arg != null;
                     arg = cmdLine.getNextArgument()) {
                    final CmdLineArgument spec = arg.getArgument();
                    // A registry argument only changes which registry later actions use; the
                    // switch itself happens inside getCVS.
                    if (REGISTRY.equals(spec)) {
                        registryName = arg.getValueAsString();
                    } else if (DEPLOY.equals(spec)) {
                        deployMonitor(args, (File)DEPLOY.getValue(arg), false);
                    } else if (REDEPLOY.equals(spec)) {
                        deployMonitor(args, (File)REDEPLOY.getValue(arg), true);
                    } else if (LIST.equals(spec)) {
                        showMonitorInfo(args);
                    } else if (PAUSE.equals(spec)) {
                        // Pause, resume, execute-now and remove all need both a service name and a
                        // monitor name; if either is missing, getSNAndMN exits the process.
                        final String[] names = getSNAndMN(cmdLine);
                        if (!pauseMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.pause"));
                        }
                    } else if (RESUME.equals(spec)) {
                        final String[] names = getSNAndMN(cmdLine);
                        if (!resumeMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.resume"));
                        }
                    } else if (EXEC_NOW.equals(spec)) {
                        final String[] names = getSNAndMN(cmdLine);
                        if (!executeNow(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.exec.now"));
                        }
                    } else if (DELETE.equals(spec)) {
                        final String[] names = getSNAndMN(cmdLine);
                        if (!removeMonitor(args, names[0], names[1])) {
                            System.out.println(ModuleLegacy.resources.get("cvsman.bad.remove"));
                        }
                    } else if (DELETE_ALL.equals(spec)) {
                    	// A missing service name becomes the empty string, and removeAllMonitors
                    	// treats that as "all services".
                    	final CmdLineArgumentHandler.Argument sn = cmdLine.getOptionalArgument(SERVICE_NAME);
                    	final String serviceName = (sn == null) ? "" : sn.getValueAsString();
                    	if (!removeAllMonitors(args, serviceName)) {
                    		System.out.println(ModuleLegacy.resources.get("cvsman.bad.remove"));
                    	}
                    } else if (CmdLineArgumentSet.VERSION_ARGUMENT.equals(spec)) {
                        // The version text has already been handled by the argument handler, so
                        // the tool just exits with 0 here.
                        System.exit(0);
                    }
                }
            } catch (final IllegalArgumentException iae) {
        		// Bad arguments print the message and then the generic usage hint, and exit with
        		// 255.
        		System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", new String[] {iae.getMessage()})); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$
                System.err.println(ModuleCore.resources.get("autogen.util.CmdLineArgumentHandler.str.0"));
                returnCode = 255;
            } catch (final IllegalStateException iae) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", new String[] {iae.getMessage()})); //$NON-NLS-1$
                returnCode = 255;
            } catch (final SecurityException se) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", new String[] {se.getMessage()})); //$NON-NLS-1$
                returnCode = 255;
            } catch (final AuthenticationException re) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", new String[] {re.getMessage()})); //$NON-NLS-1$
                returnCode = 252;
            } catch (final RuntimeException re) {
				final Throwable cause = re.getCause();
				if (cause instanceof AuthenticationException) {
					System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.14", new String[] {cause.getMessage()})); //$NON-NLS-1$
        			returnCode = 252;
				} else {
					System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.15")); //$NON-NLS-1$
	                re.printStackTrace();
	                returnCode = 255;
				}
            } catch (final Throwable th) {
                System.err.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.15")); //$NON-NLS-1$
                th.printStackTrace();
                returnCode = 255;
            } finally {
                // just logout
                LisaSecurityManager.logout(); 
            }
        } else {
            returnCode = 255;
        }
        // Runs only when no handler above already exited the process.
        System.exit(returnCode);
	}

	/**
	 * Returns the service name at index 0 and the monitor name at index 1. It never returns with a
	 * null entry, because badParamExit ends the process first.
	 */
	private static String[] getSNAndMN(final CmdLineArgumentHandler cmdLine) {
		final Map<CmdLineArgument, Object> dependents =
			cmdLine.getDependentArguments(new CmdLineArgument[] {SERVICE_NAME, MONITOR_NAME});
        final String serviceName = (String)dependents.get(SERVICE_NAME);
        final String monitorName = (String)dependents.get(MONITOR_NAME);
        if (serviceName == null) {
            badParamExit("cvsman.no.service.name"); //$NON-NLS-1$
        }
        if (monitorName == null) {
            badParamExit("cvsman.no.monitor.name"); //$NON-NLS-1$
        }
        return new String[] { serviceName, monitorName };
	}
	
	/**
	 * This deploys a monitor to the CVS.
	 * 
	 * @param commandLineArgs the cmd line args
	 * @param archiveFile the archive file
	 * @param redeploy the re-deploy flag
	 * 
	 * @throws IOException if there is a problem reading the archive
	 * @throws SecurityException if the user can't deploy monitors
	 */
    private static void deployMonitor(final String[] commandLineArgs, final File archiveFile,
            final boolean redeploy) throws IOException, SecurityException, LicenseException {
        // getCVS switches registry and authenticates, so it must run before the permission check,
        // which needs a current user.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        // ensure the caller has permissions
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DEPLOY_MONITOR,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.18", new String[] { archiveFile.toString() }), //$NON-NLS-1$
                null)) {
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DEPLOY_MONITOR));
        }
        // The archive is opened only after the permission check passes.
        final ModelArchive archive = new ModelArchive(archiveFile);
        if (redeploy) {
            cvs.redeployMonitor(archive);
        } else {
            cvs.deployMonitor(archive);
        }
    }

    /**
     * This spits the monitor information to stdout.
     * 
     * @param commandLineArgs the cmd line args
     * 
     * @throws IOException if there is a problem getting the info
     * @throws SecurityException if the user can't get the monitor info
     */
    private static void showMonitorInfo(final String[] commandLineArgs) throws IOException,
            SecurityException, LicenseException {
        // As in deployMonitor, the connection and login happen before the permission check.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_VIEW_DASHBOARD)) {
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_VIEW_DASHBOARD));
        }
        final Map<String, List<CVSMonitorInfo>> allMonitors = cvs.getAllMonitors();
        // Each monitor becomes one row of seven cells, in header order, so a service with two
        // monitors yields two rows.
        final List<List<String>> data = new LinkedList<List<String>>();
        for (final String serviceName : allMonitors.keySet()) {
            final List<CVSMonitorInfo> monitors = allMonitors.get(serviceName);
            // Services with an empty monitor list add no row.
            if (monitors.size() > 0) {
                for (final CVSMonitorInfo monitor : monitors) {
                    final List<String> row = new LinkedList<String>();
                    final List<ScheduleEvent> events = cvs
                            .getMonitorEvents(serviceName, monitor.getName());
                    final Date prev = monitor.getPreviousRun();
                    final Date next = monitor.getNextRun();
                    String status = monitor.isRunning() ? ModuleCore.resources.get("autogen.coordinator.CVSManager.str.19") : ""; //$NON-NLS-1$ //$NON-NLS-2$
                    // The first scheduled event's action message replaces the running or idle
                    // status.
                    if (events.size() > 0) {
                        status = events.get(0).getActionMsg();
                    }
                    row.add(serviceName);
                    row.add(monitor.getName());
                    row.add(monitor.isActive() ? ModuleCore.resources.get("autogen.coordinator.CVSManager.str.20") : ""); //$NON-NLS-1$ //$NON-NLS-2$
                    row.add(status);
                    // Locks the shared formatter because SimpleDateFormat keeps mutable state.
                    synchronized (fmt) {
                        // A missing previous or next run shows as an empty cell rather than
                        // failing the format call.
                        row.add(prev == null ? "" : fmt.format(prev)); //$NON-NLS-1$
                        row.add(next == null ? "" : fmt.format(next)); //$NON-NLS-1$
                    }
                    row.add(monitor.getCronInfo().toString());
                    data.add(row);
                }
            }
        }
        StrUtil.display(
                data,
                new String[] { ModuleCore.resources.get("autogen.coordinator.CVSManager.str.21"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.22"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.23"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.24"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.25"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.26"), ModuleCore.resources.get("autogen.coordinator.CVSManager.str.27") }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        // The "no monitors" message appears only when the registry reports no services at all;
        // services that are present but empty still print just the header.
        if (allMonitors.size() == 0) {
            System.out.println(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.28")); //$NON-NLS-1$
        }
    }

	/**
	 * Remove all monitors under the specified service from the CVS.
	 * 
	 * @param commandLineArgs arguments from the command line
	 * @param serviceName the serviceName
	 * @throws IOException if there is a problem getting the monitors or deleting
	 * @throws SecurityException if the caller can't remove a monitor
	 * @throws ScheduleException if there is a problem with teh service
	 */
	private static boolean removeAllMonitors(final String[] commandLineArgs,
			final String serviceName)
        throws IOException, SecurityException, ScheduleException, LicenseException {
        // Connect and authenticate first; the permission check below depends on the logged-in
        // user.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DELETE_MONITOR,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.29", new String[] { serviceName }), null)) { //$NON-NLS-1$
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DELETE_MONITOR));
        }
        // find all of the monitors for this app (or all if we have no app)
        final Map<String, List<CVSMonitorInfo>> monitors = cvs.getAllMonitors();
        // These two lists are parallel: index i in both names one monitor to delete.
        final List<String> serviceNames = new LinkedList<String>();
        final List<String> monitorNames = new LinkedList<String>();
        // With no service name, every monitor of every service is collected.
        if (StrUtil.isEmpty(serviceName)) {
        	// take 'em all
            for (final List<CVSMonitorInfo> infos : monitors.values()) {
        		for (final CVSMonitorInfo info : infos) {
        			serviceNames.add(info.getServiceName());
        			monitorNames.add(info.getName());
        		}
        	}
        } else {
        	// An unknown service name gives null here; it adds nothing and leads to a false
        	// return.
        	final List<CVSMonitorInfo> infos = monitors.get(serviceName);
        	if (infos != null) {
    			for (final CVSMonitorInfo info : infos) {
    				serviceNames.add(info.getServiceName());
    				monitorNames.add(info.getName());
    			}
        	}
        }
        // A false return makes main print the "bad remove" message.
        if (monitorNames.size() == 0) {
            return false;
        }
        // else
        for (int loop = 0; loop < monitorNames.size(); loop++) {
            // The result of each deletion is ignored; true only means that deletions were
            // attempted.
            cvs.deleteMonitor(serviceNames.get(loop), monitorNames.get(loop));
            // pause briefly between deletions
            try { Thread.sleep(250); } catch (final InterruptedException exc) {}
        }
        return true;
	}

    /**
     * Pauses a monitor on the CVS.
     * 
     * @param commandLineArgs arguments from the command line
     * @param serviceName the serviceName
     * @param monitorName the monitorName
     * 
     * @throws IOException if there is a problem getting the monitors or pausing
     * @throws SecurityException if the caller can't pause a monitor
     * @throws ScheduleException if there is a problem with teh service
     */
    private static boolean pauseMonitor(final String[] commandLineArgs, final String serviceName,
    		final String monitorName) throws IOException, SecurityException, ScheduleException,
        LicenseException {
        // Connect and authenticate before checking the activate/deactivate permission.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", new String[] { serviceName, monitorName }), null)) { //$NON-NLS-1$
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR));
        }
        // The service's boolean result is passed up; false makes main print the "bad pause"
        // message.
        return cvs.pauseMonitor(serviceName, monitorName);
    }

    /**
     * Resumes a monitor on the CVS.
     * 
     * @param commandLineArgs arguments from the command line
     * @param serviceName the serviceName
     * @param monitorName the monitorName
     * 
     * @throws IOException if there is a problem getting the monitors or resuming
     * @throws SecurityException if the caller can't resume a monitor
     * @throws ScheduleException if there is a problem with teh service
     */
    private static boolean resumeMonitor(final String[] commandLineArgs, final String serviceName,
    		final String monitorName) throws IOException, SecurityException, ScheduleException,
        LicenseException {
        // Resume uses the same activate/deactivate permission as pause.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", new String[] { serviceName, monitorName }), null)) { //$NON-NLS-1$
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_ACTIVATE_DEACTIVATE_MONITOR));
        }
        return cvs.resumeMonitor(serviceName, monitorName);
    }

    /**
     * Run a monitor immediately on the CVS.
     * 
     * @param commandLineArgs arguments from the command line
     * @param serviceName the serviceName
     * @param monitorName the monitorName
     * 
     * @throws IOException if there is a problem getting the monitors or running
     * @throws SecurityException if the calling user can't execute monitors
     * @throws ScheduleException if there is a problem
     */
    private static boolean executeNow(final String[] commandLineArgs, final String serviceName,
    		final String monitorName) throws IOException, SecurityException, ScheduleException,
        LicenseException {
        // Connect and authenticate before checking the run-now permission.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_RUN_MONITOR_NOW,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", new String[] { serviceName, monitorName }), null)) { //$NON-NLS-1$
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_RUN_MONITOR_NOW));
        }
        return cvs.runMonitorNow(serviceName, monitorName);
    }

    /**
     * Removes a monitor from the CVS.
     * 
     * @param commandLineArgs arguments from the command line
     * @param serviceName the serviceName
     * @param monitorName the monitorName
     * 
     * @throws IOException if there is a problem getting the monitors or deleting
     * @throws SecurityException if the caller can't remove a monitor
     * @throws ScheduleException if there is a problem with teh service
     */
    private static boolean removeMonitor(final String[] commandLineArgs, final String serviceName,
    		final String monitorName) throws IOException, SecurityException, ScheduleException,
        LicenseException {
        // Uses the same delete permission as remove-all, with the service and monitor named in the
        // check.
        final ContinuousValidationService cvs = getCVS(commandLineArgs);
        if (!LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.CVS_DELETE_MONITOR,
                ModuleCore.resources.get("autogen.coordinator.CVSManager.str.30", new String[] { serviceName, monitorName }), null)) { //$NON-NLS-1$
            throw new SecurityException(LisaSecurityManager
                    .getAccessDeniedMessageForCurrentUser(ITKOActivity.CVS_DELETE_MONITOR));
        }
        return cvs.deleteMonitor(serviceName, monitorName);
    }

    /**
     * Every action goes through this method, so the registry switch, login and license check
     * happen again before each one.
     */
    private static ContinuousValidationService getCVS(final String[] commandLineArgs)
        throws IOException, SecurityException, LicenseException {
        ensureTheRegistryAndAuthenticate(commandLineArgs);
        // find the registry
        final TestRegistry onThisGuy = Environment.getTestRegistry();
        if (onThisGuy == null) {
            // RemoteException is an IOException, so this matches the declared throws clause.
            throw new RemoteException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.31")); //$NON-NLS-1$
        }
        // ensure we can access the CVS
        return onThisGuy.getContinuousValidationService();
    }

    /**
     * Set in main: first to the default registry, then by each registry argument. Read on every
     * getCVS call.
     */
    private static String registryName;

    private static void ensureTheRegistryAndAuthenticate(final String[] commandLineArgs)
        throws IOException, SecurityException, LicenseException {
		// The old registry is captured before switching so a change can be detected.
		final TestRegistry oldTr = Environment.getTestRegistry();
        final TestRegistry newTr = Environment.setTestRegistry(registryName);
        // An unresolvable registry name becomes an IllegalArgumentException, which main reports
        // with exit code 255.
        if (newTr == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get(
                    "autogen.coordinator.CVSManager.str.32", new String[] { registryName })); //$NON-NLS-1$
        } else if (oldTr == null || !oldTr.equals(newTr)) {
            // The session for the previous registry is closed before logging in to the new one.
            if (oldTr != null) {
                LisaSecurityManager.logout();
            }
            final Map<String, String> credentials = LisaSecurityManager.getCredentials(commandLineArgs);

            /* if credentials were not supplied and security is enabled, then use default user credentials if they exist. */
            if (newTr.isSecurityEnabled() && (credentials.get("username") == null || credentials.get("username").isEmpty())) { //$NON-NLS-1$ //$NON-NLS-2$
            	System.out.println("Warning:: Security is enabled but no user credentials were supplied."); //$NON-NLS-1$
            	System.out.println("Warning:: Using default runtime user credentials"); //$NON-NLS-1$
            	LisaSecurityManager.authenticateDefaultRuntimeUser();
            } else {
	            LisaSecurityManager.authenticateUser(credentials);
            }

            // A login that leaves no current user is treated as a security failure.
            if (LisaSecurityManager.getCurrentUser() == null) {
                throw new SecurityException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.33")); //$NON-NLS-1$
            }
        }
        // check license
        if (!FeatureMatrix.canDoCVS()) {
            throw new LicenseException(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.34")); //$NON-NLS-1$
        }
    }

    /**
     * Report an invalid command line arg and exit.
     * 
     * @param messageKey the key
     */
    private static void badParamExit(final String messageKey) {
        System.out.println(ModuleLegacy.resources.get(messageKey));
        // Exits with the same 255 code that main uses for bad arguments.
        System.exit(255);
    }
}
