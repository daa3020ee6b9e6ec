/*
 * Runs LISA tests as an Ant JUnit task, always in a forked JVM whose only test is one fixed runner
 * class. execute works in a fixed order: it validates, quotes arguments, adds the default
 * formatter, then builds the classpath and system properties, then the LISA command line, and
 * finally copies the halt, property and output settings onto the single JUnitTest before handing
 * off to the superclass. All LISA arguments reach the forked JVM as one system property,
 * lisa.TestSuiteCmdLine. init and setupJUnitDelegate use reflection on private JUnitTask fields to
 * control which jars and class loader the JUnit mirror uses.
 */
package com.obvelor.lisa.ant;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.util.os.OSUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.junit.BatchTest;
import org.apache.tools.ant.taskdefs.optional.junit.FormatterElement;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTask;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTaskMirror;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.types.CommandlineJava;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.LoaderUtils;
import org.apache.tools.ant.util.SplitClassLoader;

/**
 * LISA task
 *
 * Runs LISA tests through JUnit in a forked JVM. errorProperty, failureProperty, haltonerror and
 * haltonfailure are passed on to the underlying JUnit test.
 */
public class JUnitLisaTask extends JUnitTask {

    /**
     * LISA installation directory; when unset, validate fills it from the project property
     * LISA_HOME, and classpath, native paths and system properties are all built from it.
     */
    private String lisahome;

    private String config;
    /**
     * Nested LISA tests; configureCommandLine also inserts the top-level attributes into this list
     * at index 0, so execute changes it.
     */
    private List<LisaTest> lisaTests = new LinkedList<LisaTest>();
    private String registry;
    private File toDir;

    /**
     * The one JUnitTest this task runs; the constructor creates it and configureJUnitTest copies
     * this task's settings onto it.
     */
    private JUnitTest junitTest;
    private String outfile;
    private String user;
    private String password;
    /**
     * Set by addFormatter; while false, execute adds a default xml formatter.
     */
    private boolean customFormatterAdded = false;
    private boolean preview = false;

    private String topLevelMAR;
    private String topLevelMARInfo;
    private String topLevelTestCase;
    private String topLevelSuite;
    private String topLevelStagingDoc;
    /**
     * The error and failure property names and halt flags are kept here as well so
     * configureJUnitTest can apply them to junitTest; the setters still forward them to the
     * superclass.
     */
    private String errorProperty;

    private String failureProperty;
    private boolean haltOnError = false;
    private boolean haltOnFail  = false;

    /**
     * Forking is always on, and the only JUnit test is com.obvelor.lisa.testing.JUnitRunLISA. It is
     * added through super.addTest because this class's addTest rejects every test.
     */
    public JUnitLisaTask() throws Exception {
        // The forked JVM starts Ant's JUnitTestRunner, which then runs the JUnit test set on
        // junitTest.
        getCommandline().setClassname("org.apache.tools.ant.taskdefs.optional.junit.JUnitTestRunner");

        setFork(true);
        CommandlineJava commandline = getCommandline();
        // These heap limits go on the forked JVM's command line, which is only used because
        // forking is forced on.
        commandline.createVmArgument().setValue("-Xms128m");
        commandline.createVmArgument().setValue("-Xmx1024m");
        setShowOutput(true);
        // A summary of the test results is printed because printsummary is set to on.
        SummaryAttribute printSummary = new SummaryAttribute();
        printSummary.setValue("on");
        setPrintsummary(printSummary);
        junitTest = new JUnitTest();
        junitTest.setName("com.obvelor.lisa.testing.JUnitRunLISA");
        // super.addTest is needed here because this class's addTest always throws.
        super.addTest(junitTest);
    }

    /**
     * adds a formatter element and records that a custom formatter was given
     */
    public void addFormatter(FormatterElement formatterElement) {
        super.addFormatter(formatterElement);
        customFormatterAdded = true;
    }

