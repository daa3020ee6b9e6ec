package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.DirectoryWatchI;
import com.obvelor.util.DirectoryWatcher;
import com.obvelor.util.StreamHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * As part of the user data directory there will be a known name for catalog file
 * and a known location for the CVS monitor MAR files.
 * This class wraps all access to the catalog, returning {@link CVSMonitor}
 * objects as requested.
 *
 * <p>The catalog is kept in memory and rewritten to the catalog file whenever
 * it changes, and can only have one monitor of a given name per service.</p>
 *
 *
 */
final class CVSCatalog implements DirectoryWatchI, FileFilter {
    /**
     * The traditional application-wide logger.
     */
    private static final Log log = LogFactory.getLog(CVSCatalog.class.getName());

    /**
     * The name of the property that can supply an alternate deploy directory.
     */
    private static final String DEPLOY_DIRECTORY_PROPERTY = "lisa.cvs.monitors.dir";

    /**
     * The name of the sub-directory of the user data directory that holds all
     * of the deployed CVS monitors.
     */
    @NonNls
    private static final String DEPLOY_DIRECTORY = "cvsMonitors";

    /**
     * The name of the catalog file for this {@link CVSCatalog}.
     */
    @NonNls
    private static final String CATALOG = ".monitors";

    /*
     * Fields that do not change once instantiated.
     */
    /**
     * The {@link com.obvelor.lisa.coordinator.ScheduleManager} that wraps this catalog.
     */
    private ScheduleManager manager;

    /**
     * The file in which the catalog will be saved.
     */
    private File catalogFile;

    /*
     * Fields that do change.  They will be protected by catalogLock.
     */
    /**
     * The mapping of File to CVSMonitor known by this catalog.
     */
    private Map<File, CVSMonitor> catalog;

    /**
     * The mapping used to verify name uniqueness.
     */
    private Map<String, File> keyToFile;

    /**
     * The lock used to manage concurrent access to the catalog.
     */
    private Lock catalogLock;

    /**
     * The {@link DirectoryWatcher} registered for this catalog.  Files must
     * always have a corresponding entry in the catalog, though it is not always
     * true that a catalog entry has a backing file due to retirement of
     * monitors.
     */
    private DirectoryWatcher watcher;

    /**
     * The lock used to fool the directory watcher, which needs a unique lock
     * just for it.  This will never be held at the same time as any other lock
     * so it won't cause a deadlock or concurrency problem.
     */
    private Object watcherLock;

    /*
     * Utility methods that determine the deploy directory.
     */
    /**
     * Finds the directory that will store the monitors.  This might be the
     * property-determined directory or the standard directory in the LISA user
     * data directory.
     *
     * @return   The directory for storing monitors.  This directory will exist
     *           by the time this method returns.
     */
    private static final File ensureDeployDirectory() {
        // See if the property supplies a replacement value.
        String deploy = Environment.lisaProps.getProperty(DEPLOY_DIRECTORY_PROPERTY);

        File deployDirectory;
        if (deploy == null) {
            // Using the appdata directory, which we expect to exist.
            File dataDir = new File(Environment.getAppDataDir());
            if (!dataDir.isDirectory()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.2", new String[0]));
            }

            deployDirectory = new File(dataDir, DEPLOY_DIRECTORY);
        } else {
            // Using the provided property - the directory may not exist yet,
            // so that's ok.
            deployDirectory = new File(deploy);

            // Expand the name so we are sure it is the same name that the
            // directory watcher will see in its file listings.
            try {
                deployDirectory = deployDirectory.getCanonicalFile();
            } catch (Throwable th) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.3", new Object[]{deployDirectory}), th);
            }
        }

        ensureDirectory(deployDirectory);

