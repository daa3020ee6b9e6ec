package com.obvelor.lisa.test;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a configuration to load before executing a set of test data
 */
public class Configuration implements IWriteXML, Serializable
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    /**
     * The Configuration name.
     */
    private String name = "";

    /**
     * whether this config represents a linked external config
     */
    private boolean external;

    /**
     * The location of the file for an external configuration
     */
    private String location = "";

    /**
     * The substituted location of the file for an external configuration
     */
    private String substitutedLocation = "";

    /**
     * The properties.
     */
    private ParameterList props;

    /**
     * Determine whether this configuration is the active config for the project
     */
    private boolean currentActive = false;

    /**
     * Contains TRUE if this configuration is set as the default in project
     * settings.
     */
    private boolean isProjectDefault;

    /**
     * Creates a new Configuration instance.
     */
    public Configuration()
    {
        this.name = "default";
        this.external = false;
    }

    /**
     * Creates a new Configuration instance.
     *
     * @param name name for configuration
     * @param props properties for configuration
     */
    public Configuration(String name, ParameterList props)
    {

        this.name = name;
        this.external = false;
        this.props = props;
    }

    /**
     * config name
     *
     * @return String
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Set name
     *
     * @param s String
     */
    public void setName(String s)
    {
        this.name = s;
    }

    /**
     * whether this configuration is external
     *
     * @return boolean
     */
    public boolean isExternal()
    {
        return this.external;
    }

    /**
     * Sets whether this configuration is external
     *
     * @param external boolean
     */
    public void setExternal(boolean external)
    {
        this.external = external;
    }

    /**
     * location of configuration
     *
     * @return String
     */
    public String getLocation()
    {
        return this.location;
    }

    /**
     * Set location, may include system variable refs
     *
     * @param s String
     */
    public void setLocation(String s)
    {
        this.location = StrUtil.safeString(s);
    }

    /**
     * Get substituted location, contains no system variable refs, as well as
     * property "path" separators converted to required separators for platform
     *
     * @return String
     */
    public String getSubstitutedLocation()
    {
        return substitutedLocation;
    }

    /**
     * Set substituted location, contains no system variable refs, as well as
     * property "path" separators converted to required separators for platform
     */
    private void setSubstitutedLocation(String s)
    {
        this.substitutedLocation = s;
    }

    /**
     * Returns the properties, loading them on first use.
     *
     * @param launchState
     * @return props, the Property list
     */
    public ParameterList getProps(final Map<String, Object> launchState) throws TestDefException
    {
        // Props are created lazily: an external config reads its property file on first use, any
        // other config starts with an empty list. Either way duplicate keys are then disallowed.
        if (props == null)
        {
            if (external)
                reloadExternalProps(launchState);
            else
                props = new ParameterList();

            // Runs only when the list was just created here, so a list handed in through setProps
            // or the constructor keeps its own duplicate setting.
            props.setAllowDupes(false);
        }

        if (log.isDebugEnabled())
            log.debug("(getProps) props=" + props);
        return (props);
    }

    /**
     * Sets the props for this configuration
     *
     * @param props The new props
     */
    public void setProps(ParameterList props)
    {
        this.props = props;
    }

    /**
     * Reload the properties file associated with an external configuration
     *
     * @param launchState
     */
    public void reloadExternalProps(Map<String, Object> launchState) throws TestDefException
    {
        try
        {
            // A fresh list is filled and then replaces the old one, so properties removed from the
            // file do not survive a reload.
            final ParameterList newProps = new ParameterList();

            final TestExec testExec = TestExec.makeSimpleTestExec();
            if (launchState != null)
                testExec.setStateValues(launchState, false);

            // The location may hold state references, resolved against the launch state copied
            // into a throwaway TestExec above.
            final String substitutedLocation =
                    testExec.parseInState(this.location.toString(), true);
            newProps.readPropertyFile(substitutedLocation);
            props = newProps;

            // Records the file time so callers can tell whether the file changed since this load.
            lastModifiedTime = new File(substitutedLocation).lastModified();
        }
        catch (Exception ex)
        {
            // Every failure, including a bad location or an unreadable file, is wrapped with the
            // config name in the message.
            throw new TestDefException(ModuleCore.resources.get("autogen.test.Configuration.str.4", new String[]{this.name, ex.getMessage()}), ex);
        }
    }

    /**
     * Activate configuration
     *
     * @param ts TestExec
     * @throws TestRunException
     */
    public void applySpecialConfiguration(TestCase test, TestExec ts) throws TestRunException
    {

        // Both values may hold state references and are resolved against the running TestExec
        // before use.
        String hotDeploy = ts.parseInState(props.getParameterValue(Configuration.HOT_DEPLOY));
        String moreJars = ts.parseInState(props.getParameterValue(Configuration.MORE_JARS));
        // HOT_DEPLOY takes precedence: when set, MORE_JARS goes into the new class loader instead
        // of being appended to the current one.
        if (!StrUtil.isEmpty(hotDeploy))
            setupHotDeploy(ts, hotDeploy, moreJars);
        else
            if (!StrUtil.isEmpty(moreJars))
                addJars(ts, moreJars);
    }

    private void addJars(TestExec ts, String moreJars) throws TestRunException
    {
        // The context loader is set first so that Environment.getClassLoader returns the loader
        // the extra jars must join.
        ts.setContextClassLoader();

        ClassLoader cl = Environment.getClassLoader();
        // Jars can only be appended to a HotDeployClassLoader; any other loader fails the run
        // instead of silently ignoring MORE_JARS.
        if (!(cl instanceof HotDeployClassLoader))
            throw new TestRunException(ModuleCore.resources.get("autogen.test.Configuration.str.5", new String[]{cl.getClass().getName()}), null);

        if (log.isDebugEnabled())
            log.debug("Adding jars to class loader: " + moreJars);

        URL[] these = ClassLoaderSandbox.parseClassPathEntries(moreJars);
        HotDeployClassLoader hot = (HotDeployClassLoader) cl;
        for (URL url : these)
            hot.addURL(url);
    }

    /**
     * Initializes the hot deploy class loader
     *
     * @param ts
     * @param hotDeploy classpath
     */
    private void setupHotDeploy(TestExec ts, String hotDeploy, String moreJars) throws TestRunException
    {
        try
        {
            if (log.isDebugEnabled())
                log.debug("Attempting to create custom hot deploy classloader on path: " + hotDeploy + " with additional jars " + moreJars);
            ClassLoader cl = ClassLoaderSandbox.makeCustClassLoader(moreJars, hotDeploy, null);
            ts.setClassLoader(cl);
            if (log.isDebugEnabled())
                log.debug("Created custom hot deploy classloader " + cl.toString() + " on path: " + hotDeploy + " with additional jars " + moreJars);
        }
        catch (Throwable tw)
        {
            // Throwable is caught so that class loading errors also surface as a TestRunException.
            throw new TestRunException(ModuleCore.resources.get("autogen.test.Configuration.str.6", new String[]{tw.getMessage()}), tw);
        }
    }

    /**
     * Returns the names of the given configurations
     *
     * @param configs
     * @return config names
     */
    public static String[] getValidConfigNames(List configs)
    {
        String[] names = new String[configs.size()];

        for (int i = 0; i < configs.size(); i++)
        {
            Configuration c = (Configuration) configs.get(i);

            names[i] = c.getName();
        }

        return names;
    }

    /**
     * Identifier
     */
    private static final String CONFIGS_TAG = "Configurations";

    /**
     * Identifier
     */
    private static final String CONFIG_TAG = "Configuration";

    /**
     * Identifier
     */
    private static final String NAME_TAG = "name";

    /**
     * Identifier
     */
    private static final String EXTERNAL_TAG = "external";

    /**
     * Identifier
     */
    private static final String PROPS_TAG = "props";

    /**
     * doc string
     */
    private static final String DOCUMENT_TAG = "doc";

    /**
     * Hot deploy
     */
    @NonNls
    public final static String HOT_DEPLOY = "HOT_DEPLOY";

    /**
     * More jars
     */
    @NonNls
    public final static String MORE_JARS = "MORE_JARS";

    /**
     * Fail notify
     */
    @NonNls
    public final static String FAIL_NOTIFY = "NOTIFY_ON_FAIL";

    /**
     * One step
     */
    @NonNls
    public final static String ONE_STEP_MODE = "ONE_STEP_MODE";

    /**
     * Resource contraints group
     */
    @NonNls
    public final static String RESOURCE_GROUP = "RESOURCE_GROUP";

    /**
     * Specifies which selenium client type to use.
     */
    @NonNls
    public final static String SELENIUM_BROWSER_TYPE = "selenium.browser.type";

    /**
     * An array of special keys that get special handling on a run.
     */
    public final static String SPECIAL_KEYS[] = { HOT_DEPLOY, MORE_JARS, FAIL_NOTIFY, RESOURCE_GROUP,
            SELENIUM_BROWSER_TYPE};

    /**
     * Loads the configurations under the given root element.
     *
     * @return The configurations for the given root element.
     */
    public static List<Configuration> loadConfigurations(Element tce)
    {
        return loadConfigurations(tce, null);
    }

    /**
     * Loads the configurations under the given root element.
     *
     * @param launchState
     * @return The configurations for the given root element.
     */
    public static List<Configuration> loadConfigurations(Element tce, Map<String, Object> launchState)
    {
        List<Configuration> configs = new LinkedList<Configuration>();

        Element topC = XMLUtils.findChildElement(tce, CONFIGS_TAG);
        if (topC != null)
        {
            NodeList nl = topC.getElementsByTagName(CONFIG_TAG);
            // The loop ends at the first null item rather than at the list length.
            for (int i = 0; ; i++)
            {
                Element e = (Element) nl.item(i);
                if (e == null)
                    break;
                Configuration cfg = loadConfig(e, launchState);

                configs.add(cfg);
            }
        }

        // With no Configuration elements, the root's Prop name/value pairs become a single config
        // named "default", so the result is never empty.
        if (configs.size() == 0)
        {
            Configuration cfg = doGlobalProps(tce);
            configs.add(cfg);
        }

        return (configs);
    }

    /**
     * Loads all of the config file located under 'projectRoot'
     * @param projectRoot
     * @param launchState
     * @return the loaded configurations
     */
    public static List<Configuration> loadConfigurations(String projectRoot, Map<String, Object> launchState)
    {
    	List<Configuration> configs = new LinkedList<Configuration>();
    	String[] configFiles = ProjectManager.getAllConfigs(projectRoot);
    	// Returns an empty list when the project holds no config files.
    	if(configFiles != null && configFiles.length > 0)
    	{
    		for(String configFile : configFiles)
    		{
    			Configuration cfg = loadConfig(projectRoot, configFile, launchState);
    			configs.add(cfg);
    		}
    	}
        return (configs);
    }
    
    private static Configuration doGlobalProps(Element tce)
    {
        Map ht = XMLUtils.putElementsInTable(tce, "Prop", "name", "value");
        ParameterList pl = new ParameterList();
        pl.addAll(ht);
        return new Configuration("default", pl);
    }

    /**
     * Sets the result config for this execution
     *
     * @param configSpec The config name to use
     * @return The configuration to use
     * @throws TestDefException
     */
    public static Configuration setConfiguration(TestCase tc, String configSpec)
            throws TestDefException
    {
        // The default config's props go into the launch state first, so a named config loaded
        // after it overrides matching keys.
        Configuration cfg1 = tc.getDefaultConfig();
        if (cfg1 != null)
            tc.addToLaunchState(cfg1.getProps(tc.getLaunchState()));

        if (StrUtil.isEmpty(configSpec))
            return cfg1;

        // check if the config already exists
        Configuration cfg2 = null;
        for (Configuration configuration : tc.getConfigurations())
        {
            if (configuration.getName().equals(configSpec))
            {
                cfg2 = configuration;
                break;
            }
        }

        // A name that matches no known config is treated as the location of an external property
        // file.
        if (cfg2 == null)
        {
            cfg2 = new Configuration();
            cfg2.setName(configSpec);
            cfg2.setExternal(true);
            cfg2.setLocation(configSpec);
            cfg2.setSubstitutedLocation(ProjectManager.convertPathToPropertyString(configSpec, tc.getProjectRoot()));
        }
            // Uses the spec as given rather than the resolved location, so for an unknown file
            // this is 0 and it overwrites any time set earlier.
            cfg2.lastModifiedTime = new File(configSpec).lastModified();  
          
            ParameterList pl = cfg2.getProps(tc.getLaunchState());



        // now merge it in on top of existing launchState
        tc.addToLaunchState(pl);
        return cfg2;
    }

    /**
     * Read a configuration
     *
     * @param config
     * @return The configuration read from the element.
     */
    public static Configuration loadConfig(Element config)
    {
        return loadConfig(config, null);
    }

    /**
     * Read a configuration
     *
     * @param config
     * @param state
     * @return The configuration read from the element.
     */
    public static Configuration loadConfig(Element config, Map<String, Object> state)
    {
        if (config == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.Configuration.str.8", new String[0]));

        Configuration c = new Configuration();

        c.setName(XMLUtils.findChildGetItsText(config, NAME_TAG));
        // A missing or unparsable external flag counts as false.
        c.external = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(config, EXTERNAL_TAG), false);

        if (c.external)
        {

            c.setLocation(XMLUtils.findChildGetItsText(config, DOCUMENT_TAG));

            if (c.props == null)
                c.props = new ParameterList();

            final TestExec testExec = TestExec.makeSimpleTestExec();
            if (state != null)
                testExec.setStateValues(state, false);

            final String substitutedLocation =
                    testExec.parseInState(c.getLocation(), true);
            // A read failure is only logged: the config is still returned with whatever props were
            // read, possibly none.
            try
            {
                c.props.readPropertyFile(substitutedLocation);
                c.lastModifiedTime = new File(substitutedLocation).lastModified();
            }
            catch (IOException e)
            {
                log.error("Unable to read configuration " + substitutedLocation + " because of error: " + e.toString(), e);
            }
        }
        else
        {
            Element params = XMLUtils.findChildElement(config, PROPS_TAG);
            if (params != null)
                c.props = new ParameterList(params);
            else
                c.props = new ParameterList();
        }

        return c;
    }

    
    public static Configuration loadConfig(String projectRoot, String configFile, Map<String, Object> state)
    {
    	return loadConfig(projectRoot, configFile, state, false);
    }
    
    
    /**
     * Read external configuration file
     *
     * @param configFile Absolute path to configuration properties file
     * @param state
     * @return The configuration read from the file, or null if the active
     *         configuration could not be read in the GUI.
     */
    public static Configuration loadConfig(String projectRoot, String configFile, Map<String, Object> state, boolean isActiveConfig)
    {
        if (configFile == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.Configuration.str.9", new String[0]));

        Configuration c = new Configuration();
        c.setLocation(configFile);
        c.lastModifiedTime = new File(configFile).lastModified();
        c.setSubstitutedLocation(ProjectManager.convertPathToPropertyString(configFile, projectRoot));
        // The file name, extension included, becomes the config name.
        c.setName(new File(configFile).getName());
        c.external = true;

        if (ProjectManager.isDefaultProjectConfig(projectRoot, configFile))
            c.setProjectDefault(true);
        if (c.props == null)
            c.props = new ParameterList();

        final TestExec testExec = TestExec.makeSimpleTestExec();
        if (state != null)
            testExec.setStateValues(state, false);

        // Only the active config shown in the GUI returns null on a read failure; otherwise the
        // config comes back with empty or partial props.
        try
        {
            c.props.readPropertyFile(configFile);
        }
        catch (IOException e)
        {
        	if(LicenseHelper.isGUI())
        	{
        		if(isActiveConfig)
        		{
        			LisaGuiPanel.infoMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.test.Configuration.str.10", new String[0]), ModuleCore.resources.get("autogen.test.Configuration.str.11", new String[]{c.getName(), projectRoot}));
            		if (log.isDebugEnabled())
            			log.debug("Unable to read configuration " + configFile + " because of error: " + e.toString(), e);
            		return null;
        		}
        	}
        	else
        		log.error("Unable to read configuration " + configFile + " because of error: " + e.toString(), e);
        }

        return c;
    }

    /**
     * Write some test configurations to the stream
     *
     * @param pw The stream
     * @param configs List(Configuration)
     */
    public static void writeConfigurations(PrintWriter pw, List<Configuration> configs)
    {
        XMLUtils.streamOpenTag(pw, CONFIGS_TAG);

        for (Configuration config : configs)
            config.writeXML(pw);

        XMLUtils.streamCloseTag(pw, CONFIGS_TAG);
    }

    /**
     * XML writer
     *
     * @param ps PrintWriter
     */
    public void writeXML(PrintWriter ps)
    {
        XMLUtils.streamOpenTag(ps, CONFIG_TAG);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, this.name.toString());

        XMLUtils.streamTagAndChild(ps, EXTERNAL_TAG, String.valueOf(this.external));

        // An external config writes only its location, never its properties; the file itself is
        // saved through saveExternalConfig.
        if (this.external)
            XMLUtils.streamTagAndChild(ps, DOCUMENT_TAG, StrUtil.safeString(this.location));
        else if (this.props != null)
        {
            XMLUtils.streamOpenTag(ps, PROPS_TAG);
            this.props.writeXML(ps, 4);
            XMLUtils.streamCloseTag(ps, PROPS_TAG);
        }
        XMLUtils.streamCloseTag(ps, CONFIG_TAG);
    }

    /**
     * true if the configuration is current active context
     *
     * @return
     */
    public boolean isCurrentActive()
    {
        return currentActive;
    }

    /**
     * true if the configuration is current active context
     *
     * @param currentActive
     */
    public void setCurrentActive(boolean currentActive)
    {
        this.currentActive = currentActive;
    }

    /**
     * Provides string representation of the configuration object.
     *
     * @return name of configuration
     */
    public String toString()
    {
        return getName();
    }

    public void setProjectDefault(boolean isProjectDefault)
    {
        this.isProjectDefault = isProjectDefault;
    }

    public boolean isProjectDefault()
    {
        return isProjectDefault;
    }

    /**
     * Save configuration to the specified external storage.
     *
     * @param out OutputStream
     */
    public void saveExternalConfig(OutputStream out) throws FileNotFoundException
    {
        try
        {
            // Props are written encrypted. The stream is closed here, also for a stream passed in
            // by the caller.
            this.props.writeEncryptedPropsFile(out);
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            log.error(e.getMessage() != null ? e.getMessage() : e.toString(), e);
            throw (FileNotFoundException) new FileNotFoundException(e.getMessage()).initCause(e);
        }
    }

    public void saveExternalConfig() throws FileNotFoundException
    {
        if (isExternal() && getLocation() != null)
        {
            // The file is rewritten only when its content or the encryption flags differ, so
            // saving an unchanged config leaves its timestamp alone.
            if (isChanged())
            {
                try
                {
                    saveExternalConfig(new FileOutputStream(new File(getLocation())));
                    lastModifiedTime = new File(getLocation()).lastModified();                    
                }
                catch (FileNotFoundException e)
                {
                    log.debug("Could not save properties: " + e.getMessage(), e);
                    throw e;
                }
            }
        }
    }

    private boolean isChanged()
    {
        if (isExternal() && getLocation() != null)
        {
            ParameterList origProps = new ParameterList();

            // An unreadable file leaves origProps empty, and the string comparison below then
            // reports a change unless the current props are also empty.
            try
            {
                TestExec testExec = TestExec.makeSimpleTestExec();
                String substitutedLocation =
                        testExec.parseInState(this.location, true);
                origProps.readPropertyFile(substitutedLocation);
            }
            catch (Exception e)
            {
                log.debug("Unable to read configuration " + this.name +
                        " because of error: " + e.getMessage(), e);
            }

            // Equal string forms still differ if any property changed its encryption flag, so each
            // flag is checked as well.
            if (origProps.toString().equals(props.toString()))
            {
                int size = props.size();
                for (int i = 0; i < size; i++)
                {
                    Parameter prop = props.get(i);
                    Parameter origProp = origProps.getParameter(prop.getKey());
                    if (prop.isEncrypted() != origProp.isEncrypted())
                        return true;
                }
                return false;
            }
        }
        // Anything that is not external with a location always counts as changed.
        return true;
    }

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
    
    private long lastModifiedTime = 0;

    private static Log log = LogFactory.getLog("com.obvelor.lisa.test.Configuration");
    private static final long serialVersionUID = -3877624348838964893L;
}
