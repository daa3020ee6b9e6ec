package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;

import java.io.File;

/**
 * A monitor for the CVS file system.
 *
 */

final class CVSMonitor {

    // state

    /** A monitor state. */
    enum State {

        /** Monitor cronjob is regitered and running. */
        ACTIVATED,

        /** Monitor cronjob is regitered and not running. */
        DEACTIVATED,

        /** The monitor has been removed from the CVS. */
        DELETED;
    }

    // variables

    /** The info from the manifest file. */
    private ModelArchiveInfo marInfo;

    /** The CVSMonitorInfo, it's like marInfo but a bit hipper for the web. */
    private CVSMonitorInfo monitorInfo;

    /** The MAR file. */
    private File archiveFile;

    /** The last time we read from the archiveFile. */
    private long lastRead;

    /** The monitor state. */
    private State state;

    // code

    /**
     * Constructor.
     * 
     * @param archiveFile the archive file
     */
    CVSMonitor(final File archiveFile) {
        // Reading the archive here fills in marInfo and monitorInfo; a new monitor starts
        // activated.
        this.setArchiveFile(archiveFile);
        state = State.ACTIVATED;
    }

    /**
     * Constructor.
     * 
     * @param directory the dir
     * @param line the line
     */
    CVSMonitor(final File directory, final String line) {
        // The storage line format is "fileName=STATE", as written by asStorageString, with the
        // file taken relative to the given directory.
        final int p = line.indexOf('=');
        // With no '=' or an empty file name, marInfo stays null, so getName returns null.
        if (p > 0) {
            try {
                setArchiveFile(new File(directory, line.substring(0, p).trim()));
                // An unknown state name throws here; the catch then clears marInfo even though the
                // archive file was already set.
                state = State.valueOf(line.substring(p + 1).trim());
            } catch (final Throwable th) {
                // unreadable entry, leave the monitor without archive info
                marInfo = null;
            }
        } else {
            marInfo = null;
        }
    }

    /**
     * Get a name.
     * 
     * @return a name
     */
    String getName() {
        return marInfo == null ? null : marInfo.getName();
    }

    /**
     * Get marInfo.
     * 
     * @return marInfo
     */
    ModelArchiveInfo getMARInfo() {
        return marInfo;
    }

    /**
     * Get monitorInfo.
     * 
     * @return monitorInfo
     */
    CVSMonitorInfo getMonitorInfo() {
        return monitorInfo;
    }

    /**
     * Get a monitorInfo for a fire once monitor.
     * 
     * @return monitorInfo
     */
    CVSMonitorInfo getRunOnceMonitorInfo() {
        // Builds a fresh info object from the manifest for a one-off run; the monitor's own
        // monitorInfo is left unchanged.
        return new CVSMonitorInfo(marInfo, true);
    }

    /**
     * Get the ModelArchive.
     * 
     * @return ModelArchive
     */
    ModelArchive getModelArchive() {
        // A new ModelArchive is created on each call; nothing is cached.
        return new ModelArchive(archiveFile);
    }

    /**
     * Get the archiveFile.
     * 
     * @return archiveFile
     */
    File getArchiveFile() {
        return archiveFile;
    }

    /**
     * Set the archiveFile.
     * 
     * @param archiveFile the archiveFile
     */
    void setArchiveFile(final File archiveFile) {
        this.archiveFile = archiveFile;
        // get the MAR info
        this.marInfo = getModelArchive().getMARInfo();
        this.monitorInfo = new CVSMonitorInfo(marInfo);
        // the later of the file's modification time and now
        this.lastRead = StrictMath.max(archiveFile.lastModified(), System.currentTimeMillis());
    }

    /**
     * Get the state.
     * 
     * @return state
     */
    State getState() {
        return this.state;
    }

    /**
     * Set the state.
     * 
     * @param newState the new state
     */
    void setState(final State newState) {
        if (newState == null) {
            throw new NullPointerException(
                    ModuleCore.resources.get("autogen.coordinator.CVSMonitor.str.0"));
        }
        // DELETED is final: once a monitor is deleted, later state changes are ignored.
        if (this.state != State.DELETED) {
            this.state = newState;
            // tie the CVSMonitorInfo state to this state
            this.monitorInfo.setActive(this.state == State.ACTIVATED);
        }
    }

    /**
     * Get a string to store for persistance.
     * 
     * @return a string for storage
     */
    String asStorageString() {
        // Stores only the file name, not its path; the two-argument constructor resolves it
        // against a directory.
        return archiveFile.getName() + "=" + state.name();
    }

    /**
     * Delete the archive file and mark this monitor as deleted.
     */
    void destroy() {
        // Tries to delete up to three times, 25 ms apart. It stops early once the file is gone or
        // is no longer a regular file. A failure after the last try is silent.
        for (int tries = 3;
                 tries > 0 && archiveFile.isFile() && !archiveFile.delete();
                 --tries) {
            // and again
            try {
                Thread.sleep(25);
            } catch (final InterruptedException ie) {}
        }
        // The monitor is marked deleted whether or not the file was actually removed; later calls
        // that use archiveFile would then get a null.
        archiveFile = null;
        state = State.DELETED;
    }
}