    /**
     * sets up a default XML formatter when no custom formatter was given
     */
    private void addDefaultFormatter() {
        // Ant's xml formatter writes TEST-*.xml result files, the same pattern JUnitLisaReportTask
        // collects when no fileset is given.
        if (!customFormatterAdded) {
            FormatterElement fe = new FormatterElement();
            FormatterElement.TypeAttribute te = new FormatterElement.TypeAttribute();
            te.setValue("xml");
            fe.setType(te);
            super.addFormatter(fe);
        }
    }

    public void setFork(boolean fork) {
        // Only fork=true is accepted, so forking stays on after the constructor sets it.
        if (!fork) {
            throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.4"));
        }
        super.setFork(fork);
    }

    public void addTest(JUnitTest test) {
        // Every externally added test is rejected; the runner class from the constructor is the
        // only test.
        throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.5"));
    }

    public BatchTest createBatchTest() {
        // Batch tests are rejected for the same reason: what runs comes from the LISA attributes
        // and nested tests.
        throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.6"));
    }

    public void setErrorProperty(String propName) {
        errorProperty = propName;
        super.setErrorProperty(propName);
    }

    public void setFailureProperty(String propName) {
        failureProperty = propName;
        super.setFailureProperty(propName);
    }

    public void setHaltonfailure(boolean b) {
        haltOnFail = b;
        super.setHaltonfailure(b);
    }

    public void setHaltonerror(boolean b) {
        haltOnError = b;
        super.setHaltonerror(b);
    }

    public String getLisahome() {
        return lisahome;
    }

    public void setLisaHome(String lisahome) {
        this.lisahome = lisahome;
    }

    public void setOutfile(String outfile) {
        this.outfile = outfile;
    }

