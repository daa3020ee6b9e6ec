/*
 * Edits a test step that reads a file, keeping the step's location, property key, charset, binary
 * and cache settings as attributes on the edited test node. Attributes are seeded with defaults
 * when absent or copied from an existing step by migrate. writeSubXML then streams them, so it
 * expects Loc, PropKey, binary and cache to have been set by one of those two. The same attributes
 * feed the list of referenced properties and the generated step name.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

import javax.swing.Icon;

/**
 * AbstractFileNodeController is for controlling instances of type
 * <code>FileNode</code> which provide a generic way to access a file.
 */
public abstract class AbstractFileNodeController<K extends FileNode> extends StepDelegateController<K> {
	/**
	 * Looked up once when the class loads and returned as the editor name.
	 */
	public static final String NAME = ModuleLegacy.resources.get("editor.filenoded.title", new String[0]);

	/** Returns the small icon for <code>this</code> AbstractFileNodeController. */
	@Override
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.file");
	}

	/** Returns the large icon for <code>this</code> AbstractFileNodeController. */
	@Override
	public Icon getLargeIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.file.lg");
	}

	/**
	 * Sets the variable values for <code>TestNode</code> required for writing
	 * out the XML document.
	 */
	protected void setTestNodeAttributes() {
		// The testNode should have attributes "Loc" and "PropKey"
		if (getTestNode().getAttribute("Loc") == null) {
			// Loc stands for the whole set: a node that already has any Loc keeps its other
			// attributes exactly as they are.
			getTestNode().putAttribute("Loc", DEFAULT_LOCATION);
			getTestNode().putAttribute("PropKey", "");
			getTestNode().putAttribute("binary", false);
			getTestNode().putAttribute("cache", false);
			getTestNode().setQuiet(true);
		}
	}

	@Override
	public void migrate(Object tn) {
		// Copies the step's current settings over the attributes; charset is stored by name and
		// only when the step has one, and a null property key is stored as an empty string.
		super.migrate(tn);
		FileNode fn = (FileNode) getStep();
		getTestNode().putAttribute("Loc", fn.getLocation());
		if (fn.getCharset() != null) {
			getTestNode().putAttribute("charset", fn.getCharset().name());
		}
		getTestNode().putAttribute("PropKey", fn.getPropKey() == null ? "" : fn.getPropKey());
		getTestNode().putAttribute("binary", (fn.isBinary()));
		getTestNode().putAttribute("cache", (fn.isCache()));
	}

	/**
	 * Adds the properties referenced by this step to the collection.
	 */
	@Override
	public void subFillPropsReferenced(Collection c) {
		// PropKey is already a property name, so it is added whole when non-empty; Loc and charset
		// are instead scanned for property references inside their text.
		String p = (String) getTestNode().getAttribute("PropKey");
		if (!StrUtil.isEmpty(p)) {
			c.add(p);
		}
		PropertyUserUtils.fillGettersFromString(c, (String) getTestNode().getAttribute("Loc"));
		PropertyUserUtils.fillGettersFromString(c, (String) getTestNode().getAttribute("charset"));
	}

	/**
	 * Returns the help text for this step.
	 */
	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.filenode");
	}

	/**
	 * @return the little pop-up category favorites for this controller.
	 */
	@Override
	public Collection getFavoriteFilters() {
		return FilterController.otherFavorites;
	}

	/**
	 * Stream the XML file based on our attributes.
	 * 
	 * @param ps
	 *            the output stream
	 */
	@Override
	public void writeSubXML(PrintWriter ps) {
		FileNode n = (FileNode) getStep();
		// Loc and PropKey are always written, so both must be set; charset appears only when
		// present, and binary and cache only when true, so false produces no tag, though both must
		// be Booleans for the casts.
		XMLUtils.streamTagAndChild(ps, "Loc", getTestNode().getAttribute("Loc").toString());
		if (getTestNode().getAttribute("charset") != null) {
			XMLUtils.streamTagAndChild(ps, "charset", getTestNode().getAttribute("charset").toString());
		}
		XMLUtils.streamTagAndChild(ps, "PropKey", getTestNode().getAttribute("PropKey").toString());
		if ((Boolean) getTestNode().getAttribute("binary")) {
			XMLUtils.streamTagAndChild(ps, "binary", getTestNode().getAttribute("binary").toString());
		}
		if ((Boolean) getTestNode().getAttribute("cache")) {
			XMLUtils.streamTagAndChild(ps, "cache", getTestNode().getAttribute("cache").toString());
		}
		XMLUtils.streamTagAndChild(ps, "onFail", n.getOnError());
		ps.flush();
	}

	@Override
	public String getEditorName() {
		return NAME;
	}

	@Override
	public String generateName() {
		// Builds a display name from Loc in three tiers: an http URL names its host, a loadable
		// class names the class, and anything else, like the default "./some.file", falls back to
		// the file name "some.file".
		String s = (String) getTestNode().getAttribute("Loc");
		// Both checks matter: "httpdocs/x" starts with "http" but has no "://", so it goes to the
		// class-or-file branch.
		if (s.startsWith("http") && s.indexOf("://") != -1) {
			try {
				URL u = new URL(s);
				s = ModuleCore.resources.get("autogen.editor.FileNodeController.str.0", u.getHost());
			} catch (MalformedURLException mue) {
				cat.error("Malformed URL: " + mue.getMessage());
				s = ModuleCore.resources.get("autogen.editor.FileNodeController.str.1");
			}
		} else {
		    try {
		        String className = s;
		        if (s.endsWith(".class")) {
		        	// ".class" is six characters and ".java" five, so "a.B.class" and "a.B.java"
		        	// both become "a.B" before loading.
		        	className = s.substring(0, s.length() - 6);
		        } else if (s.endsWith(".java")) {
		        	className = s.substring(0, s.length() - 5);
		        }
				Class c = Class.forName(className);
				s = ModuleCore.resources.get("autogen.editor.FileNodeController.str.2", c.getName());
			} catch (ClassNotFoundException e) {
            	File f = new File(s);
				s = ModuleCore.resources.get("autogen.editor.FileNodeController.str.3", f.getName());
            }
		}
		return s;
	}

	/**
	 * Placeholder location given to nodes that have no Loc yet.
	 */
	protected static final @NonNls String DEFAULT_LOCATION = "./some.file";
}
