/*
 * Collects a configuration's properties into a parameter list, lets callers add properties or swap
 * literal values and URL hosts and ports for "{{key}}" references to them, and saves the
 * configuration when the session is closed. The public constructors pick the configuration and
 * launch state from a project, test case or configuration, and all of them lead into one private
 * constructor that loads the properties. The parameter list and the commit flag are shared by
 * every method: a failed load turns commit off, so nothing is added by getPropertyName and nothing
 * is saved by close. Use it in try-with-resources so that close runs after the edits.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Automatically commits changes to the configuration when closed.
 */
public final class ConfigEditSession implements AutoCloseable
{
    private static Log log = LogFactory.getLog(ConfigEditSession.class);

    /**
     * Default ports by URL protocol, used when a URL gives no port of its own.
     */
    private static final Map< String, Integer > PROTOCOL_PORTS;
    private static final Map< String, Object > EMPTY_LAUNCH_STATE;

    static
    {
        PROTOCOL_PORTS = new HashMap< String, Integer >();
        PROTOCOL_PORTS.put( "http", 80 );
        PROTOCOL_PORTS.put( "https", 443 );
        PROTOCOL_PORTS.put( "ldap", 389 );
        PROTOCOL_PORTS.put( "jnp", 1099 );
        PROTOCOL_PORTS.put( "rmi", 1099 );

        EMPTY_LAUNCH_STATE = Collections.emptyMap();
    }

    /**
     * Looks up the default port for a protocol, giving -1 when the protocol is unknown; for
     * example "https" gives 443 and "ftp" gives -1.
     */
    private static int getDefaultPort( final String protocol )
    {
        final Integer port;

        port = PROTOCOL_PORTS.get( protocol );

        return port == null ? -1 : port.intValue();
    }

    public ConfigEditSession()
    {
        this( LisaFrame.getLisaMainPanel().getCurrentProject() );
    }

    /**
     * Create a session that will edit project properties.
     */
    public ConfigEditSession( final Project project )
    {
        // Project properties are loaded with an empty launch state, while the Configuration
        // constructors pass null.
        this( project.getDefaultConfig(), EMPTY_LAUNCH_STATE, true );
    }

    public ConfigEditSession( final TestCaseInfo testCaseInfo )
    {
        this( testCaseInfo, true );
    }

    /**
     * Create a session that will edit test-case related properties.
     */
    public ConfigEditSession( final TestCaseInfo testCaseInfo, final boolean commit )
    {
        this( testCaseInfo.getDefaultConfig(), testCaseInfo.getLaunchState(), commit );

        // Kept so that close can push the edited properties back into the test case's initial
        // state.
        this.testCaseInfo = testCaseInfo;
    }

    public ConfigEditSession( final TestCase testCase )
    {
        this( testCase.getDefaultConfig(), testCase.getLaunchState(), true );
    }

    public ConfigEditSession( final Configuration configuration )
    {
        this( configuration, null, true );
    }

    public ConfigEditSession( final Configuration configuration, final boolean commit )
    {
        this( configuration, null, commit );
    }

    private ConfigEditSession( final Configuration configuration, final Map< String, Object > launchState,
            final boolean commit )
    {
        this.configuration = configuration;
        this.commit = commit;
        this.testCaseInfo = null;

        try
        {
            /* Load the configuration's properties, applying the launch state if one is given. */
            parameters = configuration.getProps( launchState );
        }
        catch ( Exception e )
        {
            // On a failed load the session goes on with an empty list but turns commit off, so
            // close will not overwrite the stored configuration with it.
            parameters = new ParameterList();
            this.commit = false;

            log.warn( ModuleCore.resources.get( "repo.ConfigEditSession.load.error", configuration.getLocation() ) );
        }
    }

    public void ensureProperty( final String key, final String value )
    {
        if ( !parameters.containsKey(key) )
        {
            // A key that is already present keeps its current value, even if that value differs
            // from the one given.
            parameters.addParameter( new Parameter( key, value ) );
        }
    }

    public String getPropertyReference( final String value )
    {
        final Parameter parameter;
        final String ref;

        parameter = parameters.getParameterByValue( value );

        // Gives null when no parameter holds this value.
        ref = parameter == null ? null : "{{"+parameter.getKey()+"}}";

        return ref;
    }

    public String toUrlWithProperties( final String url, final String hostKey, final String portKey )
    {
        final String ref;

        // A URL that already holds state is returned as it is; otherwise its host, and its port if
        // positive, become property references.
        ref = TestExec.hasState( url ) ? url : convertUrlImpl( new LisaURL( url ), hostKey, portKey ).toString();

        return ref;
    }

    public String toProperty( final String key, final String value )
    {
        final String ref;

        ref = TestExec.hasState( value ) ? value : getPropertyName( key, value );

        return ref;
    }

    @NonNls
    private String getPropertyName( final String key, final String value )
    {
        String name;
        boolean available;
        int seq;

        for ( final Parameter parameter : parameters )
        {
            // A prefix match on the key lets an existing numbered variant be reused: key "HOST"
            // and value "a" return "{{HOST2}}" when HOST2 is already "a".
            if ( parameter.getKey().startsWith( key ) && parameter.getValue().equals( value ) )
            {
                return "{{"+parameter.getKey()+"}}";
            }
        }

        seq = 0;
        available = false;
        name = key;
        // Probes key, key1, key2 and so on until a name is unused; with HOST and HOST1 taken, the
        // new name is HOST2.
        while ( !available )
        {
            if ( parameters.containsKey( name ) )
            {
                seq++;
                name = key + seq;
            }
            else
            {
                available = true;
            }
        }

        // Without commit the name is still returned, but no parameter is added, so later calls may
        // hand out the same name for other values.
        if ( commit )
            parameters.addParameter( new Parameter( name, value ) );

        return "{{"+name+"}}";
    }

    private LisaURL convertUrlImpl( final LisaURL url, final String hostKey, final String portKey )
    {
        final int port;

        port = TestExec.convertStateInt( url.getPort(), getDefaultPort( url.getProtocol() ) );
        url.setHost( getPropertyName( hostKey, url.getHost() ) );

        // Unknown protocols give -1, so when the conversion yields no positive port the URL keeps
        // its port and no property is made for it.
        if ( port > 0 )
            url.setPort( getPropertyName( portKey, Integer.toString( port ) ) );

        return url;
    }

    @Override
    public void close()
    {
        boolean gui;

        if ( commit )
        {
            if ( testCaseInfo != null )
                testCaseInfo.refreshInitStateIntoTestExec();

            // Only the project's default configuration is written to disk here; other
            // configurations are changed only in memory.
            if ( configuration.isProjectDefault() )
            {
                gui = LicenseHelper.isGUI();

                try
                {
                    configuration.saveExternalConfig();

                    if ( gui )
                        LisaFrame.getLisaMainPanel().refreshPropertiesEditor( configuration.getLocation() );
                }
                catch ( final FileNotFoundException fnfe )
                {
                    final String message = ModuleCore.resources.get( "repo.ConfigEditsession.save.error",
                                    configuration.getLocation() );

                    if ( gui )
                    {
                        LisaGuiPanel.errorMsg( LisaFrame.getInstance(),
                                        ModuleCore.resources.get( "repo.ConfigEditSession.save.title" ), message, fnfe );
                    }
                    else
                    {
                        // Without a GUI the save failure is only logged, and close still returns
                        // normally.
                        log.error( message, fnfe );
                    }
                }
            }
        }
    }

    private TestCaseInfo testCaseInfo;
    private Configuration configuration;
    private boolean commit;
    private ParameterList parameters;
}
