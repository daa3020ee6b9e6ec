/*
 * Supplies the editor-side pieces for the checksum file step. The title, help text and both icons
 * come from the legacy module's resources, and a factory creates new ChecksumNode instances. The
 * title is looked up once, when the class loads, and every getEditorName call returns that cached
 * string.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AbstractFileNodeController;

import javax.swing.Icon;

/** An editor controller for the checksum node. */

public class ChecksumNodeController extends AbstractFileNodeController<ChecksumNode>
{
        @NonNls
	public static final String CLASS = "com.obvelor.lisa.utils.ChecksumNodeController";
	
	/**
	 * Resolved once at class initialisation and shared by every controller instance.
	 */
	public static final String Checksum_NAME = ModuleLegacy.resources.get("editor.checksumnoded.title");

	public String getHelpString()
	{
		return ModuleLegacy.resources.get("gui.help.editor.nodes.checksumnode");
	}

        public String getEditorName()
        {
                return Checksum_NAME;
        }

        public Icon getSmallIcon()
        {
                return ModuleLegacy.resources.getIcon("icon.tctree.checksum");
        }

        public Icon getLargeIcon()
        {
                return ModuleLegacy.resources.getIcon("icon.tctree.checksum.lg");
        }

        /**
         * The node is constructed before setTestNodeAttributes is called on this controller.
         */
        protected ChecksumNode createImpl()
        {
                ChecksumNode n = new ChecksumNode();
                setTestNodeAttributes();
                return n;
        }
}
