/*
 * Connects to a JMX agent through a JSR 160 service URL and lets callers browse its domains,
 * object names and attribute values. The parameter list (type, url, user, password) is the whole
 * configuration. connection() opens the connector on first use and caches it, and the query
 * methods get their server connection through it. setProps and testConnect call
 * delegatedDisconnect first, so the next query reconnects with the current parameters. Failures
 * are wrapped in LisaException naming the URL or object, and writeXML saves the parameters so the
 * factory can rebuild the connection.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JMX connector for any agent reachable through a standard (JSR 160) service URL, such as the
 * RMI connector a JVM opens with -Dcom.sun.management.jmxremote.port. Listed in lisa.jmx.types.
 */
public class JSR160JMXConnection implements JMXConnection {
	private static Log log = LogFactory.getLog(JSR160JMXConnection.class.getName());

	public static final String URL_KEY = "url";
	public static final String USER_KEY = "user";
	public static final String PASSWORD_KEY = "password";

	private ParameterList props;
	private ClassLoader cl;
	/**
	 * Transient fields are skipped by Java serialization, so a deserialized instance has no open
	 * connection and reconnects on first use.
	 */
	private transient JMXConnector connector;
	private transient MBeanServerConnection mbsc;

	public JSR160JMXConnection() {
		props = new ParameterList();
		props.addParameter(new Parameter(JMXFactory.JMXCONN_TYPE_KEY, getClassName()));
		props.addParameter(new Parameter(URL_KEY, "service:jmx:rmi:///jndi/rmi://localhost:1099/jmxrmi"));
		props.addParameter(new Parameter(USER_KEY, ""));
		Parameter password = new Parameter(PASSWORD_KEY, "");
		password.setEncrypted(true);
		props.addParameter(password);
	}

	public String getTypeName() {
		return "JSR 160 (service URL)";
	}

	public String getClassName() {
		return JSR160JMXConnection.class.getName();
	}

	public void setClassLoader(ClassLoader cl) {
		this.cl = cl;
	}

	public void setProps(ParameterList params) {
		// Without this the cached connection to the old URL would keep being returned after the
		// parameters change.
		delegatedDisconnect();
		props = params;
	}

	public ParameterList getProps() {
		return props;
	}

	public void testConnect() throws LisaException {
		// Drops the cached connection so that a real connection attempt is made; its failure
		// reaches the caller as a LisaException.
		delegatedDisconnect();
		connection();
	}

	/**
	 * Connects on first use and keeps the connection for later calls.
	 */
	private synchronized MBeanServerConnection connection() throws LisaException {
		if (mbsc != null) {
			return mbsc;
		}
		String url = props.getParameterValue(URL_KEY);
		try {
			Map<String, Object> env = new HashMap<String, Object>();
			String user = props.getParameterValue(USER_KEY);
			// Credentials are sent only when a user is given, as the user and password String pair
			// that JMXConnector.CREDENTIALS expects.
			if (!StrUtil.isEmpty(user)) {
				env.put(JMXConnector.CREDENTIALS, new String[] { user, StrUtil.safeString(props.getParameterValue(PASSWORD_KEY)) });
			}
			if (cl != null) {
				// Gives the connector this loader for deserializing attribute values whose classes
				// only it can see.
				env.put(JMXConnectorFactory.DEFAULT_CLASS_LOADER, cl);
			}
			connector = JMXConnectorFactory.connect(new JMXServiceURL(url), env);
			mbsc = connector.getMBeanServerConnection();
			return mbsc;
		} catch (Exception ex) {
			// Closes a connector that was opened before the failure, so the next call starts again
			// from nothing.
			delegatedDisconnect();
			throw new LisaException("Unable to connect to the JMX agent at " + url + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Root, one node per domain, and below it one leaf per object name.
	 */
	public TreeModel hashTreeOfDomainsAndObjects(String domainSearch) throws LisaException {
		try {
			// An empty search matches every domain ("*:*"); "java.lang" becomes the pattern
			// "java.lang:*", which matches all objects in that domain.
			ObjectName pattern = new ObjectName(StrUtil.isEmpty(domainSearch) ? "*:*" : domainSearch + ":*");
			Set<ObjectName> names = connection().queryNames(pattern, null);
			// The TreeMap and TreeSet sort the domains and canonical names, so the tree is ordered
			// alphabetically whatever order queryNames returns.
			Map<String, Set<String>> byDomain = new TreeMap<String, Set<String>>();
			for (ObjectName on : names) {
				Set<String> objs = byDomain.get(on.getDomain());
				if (objs == null) {
					objs = new TreeSet<String>();
					byDomain.put(on.getDomain(), objs);
				}
				objs.add(on.getCanonicalName());
			}
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(getTypeName());
			for (Map.Entry<String, Set<String>> domain : byDomain.entrySet()) {
				DefaultMutableTreeNode dn = new DefaultMutableTreeNode(domain.getKey());
				for (String obj : domain.getValue()) {
					dn.add(new DefaultMutableTreeNode(obj));
				}
				root.add(dn);
			}
			return new DefaultTreeModel(root);
		} catch (LisaException le) {
			// Rethrown as is, so the connection error is not wrapped a second time.
			throw le;
		} catch (Exception ex) {
			throw new LisaException("Unable to list the JMX objects: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The readable attributes of the object, each with its current value where it can be read.
	 */
	public List getObjectAttributeInfoList(String objectName) throws LisaException {
		try {
			ObjectName on = new ObjectName(objectName);
			List<ObjectAttributeInfo> l = new ArrayList<ObjectAttributeInfo>();
			for (MBeanAttributeInfo ai : connection().getMBeanInfo(on).getAttributes()) {
				// Write-only attributes have no value to show and are left out.
				if (!ai.isReadable()) {
					continue;
				}
				Object value = null;
				// mbsc is set here because connection() ran in the loop header. An attribute that
				// fails to read is still listed with a null value instead of ending the whole
				// listing.
				try {
					value = mbsc.getAttribute(on, ai.getName());
				} catch (Exception ex) {
					log.debug("Unable to read " + objectName + " " + ai.getName(), ex);
				}
				l.add(new ObjectAttributeInfo(objectName, ai.getName(), ai.getType(), ai.getDescription(), value));
			}
			return l;
		} catch (LisaException le) {
			throw le;
		} catch (Exception ex) {
			throw new LisaException("Unable to read the attributes of " + objectName + ": " + ex.getMessage(), ex);
		}
	}

	public Object getAttribValue(String objectName, String attribName) throws LisaException {
		try {
			return connection().getAttribute(new ObjectName(objectName), attribName);
		} catch (LisaException le) {
			throw le;
		} catch (Exception ex) {
			throw new LisaException("Unable to read " + objectName + " " + attribName + ": " + ex.getMessage(), ex);
		}
	}

	public synchronized void delegatedDisconnect() {
		// Cleared before the close, so the object can reconnect even when close throws.
		mbsc = null;
		if (connector != null) {
			try {
				connector.close();
			} catch (Exception ex) {
				log.debug("Error closing the JMX connection", ex);
			}
			connector = null;
		}
	}

	/**
	 * Written as the jmxconn element that JMXFactory.factory(Element) reads back.
	 */
	public void writeXML(PrintWriter pw) {
		pw.println("<" + JMXFactory.JMXCONN_TAG + ">");
		props.writeXML(pw, 4);
		pw.println("</" + JMXFactory.JMXCONN_TAG + ">");
	}
}
