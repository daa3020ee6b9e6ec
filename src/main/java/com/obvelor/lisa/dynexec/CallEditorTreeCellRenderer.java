/*
 * Draws each node of the call editor tree as a label, picking an icon and text colour from the
 * node's type. The icons are loaded once in static fields, and the static block borrows the open
 * icon, leaf icon and foreground of a stock DefaultTreeCellRenderer. The selection flag is
 * recorded in getTreeCellRendererComponent and read later in paint. paint then draws a dashed
 * rectangle around the text and repaints the icon over a white strip.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer for the call editor tree
 */
class CallEditorTreeCellRenderer extends JLabel implements TreeCellRenderer {
	private static ImageIcon mExed = ModuleLegacy.resources
			.getIcon("icon.call-method-exed");

	private static ImageIcon mUnexed = ModuleLegacy.resources
			.getIcon("icon.call-method-unexed");

	private static ImageIcon nRoot = ModuleLegacy.resources
			.getIcon("icon.call-root");

	private static ImageIcon mParam = ModuleLegacy.resources
			.getIcon("icon.call-parameter");

	private static ImageIcon mReturn = ModuleLegacy.resources
			.getIcon("icon.call-return");

	private static ImageIcon mConstructorExed = ModuleLegacy.resources
			.getIcon("icon.call-constructor-exed");

	private static ImageIcon mConstructorUnExed = ModuleLegacy.resources
			.getIcon("icon.call-constructor-unexed");

	private static ImageIcon mFailed = ModuleLegacy.resources
			.getIcon("icon.call-method-failed");

	public static Color DEFFOREGROUND = Color.black;

	public static Color RED = Color.red;

	/**
	 * Filled in the static block with the stock open-folder icon; used for non-leaf plain tree
	 * nodes.
	 */
	private static Icon dNode = null;

	/**
	 * Filled in the static block with the stock leaf icon; used when the rendered value is null.
	 */
	private static Icon dLeaf = null;

	static {
		// use standard renderer for some icon info
		DefaultTreeCellRenderer r = new DefaultTreeCellRenderer();
		dNode = r.getOpenIcon();
		dLeaf = r.getLeafIcon();

		// Replaces the initial Color.black with the look-and-feel tree foreground, because static
		// initialisers run in textual order before the class is used.
		DEFFOREGROUND = r.getForeground();
	}

	/**
	 * Keeps the selection state from the last render call so paint, which runs afterwards for that
	 * same cell, knows whether to draw the dashed rectangle.
	 */
	private boolean selected = false;

	/**
	 * Constructor
	 */
	CallEditorTreeCellRenderer() {
		super();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		this.selected = selected;

		// The label fills its background only when the cell is selected in a focused tree;
		// otherwise the tree's own background shows through.
		if (selected && tree.hasFocus())
			setOpaque(true);
		else
			setOpaque(false);

		// Starts every cell at the default colour, so types that do not set a colour, such as
		// parameters, are drawn in it.
		Color fg = DEFFOREGROUND;

		if (value == null) {
			setIcon(dLeaf);
			setText(ModuleLegacy.resources
					.get("dynexec.exectreepanel.nullvalgiven"));
		} else if (value instanceof CustomTreeNode) {
			setText(value.toString());

			CustomTreeNode dn = (CustomTreeNode) value;
			// Root
			if (dn.getType() == CustomTreeNode.TYPE_ROOT) {
				setIcon(nRoot);
				fg = DEFFOREGROUND;
				// Normal Method exed & no except
			} else if (dn.getType() == CustomTreeNode.TYPE_METHODEXECED) {
				setIcon(mExed);
				fg = DEFFOREGROUND;
				// Method unexed
			} else if (dn.getType() == CustomTreeNode.TYPE_METHODNONEXECED) {
				setIcon(mUnexed);
				fg = DEFFOREGROUND;
				// Method Exed & except
			} else if (dn.getType() == CustomTreeNode.TYPE_METHODFAILEDEXED) {
				setIcon(mFailed);
				fg = RED;
				// Param
			} else if (dn.getType() == CustomTreeNode.TYPE_PARAMETER) {
				setIcon(mParam);
				// exed constructor
			} else if (dn.getType() == CustomTreeNode.TYPE_CONSTRUCTOREXECED) {
				setIcon(mConstructorExed);
				fg = DEFFOREGROUND;
				// unexed constructor
			} else if (dn.getType() == CustomTreeNode.TYPE_CONSTRUCTORUNEXECED) {
				setIcon(mConstructorUnExed);
				fg = DEFFOREGROUND;
			} else {
				setIcon(mReturn);
				if (fg == RED) {
					setText(ModuleLegacy.resources
							.get("dynexec.exectreepanel.return.callfailed"));
				}
			}
			// reset the display
			if (selected && tree.hasFocus()) {
				setBackground(ClientUtils.DARK_BLUE);
				setForeground(ClientUtils.WHITE);
			} else
				setForeground(fg);

		} else if (value instanceof DefaultMutableTreeNode) {
			setText(value.toString());
			DefaultMutableTreeNode dtn = (DefaultMutableTreeNode) value;
			if (dtn.isRoot()) {
				setIcon(nRoot);
			} else if (!dtn.isLeaf()) {
				setIcon(dNode);
			} else {
				setIcon(mReturn);
			}
		}

		return this;
	}

	public void paint(Graphics g) {
		super.paint(g);
		// The dashed rectangle starts where the text starts, so it surrounds the text and leaves
		// the icon outside.
		if (selected) {
			int imageOffset = getLabelStart();

			g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
			BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0,
					getWidth() - imageOffset, getHeight());
		}
		// After the label is painted, a white strip two pixels wider than the icon is filled and
		// the icon is redrawn at the origin. This keeps the selection background out from behind
		// the icon; a 16-pixel icon gets an 18-pixel strip.
		g.setColor(ClientUtils.WHITE);
		Icon ic = getIcon();
		if (ic != null) {
			g.fillRect(
					0, 0, getIcon().getIconWidth()
							+ 2
					, getHeight());
			getIcon().paintIcon(this,
					g, 0, 0);
		}
	}

	/**
	 * @return X location where the text starts after the icon has been drawn
	 */
	private int getLabelStart() {
		Icon currentI = getIcon();
		if (currentI != null && getText() != null) {
			// The icon width plus the icon-text gap less one, never less than the width itself. A
			// 16-pixel icon with a gap of 4 gives 19; a gap of 0 gives 16.
			return currentI.getIconWidth()
					+ Math.max(0, getIconTextGap() - 1);
		}
		return 0;
	}
}
