package com.obvelor.lisa.remoteproxy.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.remoteproxy.client.IRemoteObjectManagerClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.GUID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

public class RemoteObjectInvocationHandler implements InvocationHandler, Serializable, Cloneable {
    private static final Logger logger = Logger.getLogger(RemoteObjectInvocationHandler.class);

    private static final String JAVA_PACKAGE_NAME_PREFIX = "com.obvelor.lisa.autogen.";

    @NonNls
    private static final String JAVA_INTERFACE_NAME_SUFFIX = "RemoteProxy";

    /**
     * Used to compute the DIGEST of the generated interface.
     */
    private static MessageDigest messageDigest = null;

    private static final long serialVersionUID = 7381361288760579090L;

    private int version = 4;

    private String realValueClassName;

    private String realValueToString;

    private RemoteObjectProperty[] objectProperties;

    private List availableCallsList = new ArrayList();

    private List availableConstructorsList = new ArrayList();

    private GUID remoteObjectGuid = new GUID();

    private int indexInArray;

    private IRemoteObjectManagerClient remoteObjectManagerClient;

    /**
     * The live object and its class are transient and not sent with the handler; only the class
     * name, string form, properties and calls are serialized.
     */
    private transient Object realValue;

    private transient Class realValueClass;

    /**
     * Used by {@link #getJavaProxyObject()} to load the generated interface
     * for this object.
     */
    private transient ClassLoader remoteProxyClassLoader;

    /**
     * Creates a handler describing the given object.
     *
     * @param realValue an object
     */
    public RemoteObjectInvocationHandler(Object realValue) {
        if (realValue != null) {
            setRealValue(realValue);
            setRealValueClassName(realValue.getClass().getName());
            setRealValueToString(realValue.toString());
            initialize(realValue);
        }
    }

