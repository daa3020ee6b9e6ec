package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * CustJava is a node where operations of a user-specified class
 * happen in the testrunner. The class must implement
 * CustJavaNodeInterface.
 */
@Step(nameKey = "com.obvelor.lisa.test.CustJavaNode.name", descriptionKey = "com.obvelor.lisa.test.CustJavaNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "custNodes", controller = "com.obvelor.lisa.editor.CustJavaNodeController", editor = "com.obvelor.lisa.editor.CustJavaNodeEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.custjavanode", iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.custjavanode.lg")
public class CustJavaNode extends TestNode implements CustJavaNodeInterface, Serializable {

	/** The default test case parameters. */
	@NonNls
	public static final String PARAMETERS = "parameters";

	/** The name of the test case class. */
	@NonNls
	public static final String CLASS_NAME = "class";

	private static Logger LOGGER = Logger.getLogger(CustJavaNode.class.getName());

	String className = "";

	CustJavaNodeInterface instance = null;

	ParameterList baseList = new ParameterList();

	TestCase testCase;

	Element node;

	transient ClassLoader currentClassLoader;

	transient ClassLoader lastClassLoader;

	private static final long serialVersionUID = 4644729619715687938L;

	// we only get the classloader occasionnally.  This is used as a watermark
	private transient long lastTimeWeGotTheClassloader;

	/**
	 * ctor
	 */
	public CustJavaNode() {
	}

