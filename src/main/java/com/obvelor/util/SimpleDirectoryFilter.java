package com.obvelor.util;

import java.io.File;

/**
 * A file chooser filter that lets only directories through.
 */
public class SimpleDirectoryFilter extends SimpleFileFilter {

    public SimpleDirectoryFilter() {
        super(new String[] { "" }, "Directories");
    }

    @Override
    public boolean accept(File f) {
        return f != null && f.isDirectory();
    }

    @Override
    public boolean matches(File f) {
        return accept(f);
    }
}