    public boolean getPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        // Preview only logs and stores the flag; configureCommandLine turns it into the -preview
        // argument.
        if (preview) {
            log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.7"));
        } else {
            log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.8"));
        }
        this.preview = preview;
    }

    @Override
    public void execute() {
        // validate must come first: it sets lisahome, which setSafeArgs and the classpath steps
        // read, and it fills default staging documents before the command line is built.
        validate();
        setSafeArgs();
        addDefaultFormatter();
        configureClasspath();
        configureSysProps();
        configureCommandLine();
        configureJUnitTest();

        // keep the password out of the logged command line
        String commandDescription = getCommandline().describeCommand();
        // The empty password is skipped because String.replace with an empty target would insert
        // the mask between every character; a non-empty password is masked wherever its text
        // occurs in the description.
        if (password != null && !password.isEmpty()) {
            commandDescription = commandDescription.replace(password, "****");
        }
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.9", commandDescription),
            Project.MSG_VERBOSE);
        // The superclass now forks the JVM with the classpath, system properties and test
        // configured above.
        super.execute();
    }

    /**
     * Set in init when the JUnit TestCase class could not be located through JUnitTask's loader;
     * setupJUnitDelegate reads it to decide whether to build a split class loader.
     */
    boolean splitClassLoader;

    /**
     * Replaces the superclass's antRuntimeClasses with an empty Path, so it holds only the entries
     * added later in this method.
     */
    public void init() {
        try {
            Field field = JUnitTask.class.getDeclaredField("antRuntimeClasses");
            field.setAccessible(true);
            field.set(this, new Path(getProject()));
        } catch (NoSuchFieldException e) {
            System.err.println("Unable to set antRuntimeClasses");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.err.println("Unable to set antRuntimeClasses");
            e.printStackTrace();
        }

        try {
            Field field;
            try {
                // The field is looked up under two spellings; if neither exists, the second
                // lookup's exception is caught by the outer handlers.
                field = JUnitTask.class.getDeclaredField("splitJUnit");
            } catch (NoSuchFieldException e) {
                field = JUnitTask.class.getDeclaredField("splitJunit");
            }
            field.setAccessible(true);
            // addClasspathResource returns true and adds TestCase's jar to antRuntimeClasses when
            // found, so the split flag is true only when JUnit is not visible to JUnitTask's
            // loader.
            boolean value = !addClasspathResource("/junit/framework/TestCase.class");
            System.out.println("value = " + value);
            field.set(this, value);
            splitClassLoader = value;
        } catch (NoSuchFieldException e) {
            System.err.println("Unable to set splitJunit");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.err.println("Unable to set splitJunit");
            e.printStackTrace();
        }

        // Adds the locations of the Ant launcher, Ant core and JUnitTestRunner classes to
        // antRuntimeClasses.
        addClasspathEntry("/org/apache/tools/ant/launch/AntMain.class");
        addClasspathEntry("/org/apache/tools/ant/Task.class");
        addClasspathEntry("/org/apache/tools/ant/taskdefs/optional/junit/JUnitTestRunner.class");
    }

    /**
     * Chooses the class loader for the JUnit mirror: JUnitTask's own loader normally, or a
     * SplitClassLoader over Ant's runtime classes, the task classpath and the LISA jars when
     * splitClassLoader is set.
     */
    protected void setupJUnitDelegate() {
        ClassLoader myLoader = JUnitTask.class.getClassLoader();

        ClassLoader loader = myLoader;

        if (splitClassLoader) {
            final Path path = new Path(getProject());
            try {
                Field field = JUnitTask.class.getDeclaredField("antRuntimeClasses");
                field.setAccessible(true);
                path.add((Path) field.get(this));
            } catch (NoSuchFieldException e) {
                System.err.println("Unable to get antRuntimeClasses");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                System.err.println("Unable to get antRuntimeClasses");
                e.printStackTrace();
            }

            // The LISA directories are added only when the task has a classpath;
            // configureClasspath creates one earlier in execute when none was given.
            final Path extra = getCommandline().getClasspath();
            if (extra != null) {
                path.add(extra);
                // Each directory is added as a fileset with the given include patterns, and
                // missing directories are skipped.
                addFileSet(path, getLisahome() + "/bin/patches", "*.jar");
                addFileSet(path, getLisahome() + "/bin", "*.jar");
                addFileSet(path, getLisahome() + "/lib", "*.jar,*.zip");
                addFileSet(path, getLisahome() + "/lib/patches", "*.jar");
                addFileSet(path, getLisahome() + "/lib/core", "*.jar");
                addFileSet(path, getLisahome() + "/lib/endorsed", "*.jar,*.zip");
                addFileSet(path, getLisahome() + "/lib/shared", "*.jar");
            }

            // The listed JUnit task classes are loaded by the split loader from path rather than
            // by the parent, so they see the same JUnit classes the path supplies.
            loader = (ClassLoader) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    // We have to add a bunch of these manually, alas.
                    return new SplitClassLoader(myLoader, path, getProject(), new String[] { "BriefJUnitResultFormatter",
                            "JUnit4TestMethodAdapter", "JUnitResultFormatter", "JUnitTaskMirrorImpl", "JUnitTestRunner",
                            "JUnitVersionHelper", "OutErrSummaryJUnitResultFormatter", "PlainJUnitResultFormatter",
                            "SummaryJUnitResultFormatter", "TearDownOnVmCrash", "XMLJUnitResultFormatter", });
                }
            });
        }

        try {
            // The chosen loader is stored as the superclass's mirror loader, and the mirror
            // created from that same loader becomes its delegate.
            Field field = JUnitTask.class.getDeclaredField("mirrorLoader");
            field.setAccessible(true);
            field.set(this, loader);
        } catch (NoSuchFieldException e) {
            System.err.println("Unable to set mirrorLoader");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.err.println("Unable to set mirrorLoader");
            e.printStackTrace();
        }

        try {
            Field field = JUnitTask.class.getDeclaredField("delegate");
            field.setAccessible(true);
            JUnitTaskMirror jUnitTaskMirror = createMirror(this, loader);
            field.set(this, jUnitTaskMirror);
        } catch (NoSuchFieldException e) {
            System.err.println("Unable to set mirrorLoader");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.err.println("Unable to set mirrorLoader");
            e.printStackTrace();
        }
    }

    /**
     * Creates the JUnit task mirror from the given loader; JUnit must be loadable there, and the
     * Impl class must be defined by that loader itself.
     */
    private static JUnitTaskMirror createMirror(JUnitTask task, ClassLoader loader) {
        try {
            loader.loadClass("junit.framework.Test");
        } catch (ClassNotFoundException e) {
            throw new BuildException("The <classpath> for <junit> must include junit.jar if not in Ant's own classpath",
                    e, task.getLocation());
        }
        try {
            Class mirrorClass = loader.loadClass(JUnitTaskMirror.class.getName() + "Impl");
            if (mirrorClass.getClassLoader() != loader) {
                // BEWARE: this check is important to avoid NoClassDefFoundError
                // due to the fact that junit.framework.Test was loaded by another
                // classloader than the mirror class (uses it in the signature)
                throw new BuildException("Overdelegating loader", task.getLocation());
            }
            // The mirror implementation is built through its constructor that takes the JUnitTask,
            // and any reflection failure is wrapped in a BuildException with the task's location.
            Constructor constructor = mirrorClass.getConstructor(new Class[] { JUnitTask.class });
            return (JUnitTaskMirror) constructor.newInstance(new Object[] { task });
        } catch (Exception e) {
            throw new BuildException(e, task.getLocation());
        }
    }

    /**
     * Adds the classpath location of the given resource to Ant's runtime classes, if it can be found.
     */
    protected void addClasspathEntry(String resource) {
        // Any result of the lookup is discarded; callers needing to know whether the resource was
        // found use addClasspathResource.
        addClasspathResource(resource);
    }

    private boolean addClasspathResource(String resource) {
        // A leading slash makes the name absolute, e.g. "/junit/framework/TestCase.class" becomes
        // "junit/framework/TestCase.class"; otherwise "Foo.class" becomes
        // "org/apache/tools/ant/taskdefs/optional/junit/Foo.class".
        if (resource.startsWith("/")) {
            resource = resource.substring(1);
        } else {
            resource = "org/apache/tools/ant/taskdefs/optional/junit/" + resource;
        }
        // LoaderUtils.getResourceSource returns the jar or directory holding the resource, or null
        // when the loader cannot find it.
        File f = LoaderUtils.getResourceSource(JUnitTask.class.getClassLoader(), resource);
        if (f != null) {
            log("Found " + f.getAbsolutePath(), Project.MSG_DEBUG);
            try {
                Field field = JUnitTask.class.getDeclaredField("antRuntimeClasses");
                field.setAccessible(true);
                Path antRuntimeClasses = (Path) field.get(this);
                antRuntimeClasses.createPath().setLocation(f);
            } catch (NoSuchFieldException e) {
                System.err.println("Unable to set antRuntimeClasses");
            } catch (IllegalAccessException e) {
                System.err.println("Unable to set antRuntimeClasses");
            }
            // True means the resource was found, even if adding it to antRuntimeClasses failed
            // through reflection.
            return true;
        }
        log("Couldn't find " + resource, Project.MSG_DEBUG);
        return false;
    }

    /**
     * Adds the native library paths, then quotes the top-level test case, MAR, MAR info and suite,
     * and lets each nested LisaTest quote its own values using this task.
     */
    private void setSafeArgs() {
        addNativeLibraryPaths();
        topLevelTestCase = safeArg(topLevelTestCase);
        topLevelMAR = safeArg(topLevelMAR);
        topLevelMARInfo = safeArg(topLevelMARInfo);
        topLevelSuite = safeArg(topLevelSuite);
        for (LisaTest lisaTest : lisaTests) {
            lisaTest.setSafeArgs(this);
        }
    }

    private void barfIfNoLisaHome() {
        // An explicit lisahome attribute takes precedence over the LISA_HOME project property;
        // with neither, the build fails.
        if (lisahome == null) {
            lisahome = getProject().getProperty("LISA_HOME");
            if (lisahome == null) {
                throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.10"));
            }
        }
    }

    private void configureClasspath() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.11"), Project.MSG_DEBUG);
        Path classpath = getCommandline().getClasspath();
        if (classpath == null) {
            classpath = createClasspath();
        }
        // Patch directories come before the others, so on the classpath their classes are found
        // ahead of same-named classes in later directories.
        addWildcardPath(classpath, getLisahome() + "/bin/patches");
        addWildcardPath(classpath, getLisahome() + "/bin");
        addWildcardPath(classpath, getLisahome() + "/lib");
        addWildcardPath(classpath, getLisahome() + "/lib/patches");
        addWildcardPath(classpath, getLisahome() + "/lib/core");
        addWildcardPath(classpath, getLisahome() + "/lib/endorsed");
        addWildcardPath(classpath, getLisahome() + "/lib/shared");
    }

    /**
     * Builds a native library path from this JVM's java.library.path plus LISA's bin/sigar and bin
     * directories; e.g. lisahome /opt/lisa with no existing path gives
     * "/opt/lisa/bin/sigar:/opt/lisa/bin", and on Windows the slashes become backslashes and the
     * separator becomes a semicolon.
     */
    private void addNativeLibraryPaths() {
        String sigarDir = "" + lisahome + "/bin/sigar";
        String binDir = "" + lisahome + "/bin";
        String pathSep = ":";
        String OS = System.getProperty("os.name");
        if (OS.toLowerCase().contains("windows")) {
            sigarDir = sigarDir.replace('/', '\\');
            binDir = binDir.replace('/', '\\');
            pathSep = ";";
        }
        String libPath = System.getProperty("java.library.path");
        if (libPath == null || "".equals(libPath)) {
            libPath = sigarDir + pathSep + binDir;
        } else {
            libPath = libPath + pathSep + sigarDir + pathSep + binDir;
        }
        // The same path goes to the forked JVM as a system property and to this JVM through
        // setJavaLibraryPath.
        addSysProp("java.library.path", libPath);
        setJavaLibraryPath(libPath);
    }

    private void configureSysProps() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.17"), Project.MSG_DEBUG);

        // set LISA_HOME as a system property of this JVM as well
        System.setProperty("LISA_HOME", lisahome);
        // the command line is built by this task, so an explicitly given one is rejected
        String[] sysprops = getCommandline().getSystemProperties().getVariables();
        // Ant lists these properties as "-Dkey=value" strings, so a user-supplied
        // lisa.TestSuiteCmdLine is caught by its prefix and rejected, since configureCommandLine
        // sets that property itself.
        if (sysprops != null) {
            for (String sysprop : sysprops) {
                String lookingFor = "-Dlisa.TestSuiteCmdLine=";
                if (sysprop.startsWith(lookingFor)) {
                    throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.19"));
                }
            }
        }

        addSysProp("LISA_HOME", lisahome);
        addSysProp("LISA_LOG", "junitlisa.log");

        // add the lisa.tmpdir if it has been set in the environment.
        String tmpDir = System.getenv("lisa.tmpdir");
        if (tmpDir != null) {
            addSysProp("lisa.tmpdir", tmpDir);
        }

    }

    /**
     * Builds the LISA argument string; each top-level value is inserted at index 0, so the final
     * order is MAR info, MAR, test case, suite, and then the nested tests in the order they were
     * added.
     */
    private void configureCommandLine() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.25"), Project.MSG_DEBUG);
        StringBuilder sb = new StringBuilder();
        if (preview) {
            sb.append(" -preview ");
        }
        // allow the use of a top-level suite/test/mar/...
        // by adding it to the front of lisaTests
        if (topLevelSuite != null) {
            lisaTests.add(0, new LisaTest(null, topLevelSuite, null, null, null));
        }
        if (topLevelTestCase != null) {
            lisaTests.add(0, new LisaTest(null, null, topLevelTestCase, topLevelStagingDoc, null));
        }
        if (topLevelMAR != null) {
            lisaTests.add(0, new LisaTest(null, null, null, null, topLevelMAR));
        }
        if (topLevelMARInfo != null) {
            lisaTests.add(0, new LisaTest(topLevelMARInfo, null, null, null, null));
        }
        for (LisaTest lisaTest : lisaTests) {
            // One entry can contribute several flags; e.g. test a.tst with staging document b.stg
            // becomes " -1 a.tst&run=b.stg".
            if (lisaTest.getMari() != null) {
                sb.append(" -mari ").append(lisaTest.getMari());
                log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.28", lisaTest.getMari()), Project.MSG_VERBOSE);
            }
            if (lisaTest.getMar() != null) {
                sb.append(" -mar ").append(lisaTest.getMar());
                log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.28", lisaTest.getMar()), Project.MSG_VERBOSE);
            }
            if (lisaTest.getTest() != null) {
                sb.append(" -1 ").append(lisaTest.getTest());
                if (lisaTest.getStagingDoc() != null) {
                    sb.append("&run=").append(lisaTest.getStagingDoc());
                    log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.30", lisaTest.getTest(), lisaTest.getStagingDoc()),
                        Project.MSG_VERBOSE);
                } else {
                    log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.31", lisaTest.getTest()), Project.MSG_VERBOSE);
                }
            }
            if (lisaTest.getSuite() != null) {
                sb.append(" -s ").append(lisaTest.getSuite());
                log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.33", lisaTest.getSuite()), Project.MSG_VERBOSE);
            }
        }
        // Config, registry, user and password are appended once, after all test entries.
        if (getConfig() != null) {
            sb.append(" -config ").append(getConfig());
        }
        if (getRegistry() != null) {
            sb.append(" -m ").append(getRegistry());
        }
        if (getUser() != null) {
            sb.append(" -u ").append(getUser());
        }
        if (getPassword() != null) {
            sb.append(" -p ").append(getPassword());
        }
        // the LISA arguments are passed as a single system property

        Environment.Variable cmdLine = new Environment.Variable();
        // The whole argument string travels as this one system property to the forked JVM.
        cmdLine.setKey("lisa.TestSuiteCmdLine");
        cmdLine.setValue(sb.toString());
        addConfiguredSysproperty(cmdLine);
    }

    private void configureJUnitTest() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.38"), Project.MSG_DEBUG);

        // Settings are copied onto junitTest only when set, except the two halt flags, which are
        // always copied and default to false.
        if (toDir != null) {
            junitTest.setTodir(toDir);
        }

        junitTest.setHaltonerror(haltOnError);
        if (errorProperty != null) {
            junitTest.setErrorProperty(errorProperty);
        }

        junitTest.setHaltonfailure(haltOnFail);
        if (failureProperty != null) {
            junitTest.setFailureProperty(failureProperty);
        }

        if (outfile != null) {
            junitTest.setOutfile(outfile);
        }
    }

    /**
     * Fails unless at least one suite, MAR, MAR info or test case is given, and gives each test
     * case without a staging document the default one; for nested tests the checks run as else-if
     * in suite, test, MAR info, MAR order, so an entry with a suite gets no default staging
     * document.
     */
    public void validate() {
        barfIfNoLisaHome();
        boolean hasSomethingToRun = false;
        if (topLevelSuite != null) {
            hasSomethingToRun = true;
        }
        if (topLevelMAR != null) {
            hasSomethingToRun = true;
        }
        if (topLevelMARInfo != null) {
            hasSomethingToRun = true;
        }
        if (topLevelTestCase != null) {
            hasSomethingToRun = true;
            if (topLevelStagingDoc == null) {
                // The {{LISA_HOME}} placeholder is left as text here and passed on that way in the
                // command line.
                topLevelStagingDoc = "{{LISA_HOME}}/defaults/Run1User1Cycle.stg";
            }
        }
        for (LisaTest lisaTest : lisaTests) {
            if (lisaTest.getSuite() != null) {
                hasSomethingToRun = true;
            } else if (lisaTest.getTest() != null) {
                hasSomethingToRun = true;
                if (lisaTest.getStagingDoc() == null) {
                    lisaTest.setStagingDoc("{{LISA_HOME}}/defaults/Run1User1Cycle.stg");
                }
            } else if (lisaTest.getMari() != null) {
                hasSomethingToRun = true;
            } else if (lisaTest.getMar() != null) {
                hasSomethingToRun = true;
            }
        }
        if (!hasSomethingToRun) {
            throw new BuildException(ModuleCore.resources.get("autogen.ant.JUnitLisaTask.str.40"));
        }
    }

    /**
     * optional: config file passed with the "-config" flag
     */
    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * nested LISA tests to run
     */
    public List<LisaTest> getLisaTests() {
        // Returns the live list, so changes by callers affect what execute runs.
        return lisaTests;
    }

    /**
     * optional: top-level test case. This top level attribute is
     * the same as after the -1 flag.
     */
    public void setTest(String test) {
        topLevelTestCase = test;
    }

    public void setMar(String mar) {
        topLevelMAR = mar;
    }

    public void setMari(String marInfo) {
        topLevelMARInfo = marInfo;
    }

    /**
     * location of saved test suite document
     */
    public void setSuite(String suite) {
        topLevelSuite = suite;
    }

    /**
     * staging document for the top-level test case
     */
    public void setStagingDoc(String stagingDoc) {
        topLevelStagingDoc = stagingDoc;
    }

    public String getTestRegistry() {
        return registry;
    }

    /**
     * optional: registry passed with the "-m" flag; same as setRegistry
     */
    public void setTestRegistry(String testRegistry) {
        // setTestRegistry and setRegistry both write the same field that getRegistry reads for the
        // -m flag.
        this.registry = testRegistry;
    }

    /**
     * optional: registry passed with the "-m" flag
     */
    public String getRegistry() {
        return registry;
    }

    /**
     * optional: registry passed with the "-m" flag
     */
    public void setRegistry(String testRegistry) {
        this.registry = testRegistry;
    }

    public File getToDir() {
        return toDir;
    }

    public void setToDir(File toDir) {
        this.toDir = toDir;
    }

    public void addLisaTest(LisaTest lisaTest) {
        lisaTests.add(lisaTest);
    }

    /**
     * Each call adds one -Dkey=value system property to the forked JVM.
     */
    private void addSysProp(String key, String value) {
        Environment.Variable lisahomeForExec = new Environment.Variable();
        lisahomeForExec.setKey(key);
        lisahomeForExec.setValue(value);
        addConfiguredSysproperty(lisahomeForExec);
    }

    /**
     * Adds the directory's entries to the classpath as a wildcard path, if they exist.
     */
    private void addWildcardPath(Path classpath, String dir) {
        // addExisting keeps only path elements that exist, so a missing LISA directory adds
        // nothing.
        classpath.addExisting(new Path(getProject(), dir + "/*"));
    }

    /**
     * A directory that is missing or is not a directory is skipped without error.
     */
    private void addFileSet(Path classpath, String dir, String includes) {
        FileSet fs = new FileSet();
        File d = new File(dir);
        if (d.exists() && d.isDirectory()) {
            fs.setDir(d);
            fs.setIncludes(includes);
            classpath.addFileset(fs);
        }
    }

    /**
     * Adds s as a single entry to the private usr_paths array of this JVM's ClassLoader and sets
     * java.library.path to it; reflection failures are ignored and leave the array unchanged.
     */
    private void setJavaLibraryPath(String s) {
        try {
            Field fieldSysPath = ClassLoader.class.getDeclaredField("usr_paths");
            fieldSysPath.setAccessible(true);
            String[] paths = (String[]) fieldSysPath.get(null);
            for (int i = 0; i < paths.length; i++) {
                // The whole combined string is compared with each entry, so a second call with the
                // same value adds nothing.
                if (s.equals(paths[i])) {
                    return;
                }
            }
            String[] tmp = new String[paths.length + 1];
            System.arraycopy(paths, 0, tmp, 0, paths.length);
            tmp[paths.length] = s;
            fieldSysPath.set(null, tmp);
            System.setProperty("java.library.path", s);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns null unchanged, leaves already quoted strings and strings without spaces as they
     * are, and otherwise, on Windows, tries a Windows-friendly path; if that throws, or on other
     * systems, it wraps the value in quotes, e.g. My Tests/a.tst becomes "My Tests/a.tst".
     */
    public String safeArg(String s) {
        if (s == null) {
            return s;
        }
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s;
        }
        if (s.indexOf(" ") >= 0) {
            if (OSUtils.isWindows()) {
                try {
                    s = OSUtils.buildWindowsFriendlyPath(s);
                    return s;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return "\"" + s + "\"";
        }
        return s;
    }
}