    public RemoteObjectInvocationHandler(Class realValueClass) {
        if (realValueClass != null) {
            setRealValueClassName(realValueClass.getName());
            initializeCalls(realValueClass);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Collects the available calls and the properties of the given object.
     *
     * @param realValue the object to be represented
     */
    protected void initialize(Object realValue) {
        initializeCalls(realValue.getClass());
        setObjectProperties(RemoteObjectProperty.getProperties(realValue));
    }

    /**
     * Public, non-bridge methods and public constructors are collected, skipping duplicates by
     * equality, so calling this again on the same class adds nothing.
     */
    protected void initializeCalls(Class realValueClass) {
        Method[] methods = realValueClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            int modifiers = methods[i].getModifiers();
            if (!isBridgeMethod(methods[i])) {
                if (Modifier.isPublic(modifiers)) {
                    RemoteObjectAvailableCall availableCall = new RemoteObjectAvailableCall(methods[i]);
                    if (!availableCallsList.contains(availableCall)) {
                        availableCallsList.add(availableCall);
                    }
                }
            }
        }
        // get constructors
        Constructor[] constructors = realValueClass.getConstructors();
        for (int i = 0; i < constructors.length; i++) {
            RemoteConstructor remoteConstructor = new RemoteConstructor(constructors[i]);
            if (!availableConstructorsList.contains(remoteConstructor)) {
                availableConstructorsList.add(remoteConstructor);
            }
        }
    }

    private static boolean isBridgeMethod(Method method) {
        boolean isBridge = false;
        try {
            // isBridge is looked up reflectively; when the method does not exist, a method counts
            // as not being a bridge.
            Method isBridgeMethod = method.getClass().getMethod("isBridge", (Class[]) null);
            isBridge = (Boolean) isBridgeMethod.invoke(method, (Object[]) null);
        } catch (NoSuchMethodException e) {
            // no isBridge() method available, treat as not a bridge method
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
        }
        return isBridge;
    }

    public RemoteObjectAvailableCall[] getAvailableCalls() {
        RemoteObjectAvailableCall[] remoteCalls = new RemoteObjectAvailableCall[availableCallsList.size()];
        return (RemoteObjectAvailableCall[]) availableCallsList.toArray(remoteCalls);
    }

    /**
     * @return Returns the availableConstructors.
     */
    public RemoteConstructor[] getAvailableConstructors() {
        RemoteConstructor[] remoteConstructors = new RemoteConstructor[availableConstructorsList.size()];
        return (RemoteConstructor[]) availableConstructorsList.toArray(remoteConstructors);
    }

    public Object getValue() {
        return getJavaProxyObject();
    }

    /**
     * The proxy value is always derived from this handler, so a value set here is ignored.
     */
    public void setValue(Object value) {
        // do nothing
    }

    public Object getRealValue() {
        return realValue;
    }

    public void setRealValue(Object realValue) {
        this.realValue = realValue;
    }

    public String getRealValueClassName() {
        return realValueClassName;
    }

    public void setRealValueClassName(String realValueClassName) {
        this.realValueClassName = realValueClassName;
    }

    /**
     * 
     * @return the Class for this remote object
     * @throws ClassNotFoundException thrown if the class can't be loaded
     */
    public Class getRealValueClass() throws ClassNotFoundException {
        // The class is loaded lazily by name and cached in a transient field, so after
        // deserialization it is loaded again with Class.forName.
        if (realValueClass == null) {
            realValueClass = Class.forName(realValueClassName);
        }
        return realValueClass;
    }
    
    public void setRealValueClass(Class realValueClass) {
        this.realValueClass = realValueClass;
    }

    public String getRealValueToString() {
        return realValueToString;
    }

    public void setRealValueToString(String realValueToString) {
        this.realValueToString = realValueToString;
    }

    public String toDisplayString() {
        String realValueToString = getRealValueToString();
        // Strings over 128 characters are shortened to 125 characters plus "...", so the displayed
        // value is at most 128 characters.
        if (realValueToString != null && realValueToString.length() > 128) {
            realValueToString = realValueToString.substring(0, 125);
            realValueToString = realValueToString + "...";
        }
        return ModuleCore.resources.get(
            "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.2",
            new String[]{realValueClassName, realValueToString});
    }

    public RemoteObjectProperty[] getObjectProperties() {
        return objectProperties;
    }

    public void setObjectProperties(RemoteObjectProperty[] objectProperties) {
        this.objectProperties = objectProperties;
    }

    public String toString() {
        return toDisplayString();
    }

    /**
     * This method generates and compiles (if necessary) the remote proxy and
     * associated classes for this object.
     * 
     * @return an implementation of the proxy for the this object
     */
    public Object getJavaProxyObject() {
        return getJavaProxyObject(getRealValueClassName(), true);
    }

    /**
     * This method generates and compiles (if necessary) the remote proxy and
     * associated classes for this object. It also creates a new instance of the
     * remote proxy. 
     * 
     * @return an implementation of the proxy for the this object
     */
    private Object getJavaProxyObject(String realValueClassName, boolean generate) {
        // if necessary, generate interfaces for service
        if (generate) {
            generateAndCompileJavaInterfaces(getRealValueClassName());
            // The loader is read only after generation and compilation, because
            // compileGeneratedJavaInterfaces resets the environment class loader and an earlier
            // one would not see the new classes.
            setRemoteProxyClassLoader(Environment.getClassLoader());
        }
        // load the generated interface
        Class remoteProxyInterface = loadRemoteProxyInterface(realValueClassName, getRemoteProxyClassLoader());
        // Null means the generated interface could not be loaded, for example when compilation
        // failed or generation was skipped and nothing was ever compiled.
        if (remoteProxyInterface == null) {
            throw new RemoteProxyException(
                ModuleCore.resources.get(
                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.3", new String[] {}));
        }
        Class[] interfaces = {remoteProxyInterface};
        // The proxy is defined in the loader that loaded the interface, so the interface type
        // resolves in that loader.
        return Proxy.newProxyInstance(remoteProxyInterface.getClassLoader(), interfaces, this);
    }
    
    public static Class loadRemoteProxyInterface(String realValueClassName, ClassLoader remoteProxyClassLoader) {
        if (realValueClassName == null) {
            throw new NullPointerException(
                ModuleCore.resources.get(
                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.4", new String[0]));
        }
        String proxyTypeName = getFullyQualifiedInterfaceName(realValueClassName);
        Class clazz = null;
        try {
            clazz = Class.forName(proxyTypeName, true, remoteProxyClassLoader);
        } catch (ClassNotFoundException cnfe) {
            logger.debug("Couldn't load generated remote proxy class (it might not " +
                    "have been generated yet), proxyTypeName=" + proxyTypeName);
        }
        return clazz;
    }
    
    public static String getFullyQualifiedInterfaceName(String realValueClassName) {
        if (realValueClassName == null) {
            return null;
        }
        return getJavaProxyClassPackageName(realValueClassName) + "."
                + getJavaProxyClassShortName(realValueClassName);
    }

    /**
     * Takes a fully-qualified class name (e.g. com.example.SomeClass) and
     * returns the short, proxy class name (e.g. SomeClassRemoteProxy). 
     *
     * @param realValueClassName
     * @return the unqualified name of the proxy class for the <code>realValueClassName</code>
     */
    public static String getJavaProxyClassShortName(String realValueClassName) {
        if (realValueClassName == null) {
            return null;
        }
        // extract last part of class name (e.g. SomeClass from com.example.SomeClass)
        String interfaceName = realValueClassName;
        // A name without a package is used whole, e.g. "Foo" gives "FooRemoteProxy".
        if (interfaceName.indexOf(".") > -1) {
            interfaceName = interfaceName.substring(interfaceName.lastIndexOf(".") + 1);
        }
        // append the RemoteProxy suffix
        interfaceName = interfaceName + JAVA_INTERFACE_NAME_SUFFIX;
        return interfaceName;
    }

    public static String getJavaProxyClassPackageName(String realValueClassName) {
        // A null name becomes empty, giving just the prefix with its trailing dot; a name with no
        // package gives the prefix plus the class name itself, e.g. "Foo" gives
        // "com.obvelor.lisa.autogen.Foo".
        if (realValueClassName == null) {
            realValueClassName = "";
        }
        // start with original class name
        String packageName = realValueClassName;
        // remove class name suffix (e.g. convert com.example.SomeClass to com.example)
        if (packageName.indexOf(".") > -1) {
            packageName = packageName.substring(0, packageName.lastIndexOf("."));
        }
        // prepend the package name prefix (e.g. convert com.example to com.obvelor.lisa.autogen.com.example)
        packageName = JAVA_PACKAGE_NAME_PREFIX + packageName;
        return packageName;
    }
    
    /**
     * Given the fully qualified interface name of a generated proxy class, this
     * method can be used to extract the actual, real object class name.
     * 
     * @param proxyClassName the fully-qualified name of a generated proxy class
     * @return the fully-qualified name of the class for which it is a proxy
     */
    private static String getRealValueClassName(String proxyClassName) {
        String realValueClassName = proxyClassName;
        // This reverses getFullyQualifiedInterfaceName:
        // "com.obvelor.lisa.autogen.com.example.FooRemoteProxy" becomes "com.example.Foo". Everything
        // from the last "RemoteProxy" onwards is cut off.
        int indexOfPackage = realValueClassName.indexOf(JAVA_PACKAGE_NAME_PREFIX);
        if (indexOfPackage > -1) {
            realValueClassName = realValueClassName.substring(indexOfPackage + JAVA_PACKAGE_NAME_PREFIX.length());
        }
        int indexOfRemoteProxy = realValueClassName.lastIndexOf(JAVA_INTERFACE_NAME_SUFFIX);
        if (indexOfRemoteProxy > -1) {
            realValueClassName = realValueClassName.substring(0, indexOfRemoteProxy);
        }
        return realValueClassName;
    }

    private String getGeneratedFilePath(String realValueClassName) {
        String rootDirPath = getRootDirPath();
        String fullyQualifiedName = getFullyQualifiedInterfaceName(realValueClassName);
        // The file path mirrors the interface's package under the hot-deploy root, e.g.
        // root/com/obvelor/lisa/autogen/com/example/FooRemoteProxy.java.
        return rootDirPath + "" + File.separator + ""
                + fullyQualifiedName.replace('.', File.separatorChar) + ".java";
    }

    public static String getGeneratedFileParentDirPath() {
        String hotDeployPath = getRootDirPath();
        String packageName = JAVA_PACKAGE_NAME_PREFIX;
        return hotDeployPath + File.separator + packageName.replace('.', File.separatorChar);
    }

    private String getGeneratedFileParentDirPath(String realValueClassName) {
        String hotDeployPath = getRootDirPath();
        String packageName = getJavaProxyClassPackageName(realValueClassName);
        return hotDeployPath + File.separator + packageName.replace('.', File.separatorChar);
    }
    
    /**
     * Called to get the DIGEST field of the generated interface. 
     * 
     * @return The DIGEST field of the generated class
     * if the class has already been compiled and loaded. If not, then it'll return null.
     */
    private String getExistingDigest(String realValueClassName) {
        Class generatedProxyClass = loadRemoteProxyInterface(realValueClassName, Environment.getClassLoader());
        if (generatedProxyClass != null) {
            try {
                Field field = generatedProxyClass.getField("DIGEST");
                return (String) field.get(generatedProxyClass);
            } catch (NoSuchFieldException e) {
                logger.debug("Couldn't get digest field.", e);
            } catch (IllegalAccessException e) {
                logger.debug("Couldn't get digest field value.", e);
            }
        }
        return null;
    }

    /**
     * This method generates Java interfaces for a given class and the complex
     * types it uses, and compiles those that are new or out of date.
     *  
     * @param realValueClassName the fully-qualified class name for which this object is a proxy
     */
    private void generateAndCompileJavaInterfaces(String realValueClassName) {
        long startTime = System.currentTimeMillis();
        List generatedFiles = new ArrayList();
        List processedRealValueClassNames = new ArrayList();
        // generate Java interface
        generateJavaInterface(realValueClassName, this, generatedFiles, processedRealValueClassNames);
        // The compiler runs only when at least one interface was written in this pass.
        if (generatedFiles.size() > 0) {
            compileGeneratedJavaInterfaces(generatedFiles);
        }
        logger.debug("Generating remote proxy classes finished, " +
                "elapsedTime=" + (System.currentTimeMillis() - startTime) + " millis.");
    }
    
    /**
     * This is used in conjunction with the Java compiler to generate local,
     * virtual Java interfaces representing the remote service/object. Any
     * complex, non-generated types used as arguments or return values from the
     * service will also be generated so they can be instantiated and passed to
     * the remote service.
     * 
     * @param remoteObject the object about which Java interface files will be generated
     */
    private void generateJavaInterface(String realValueClassName, RemoteObjectInvocationHandler remoteObject,
            List generatedFiles, List processedRealValueClassNames) {
        
        // Generating interfaces for referenced complex types needs the client to build their
        // proxies, so generation cannot go ahead without it.
        if (remoteObjectManagerClient == null) {
            // there is no remote object client, so we can't do anything.
            throw new RemoteProxyException(
                ModuleCore.resources.get(
                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.7", new String[] {}));
        }
        
        // if the list of processed real value class names already contains it, we return right away
        if (processedRealValueClassNames.contains(realValueClassName)) {
            return;
        }

        // Get the digest of the generated class, if it exists.
        String existingDigest = getExistingDigest(realValueClassName);
        
        // complex types referenced by the calls, generated afterwards
        List complexTypeNamesFound = new ArrayList();

        // The calls come from the given remoteObject, which for referenced types is a different
        // handler than this one; only the client check and the file paths use this instance.
        RemoteObjectAvailableCall[] availableCalls = remoteObject.getAvailableCalls();
        if (availableCalls != null) {
            
            StringBuffer buf = new StringBuffer();
            String newline = System.getProperty("line.separator");
            
            String proxyClassPackageName = getJavaProxyClassPackageName(realValueClassName);
            String proxyClassShortName = getJavaProxyClassShortName(realValueClassName);
            buf.append("package ").append(proxyClassPackageName).append(";").append(newline);
            buf.append(newline);

            buf.append("public interface ")
                    .append(proxyClassShortName)
                    .append(" extends com.obvelor.lisa.remoteproxy.common.RemoteProxy {")
                    .append(newline);

            for (int i = 0; i < availableCalls.length; i++) {
                RemoteObjectAvailableCall remoteObjectAvailableCall = availableCalls[i];
                String returnTypeName = remoteObjectAvailableCall.getActualReturnClassName();
                if (returnTypeName != null) {
                    String returnTypeNameAsJavaSyntax = getTypeNameAsJavaSyntax(returnTypeName,
                            complexTypeNamesFound, processedRealValueClassNames);
                    String methodName = remoteObjectAvailableCall.getMethodName();
                    // methods declared on java.lang.Object are skipped
                    if (!RemoteObjectUtils.isMethodOnJavaLangObject(methodName,
                            remoteObjectAvailableCall.getActualParameterTypeNames())) {
                        buf.append("\t").append("public").append(" ");
                        buf.append(returnTypeNameAsJavaSyntax).append(" ");
                        buf.append(methodName).append("(");
                        for (int j = 0; j < remoteObjectAvailableCall.getNumParameters(); j++) {
                            String parameterTypeNameAsJavaSyntax;
                            String parameterTypeName = remoteObjectAvailableCall.getActualParameterTypeName(j);
                            parameterTypeNameAsJavaSyntax = getTypeNameAsJavaSyntax(parameterTypeName,
                                    complexTypeNamesFound, processedRealValueClassNames);
                            buf.append(parameterTypeNameAsJavaSyntax).append(" ");
                            buf.append("arg").append(j);
                            if ((j + 1) < remoteObjectAvailableCall.getNumParameters()) {
                                buf.append(", ");
                            }
                        }
                        buf.append(");").append(newline);
                    }
                }
            }
            // The digest covers only the package line, interface declaration and method
            // signatures, before the dated header and the DIGEST field are added, so an unchanged
            // API yields the same digest and the file is not rewritten or recompiled.
            String newDigest = getMessageDigest(buf);
            // A null existing digest means the interface was never compiled or could not be loaded
            // with the current class loader, so it is always generated in that case.
            if (existingDigest == null || !existingDigest.equals(newDigest)) {
                // First create a header for the class definition.
                StringBuffer header = new StringBuffer();
                header.append("// DO NOT MODIFY").append(newline);
                header.append("// This file was auto-generated by LISA on ").append(new Date()).append(newline);
                // Insert the header at the beginning of the buffer
                buf.insert(0, header.toString());
                buf.append(newline);
                // Include an MD5 digest of the generated methods so unchanged interfaces are not regenerated.
                buf.append("\t").append("public").append(" ").append("static").append(" ")
                        .append("final").append(" ").append("String").append(" ").append("DIGEST").append(" =")
                        .append(" \"").append(newDigest).append("\";").append(newline);
                
                buf.append("}");
                try {
                    // make sure the package directory exists, and if it doesn't, create it
                    String generatedFileDirPath = getGeneratedFileParentDirPath(realValueClassName);
                    File file = new File(generatedFileDirPath);
                    // An existing directory counts as success; only a failed mkdirs aborts
                    // generation.
                    boolean mkdirs = true;
                    if (!file.exists()) {
                        mkdirs = file.mkdirs();
                    }
                    if (!mkdirs) {
                        throw new RemoteProxyException(ModuleCore.resources.get(
                                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.18",
                                    new String[] {generatedFileDirPath}));
                    }
                    String generatedFilePath = getGeneratedFilePath(realValueClassName);
                    // The file is written in the platform default encoding and replaces any
                    // earlier version. If write throws, the writer is not closed.
                    FileWriter fileWriter = new FileWriter(generatedFilePath);
                    fileWriter.write(buf.toString());
                    fileWriter.close();
                    logger.debug("Generate remote proxy interface, path=" + generatedFilePath);
                    generatedFiles.add(generatedFilePath);
                } catch (IOException ioe) {
                    logger.error("An unexpected error occurred during remote proxy code generation.", ioe);
                    throw new RemoteProxyException(
                        ModuleCore.resources.get(
                            "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.19", new String[] {}), ioe);
                }
            }
            // keep track of the fact that we've generated this file so we don't
            // try to do it again if later the same type is encountered
            processedRealValueClassNames.add(realValueClassName);
            
            // For each complex type found, process it
            Iterator iter = complexTypeNamesFound.iterator();
            while (iter.hasNext()) {
                String typeName = (String) iter.next();
                RemoteObjectInvocationHandler returnTypeRemoteObject;
                try {
                    // Each referenced complex type is described by the remote side, then its own
                    // interface is generated recursively into the same lists, so all new files are
                    // compiled together in one pass.
                    returnTypeRemoteObject = remoteObjectManagerClient.createRemoteProxyFromTypeName(typeName);
                } catch (Exception e) {
                    logger.error("Couldn't create remote proxy for type, typeName=" + typeName, e);
                    throw new RemoteProxyException(
                        ModuleCore.resources.get(
                            "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.20", new String[] {}), e);
                }
                if (returnTypeRemoteObject != null) {
                    generateJavaInterface(returnTypeRemoteObject.getRealValueClassName(),
                            returnTypeRemoteObject,
                            generatedFiles,
                            processedRealValueClassNames);
                }
            }
        }
    }

    /**
     * Called to get the message digest of the {@link StringBuffer}.
     * 
     * @param buf the data to compute a MD5 message digest for.
     * @return The message digest of the buffer.
     */
    private static String getMessageDigest(StringBuffer buf) {
        if (messageDigest == null) {
            try {
                messageDigest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                logger.error("Couldn't create new MD5 message digest.", e);
                throw new RemoteProxyException(ModuleCore.resources.get(
                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.21", new String[0]), e);
            }
        }
        // The shared static digest is reset by digest(), so each call starts fresh, but concurrent
        // callers share one instance with no locking. getBytes() uses the platform default
        // charset, so the same text can hash differently on machines with different encodings.
        messageDigest.update(buf.toString().getBytes());
        byte[] digest = messageDigest.digest();
        StringBuilder digestAsString = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Each byte is masked to 0..255 and padded to two hex digits, so a 16-byte MD5 always
            // gives a 32-character string; for example byte 0x0A becomes "0a", not "a".
            String temp = Integer.toString((digest[i] & 0xff), 16);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            digestAsString.append(temp);
        }
        return digestAsString.toString();
    }

    private String getTypeNameAsJavaSyntax(String realValueClassName, List complexTypeNamesFound,
            List processedRealValueClassNames) {

        String typeNameAsJavaSyntax = RemoteObjectUtils.getTypeNameAsJavaSyntax(realValueClassName);
        if (RemoteObjectUtils.isComplexType(realValueClassName)) {
            String returnTypeBaseTypeName = RemoteObjectUtils.getBaseType(realValueClassName);
            // A base type is queued at most once, and not at all if it was already generated in
            // this pass.
            if (!processedRealValueClassNames.contains(returnTypeBaseTypeName) 
                    && !complexTypeNamesFound.contains(returnTypeBaseTypeName)) {
                complexTypeNamesFound.add(returnTypeBaseTypeName);
            }
            String proxyClassName = getFullyQualifiedInterfaceName(returnTypeBaseTypeName);
            // Array suffixes are kept on the proxy name: a type rendered as "com.example.Foo[][]"
            // becomes "com.obvelor.lisa.autogen.com.example.FooRemoteProxy[][]".
            int indexOfArrayBracket = typeNameAsJavaSyntax.indexOf('[');
            if (indexOfArrayBracket > -1) {
                // add array notation to fully-qualified class name
                typeNameAsJavaSyntax = proxyClassName + typeNameAsJavaSyntax.substring(indexOfArrayBracket);
            } else {
                typeNameAsJavaSyntax = proxyClassName;
            }
        }
        return typeNameAsJavaSyntax;
    }
    
    /**
     * This is called to compile the interface files generated by
     * {@link #generateJavaInterface(String, RemoteObjectInvocationHandler, List, List)}.
     */
    private void compileGeneratedJavaInterfaces(List generatedFiles) {
        // The JDK's own compiler: the Axis one reads a result type that newer JDKs no longer return.
        JavaCompiler javaCompiler = ToolProvider.getSystemJavaCompiler();
        // The compile classpath is the JVM's startup classpath, so the generated sources can
        // resolve RemoteProxy; interfaces generated earlier are resolved from the hot-deploy root,
        // which is both source and output directory.
        String classpath = System.getProperty("java.class.path");
        String outputDirPath = getRootDirPath();
        String sourceDirPath = getRootDirPath();
        List args = new ArrayList(Arrays.asList("-classpath", classpath, "-d", outputDirPath, "-sourcepath", sourceDirPath, "-nowarn"));
        args.addAll(generatedFiles);
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        if (javaCompiler == null) {
            logger.error("Couldn't compile generated remote proxy class(es): this Java runtime has no compiler");
        } else if (javaCompiler.run(null, errors, errors, (String[]) args.toArray(new String[args.size()])) != 0) {
            logger.error("Couldn't compile generated remote proxy class(es), errors=" + errors.toString());
        }
        
        // we need to rebuild the classloader so that the newly generated
        // interfaces get loaded when the client does Class.forName()
        // first set the last modified date on the parent directory of the
        // generated file so that the classloader knows to rebuild.
        File parentDir = new File(getGeneratedFileParentDirPath());
        // Touching the autogen root directory's modification time marks the hot-deploy area as
        // changed so the reset class loader picks up the new classes; a failure is only logged.
        if (!parentDir.setLastModified(System.currentTimeMillis())) {
            logger.warn("Couldn't set last mod time on file " + parentDir);
        }
        // now reset the classloader
        Environment.resetClassLoader();
    }

    public RemoteObjectAvailableCall findCall(String methodName, String[] parameterTypeNames) {
        RemoteObjectAvailableCall[] availableCalls = getAvailableCalls();
        if (parameterTypeNames == null) {
            parameterTypeNames = new String[0];
        }
        for (int i = 0; i < availableCalls.length; i++) {
            RemoteObjectAvailableCall availableCall = availableCalls[i];
            if (availableCall.getMethodName().equals(methodName)) {
                String[] actualParameterTypeNames = availableCall.getActualParameterTypeNames();
                // Parameter names must match exactly and in order; a null list matches only calls
                // with no parameters.
                if (parameterTypeNames.length == actualParameterTypeNames.length) {
                    boolean parametersMatch = true;
                    for (int j = 0; j < parameterTypeNames.length; j++) {
                        if (!parameterTypeNames[j].equals(actualParameterTypeNames[j])) {
                            parametersMatch = false;
                        }
                    }
                    if (parametersMatch) {
                        return availableCall;
                    }
                }
            }
        }
        return null;
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (remoteObjectManagerClient == null) {
            logger.error("There is no remote object client set.");
            throw new RemoteProxyException(ModuleCore
                    .resources
                    .get(
                            "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.7",
                            new String[0]));
        }

        Class[] proxyParameterTypes = method.getParameterTypes();
        String[] realParameterTypeNames = new String[proxyParameterTypes.length];
        // for each of the proxy class parameter types, we need to convert them
        // to the real value class name
        for (int i = 0; i < proxyParameterTypes.length; i++) {
            // Proxy parameter types are generated interface names; they are mapped back to real
            // class names so they match the names stored in the available calls. Names without the
            // autogen prefix or the suffix pass through unchanged.
            realParameterTypeNames[i] = getRealValueClassName(proxyParameterTypes[i].getName());
        }
        
        // now use the real parameter type class names to find a matching call in our list
        RemoteObjectAvailableCall availableCall = findCall(method.getName(), realParameterTypeNames);

        // if it's null, report the unresolved method
        if (availableCall == null) {
            logger.error("Couldn't resolve method, method=" + method);
            throw new RemoteProxyException(ModuleCore
                    .resources
                    .get(
                            "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.22",
                            new String[] { method.getName() }));
        }
        
        RemoteObjectExecuteCall executableCall = availableCall.makeExecutableCall();
        Object[] invocationHandlerArgs = null; 
        if (args != null) {
            invocationHandlerArgs = new Object[args.length];
            for (int i = 0; i < invocationHandlerArgs.length; i++) {
                // A proxy argument is replaced by what the remote side can use: the remote handler
                // itself, or a primitive value wrapped by a local handler. Any other object
                // wrapped by a local handler, or a proxy with an unknown handler, is rejected.
                if (args[i] != null && Proxy.isProxyClass(args[i].getClass())) {
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(args[i]);
                    if (invocationHandler instanceof LocalObjectInvocationHandler) {
                        LocalObjectInvocationHandler localObjectInvocationHandler = 
                            (LocalObjectInvocationHandler) invocationHandler;
                        Object object = localObjectInvocationHandler.getRealObject();
                        // A DynObject is unwrapped first, so the checks below look at the value it
                        // holds.
                        if (object instanceof DynObject) {
                            // get the real value
                            object = ((DynObject) object).getValue();
                        }
                        if (object == null) {
                            invocationHandlerArgs[i] = null;
                        } else if (Proxy.isProxyClass(object.getClass()) 
                                && Proxy.getInvocationHandler(object) instanceof RemoteObjectInvocationHandler) {
                            invocationHandlerArgs[i] = Proxy.getInvocationHandler(object);
                        } else if (RemoteObjectUtils.isPrimitiveType(object.getClass().getName())) {
                            invocationHandlerArgs[i] = object;
                        } else {
                            throw new RemoteProxyException(
                                ModuleCore.resources.get(
                                    "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.23", new Object[] {args[i]}));
                        }
                    } else if (invocationHandler instanceof RemoteObjectInvocationHandler) {
                        invocationHandlerArgs[i] = invocationHandler;
                    } else {
                        throw new RemoteProxyException(
                            ModuleCore.resources.get(
                                "autogen.remoteproxy.common.RemoteObjectInvocationHandler.str.24", new Object[] {args[i]}));
                    }
                } else {
                    // Arguments that are not proxies, including null, are passed on unchanged.
                    invocationHandlerArgs[i] = args[i];
                }
            }
        }
        executableCall.setArgs(invocationHandlerArgs);
        executableCall = remoteObjectManagerClient.executeRemoteProxyCall(executableCall, this);
        
        // rethrow exceptions thrown by the remote call
        if (executableCall.getThrowable() != null) {
            logger.debug("Remote object method call resulted in an exception being thrown, throwable="
                    + executableCall.getThrowable());
            // A throwable reported by the remote call is rethrown here to the caller of the proxy
            // method, whatever its type.
            throw executableCall.getThrowable();
        }
        
        Object returnValue = executableCall.getReturnValue();
        if (returnValue != null) {
            if (returnValue instanceof RemoteObjectInvocationHandler) {
                RemoteObjectInvocationHandler invocationHandler = (RemoteObjectInvocationHandler) returnValue;
                // A returned handler arrives without its transient client and class loader, so
                // both are copied from this handler before it is turned into a proxy.
                invocationHandler.setRemoteObjectClient(getRemoteObjectClient());
                invocationHandler.setRemoteProxyClassLoader(proxy.getClass().getClassLoader());
                String methodReturnTypeName = method.getReturnType().getName();
                String realValueClassName = getRealValueClassName(methodReturnTypeName);
                // Generation is skipped here, since the return type's interface already exists in
                // the proxy's class loader; the real class name is taken from the declared return
                // type, not from the handler.
                return invocationHandler.getJavaProxyObject(realValueClassName, false);
            } else if (returnValue instanceof RemoteObjectInvocationHandler[]) {
                // A returned handler array is rebuilt as an array of the generated interface type
                // with the same dimensions, and each element is then replaced by its proxy.
                int[] dimensions = getArrayDimensions(returnValue);
                Class returnValueBaseType = RemoteObjectUtils.getBaseType(method.getReturnType());
                Object javaProxyArray = Array.newInstance(returnValueBaseType, dimensions);
                String returnValueBaseTypeClassName = returnValueBaseType.getName();
                String realValueClassName = getRealValueClassName(returnValueBaseTypeClassName);
                initializeJavaProxyArray(proxy, returnValue, javaProxyArray, realValueClassName);
                return javaProxyArray;
            } else {
                // A plain value returned for a complex declared type is wrapped in a local-object
                // proxy of that type, so callers still get the interface they declared.
                if (RemoteObjectUtils.isComplexType(method.getReturnType())) {
                    InvocationHandler invocationHandler = new LocalObjectInvocationHandler(returnValue);
                    return Proxy.newProxyInstance(proxy.getClass().getClassLoader(),
                            new Class[]{method.getReturnType()}, invocationHandler);
                } else {
                    // this is just a plain old primitive return value
                    return returnValue;
                }
            }
        }
        return null;
    }

    private void initializeJavaProxyArray(Object proxy, Object invocationHandlerArray,
            Object javaProxyObjectArray, String realValueClassName) {
        if (invocationHandlerArray != null && invocationHandlerArray.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(invocationHandlerArray); i++) {
                Object invocationHandlerAsObject = Array.get(invocationHandlerArray, i);
                Object javaProxyObject = Array.get(javaProxyObjectArray, i);
                // Null elements and nested arrays recurse; a null element returns at once, leaving
                // the matching slot in the proxy array as it is.
                if (invocationHandlerAsObject == null || invocationHandlerAsObject.getClass().isArray()) {
                    initializeJavaProxyArray(proxy, invocationHandlerAsObject, javaProxyObject, realValueClassName);
                } else {
                    RemoteObjectInvocationHandler invocationHandler =
                        (RemoteObjectInvocationHandler) invocationHandlerAsObject;
                    invocationHandler.setRemoteObjectClient(getRemoteObjectClient());
                    invocationHandler.setRemoteProxyClassLoader(proxy.getClass().getClassLoader());
                    Object proxyObject = invocationHandler.getJavaProxyObject(realValueClassName, false);
                    Array.set(javaProxyObjectArray, i, proxyObject);
                }
            }
        }
    }
    
    public static int[] getArrayDimensions(Object array) {
        int dimensionCount;
        int[] dimensions = null;

        dimensionCount = getDimensionCount(array);
        if (dimensionCount > -1) {
            dimensions = new int[dimensionCount];
            int index = 0;
            // Lengths are taken only along the first element of each level, so ragged arrays take
            // their sizes from element 0. An empty level stops the walk and leaves the deeper
            // entries at 0, e.g. new Foo[2][0][3] gives {2, 0, 0}.
            while (array != null && array.getClass().isArray()) {
                dimensions[index] = Array.getLength(array);
                if (dimensions[index] > 0) {
                    array = Array.get(array, 0);
                } else {
                    array = null;
                }
                index++;
            }
        }
        return dimensions;
    }

    /**
     * The dimension count is the number of '[' characters in the runtime class name, e.g.
     * "[[Ljava.lang.String;" gives 2. It returns -1 for null or a non-array.
     */
    public static int getDimensionCount(Object array) {
        if (array == null) {
            return -1;
        }

        if (!array.getClass().isArray()) {
            return -1;
        }

        String className = array.getClass().getName();
        char[] classNameChars = className.toCharArray();
        int dimensionCount = 0;
        for (int i = 0; i < classNameChars.length; i++) {
            if (classNameChars[i] == '[') {
                ++dimensionCount;
            }
        }
        return dimensionCount;
    }

    public int getVersion() {
        return version;
    }

    private static String getRootDirPath() {
        return Environment.getHotDeployPath();
    }

    public IRemoteObjectManagerClient getRemoteObjectClient() {
        return remoteObjectManagerClient;
    }

    public void setRemoteObjectClient(IRemoteObjectManagerClient remoteObjectManagerClient) {
        this.remoteObjectManagerClient = remoteObjectManagerClient;
    }

    public GUID getRemoteObjectGuid() {
        return remoteObjectGuid;
    }

    private ClassLoader getRemoteProxyClassLoader() {
        return remoteProxyClassLoader;
    }

    private void setRemoteProxyClassLoader(ClassLoader remoteProxyClassLoader) {
        this.remoteProxyClassLoader = remoteProxyClassLoader;
    }
}
