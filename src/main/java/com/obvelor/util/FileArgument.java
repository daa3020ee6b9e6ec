package com.obvelor.util;

import java.io.File;

/**
 * A switch followed by a file name; its value is a {@link File}. The flags say what the file must
 * be, checked when the command line is parsed; they add up, e.g. 10 = an existing, readable file
 * and 6 = an existing directory.
 */
public class FileArgument extends CmdLineArgument {

    /** If the file exists it must be writable. */
    public static final int WRITABLE = 1;
    /** The file must exist and be readable. */
    public static final int MUST_EXIST = 2;
    /** If the file exists it must be a directory. */
    public static final int DIRECTORY = 4;
    /** If the file exists it must be a plain file. */
    public static final int FILE = 8;

    private final int flags;

    public FileArgument(char shortForm, String longForm, int flags, String help) {
        // The value name shown in help is "directory" when DIRECTORY is set, else "file".
        this(shortForm, longForm, flags, (flags & DIRECTORY) != 0 ? "directory" : "file", help);
    }

    public FileArgument(char shortForm, String longForm, int flags, String valueName, String help) {
        super(shortForm, longForm, valueName, help);
        this.flags = flags;
    }

    /** @return the file the command-line text names */
    public static File asFile(String name) {
        return new File(name.trim());
    }

    @Override
    public Object asObject(String value) {
        return asFile(value);
    }

    @Override
    protected String check(String value) {
        File f = asFile(value);
        // A missing file fails only under MUST_EXIST. The other flags are checked only for files
        // that exist, so a WRITABLE output file may be new.
        if (!f.exists()) {
            return (flags & MUST_EXIST) != 0 ? "'" + value + "' does not exist" : null;
        }
        // Checks run in this order and the first one that fails gives the message; null means the
        // value passes.
        if ((flags & MUST_EXIST) != 0 && !f.canRead()) {
            return "'" + value + "' can't be read";
        }
        if ((flags & DIRECTORY) != 0 && !f.isDirectory()) {
            return "'" + value + "' is not a directory";
        }
        if ((flags & FILE) != 0 && !f.isFile()) {
            return "'" + value + "' is not a file";
        }
        if ((flags & WRITABLE) != 0 && !f.canWrite()) {
            return "'" + value + "' can't be written";
        }
        return null;
    }
}
