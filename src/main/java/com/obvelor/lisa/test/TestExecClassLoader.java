/*
 * Hot-deploy class loader whose parent is the loader that loaded this class; the URLs, watch path
 * and watcher action pass straight through.
 */
package com.obvelor.lisa.test;

import com.obvelor.util.DirectoryWatchI;
import com.obvelor.util.HotDeployClassLoader;

import java.net.URL;

public class TestExecClassLoader extends HotDeployClassLoader {


    public TestExecClassLoader(URL[] urls, String hotDeployPath, DirectoryWatchI watcherAction) {
        super(TestExecClassLoader.class.getClassLoader(), urls, hotDeployPath, watcherAction);
    }
    
}
