/*
 * Picks a browser user-agent string at random, weighted per entry, and stores it under the
 * ice.browser.http.agent state key when a test starts. initialize keeps the companion element and
 * also parses its Agent children into a ParameterList of agent to weight. When none was set,
 * getCustomParams falls back to a default list read from a file under the LISA home. The run-time
 * pick rereads Agent elements from the kept element, repeating each agent weight times so a
 * uniform index yields a weighted choice, while writeSubXML saves the ParameterList as Agent
 * elements.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
    Implements a companion type class for configuring a test
    for a browser choice.
*/
@Companion(
		nameKey="com.obvelor.lisa.test.BrowserSelection.name",
		descriptionKey="com.obvelor.lisa.test.BrowserSelection.description",
		moduleKey="com.obvelor.lisa.core.ModuleCore",
		category="knowncomps",
		controller="com.obvelor.lisa.editor.CompanionController",
		editor="com.obvelor.lisa.editor.BrowserSelectionEditor") //$NON-NLS-1$
public class BrowserSelection extends CompanionBase implements Serializable {
	private static Log cat = LogFactory.getLog(BrowserSelection.class);
	public static final String AGENT_TAG = "Agent";
	
	/** user agent */
	@NonNls
	public static final String USERAGENT_ATTRIB = "user-agent";
	
	@NonNls
	public static final String WEIGHT_ATTRIB = "weight";
	
	@NonNls
	public static final String USER_AGENT_FIELD = "User-Agent";
	
	/**
	 * Read from resources once at class load; the field is not final, so it can be reassigned.
	 */
	public static String BROWSERS_FILE = ModuleCore.resources.get("autogen.test.BrowserSelection.str.2"); //$NON-NLS-1$

	private static Random rand = new Random(System.currentTimeMillis());

	public String getTypeName () {
		return ModuleLegacy.resources.get("test.brows.typeNameMsg"); //$NON-NLS-1$
	}

	public void initialize (Element compEl) throws TestDefException {
		this.compEl = compEl;
		// Parsed here so that writeSubXML saves the entries as loaded, with weights kept as raw
		// strings.
		this.parameters = getParameterListFromXML(compEl);
	}

	public Object getCustomParams() {
		// The lock stops two callers from both loading defaults; if loading fails, parameters
		// stays null and the next call tries again.
		synchronized (this) {
			if (parameters==null)
				parameters=loadDefaultBrowsers();
		}
		return parameters;
	}

	
	/**
	 * Loads the default browser list from BROWSERS_FILE under the LISA home.
	 * @return ParameterList that may have loaded the default options for a list of browser user-agents.
	 */
	public static ParameterList loadDefaultBrowsers() {
		ParameterList pl = null;
		// Any failure opening or parsing the file is logged, and null is returned instead of
		// throwing.
		try {
			Document doc =XMLUtils.openXMLDoc(Environment.getLisaHomeFile(BROWSERS_FILE));
			Element compEl=doc.getDocumentElement();
			pl = getParameterListFromXML(compEl);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("editor.browserseled.badreadfile")+" "+BROWSERS_FILE, ex); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return pl;
    }
	