        return deployDirectory;
    }

    /**
     * Makes sure that the given directory exists, creating it if necessary.
     *
     * @param   directory Must be an absolute file.
     * @throws RuntimeException Surfaces any details about the problem.
     */
    private static final void ensureDirectory(File directory) {
        if (!directory.isDirectory()) {
            if (directory.exists()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.4", new Object[]{directory}));
            } else {
                // Create the directory, but only if it won't overwrite an
                // existing file.
                if (!directory.mkdirs()) {
                    throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.5", new Object[]{directory}));
                }
            }
        }
    }

    /**
     * Produces a map key for the given monitor info object.
     *
     * @param   mInfo The monitor info object.
     * @return   A string that can be used as a key in a {@link Map}.
     */
    private static final String makeKey(CVSMonitorInfo mInfo) {
        return makeKey(mInfo.getServiceName(), mInfo.getName());
    }

    /**
     * Produces a map key from the service and monitor names.
     *
     * @param   service The name of the service.
     * @param   name The name of the monitor.
     * @return   The string.
     */
    @NonNls
    private static final String makeKey(String service, String name) {
        return service + "\u0001" + name + "";
    }

    /**
     * Prepares the catalog for operation, reading the previous state if such a
     * file exists.
     *
     * @param   manager The {@link ScheduleManager} that owns this catalog.
     */
    CVSCatalog(ScheduleManager manager) {
        this.manager = manager;
        catalogFile = new File(ensureDeployDirectory(), CATALOG);
        catalog = new LinkedHashMap<File, CVSMonitor>();
        keyToFile = new LinkedHashMap<String, File>();
        catalogLock = new ReentrantLock();
        watcherLock = new Object();

        if (catalogFile.isFile()) {
            readCatalog();
        }

        // Peek at the deployment directory to catch any monitors that are known
        // to exist by their name, but not in our catalog.
        syncFileList();

        // Start a directory watcher to pick up added/updated/removed files.
        watcher = new DirectoryWatcher(catalogFile.getParentFile(), this, this);
    }

    /**
     * Looks at the .mar files in the deployment directory, making sure each of
     * them is represented as a key in the catalog.  If they are not, then
     * they will be put into the catalog.
     */
    private void syncFileList() {
        // Only treat the file as good if it is a .mar file.
        File[] monitors = catalogFile.getParentFile().listFiles(this);

        // The parent directory might not exist - would be very odd since it
        // had to exist for the catalog to get read, but no need for paranoia.
        if (monitors != null) {
            for (File mFile : monitors) {
                if (!catalog.containsKey(mFile)) {
                    if (storeNewMonitor(mFile, false) == null) {
                        // There is a monitor by that name.
                        log.error("Unable to add monitor from new archive " + mFile + ".  The monitor already exists.");
                        if (mFile.delete()) {
                            log.info("The file has been deleted.");
                        } else {
                            log.info("Could not delete the errant monitor archive.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new monitor, adding it to the internal maps.
     *
     * @param   mAR The file to read to get the monitor's persisted state.
     * @param   force Overwrites an existing entry with the same name.
     * @return   The monitor wrapper that was put into the maps, or null if it
     *           was not possible to add the monitor.
     */
    private CVSMonitor storeNewMonitor(File mAR, boolean force) {
        CVSMonitor monitor = new CVSMonitor(mAR);
        String key = makeKey(monitor.getMonitorInfo());
        if (force || !keyToFile.containsKey(key)) {
            catalog.put(mAR, monitor);
            keyToFile.put(key, mAR);
        } else {
            monitor = null;
        }

        return monitor;
    }

    /**
     * A lookup method for when all we have is the monitor info that we want
     * to look up.
     *
     * @param   info A monitor info object created from another monitor or an
     *               appropriately-filled monitor info object for the specific
     *               the search.
     * @return   The monitor with the indicated name or null if the catalog has
     *           no such entry.
     */
    CVSMonitor getMonitor(CVSMonitorInfo info) {
        return getMonitor(makeKey(info));
    }

    /**
     * A lookup method for when all we have is a service name and a monitor
     * (test) name.
     * @param service The name of the service owning the monitor.
     * @param name The name of the monitor being sought.
     * @return The monitor or null if the catalog has no such entry.
     */
    CVSMonitor getMonitor(String service, String name) {
        return getMonitor(makeKey(service, name));
    }

    /**
     * The ultimate lookup method that this class always reverts to when
     * something has to be found.
     * @param key The key built from a service and monitor name.
     * @return The monitor or null if the catalog has no such entry.
     */
    private CVSMonitor getMonitor(String key) {
        catalogLock.lock();
        try {
            // Allow for a missing 'File' or a missing monitor in the catalog.
            File mAR = keyToFile.get(key);
            return mAR == null ? null : catalog.get(mAR);
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * A lookup method that returns all of the monitors. This is a live view,
     * so any 'remove(...)' operations on the returned {@link Collection} will
     * trigger the same operation on the internal collection within this
     * catalog.
     *
     * @return   The monitors in a live view.
     */
    Collection<CVSMonitor> getMonitors() {
        return catalog.values();
    }

    /**
     * A remotely-usable way to find out the state of a specific monitor.
     *
     * @param   info A monitor info object created from another monitor or an
     *          appropriately-filled monitor info object.
     * @return   The state of the monitor or null if no such monitor exists.
     */
    CVSMonitor.State getState(CVSMonitorInfo info) {
        CVSMonitor monitor = getMonitor(info);
        return monitor == null ? null : monitor.getState();
    }

    /**
     * Sets the state of the indicated monitor.
     *
     * @param   info Contains the identifying information for the monitor, such
     *          as service and monitor (test) names.
     * @param   newState The new state. If this state is <code>null</code> then
     *          the current state will be removed.
     */
    void setState(CVSMonitorInfo info, CVSMonitor.State newState) {
        CVSMonitor monitor = getMonitor(info);
        if (monitor != null) {
            catalogLock.lock();
            try {
                monitor.setState(newState);
                writeCatalog();
            } finally {
                catalogLock.unlock();
            }
        }
    }

    /**
     * Adds a monitor to the catalog. The deploy directory watcher will pick up
     * the new {@link File} and add it to the catalog. Any exception
     * encountered during the process will be communicated back to the caller.
     *
     * @param   marToAdd The model archive to add.
     * @throws IllegalArgumentException If a monitor with the same service and
     *         monitor names already exists.
     */
    void addMonitor(ModelArchive marToAdd) {
        CVSMonitorInfo minfo = new CVSMonitorInfo(marToAdd.getMARInfo());

        catalogLock.lock();
        try {
            // Make sure the monitor has a unique name on this service.
            if (keyToFile.containsKey(makeKey(minfo))) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.7", new String[0]));
            }

            // Determine the name for the new archive.
            File maf = createUniqueFile(minfo.getServiceName() + "_" + minfo.getName());

            // Actually write the model archive to this file.
            marToAdd.writeModelArchive(maf);
        } finally {
            catalogLock.unlock();
        }

        // The watcher will pick up the file and all that entails.
        watcher.pulse();
    }

    /**
     * Makes sure that the given base name for a {@link File} object is unique
     * in the deployment directory.  Bad file characters are stripped and
     * spaces are replaced with underscores, then a numeric suffix is appended
     * until the resulting name is not used by an existing file.
     *
     * @param   baseName The base name proposed for the file.
     * @return   The {@link File} will be the concatenation of the directory
     *           path and the uniquified base name.
     */
    private File createUniqueFile(String baseName) {
        File dir = catalogFile.getParentFile();
        // Get rid of the bad characters and spaces.
        baseName = StreamHelp.stripBadFileChars(baseName).replace(' ', '_');

        File result = new File(dir, baseName + ".mar");
        int sfx = 1;
        while (result.isFile()) {
            result = new File(dir, baseName + "_" + ++sfx + ".mar");
        }

        return result;
    }

    /**
     * Adds a monitor by having the caller supply a file.  This version is used
     * by the {@link DirectoryWatcher} to add the monitor to the catalog; clients
     * that want to add a monitor should call {@link #addMonitor(ModelArchive)}.
     * This method will cause the monitor to be reflected in the long-lived
     * copy of the catalog.  It will also tell the {@link
     * com.obvelor.lisa.coordinator.ScheduleManager} to schedule the monitor.
     *
     * @param   maToAdd The file that will persist the representation of the
     *          contents of the monitor (internal state not covered).
     */
    void addMonitor(File maToAdd) {
        catalogLock.lock();
        try {
            CVSMonitor monitor = storeNewMonitor(maToAdd, true);
            writeCatalog();
            try {
                manager.scheduleMonitor(monitor);
            } catch (Throwable error) {
                log.error("Unable to schedule the new monitor in file " + maToAdd, error);
            }
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Replaces the existing monitor - by the association implied by the
     * service and monitor names in the given model archive - with a new version
     * of the monitor.
     *
     * @param   mACVS The model archive containing the new contents of the
     *          monitor.  The name information has to match the service and
     *          monitor names of the existing monitor to be changed.
     * @throws IllegalArgumentException If no monitor with those names exists.
     */
    void updateMonitor(ModelArchive mACVS) {
        CVSMonitorInfo minfo = new CVSMonitorInfo(mACVS.getMARInfo());
        catalogLock.lock();
        try {
            File deploy = keyToFile.get(makeKey(minfo));
            if (deploy == null) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.8", new String[0]));
            }

            // The model archive will overwrite the existing file.
            mACVS.writeModelArchive(deploy);
        } finally {
            catalogLock.unlock();
        }

        // Let the watcher function.  It will call #updateMonitor(File) when
        // it has worked out the new file.
        watcher.pulse();
    }

    /**
     * Replaces the existing monitor with a new instance, pointing both monitors
     * to the given {@link File}.
     *
     * @param   monitorAR The file in the deployment directory, representing the
     *          monitor archive file.
     */
    void updateMonitor(File monitorAR) {
        catalogLock.lock();
        try {
            // Get rid of the old name-matching entry or the new one will not
            // survive the addition.
            removeNameMapping(monitorAR);

            // Put the new file name to work, knowing that the old name will be
            // used in the call to 'rescheduleMonitor(...)'.
            CVSMonitor oldMon = catalog.get(monitorAR);
            CVSMonitor newMon = storeNewMonitor(monitorAR, true);
            writeCatalog();
            try {
                // Change the schedule!
                manager.rescheduleMonitor(oldMon, newMon);
            } catch (Throwable error) {
                log.error("Unable to reschedule the updated monitor in file " + monitorAR, error);
            }
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * A method that makes itself usable by UI clients.  It removes the
     * deployment file, which causes the {@link DirectoryWatcher} to make the
     * {@link com.obvelor.lisa.coordinator.ScheduleManager} stop running the
     * monitor.
     *
     * @param   minfo The information for the monitor marked for removal.
     * @return   True if this entry point removed the monitor.
     */
    boolean removeMonitor(CVSMonitorInfo minfo) {
        File target = null;

        catalogLock.lock();
        try {
            target = keyToFile.get(makeKey(minfo));
        } finally {
            catalogLock.unlock();
        }

        if (target == null) {
            return false;
        }

        if (target.delete()) {
            watcher.pulse();
            return true;
        }

        return false;
    }

    /**
     * Removes the monitor in the given file from all internal structures and
     * asks the scheduler to unregister it.
     *
     * @param   monitorAR The archive file of the monitor to remove.
     */
    void removeMonitor(File monitorAR) {
        catalogLock.lock();
        try {
            CVSMonitor removed = catalog.remove(monitorAR);
            removeNameMapping(monitorAR);
            removed.destroy();
            writeCatalog();
            try {
                manager.unscheduleMonitor(removed);
            } catch (Throwable error) {
                log.error("Unable to unschedule the monitor in file " + monitorAR, error);
            }
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Finds the entry in the association map of names to files, which is done
     * using a linear search.  If a match is found then it is removed.
     *
     * @param   monitorAR The file that needs to have its name association
     *          removed.
     */
    private void removeNameMapping(File monitorAR) {
        // Get rid of the old name-matching entry or the new one will not
        // survive the addition.
        for (Map.Entry<String, File> entry : keyToFile.entrySet()) {
            if (entry.getValue().equals(monitorAR)) {
                keyToFile.remove(entry.getKey());
                break;
            }
        }
    }


    /**
     * Reads the catalog file, which holds one line per {@link CVSMonitor};
     * empty lines and lines starting with '#' are skipped.  Each CVSMonitor
     * has a one-line string representation, so that approach is used to get
     * it back into memory.
     * <p>This method is only called prior to locking the catalog for
     * concurrent access, so no locking is needed here - in & out.</p>
     */
    private void readCatalog() {
        // Store the directory so we can make absolute filenames.
        File dir = catalogFile.getParentFile();

        // Keep the reader handy so we can close it cleanly.
        BufferedReader in = null;
        String line = null;
        try {
            in = new BufferedReader(new FileReader(catalogFile));
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    CVSMonitor mon = new CVSMonitor(dir, line);
                    String name = mon.getName();
                    if (name != null) {
                        catalog.put(mon.getArchiveFile(), mon);
                        keyToFile.put(makeKey(mon.getMonitorInfo()), mon.getArchiveFile());
                    }
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.9", new Object[]{catalogFile}), e);
        } finally {
            StreamHelp.close(in);
        }
    }

    /**
     * Rewrites the catalog with a one-line per monitor plan.  The caller will
     * have the catalog locked before calling this method.
     */
    private void writeCatalog() {
        PrintWriter out = null;
        FileWriter fw = null;
        try {
            fw = new FileWriter(catalogFile);
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.10", new Object[]{catalogFile}), ioe);
        }

        // Save the catalog file.
        out = new PrintWriter(fw);
        out.println(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.11", new String[0]));
        out.println(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.12", new String[0]));
        out.println();
        for (CVSMonitor monitor : catalog.values()) {
            out.println(monitor.asStorageString());
        }

        out.close();
    }

    /**
     * Stops the file watcher running.  No need to write to the catalog file
     * here - it is written every time something important happens in the life
     * of a monitor.
     */
    void shutdown() {
        watcher.stopWatching();
    }

    //
    // Directory watcher implementation methods
    //
    /**
     * Reacts to changes in the deployment directory: new files are checked and
     * possibly added to the catalog, changed files update their monitors and
     * removed files remove their monitors.
     *
     * @param   added Contains the file names, not the {@link File}s.
     * @param   changed The names of the changed files.
     * @param   removed The names of the removed files.
     */
    @SuppressWarnings("ConstantConditions")
    public void dirContentsChanged(List<String> added, List<String> changed, List<String> removed) {
        for (String fileName : added) {
            handleNewFile(new File(fileName));
        }

        for (String fileName : changed) {
            handleFileUpdated(new File(fileName));
        }

        for (String fileName : removed) {
            handleFileRemoved(new File(fileName));
        }
    }

    /**
     * Handles a new file that appeared in the deployment directory.
     *
     * @param   monitorAR The file to add or delete.
     */
    private void handleNewFile(File monitorAR) {
        catalogLock.lock();
        try {
            // If we already know the monitor, we're done.
            CVSMonitor monitor = catalog.get(monitorAR);
            if (monitor != null) {
                return;
            }

            // Try to get the monitor info, which will tell us whether we
            // already know of the monitor by its name.
            ModelArchive mar = new ModelArchive(monitorAR);

            CVSMonitorInfo minfo = new CVSMonitorInfo(mar.getMARInfo());
            if (keyToFile.containsKey(makeKey(minfo))) {
                // Got a name dupe - bail on the monitor definition.
                log.error("There is already a monitor known by the service/monitor names from " + monitorAR + ".  The new file will be deleted.");
                if (!monitorAR.delete()) {
                    log.warn("--> The file could not be deleted.");
                }
                return;
            }

            // It's a brand new file - add it to all of our collections.
        } finally {
            catalogLock.unlock();
        }

        addMonitor(monitorAR);
    }

    /**
     * Handles a file update.  If the catalog knows of this file, the monitor
     * is updated.  It might seem unlikely that the monitor would not
     * be known at this point, but it is possible if the user fills up the
     * deployment directory with crap, since the directory watcher will only
     * react to .mar files.  Anyway, if the catalog does not really know that
     * monitor file, then we will delete it and log an error.
     *
     * @param   monitorAR The file that was updated.
     */
    private void handleFileUpdated(File monitorAR) {
        catalogLock.lock();
        try {
            CVSMonitor monitor = catalog.get(monitorAR);
            if (monitor == null) {
                log.error("The CVS catalog is in an odd state and does not know the updated file " + monitorAR + ".  It will be deleted.");
                if (!monitorAR.delete()) {
                    log.warn("--> The file could not be deleted.");
                }
                return;
            }
        } finally {
            catalogLock.unlock();
        }

        updateMonitor(monitorAR);
    }

    /**
     * Handles the deletion of a file in the deployment directory.  This
     * only needs to be done when someone outside this JVM has deleted the file.
     * If there is a known monitor and that monitor's archive has been removed
     * then the monitor must be discarded.
     * <p>Note that we can't tell that the monitor might have been registered
     * under a different name to that of the file, so sloppy handling of the
     * directory might introduce catalog entries without files, sitting around
     * until another entry overwrites the same key.</p>
     *
     * @param   monitorAR The file that was removed.
     */
    private void handleFileRemoved(File monitorAR) {
        catalogLock.lock();
        try {
            CVSMonitor monitor = catalog.get(monitorAR);
            if (monitor == null) {
                return;
            }
        } finally {
            catalogLock.unlock();
        }

        // If the monitor has an archive, stop it from functioning.
        removeMonitor(monitorAR);
    }

    /**
     * Returns a locking object.  The {@link DirectoryWatcher} only does work
     * when this lock is being held by the {@link Thread} running the watching
     * code.  This lock will not be held while any of the entries in this class
     * are running, so it is unlikely to cause a deadlock.
     *
     * @return   The deployment directory lock.  This should never be held by a
     *           {@link Thread} that is not running the directory watcher.
     */
    public Object getLock() {
        return watcherLock;
    }

    //
    // File filter interface
    //
    /**
     * Accepts only regular files whose names end in ".mar", ignoring case.
     */
    @Override
    public boolean accept(File file) {
        String fname = file.getName().toLowerCase();
        return file.isFile() && fname.endsWith(".mar");
    }
}
