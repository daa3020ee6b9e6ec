package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.annotations.NonNls;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This is a simple reference counting class. The count is kept in a file
 * within the given directory, and every update of it is done while holding a
 * lock on that file.
 *
 */
final class ReferenceCounter {

    /** The name of the reference count file. */
    @NonNls
    private static final String FILE_NAME = ".refcount";

    /** The reference count file. */
    private File file;

    /**
     * Creates the counter, setting up the file to reference.
     *
     * @param directory the directory containing the reference count file
     */
    ReferenceCounter(File directory) {
        file = new File(directory, FILE_NAME);
    }

    /**
     * Increments the reference count. This should be called before it is used
     * by the new manager.
     */
    void increment() {
        RandomAccessFile raf = null;
        try {
            try {
                raf = new RandomAccessFile(file, "rw");
                // The exclusive lock is held until close releases it, so concurrent managers in
                // other processes serialize their read-modify-write on the count.
                raf.getChannel().lock();
                int current;
                // An empty file means no prior user, so the first increment starts the count at
                // one.
                if (raf.length() == 0) {
                    current = 1;
                } else {
                    current = raf.readInt();
                    current += 1;
                }
                // Reading advanced the position past the int, so rewind before overwriting the
                // same four bytes.
                raf.seek(0);
                raf.writeInt(current);
            } catch (IOException ioe) {
            }
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioe) {
                    // do nothing
                }

            }
        }
    }

    /**
     * Decrement the reference count. This should be called before a manager is
     * finished using its files. True is returned when the count drops below
     * one, meaning the manager is the last to use the files. True will also be
     * returned if we cannot determine the reference count.
     *
     * @return true if the user of this counter is the last to use the files
     */
    boolean decrement() {
        RandomAccessFile raf = null;
        boolean result = true;
        try {
            try {
                raf = new RandomAccessFile(file, "rw");
                // Same lock as increment, so a decrement cannot interleave with another process's
                // update.
                raf.getChannel().lock();
                int current;
                // With an empty file the count is unknown and result stays true, treating the
                // caller as the last user.
                if (raf.length() > 0) {
                    current = raf.readInt();
                    current -= 1;
                    raf.seek(0);
                    raf.writeInt(current);
                    // A count of zero or below means no other manager still holds the files.
                    result = current < 1;
                }
            } catch (IOException ioe) {
            }
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ioe) {
                    // do nothing
                }

            }
        }
        return result;
    }

}
