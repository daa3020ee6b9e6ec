/*
 * Manages the GUI's connection to a test registry: picking one at startup, logging the user in
 * against it, and registering this workstation with it as a live workstation. At startup a
 * registry comes from the lisaAutoConnect system property, from a saved preference, or from a
 * modal dialog; setTestRegistry calls startRegistry inside a processing dialog, which sets the
 * registry in Environment and sets the shared initialized flag. getTestRegistry returns the
 * current registry and, when one exists, re-runs confirmOurConnection, which keeps workstationName
 * and lastTR in step with it. The listing and combo-box methods all fetch the registry through
 * getTestRegistry. Static state is guarded by the class monitor, which also lets only one thread
 * at a time hold the registry dialog open.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.NamingSupport;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.dradis.client.ComponentBeanEx;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.remote.utils.SocketUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.util.ExceptionUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComboBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestAdmin {

	protected static Log					cat									=	
		LogFactory.getLog("com.obvelor.lisa.gui.TestAdmin");

    /**
     * Resource-backed label for local mode, read once when the class loads.
     */
    public static final String				LOCAL_MODE_REGISTRY_NAME			= 
        ModuleLegacy.resources.get("trdlg.mode.local");
    /**
     * Resource-backed entry that generateFactoryList puts first when addLocal is true, so callers
     * can offer an in-process run next to remote coordinator servers.
     */
    public static final String				RUN_LOCAL_CS						= 
        ModuleLegacy.resources.get("testadmin.runlocal");

    /**
     * Preference key that holds the name of the registry last connected to; it is written only
     * when setTestRegistry ends with a registry in place.
     */
    private final static String				SAVE_TR_LOCALNAME_KEY				= "last.localTR";
    /**
     * Preference key for the auto-prompt flag; when the flag has never been stored,
     * isTestRegistryAutoPrompt treats it as true.
     */
    private final static String				TR_DIALOG_AUTOPROMPT_KEY			= "last.localTR.autoprompt";

	/**
	 * Label shown in the main panel; the static block seeds it, and startRegistry replaces it
	 * under the class lock once Environment accepts a registry.
	 */
	private static String					ourLocalName;
	/**
	 * Set to true only by startRegistry after a registry is accepted; it stops
	 * initializeTestRegistry from running twice and stops getTestRegistry from prompting before
	 * the first setup.
	 */
	private static boolean					initialized							= false;
    /**
     * Thread that currently owns the registry dialog, or null when none is open; it is read,
     * written and waited on only while holding the TestAdmin class monitor.
     */
    private static Thread					currentRegistryDialogThread			= null;

    @NonNls
    public static final String	copyrightNotice						= "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
    /**
     * Name this workstation registers under, built as user.name@host with an "(n)" suffix when
     * that name is already live on the registry; null until the first confirm.
     */
    private static String					workstationName						= null;
    /**
     * Service name of the registry this workstation was last put on; volatile because
     * confirmOurConnection reads and writes it from whichever thread calls it, without holding a
     * lock.
     */
    private static volatile ServiceName 	lastTR								= null;

    static {
        // The saved registry name wins; without one, the label falls back to Environment's default
        // registry URL.
        String last = (String) LisaPrefs.getPersistentPref(SAVE_TR_LOCALNAME_KEY);
        ourLocalName = last != null ? last : Environment.getDefaultTestRegistryUrl();
    }

    /**
     * Private so the class cannot be instantiated; everything is static.
     */
    private TestAdmin() {
    }

    public static void saveTestRegistryName(String name) {
        LisaPrefs.setPersistentPref(SAVE_TR_LOCALNAME_KEY, name);
    }

    public static String getSavedTestRegistryName() {
        return (String) LisaPrefs.getPersistentPref(SAVE_TR_LOCALNAME_KEY);
    }

    public static void setTestRegistryAutoPrompt(boolean autoPrompt) {
        LisaPrefs.setPersistentPref(TR_DIALOG_AUTOPROMPT_KEY, Boolean.valueOf(autoPrompt));
    }

    public static boolean isTestRegistryAutoPrompt() {
        Boolean b = (Boolean) LisaPrefs.getPersistentPref(TR_DIALOG_AUTOPROMPT_KEY);
        // A missing preference counts as true, so the dialog is shown until the user switches
        // auto-prompt off.
        return b == null || b.booleanValue();
    }

    /**
     * Runs the first connection attempt only; once initialized is true it returns at once. Only
     * the flag check is done under the lock; the connection work runs outside it.
     */
    public static void initializeTestRegistry(Component parent) {
    	synchronized (TestAdmin.class) {
    		if (initialized) { return; }
    	}
        
        // A non-empty lisaAutoConnect property takes precedence over both the saved name and the
        // dialog.
        String autoConnectStr = System.getProperty("lisaAutoConnect");
        if (!StrUtil.isEmpty(autoConnectStr)) {
        	autoConnect(autoConnectStr, parent);
        } else {
        	String testRegistryName = getSavedTestRegistryName();
        	// Only a saved name with auto-prompt switched off leads to a silent connect using
        	// saved credentials; every other case opens the dialog.
        	if (testRegistryName != null && !isTestRegistryAutoPrompt()) {
        		TestRegistry tr = null;
        		try {
        			tr = setTestRegistry(parent, testRegistryName, true);
        		} catch (Exception e) {
        			cat.debug("Error initializing registry to " + testRegistryName + ": " + e.getMessage(), e);
        			LisaGuiPanel.errorMsg(SwingMisc.getOwnerWindow(parent), ModuleLegacy.resources.get("trdlg.title"), ModuleLegacy.resources.get("trdlg.nofind.error" ) + "  " + NamingSupport.describeTheProblem(e), e);
        		}
        		// Covers both a thrown failure and a quiet null result, such as a user who was
        		// refused the start-workstation activity.
        		if (tr == null) {
        			showModalRegistryDialog();
        		}
        	} else {
        		showModalRegistryDialog();
        	}
        }
    }
    
    /**
     * Connects to the registry named by the trimmed property value using saved credentials; a
     * failed workstation confirm is only logged, while a failed connect shows an error and then
     * the dialog.
     */
    private static void autoConnect(String autoConnectStr, Component parent) {
        TestRegistry testReg	= null;
        autoConnectStr = autoConnectStr.trim();
    	try {
    		testReg = setTestRegistry(parent, autoConnectStr, true);
    		if (testReg != null) {
				// Register this workstation with the Registry to help LISA track which workstations are connected to
				// a given Registry, especially so we can determine which are active or not.
	    		try {
					confirmOurConnection(testReg);
				} catch (RemoteException re) {
					cat.warn("RemoteException caught while confirming connection. ", re);
				} catch (Exception e) {
					cat.warn("Exception caught while confirming connection. ", e);
				}
    		}
    	} 
    	catch (Exception e) {
    		LisaGuiPanel.errorMsg(SwingMisc.getOwnerWindow(parent), ModuleLegacy.resources.get("trdlg.title"), ModuleLegacy.resources.get("trdlg.nofind.error" ) + "  " + NamingSupport.describeTheProblem(e), e);
			showModalRegistryDialog();
    	}
    }
    
    /**
     * Runs the connection inside a processing dialog: startRegistry uses name as both registry
     * name and label, then any previous user is logged out and a new one authenticated. A user
     * without the START_WORKSTATION activity is told so and logged out again, and the finally
     * block then clears Environment's registry, so the method returns null. The name is saved only
     * when a registry remains in place.
     */
    public static TestRegistry setTestRegistry(final Component component, final String name, final boolean useSavedCredentials) throws Exception {
    	try {
			LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.gui.TestAdmin.str.0"), component, ModuleCore.resources.get("autogen.gui.TestAdmin.str.1", new String[] {name}) , new ProcessingCallback() {
				public void doCallback(Object o) throws Throwable {
		    		startRegistry(name, name, false);
		            
		            User user = null;
		            
		            try {
		            	LisaSecurityManager.logout();
		            	user = LisaSecurityManager.authenticateUserFromGUI(useSavedCredentials);
		            	if (user != null && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.START_WORKSTATION)) {
		            		LisaGuiPanel.infoMsg(SwingMisc.getOwnerWindow(component), ModuleCore.resources.get("autogen.gui.TestAdmin.str.2"), ModuleCore.resources.get("autogen.gui.TestAdmin.str.3", new String[]{user != null ? user.getUniqueId() : null}));
		            		LisaSecurityManager.logout();
		            	}
		            } finally {
		            	// Runs even when authentication throws, so a registry is never left set
		            	// without a logged-in user.
		            	if (user == null || LisaSecurityManager.getCurrentUser() == null) Environment.setTestRegistry((TestRegistry) null);
		            }
				}
	    	}, true);
		}
		catch(Exception e){
			// Checked exceptions pass through unchanged; any other Throwable from the callback is
			// wrapped in a RuntimeException, so the method only has to declare Exception.
			throw e;
		}
		catch(Throwable te){
    		throw new RuntimeException(te);
		} 
		
		TestRegistry tr = Environment.getTestRegistry();
		if (tr != null) {
			saveTestRegistryName(name);
		}
		return tr;
    }
    
    /**
     * Logs out and removes this workstation from the live list, using workstationName as both URL
     * and name; Environment is disconnected afterwards even when the removal throws a
     * RemoteException.
     */
    public static void disconnectTestRegistry() {
    	try {
    		TestRegistry tr = Environment.getTestRegistry();
    		if (tr != null) {
	    		LisaSecurityManager.logout();
    			ComponentBeanEx cb = new ComponentBeanEx();
    			cb.setComponentUrl(workstationName);
    			cb.setComponentName(workstationName);
				cat.info("Detaching workstation " + cb.getComponentUrl() + " from Registry " + tr.getServiceName().getFullURL());
				tr.removeLiveWorkstation(cb);
    		}
    	} catch (RemoteException re) {
    		// Ignore NoSuchMethodException
    		if (!(re.getCause() instanceof NoSuchMethodException)) {
    			cat.error(re.getMessage(), re);
    		}
    	}
    	Environment.disconnectTestRegistry();
    }
    
    /**
     * Returns the current registry after refreshing this workstation's entry on it; confirm
     * failures are only logged. With no registry, it returns null before first initialization and
     * otherwise prompts.
     */
    public static TestRegistry getTestRegistry() {
    	synchronized (TestAdmin.class) {
	        TestRegistry tr = Environment.getTestRegistry();
	        if (tr != null) {
	        	// Register this workstation with the Registry to help LISA track which workstations are connected to
				// a given Registry, especially so we can determine which are active or not.
	    		try {
					confirmOurConnection(tr);
				} catch (RemoteException re) {
					cat.warn("RemoteException caught while confirming connection. ", re);
				} catch (Exception e) {
					cat.warn("Exception caught while confirming connection. ", e);
				}

		        return tr;
	        }
	        // don't prompt for a registry before one has been set up
			if (!initialized) {
	        	return null;
	        }
    	}
		// Called outside the lock because the dialog waits on the same monitor; force is false, so
		// a registry set by another thread in the meantime is returned without prompting.
		return showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"), false);
    }
    
    /**
     * Keeps this workstation registered on exactly the registry passed in. When tr differs from
     * lastTR, compared by full URL ignoring case, the workstation is first detached from lastTR,
     * and a non-null tr is then treated as a first confirm. A null tr with a non-null lastTR only
     * detaches.
     */
    private static void confirmOurConnection(TestRegistry tr) throws Exception {
        if (tr == null && lastTR == null) return;
		boolean		isFirstConfirm = false;
		
        if (cat.isDebugEnabled()) {
        	cat.debug("confirmOurConnection: workstationName=" + workstationName);
        	cat.debug("confirmOurConnection: lastTR=" + (lastTR == null ? null : lastTR.getFullURL()));
        	cat.debug("confirmOurConnection: tr=" + (tr == null ? null : tr.getServiceName().getFullURL()));
        }

    	// A switch is detected when either side is null or the URLs differ, for example lastTR at
    	// one host and tr at another.
    	if (tr == null || lastTR == null || !lastTR.getFullURL().equalsIgnoreCase(tr.getServiceName().getFullURL())) {
    		// We are flipping to some other registry, so first ensure that the lastTR (if any) knows that we're
			// leaving it.
			if (lastTR != null && workstationName != null) {
				try {
					RegistryClient rc = new RegistryClient(lastTR);
					if (rc != null) {
		    			ComponentBeanEx cb = new ComponentBeanEx();
		    			cb.setComponentUrl(workstationName);
						cb.setComponentName(workstationName);
						cat.info("Detaching workstation " + cb.getComponentName() + " from Registry " + lastTR.getFullURL());
						rc.removeLiveWorkstation(cb);
					}
					// Reached only when the detach does not throw, so after a RemoteException
					// lastTR keeps the old registry.
					lastTR = null;
				} catch (RemoteException re) {
					// Ignore NoSuchMethodException
					if (!(re.getCause() instanceof NoSuchMethodException)) {
						cat.error(re.getMessage(), re);
					}
				}
			}
			
			// Yep we do have a new Registry to connect to
			if (tr != null) {
				isFirstConfirm = true;
			}
    	}

    	if (tr != null) {
    		try {
    			// Note: if we are running in local mode (no Test Registry), then we don't send anything.
    			
				// Log ourselves as a connection to this Test Registry
				String		username = System.getProperty("user.name");
				String		host = SocketUtils.getFirstNonLoopbackHostName(false);
				// On a first confirm the name is reset to the plain user@host form, dropping any
				// suffix chosen for a previous registry.
				if (isFirstConfirm || workstationName == null) 	workstationName = username + "@" + host;
				
				try {
					ComponentBeanEx cb = tr.getLiveWorkstation(workstationName);
					if (isFirstConfirm) {
						// Keep looking for a non-colliding workstation name
						int i = 0;
						// Probes suffixes until the registry knows no such name: if user@host and
						// user@host(1) are both live, i goes to 1 and then 2, ending at
						// user@host(2).
						while (cb != null) {
							i++;
							workstationName = username + "@" + host + "(" + i + ")";
							cb = tr.getLiveWorkstation(workstationName);
						}
						isFirstConfirm = false;
						cat.debug("workstationName = " +workstationName);
					}
					else if (cb == null) {
						// we were attached to this Registry, but it no longer knows us; re-attach below.
						cat.debug("Couldn't find workstation " + workstationName);
					}
					
					// A fresh bean with host, version, OS and Java details is built only when the
					// registry has no entry; an existing entry is put back unchanged, which
					// refreshes it.
					if (cb == null) {
						// we don't have a valid connection to this registry, so do a "put".
						cb = new ComponentBeanEx();
						cb.setComponentUrl(workstationName);
						cb.setComponentName(workstationName);
						cb.setHostName(host);
						cb.setDisplayName(workstationName);
						cb.setLisaVersion(Environment.getVersionString());
						cb.setOsName(OSUtils.getOperatingSystemName());
						cb.setJavaVersion(System.getProperty("java.version"));
						cat.info("Attaching workstation " + cb.getComponentName() + " to Registry "+ tr.getServiceName().getFullURL());
					}
		    		
					// The put happens on every confirm, and lastTR is recorded only after it
					// succeeds.
					tr.putLiveWorkstation(cb);
					lastTR = tr.getServiceName();
					
				} catch (RemoteException re) {
					// Ignore NoSuchMethodException
					if (!(re.getCause() instanceof NoSuchMethodException)) {
						cat.error(re.getMessage(), re);
						throw re;
					}
				}
			} catch (Exception ex) {
				throw ex;
			} 
        }
    }
    
    /*
     *  Always brings up the registry dialog, even if a TestRegistry already exists.
     */
    public static TestRegistry showModalRegistryDialog() {
    	// Passes force as true, so the dialog opens even when a registry is already set.
    	return showModalRegistryDialog(ModuleLegacy.resources.get("lisaframe.reg.set.title"), true);
    }
 
    /*
     *  Always brings up the registry dialog with the given title, even if a
     * TestRegistry already exists.
     * */
    public static TestRegistry showModalRegistryDialog(String title) {
    	// Same as the no-argument form but with a caller-supplied title.
    	return showModalRegistryDialog(title, true);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LI", justification = "The variable is being changed in a synchronized block. Leave me alone")
    public static TestRegistry showModalRegistryDialog(String title, boolean force){
        TestRegistry tr;
        // Ignore this, if we're already in a registry dialog on this thread.
        synchronized (TestAdmin.class) {
            if (currentRegistryDialogThread == Thread.currentThread()) return null;
            try {
            	while (currentRegistryDialogThread != null) {
            		if (EventQueue.isDispatchThread()) return null;
            		TestAdmin.class.wait();
            	}
            } catch (InterruptedException ie) {
            	Thread.currentThread().interrupt();
            	return null;
            }

            tr = Environment.getTestRegistry();
            if (tr != null && !force) return tr;
            // Claims ownership while still holding the lock, so no second thread can get past the
            // wait loop.
            currentRegistryDialogThread = Thread.currentThread();
        }

        try {
            Window tmpFrame = SwingMisc.getOwnerWindow();

            // Reopens the dialog until Environment holds a registry; the last constructor argument
            // is true only when no registry was in place on entry.
            while (true) {
                TestRegistryDialog dlg = new TestRegistryDialog(tmpFrame, title, true, tr == null);
                dlg.pack();
                // try to center the dialog in the splash screen, if it's showing
                if (Splash.splashThing == null || tmpFrame != Splash.splashThing.getWindow()) {
                    SwingMisc.centerIn(tmpFrame, dlg);
                } else {
                    // wait a second for splash to be ready
                    int retries = 4;
                    while (!Splash.splashThing.getWindow().isShowing() && retries-- > 0) { 
                        try { 
                            Thread.currentThread().sleep(250); 
                        } catch (InterruptedException ie) {
                        }
                    }
                    Rectangle bounds = Splash.splashThing.getWindow().getBounds();
                    Point locationOnScreen = Splash.splashThing.getWindow().getLocationOnScreen();
                    // Centres the dialog horizontally on the splash and places its top just below
                    // the splash's midpoint: with the splash at (400,300), 600×400 in size, and a
                    // dialog 300 wide, x = 400 − (300−600)/2 = 550 and y = 300 + 200 + 1 = 501.
                    dlg.setLocation(locationOnScreen.x - ((dlg.getWidth() - bounds.width) / 2), locationOnScreen.y + 
                            (bounds.height/2) + 1);

                    // may be showing on (0,0) if splash isn't up yet.
                    // still want to render on top of splash if we can
                    if (dlg.getLocation().x == 0 && dlg.getLocation().y == 0) {
                        SwingMisc.centerWindow(dlg);
                        cat.debug("Waited 1 sec for splash to show, but it never did");
                    }
                }

                // With the dialog modal, this call returns only after the user closes it, and the
                // registry is then read back from Environment.
                dlg.setVisible(true);
                tr = Environment.getTestRegistry();
                if (tr != null) {
                	// Register this workstation with the Registry to help LISA track which workstations are connected to
					// a given Registry, especially so we can determine which are active or not.
		    		try {
						confirmOurConnection(tr);
					} catch (RemoteException re) {
						cat.warn("RemoteException caught while confirming connection. ", re);
					} catch (Exception e) {
						cat.warn("Exception caught while confirming connection. ", e);
					}
                    break;
                }
            }
        } finally {
            // Runs even if building or showing the dialog throws, so waiting threads are always
            // released.
            synchronized (TestAdmin.class) {
                currentRegistryDialogThread = null;
                TestAdmin.class.notifyAll();
            }
        }
        return tr;
    }

    public static String getTestRegistryName() {
        return Environment.getTestRegistryName();
    }
    
    /**
     * Sets the registry in Environment; only when that yields a registry does it mark the class
     * initialized, store the label, refresh the main panel label, and, when Environment.getAppId()
     * returns 0, start database setup in the background.
     */
    private static void startRegistry(String name, String label, boolean asLocalRegistry) throws Exception {
    	if (cat.isDebugEnabled()) {
    		cat.debug("startRegistry(): name=" + name + " asLocalRegistry=" + asLocalRegistry);
    	}
    	TestRegistry tr = Environment.setTestRegistry(name, asLocalRegistry);

    	if (tr != null) {
    		synchronized (TestAdmin.class) {
                initialized = true;
                ourLocalName = label;
    		}
            updateTestRegistryLabel();

            if (Environment.getAppId() == 0) {
                cat.info(ModuleCore.resources.get("autogen.gui.TestAdmin.str.9"));
                backgroundInitDatabase();
            }
        }
    }

    /**
     * Runs JPA reconfiguration on a daemon thread at minimum priority, so it does not hold up the
     * caller or keep the JVM alive.
     */
    private static void backgroundInitDatabase(){
        Thread thread = new Thread(new Runnable(){
        	public void run() {
        		com.obvelor.lisa.utils.JpaUtil.reinitializeConfiguration();
                cat.info(ModuleCore.resources.get("autogen.gui.TestAdmin.str.10"));
        	}
        });
        thread.setDaemon(true);
        thread.setName(ModuleCore.resources.get("autogen.gui.TestAdmin.str.9"));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void updateTestRegistryLabel() {
        // Goes through getTestRegistry, so it also refreshes this workstation's entry, and once
        // initialized with no registry it can open the dialog.
        TestRegistry tr = getTestRegistry();
        LisaMainPanel lisaMainPanel = LisaFrame.getLisaMainPanel();
        if (tr != null && lisaMainPanel != null) {
        	String label = getOurLocalName();
           	lisaMainPanel.setTestRegistryLabel(label);
        }
    }
    
    /**
     * Static synchronized methods lock the class monitor, the same lock the synchronized blocks
     * use.
     */
    public synchronized static String getOurLocalName() {
    	return ourLocalName;
    }
    

    /**
     * With a coordinator server name, looks that server up on the registry for the archive's info
     * and starts a coordinator on it; a null name gives an in-process coordinator named "local".
     * The archive is then checked and staged in a processing dialog. A RemoteException whose text
     * contains the str.6 resource string is shown as an error dialog and the coordinator is still
     * returned; other RemoteExceptions are rethrown.
     */
    public static Coordinator stageNewTest(TestRegistry tr, String coordServer, final ModelArchive mar) throws java.rmi.RemoteException, TestDefException, Exception {
    	CoordinatorServer cs = null;
    	TestCoordinator c = null;
    	if (coordServer != null) {
	        cs = tr.getCoordinatorServer(coordServer,  mar.getMARInfo());
	        if (cs == null) throw new IllegalArgumentException(ModuleCore.resources.get("autogen.gui.TestAdmin.str.4", new String[]{coordServer}));
	        c = cs.startTestCoordinator();
    	} else {
    		c = new CoordinatorImpl(null, "local");
    	}
        final TestCoordinator fc = c;
        
        try {
			LisaGuiPanel.doProcessingDialog(LisaFrame.title, LisaFrame.getMe(), ModuleLegacy.resources.get("testadmin.staging"), new ProcessingCallback() {
				public void doCallback(Object o) throws Throwable {
			        ModelArchiveInfo marInfo = mar.getMARInfo();
			        // The test case to open is named by the PrimaryAsset deployment parameter and,
			        // when the archive has a project root, resolved against it.
			        String tcName = marInfo.getDeploymentParameter("PrimaryAsset");
			        String relativeProjectRoot = marInfo.getProjectRoot();
			        if (!StrUtil.isEmpty(relativeProjectRoot)) {
			            tcName = ModelArchiveUtils.asFileName(relativeProjectRoot, tcName);
			        }
			        cat.info("TestCase to be opened in the mar: " + tcName);
			        TestCaseDocument tcDoc = TestCase.openTestCaseDoc(mar.openEntry(tcName), tcName);
			        TestCase test = TestCase.loadTestCase(tcDoc, null);
			        
					// Only tests that report they can deploy to a coordinator server are staged;
					// any other test stops staging with an IllegalArgumentException.
					if (test.canDeployToCS()) {
			            fc.stageModelArchive(mar);
					} else {
						throw new IllegalArgumentException(ModuleCore.resources.get("autogen.gui.TestAdmin.str.5"));
					}
					
					MobileHelper helper = ModuleUtils.getModuleHelper(MobileHelper.class);
			        // Device capacity is checked only for local runs of mobile tests, against the
			        // devices attached to the in-process coordinator.
			        if (coordServer == null && helper.isMobileTest(test)) {
			            MobileCapacityValidatorHelper capacityValidator =
			            	helper.createCapacityValidator(LisaFrame.getLisaMainPanel().getCurrentProject().getAbsoluteProjectPath(), mar);

			            Map<String, MobileDeviceInfo> devices = fc.getAttachedMobileDevices();
			            String error = capacityValidator.validateMobileCapacity(devices);
			            // An empty string means capacity is sufficient; any message is thrown as a
			            // RemoteException so the handler below deals with it.
			            if (!error.isEmpty()) {
			            	throw new RemoteException(error);
			            }
					}
				}
            });
		}
		catch(RemoteException re){
			String msg = ExceptionUtils.exceptionToString(re);
			if(msg.indexOf(ModuleCore.resources.get("autogen.gui.TestAdmin.str.6")) > -1){
				LisaGuiPanel.errorMsg(LisaFrame.getMe(), ModuleCore.resources.get("autogen.gui.TestAdmin.str.7"), ModuleLegacy.resources.get("backward.serialization.stageSingleTest"), re);
			}
			else{
				throw re;
			}
		}
		catch(Exception e){
			throw e;
		}
		catch(Throwable te){
			// Throwables that are not Exceptions are wrapped in a TestDefException that keeps the
			// original message.
			throw new TestDefException(te.getMessage(), te);
		} 
        return c;
    }

    /**
     * Returns an empty list when there is no registry; otherwise every coordinator server the
     * registry reports for a null argument.
     */
    public static List<CoordinatorServer> allRunningCoordinators() throws RemoteException {
        List<CoordinatorServer> l = new ArrayList<CoordinatorServer>();

        TestRegistry tr = getTestRegistry();
        if (tr == null) {
            return l;
        }
        Map<String, CoordinatorServer> cs = tr.getCoordinatorServers(null);
        for (Map.Entry<String, CoordinatorServer> entry : cs.entrySet()) {
            l.add(entry.getValue());
        }
        return l;
    }
    
    /**
     * Flattens the coordinators of every coordinator server into one vector; it is empty without a
     * registry.
     */
    public static Vector<Coordinator> allRunningTests() throws RemoteException {
        Vector<Coordinator> allTests = new Vector<Coordinator>();

        TestRegistry tr = getTestRegistry();
        if (tr != null) {
            Map<String, CoordinatorServer> coordServers = tr.getCoordinatorServers(null);
            for (Map.Entry<String, CoordinatorServer> entry : coordServers.entrySet()) {
                // do the inner loop
                Map<String, Coordinator> tests = entry.getValue().getCoordinators();
                for (Map.Entry<String, Coordinator> x : tests.entrySet()) {
                    allTests.add(x.getValue());
                }
            }
        }
        return allTests;
    }

    /**
     * Collects every simulator server the registry reports; empty without a registry.
     */
    public static Vector<SimulatorServer> allRunningSims() throws RemoteException {		
        Vector<SimulatorServer> allSims = new Vector<SimulatorServer>();

        TestRegistry tr = getTestRegistry();
        
        if (tr != null) {
            Map<String, SimulatorServer> simulatorServers = tr.getSimulators(null);
            for(Map.Entry<String, SimulatorServer> x : simulatorServers.entrySet()) {
                allSims.add(x.getValue());
            }
        }
        return allSims;
    }
    
	/**
	 * Collects every virtual service environment the registry reports; empty without a registry.
	 */
	public static Vector<VirtualServiceEnvironment> allRunningVirtualServiceEnvironments() throws RemoteException{
		 Vector<VirtualServiceEnvironment> allVses = new Vector<VirtualServiceEnvironment>();

	     TestRegistry tr = getTestRegistry();
	     if (tr != null){
	    	Map<String, VirtualServiceEnvironment> vse = tr.getVirtualServiceEnvironments(null);
	        for(Map.Entry<String, VirtualServiceEnvironment> x : vse.entrySet()){
	        	allVses.add(x.getValue());
	        }
	     }
	     return allVses;
	}
	
	
    /**
     * Builds the coordinator server choices. When resources can be read from the user's granted
     * resource groups, only active ones are listed by full name; when that list is null, the
     * registry's stageable coordinator servers are used. Errors are logged and the box still holds
     * what was gathered, such as the local entry. The first item is selected whenever there is
     * one.
     */
    public static JComboBox<String> generateFactoryList(boolean addLocal) {
        Vector<String> CSNames = new Vector<String>();
        if (addLocal) {
        	CSNames.add(RUN_LOCAL_CS);
        }
        
        try {
            TestRegistry tr = getTestRegistry();
            if (tr != null) {
		        List<String> csList = null;
		        
		        // try to get the list of resources 
		        List<IResource> csResources = getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
		        if (csResources != null) {
		            List<String> csResNames = new ArrayList<String>();
		            for (IResource res : csResources) {
		                if (res.isActive()) {
		                    csResNames.add(res.getFullName());
		                }
		            }
		            csList = csResNames;
		        } else {
			        csList = tr.getCoordinatorServersAvailableToStage(null);
		        }
		        
		        for (String cs : csList) {
		            CSNames.add(cs);
		        }
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testadmin.accesserror") + " " + ex.getMessage(), ex);
	    }

        JComboBox<String> l = new JComboBox<String>(CSNames);
        l.setMinimumSize(new Dimension(100,60));
        if (CSNames.size() > 0) {
            l.setSelectedIndex(0);
        }
        return l;
    }
    
    /**
     * Lists the registry's lab names, empty without a registry or on error, with the first lab
     * selected when present.
     */
    public static JComboBox<String> generateLabList() {
        Vector<String> labs = new Vector<String>();                        
        try {
            TestRegistry tr = getTestRegistry();
            if (tr != null) {
                labs.addAll(tr.getLabNames());
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testadmin.accesserror") + " " + ex.getMessage(), ex);
        }
      
        JComboBox<String> l = new JComboBox<String>(labs);
        l.setMinimumSize(new Dimension(100,60));
        if (labs.size() > 0) {
            l.setSelectedIndex(0);
        }        
        return l;        
    }

    /**
     * Returns "local" and "auto" first when requested, then only the simulators the current user
     * may use, checked by service name and lab. Without a registry only the fixed entries remain.
     * On any error the result is a single entry holding the str.8 resource text.
     */
    public static String[] generateSimulatorList(boolean localEntry, boolean autoEntry) {
        try {
            TestRegistry tr = getTestRegistry();
            
            Map<String, SimulatorServer> ht = null;
            if (tr != null) {
                ht = tr.getSimulators(null);
            } else {
                ht = new Hashtable<String, SimulatorServer>();
            }
            List<IResource> simResources = LisaSecurityManager.getCurrentUserSimulatorResources(true);
            ArrayList<String> al = new ArrayList<String>();
            if (localEntry) {
            	al.add("local");
            }
            if (autoEntry) {
            	al.add("auto");
            }
            for (String s : ht.keySet()) {
                //ask the resource manager if the account has access to this simulator
                if (LisaSecurityManager.isResourceAuthorized(ht.get(s).getServiceName().getName(), 
                    ht.get(s).getLabName(), simResources)) {
                    al.add(s);
                }
            }
            return al.toArray(new String[al.size()]);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.rundocsim.badreadsims") + " " + ex.toString(), ex);
            return new String[] {
            	ModuleCore.resources.get("autogen.gui.TestAdmin.str.8")
            };
        }
    }

    /**
     * Get the list of resources associated with the current user's active configuration.
     * 
     * @param type - the type of resource which is being requested
     * @return - a list of the resources by type, based on the active config 
     */
    public static List<IResource> getResourcesFromGrantedResourceGroups(IResource.ResourceTypes type) throws RemoteException, TestDefException {
        // Uses the current project's active configuration when both the main panel and a project
        // exist; otherwise it passes null.
        if (LisaFrame.getLisaMainPanel() != null && LisaFrame.getLisaMainPanel().getCurrentProject() != null) {
            return LisaSecurityManager.getResourcesFromGrantedResourceGroups(type, LisaFrame.getLisaMainPanel().getCurrentProject().getActiveConfig());
        } else {
            return LisaSecurityManager.getResourcesFromGrantedResourceGroups(type, null);
        }
    }
}