	/**
	 * overridden
	 *
	 * @return name for serialization
	 */
	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.custjn.typeNameMsg");
	}

	/**
	 * @return where the instance comes from
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param cn
	 *            the class name
	 */
	public void setClassname(String cn) {
		className = cn;
	}

	/**
	 * @return param list
	 */
	@Override
	public ParameterList getParameters() {
		return baseList;
	}

	/**
	 * Child classes are to override this one.
	 *
	 * @param ts
	 *            script executing
	 * @param params
	 *            updated to reflect all state stuff
	 * @return result
	 * @throws TestRunException
	 *             always, unless overridden
	 */
	@Override
	public Object executeNodeLogic(TestExec ts, Map params) throws TestRunException {
		// The base class is not meant to run itself. execute calls the loaded instance instead.
		throw new TestRunException(ModuleLegacy.resources.get("test.custjn.mustoverride"), null);
	}

	/**
	 * Execute this instance.
	 *
	 * @param ts
	 *            tests script that is running
	 * @throws TestRunException
	 *             if instance has prob or not setup right
	 */
	@Override
	public void execute(TestExec ts) throws TestRunException {

		// The catch of Throwable turns runtime errors, including load and cast failures from init,
		// into TestRunException, while an existing TestRunException passes through unchanged.
		try { // trap runtimeExceptions too

			init();

			// get the actual parameters
			Map actList = genActualList(ts);

			// raise the class being run, then the starting event
			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, instance.getClass().getName());
			if (!TestEvent.isEventFiltered(ts, TestEvent.EVENT_REQUEST)) {
				ts.raiseEvent(TestEvent.EVENT_REQUEST, name, toDisplayString(instance, actList), false);
			}

			long s = System.currentTimeMillis();
			// call execute logic
			Object res = instance.executeNodeLogic(ts, actList);
			long exec = System.currentTimeMillis() - s;

			if (res == null) {
				// A null result is swapped for a resource message, so the last response and the
				// events never carry null.
				res = ModuleLegacy.resources.get("test.custjn.nullres");
			}

			// raise completion
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);

			// set lastResponse
			ts.setLastResponse(res);

			// raise resp
			if (!quiet) {
				String sv = null;
				if (res instanceof String) {
					sv = (String) res;
				} else {
					// Only String results are sent as they are. Any other result is serialized to
					// XML for the response event.
					sv = XMLObjectSerialization.safeObjectToXML(res);
				}

				ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, sv, false);
			}

		} catch (TestRunException tre) {
			throw tre;
		} catch (Throwable ex) {
			throw new TestRunException(getName(), ModuleLegacy.resources.get("test.custjn.exoncust"), ex);
		}
	}

	private String toDisplayString(CustJavaNodeInterface instance, Map actList) {
		StringBuffer sb = new StringBuffer(128);
		sb.append(instance.getClass().getName());
		sb.append(".executeNodeLogic( ");
		Iterator i = actList.entrySet().iterator();
		boolean first = true;
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			if (!first) {
				sb.append(", ");
			}
			sb.append(entry.getKey().toString());
			sb.append(' ');
			// A null value would throw here, and execute would then report it as a failure of the
			// custom class.
			sb.append(entry.getValue().toString());
			first = false;
		}
		// An extra space is added only when there were arguments, giving "x( a 1 )" but "x( )"
		// when there are none.
		if (!first) {
			// at least 1 entry in the map
			sb.append(' ');
		}
		sb.append(")");
		return sb.toString();
	}

	private Map genActualList(TestExec ts) {
		// A LinkedHashMap keeps the parameter order from the list. Keys and values are both
		// resolved against state, so two keys that resolve to the same text collapse into one
		// entry, with the later one winning.
		Map act = new LinkedHashMap(baseList.size());
		for (int i = 0; i < baseList.size(); i++) {
			Parameter parameter = baseList.get(i);
			act.put(ts.parseInState(parameter.getKey()), ts.parseInState(parameter.getValue()));
		}
		return act;
	}

	/**
	 * Describe this node.
	 *
	 * @return string form
	 */
	@Override
	public String toString() {
		return ModuleCore.resources.get("autogen.test.CustJavaNode.str.0", new String[]{name, type, className, baseList.toArgumentString()});
	}

	/**
	 * init this
	 *
	 * @param test
	 *            the test, used?
	 * @param node
	 *            this node
	 * @throws TestDefException
	 *             if node is bad
	 */
	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			Element pel = XMLUtils.findChildElement(node, PARAMETERS);
			baseList = new ParameterList(pel);

			className = XMLUtils.findChildGetItsText(node, CLASS_NAME);

			// keep for re-init of the class
			testCase = test;
			this.node = node;

			init();

		} catch (TestDefException td) {
			// A TestDefException is rethrown as it is. Other exceptions are wrapped with the init
			// message, and errors have only their text kept, with no cause attached.
			throw td;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.custjn.initprob"), ex);
		} catch (Throwable th) {
			String msg = ModuleLegacy.resources.get("test.custjn.runtimeex") + " " + className + ":" + th.toString();
			throw new TestDefException(name, msg, null);
		}
	}

	/**
	 * May need to be reset for desktop and testrunner cases
	 *
	 * @throws ClassNotFoundException
	 *             if classname is bad
	 * @throws InstantiationException
	 *             if no ctor or something bad
	 * @throws IllegalAccessException
	 *             if cant hack in
	 * @throws TestDefException
	 *             oh no
	 */
	protected void init() throws ClassNotFoundException, InstantiationException, IllegalAccessException,
	TestDefException {
		lastClassLoader = currentClassLoader;
		long now = System.currentTimeMillis();

		// assert the latest class loader every 10s or if instance is null
		if (null == instance || now - lastTimeWeGotTheClassloader >= 10000) {
			lastTimeWeGotTheClassloader = now;
			currentClassLoader = Environment.getClassLoader();

			// may have been reloaded
			if (!currentClassLoader.equals(lastClassLoader)) {
				LOGGER.debug("Class loader has changed, need to re-init the custom java node");
				Class clazz = currentClassLoader.loadClass(className);
				// The cast fails with a ClassCastException if the class does not implement
				// CustJavaNodeInterface. execute wraps that failure as a TestRunException.
				instance = (CustJavaNodeInterface) clazz.newInstance();
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("init: created a new instance " + instance + " of class " + clazz.getName() + " from classloader " + currentClassLoader);
				}
				// The new instance is initialized from the saved test and node, so initialize must
				// have stored them before init runs.
				instance.initialize(test, node);
			}

		} else {
			cat.trace("Not settingContextClassLoader just yet");
		}
	}

	/**
	 * Writes the class name and the parameters, as initialize reads them.
	 *
	 * @param pw
	 *            out stream
	 */
	@Override
	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, CLASS_NAME, className);
		XMLUtils.streamOpenTag(pw, PARAMETERS);
		baseList.writeXML(pw, 2);
		XMLUtils.streamCloseTag(pw, PARAMETERS);
	}

}
