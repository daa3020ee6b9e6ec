/*
 * Builds JMX connectors from class names listed in system properties. Each type gets its own
 * URLClassLoader over a shared JMX location under the LISA home plus any per-type path, and the
 * class is instantiated there and wrapped in a JMXAccessProxy so callers see only JMXConnection.
 * getAllJMXConnectors builds one of each listed type and skips any that fail, while the Element
 * and String overloads build a single connector and attach its parameters.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class JMXFactory {
	protected static Log log = LogFactory.getLog(JMXFactory.class.getName());
	
	public static final String JMXCONN_TAG = "jmxconn";
	public static final String JMXCONN_TYPE_KEY = "type";
	
	/**
	 * Maps a connector type to the name of another system property whose value is a path list of
	 * extra class path entries for that type.
	 */
	private static ParameterList typeProps = new ParameterList(System.getProperty("lisa.jmx.typeprops"));		//Property names to use to further define classpath
	
	public static Map<String, JMXConnection> getAllJMXConnectors() {
		String[] all = StrUtil.makeArrayFromCommas(System.getProperty("lisa.jmx.types"));
		
		Map<String, JMXConnection> m = new TreeMap<String, JMXConnection>();

		ClassLoader old = Thread.currentThread().getContextClassLoader();	//just make sure
		try {
			for (int i = 0; i < all.length; i++) {
				String type = all[i];
				try {
					JMXConnection jmx = factory(type);
					// Keyed by the connector's display name, which the TreeMap keeps sorted; two
					// types with the same name leave only the later one.
					m.put(jmx.getTypeName(), jmx);
				} catch (Throwable ex) {
					log.info("JMX Connector of type " + type 
							+ " will not be available.  Please refer to the LISA User's Guide to configure this connector"
							+ " in the lisa.properties file.", ex);
					log.debug("Exception...", ex);
				}
			}
		} finally {
			// factory replaces the thread's context class loader, so it is restored here even if a
			// type fails.
			Thread.currentThread().setContextClassLoader(old);
		}
		
		return m;
	}
	
	
	public static JMXConnection factory(Element mce) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Element jmxc = XMLUtils.findChildElement(mce, JMXCONN_TAG);
		ParameterList props = new ParameterList(jmxc);
		String type = props.getParameterValue(JMXCONN_TYPE_KEY);
		
		return JMXFactory.factory(type, props);
	}
	public static JMXConnection factory(String type, ParameterList props) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		JMXConnection jmx = factory(type);
		jmx.setProps(props);
		return jmx;
	}
	private static JMXConnection factory(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		ClassLoader loader = buildClassLoader(type);
		
		// The context loader is left set to the new loader; callers that need the old one must
		// restore it, as getAllJMXConnectors does.
		Thread.currentThread().setContextClassLoader(loader);
		Object jmxo = loader.loadClass(type).newInstance();
		JMXConnection jmx = (JMXConnection) JMXAccessProxy.makeConnectionProxy(jmxo, loader);
		jmx.setClassLoader(loader);
		
		return jmx;
	}
	
	private static ClassLoader buildClassLoader(String type) {
		List<URL> allEntries = new ArrayList<URL>();
		String jmxs = Environment.getLisaHomeFile(ModuleLegacy.resources.get("autogen.stats.jmx.JMXFactory.str.0"));
		addToList(jmxs, allEntries);

		String prop = typeProps.getParameterValue(type);
		if (StrUtil.isEmpty(prop)) {
			log.debug("There is no custom classloader property for type " + type);
		} else {
			String path = System.getProperty(prop);
			if (StrUtil.isEmpty(path)) {
				log.debug("There are no additional class path entries defined for type " + type);
			} else {
				addToList(path, allEntries);
			}
		}
		
		URL[] urls = allEntries.toArray(new URL[allEntries.size()]);
        ClassLoader jmxClassLoader = JMXConnection.class.getClassLoader();
        String name = jmxClassLoader.getClass().getName();
        ClassLoader cl;
        // Under an OSGi framework the loader of JMXConnection becomes the parent, so the interface
        // stays visible to the new loader as the proxy requires; elsewhere the system class loader
        // is the parent.
        if (name.startsWith("org.eclipse.osgi")) {
        	cl = new URLClassLoader(urls, jmxClassLoader);
        } else {
        	cl = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        }
        return cl;
	}
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "we know and dont add it to the list.")
	private static void addToList(String more, List<URL> list) {
		// Property references are resolved on the whole string and again on each entry.
		more = TestExec.lookupLisaPropsValue(more);		//can parameterize
		// Splits on the platform path separator, so "a.jar:b.jar" on Unix gives two entries.
		StringTokenizer st = new StringTokenizer(more, File.pathSeparator, false);
		while (st.hasMoreTokens()) {
			String it = st.nextToken();
			it = TestExec.lookupLisaPropsValue(it);		//can parameterize
			try {
				if (Utilities.isWindows()) {
					it = Utilities.buildWindowsFriendlyPath(it);
				}
				File f = new File(it);
				// Missing entries are logged and skipped rather than failing the loader.
				if (!f.exists()) {
					log.info("Entry for JMX provider " + it + " does not exist.");
					continue;
				}
				list.add(f.toURI().toURL());
			} catch (Exception ex) {
				log.info("Invalid class path entry: " + it);
			}
		}
	}
	
	public static String explainException(Throwable tw) {
		// Returns the same class path message whatever the exception.
		return ModuleLegacy.resources.get("lisa.jmx.badclasspath");
	}
}
