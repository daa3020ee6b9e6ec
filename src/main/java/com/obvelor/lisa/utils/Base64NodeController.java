/*
 * Supplies the editor-side pieces for the Base64 file step. The title, help text and small and
 * large icons are all looked up from the legacy module's resources, and a factory builds a fresh
 * Base64Node. The title is resolved once, when the class loads, and is reused on every
 * getEditorName call.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AbstractFileNodeController;

import javax.swing.Icon;

/** An editor controller for the base64 node. */

public class Base64NodeController extends AbstractFileNodeController<Base64Node>
{
        @NonNls
	public static final String CLASS = "com.obvelor.lisa.utils.Base64NodeController";
	
	/**
	 * Resolved a single time at class initialisation, so the title stays fixed for the life of the
	 * class.
	 */
	public static final String Base64_NAME = ModuleLegacy.resources.get("editor.base64noded.title");

	public String getHelpString()
	{
		return ModuleLegacy.resources.get("gui.help.editor.nodes.base64node");
	}

        public String getEditorName()
        {
                return Base64_NAME;
        }

        public Icon getSmallIcon()
        {
                return ModuleLegacy.resources.getIcon("icon.tctree.base64");
        }

        public Icon getLargeIcon()
        {
                return ModuleLegacy.resources.getIcon("icon.tctree.base64.lg");
        }

        /**
         * Builds the node first and then calls setTestNodeAttributes on this controller; the new
         * node is not passed to that call.
         */
        protected Base64Node createImpl()
        {
                Base64Node n = new Base64Node();
                setTestNodeAttributes();
                return n;
        }
}