	private static ParameterList getParameterListFromXML(Element compEl) {
		ParameterList pl = new ParameterList();
		NodeList nl = compEl.getElementsByTagName(AGENT_TAG);
		boolean done = false;

		// Stops when item returns null past the end: done is set and continue re-tests the
		// condition. Agents with an empty user-agent are skipped, and weight is stored unchecked,
		// so a bad number is only caught when getAgents parses it.
		for (int i = 0; !done; i++) {
			try {
				Node n = nl.item(i);
				done = (n == null);
				if (done) {
					continue;
				}
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) n;
					String agent = e.getAttribute(USERAGENT_ATTRIB);
					if (agent != null && agent.length() > 0) {
						String weight = e.getAttribute(WEIGHT_ATTRIB);
						pl.put(agent, weight);
					}
				}
			} catch (Exception ex) {
				cat.error(ModuleLegacy.resources.get("editor.browserseled.badfileread")+" "+AGENT_TAG+" tag, skipping."); //$NON-NLS-1$
			}
		}
		return pl;
	}
	
	public void testStarting (TestExec ts) throws TestRunException {
		try {
			// Agents come from compEl, not from parameters, so a default list loaded by
			// getCustomParams plays no part here. With no usable agent the modulo divides by zero,
			// and that is wrapped below.
			List<String> agents = getAgents();
			// The absolute remainder is always below size; e.g. [X, X, Y] with nextInt -4 gives
			// -1, index 1, X, and X wins two picks in three.
			int index = Math.abs(rand.nextInt() % agents.size());
			String user_agent = agents.get(index);
			if (cat.isDebugEnabled()) cat.debug("User-Agent will be " + user_agent); //$NON-NLS-1$
			ts.setStateValue("ice.browser.http.agent", user_agent); //$NON-NLS-1$
			setLongMsg(true, ModuleCore.resources.get("autogen.test.property.set.str.0", "ice.browser.http.agent", user_agent)); //$NON-NLS-1$

		} catch (Throwable tw) {
			throw new TestRunException(ModuleLegacy.resources.get("test.brows.ex"), tw); //$NON-NLS-1$
		}
	}

	public void testEnded (TestExec ts) throws TestRunException {
		// no-op
	}

	private Element compEl;

	public List<String> getAgents() {
		ArrayList<String> agents = new ArrayList<String>(20);
		if (compEl != null) {
			NodeList nl = compEl.getElementsByTagName(AGENT_TAG);
			for (int i = 0;; i++) {
				try {
					Node n = nl.item(i);
					if (n == null) {
						break;
					}
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						String agent = e.getAttribute(USERAGENT_ATTRIB);
						if (agent == null || agent.length() == 0) {
							continue;
						}

						String weight = e.getAttribute(WEIGHT_ATTRIB);
						// A weight that is not an integer throws before any copy is added, and the
						// catch logs it and moves on to the next element; zero or negative weights
						// add nothing.
						int count = Integer.parseInt(weight);
						for (int c = 0; c < count; c++) {
							agents.add(agent);
						}
					}
				} catch (Exception ex) {
					cat.error(ModuleLegacy.resources.get("test.brows.badread") + " " + AGENT_TAG + " " + ModuleLegacy.resources.get("test.brows.badread2")); //$NON-NLS-1$
				}
			}
		}
		if (cat.isDebugEnabled()) cat.debug("Agent list has " + agents.size() + " entries."); //$NON-NLS-1$ //$NON-NLS-2$
		return agents;
	}

	public void writeSubXML(PrintWriter ps) {
		// Writes nothing when no parameters were parsed or loaded.
		if (parameters!=null) {
			writeSubXML(ps,parameters);
		}
	}
	
	public static void writeSubXML(PrintWriter ps, ParameterList params) {
		String spaces = "        ";
		
		for(Enumeration<Parameter> e = params.terms(); e.hasMoreElements();) {
			Parameter p = e.nextElement();
			// Entries weighted "0" or empty are left out of the saved XML, so a later initialize
			// from that XML won't see them.
			if (p.getValue().equals("0") || p.getValue().equals("")) { //$NON-NLS-1$
				continue;
			}
			
			ps.print(spaces);
			ps.print("<");
			ps.print(AGENT_TAG);
			ps.print(" ");
			ps.print(USERAGENT_ATTRIB);
			ps.print("=\"");
			ps.print(p.getKey());
			ps.print("\" ");
			ps.print(WEIGHT_ATTRIB);
			ps.print("=\"");
			ps.print(p.getValue());
			ps.println("\" />");
		}
		ps.flush();
	}
	
	/** Serial value */
	private static final long serialVersionUID = 5278599091488911652L;
	
	/** List of parameters (UserAgent:weight) */
	private ParameterList parameters;
}
