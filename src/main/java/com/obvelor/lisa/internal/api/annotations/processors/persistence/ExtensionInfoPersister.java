/*
 * Gathers extension metadata from index resources on the class path. load finds every copy of the
 * index the class loader can see, reads each as UTF-8 lines and passes each new class name to
 * readClass. readClass loads the class without running its static initialisers and builds one info
 * bean per extension annotation it carries. addIf stores each bean in the inherited LisaPersister
 * map under the bean's class name. A class that cannot be loaded is logged and skipped, so one bad
 * entry does not stop the rest.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.AssertionInfo;
import com.obvelor.lisa.annotations.processors.persistence.CompanionInfo;
import com.obvelor.lisa.annotations.processors.persistence.DataSetInfo;
import com.obvelor.lisa.annotations.processors.persistence.FilterInfo;
import com.obvelor.lisa.annotations.processors.persistence.ModuleInfo;
import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;

/**
 * Reads the extension index: every resource named {@link #INDEX} on the class path lists, one per
 * line, the classes that carry extension annotations (lines starting with # are comments). Each
 * class is loaded and one {@link ExtensionInfo} is made per extension annotation it carries, kept
 * under the info class name.
 */
public class ExtensionInfoPersister extends LisaPersister {
    private static final Log log = LogFactory.getLog(ExtensionInfoPersister.class);

    /** the index resource, one per jar or class folder */
    public static final String INDEX = "META-INF/lisa/extensions.lst";

    @Override
    public void load() throws IOException {
        // Falls back to this class's own loader when the thread has no context loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ExtensionInfoPersister.class.getClassLoader();
        }
        // Names already read across all index files, so a class listed in two jars is read once
        // and its infos are not added twice.
        Set<String> seen = new HashSet<String>();
        Enumeration<URL> urls = cl.getResources(INDEX);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // Skips blank lines, comment lines and repeats; seen.add returns false for a
                    // name already met, for example a second line naming the same class.
                    if (line.length() == 0 || line.startsWith("#") || !seen.add(line)) {
                        continue;
                    }
                    readClass(cl, line);
                }
            }
        }
    }

    private void readClass(ClassLoader cl, String className) {
        Class<?> c;
        try {
            // not initialised: only the annotations are read here
            c = Class.forName(className, false, cl);
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError also covers a class whose dependencies cannot be resolved, so that
            // class is skipped as well instead of ending the load.
            log.warn("Extension class " + className + " listed in " + INDEX + " cannot be loaded: " + e);
            return;
        }
        // Each annotation is tested on its own, so one class can give several infos, for example
        // both a StepInfo and a FilterInfo when it carries both annotations.
        addIf(c.isAnnotationPresent(Module.class) ? new ModuleInfo(c) : null);
        addIf(c.isAnnotationPresent(Step.class) ? new StepInfo(c) : null);
        addIf(c.isAnnotationPresent(Filter.class) ? new FilterInfo(c) : null);
        addIf(c.isAnnotationPresent(Assertion.class) ? new AssertionInfo(c) : null);
        addIf(c.isAnnotationPresent(Companion.class) ? new CompanionInfo(c) : null);
        addIf(c.isAnnotationPresent(DataSet.class) ? new DataSetInfo(c) : null);
        addIf(c.isAnnotationPresent(AssetClass.class) ? new AssetClassInfo(c) : null);
        addIf(c.isAnnotationPresent(PayloadClass.class) ? new PayloadClassInfo(c) : null);
    }

    /**
     * A null info means the annotation was absent. Every info of one kind shares a key, so all
     * StepInfos go into a single list under StepInfo's class name.
     */
    private void addIf(ExtensionInfo info) {
        if (info != null) {
            add(info.getClass().getName(), info);
        }
    }
}
