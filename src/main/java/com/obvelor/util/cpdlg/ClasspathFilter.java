package com.obvelor.util.cpdlg;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks resources out of a package browser: by file name prefix, extension, package and, for
 * classes, the type they must be assignable to. The names are given dotted, e.g.
 * "com.obvelor.lisa.gui.TestManager" (or "com.obvelor.lisa.buildinfo-7.txt" with the extension).
 */
public class ClasspathFilter {

    private static final String CLASS = "class";

    private final String prefix;
    private final String extension;
    private final String packageName;
    private final Class<?> assignableTo;
    private final boolean includeInnerClasses;
    private PackageBrowser packageBrowser;
    private boolean flat;
    private List<String> rendered;
    private ChangeListener listener;

    /**
     * @param prefix the start of the file name, or null
     * @param extension the file extension ("class" for classes), or null for any
     * @param packageName the package (and its sub packages) to look in, or null for all
     * @param assignableTo the type the classes must be assignable to, or null
     * @param includeInnerClasses whether nested classes (names with '$') are listed
     * @param packageBrowser the resources to pick from
     */
    public ClasspathFilter(String prefix, String extension, String packageName, Class<?> assignableTo,
            boolean includeInnerClasses, PackageBrowser packageBrowser) {
        this.prefix = prefix;
        // ".txt" and "txt" are taken as the same.
        this.extension = extension == null ? null : (extension.startsWith(".") ? extension.substring(1) : extension);
        this.packageName = packageName;
        this.assignableTo = assignableTo;
        this.includeInnerClasses = includeInnerClasses;
        this.packageBrowser = packageBrowser;
    }

    /**
     * Every top-level class of this VM's class path.
     */
    public static ClasspathFilter getClassFilter() {
        return new ClasspathFilter(null, CLASS, null, null, false, PackageBrowser.getDefaultInstance());
    }

    /**
     * Every resource of this VM's class path.
     */
    public static ClasspathFilter getNoFilter() {
        return new ClasspathFilter(null, null, null, null, true, PackageBrowser.getDefaultInstance());
    }

    public void setPackageBrowser(PackageBrowser packageBrowser) {
        this.packageBrowser = packageBrowser;
    }

    /**
     * A flat filter is shown as one list rather than a package tree.
     */
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public boolean isFlat() {
        return flat;
    }

    public boolean isClassFilter() {
        return CLASS.equals(extension);
    }

    /**
     * Told when the filter renders a new list.
     */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the class path again (this VM's) and renders the list anew.
     */
    public void refresh() {
        // Only this VM's browser, or none, is scanned again. A browser set from outside is
        // rendered as it is.
        if (packageBrowser == null || packageBrowser == PackageBrowser.getDefaultInstance()) {
            PackageBrowser.reset();
            setPackageBrowser(PackageBrowser.getDefaultInstance());
        }
        render();
    }

    /**
     * Works out the list of names from the package browser and tells the listener.
     */
    public void render() {
        // Class filters list bare class names. Other filters keep the extension.
        rendered = makeList(!isClassFilter());
        if (listener != null)
            listener.stateChanged(new ChangeEvent(this));
    }

    /**
     * The names last rendered (rendering first when there are none).
     */
    public List<String> getNames() {
        // Rendered on first use.
        if (rendered == null)
            render();
        return rendered;
    }

    /**
     * The dotted names of the resources that pass the filter, sorted.
     *
     * @param withExtension whether the names keep their file extension
     */
    public List<String> makeList(boolean withExtension) {
        List<String> list = new ArrayList<String>();
        if (packageBrowser == null)
            return list;
        // The trailing slash keeps "com.a" from matching "com/ab/". Sub packages still match.
        String pkgPath = packageName == null ? null : packageName.replace('.', '/') + "/";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        if (cl == null)
            cl = ClasspathFilter.class.getClassLoader();
        for (String res : packageBrowser.getResources()) {
            if (res.startsWith("META-INF/"))
                continue;
            int slash = res.lastIndexOf('/');
            String file = res.substring(slash + 1);
            int dot = file.lastIndexOf('.');
            String ext = dot < 0 ? "" : file.substring(dot + 1);
            if (extension != null && !extension.equalsIgnoreCase(ext))
                continue;
            if (prefix != null && !file.startsWith(prefix))
                continue;
            if (pkgPath != null && !res.startsWith(pkgPath))
                continue;
            // A '$' in a class file name marks a nested class.
            if (!includeInnerClasses && CLASS.equals(ext) && file.indexOf('$') >= 0)
                continue;
            String base = dot < 0 || withExtension ? res : res.substring(0, res.length() - ext.length() - 1);
            // "com/a/B.class" gives "com.a.B" without the extension. "com/a/x-7.txt" gives
            // "com.a.x-7.txt" with it.
            String name = withExtension && dot >= 0
                    ? base.substring(0, base.length() - ext.length() - 1).replace('/', '.') + "." + ext
                    : base.replace('/', '.');
            if (assignableTo != null && CLASS.equals(ext)) {
                String cn = res.substring(0, res.length() - ext.length() - 1).replace('/', '.');
                try {
                    // Loaded without running static initializers. A class that fails to load for
                    // any reason is left out.
                    if (!assignableTo.isAssignableFrom(Class.forName(cn, false, cl)))
                        continue;
                } catch (Throwable t) {
                    continue;
                }
            }
            list.add(name);
        }
        return list;
    }
}
