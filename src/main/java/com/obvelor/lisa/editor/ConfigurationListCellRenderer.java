/*
 * Renders a list of configurations: each row's text comes from the list value, while the
 * Configuration itself is fetched from the ListEditor by index. The configuration held by the
 * current TestCaseInfo is marked active, drawn in burgundy with an active icon and a text suffix;
 * row 0 gets the default-properties icon, external configurations a file icon and the rest a
 * properties icon. paint then draws a dashed rectangle around the text of selected rows and
 * repaints the icon over a white strip.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Configuration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicGraphicsUtils;

class ConfigurationListCellRenderer extends JLabel implements ListCellRenderer {

    //
    // images
    //
    protected static Border noFocusBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    protected static ImageIcon defIcon = ModuleLegacy.resources.getIcon("icon.defprop");
    protected static ImageIcon defIconActive = ModuleLegacy.resources.getIcon("icon.defpropactive");
    protected static ImageIcon fileIcon = ModuleLegacy.resources.getIcon("icon.extpropfile");
    protected static ImageIcon fileIconActive = ModuleLegacy.resources.getIcon("icon.extpropfileactive");

    protected static ImageIcon propsIcon = ModuleLegacy.resources.getIcon("icon.tctree.prop");
    protected static ImageIcon propsIconActive = ModuleLegacy.resources.getIcon("icon.tctree.propactive");

    protected ListEditor le;

    protected static Color GREEN = new Color(9, 153, 33);
    protected static Color BURG = new Color(108, 40, 41);

    /**
     * Test case whose current configuration is shown as active; when null, no row is marked
     * active.
     */
    protected TestCaseInfo tci;

    // selection state used when painting
    protected boolean selected;

    public ConfigurationListCellRenderer(ListEditor le) { 
	super();
	setOpaque(true);
	setBorder(noFocusBorder);
	this.le = le;
    }

    /**
     * @return
     */
    public TestCaseInfo getTci() {
	return tci;
    }

    /**
     * @param tci
     */
    public void setTci(TestCaseInfo tci) {
	this.tci = tci;
    }

    public Component getListCellRendererComponent(
				JList list,
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus)
    {
	// Kept for paint, which runs after this method returns and draws the dashed rectangle only for
	// selected rows.
	selected = isSelected;

	setComponentOrientation(list.getComponentOrientation());

	// The Configuration comes from the editor by index, because value is only the display string;
	// a null result renders as plain text.
	Object o = le.getElementAtIndex(index);
	Configuration c = null;
	if (o != null)
	    c = (Configuration) o;
	String item = (String) value;


	// set colors
	if (isSelected && (list.hasFocus())) {
	    setBackground(ClientUtils.DARK_BLUE);
	    setForeground(ClientUtils.WHITE);
	} else {
	    setBackground(list.getBackground());
	    setForeground(list.getForeground());
	}

	boolean active = false;

	// a config
	if (c != null) {
	    // Identity comparison: only the exact instance held by the test case counts as active.
	    if (tci != null && c == tci.getConfig()) {
		active = true;
		setForeground(BURG);
	    }

	    // Row 0 always uses the default icon and gets a suffix even when inactive, unlike the
	    // other rows.
	    if (index == 0) {
        setIcon(active ? defIconActive : defIcon);
        setText(item + (active ? ModuleCore.resources.get("autogen.editor.ConfigurationListCellRenderer.str.0") : 
            ModuleCore.resources.get("autogen.editor.ConfigurationListCellRenderer.str.1")));
	    } else if (c.isExternal()) {
        setIcon(active ? fileIconActive : fileIcon);
        setText(item + (active ? ModuleCore.resources.get("autogen.editor.ConfigurationListCellRenderer.str.0") : ""));
	    } else {
        setIcon(active ? propsIconActive : propsIcon);
        setText(item + (active ? ModuleCore.resources.get("autogen.editor.ConfigurationListCellRenderer.str.0") : ""));
            } 
                
            // Selected, focused rows return to white text so the burgundy active color does not
            // sit on the dark blue background.
            if (isSelected && (list.hasFocus())) {
                setForeground(ClientUtils.WHITE);
            }

        } else {
	    // not a config
        setText(item);
	}

	// whack up the enabled and font too
	setEnabled(list.isEnabled());
	setFont(list.getFont());

	// set the border
    setBorder(cellHasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

	return this;
    }//getListCellRendererComponent

    public void paint(Graphics g) {
	super.paint(g);

	if (selected) 
	{
	    // The rectangle starts after the icon, so only the text area is outlined.
	    int imageOffset = getLabelStart();
	    g.setColor(ClientUtils.DOTTED_BORDER_COLOR);
	    BasicGraphicsUtils.drawDashedRect(g, imageOffset, 0, getWidth() - imageOffset, getHeight());
	}

	g.setColor(ClientUtils.WHITE);
	Icon ic = getIcon();
	if (ic != null)
	{
    	// The strip is two pixels wider than the icon and filled white first, so the selection
    	// background never shows behind the icon.
    	g.fillRect(0, 0, getIcon().getIconWidth() + 2, getHeight());
        getIcon().paintIcon(this, g, 0, 0);
	}
    }

    /**
     * x offset where the label text begins, after the icon
     */
    private int getLabelStart() 
    {
	Icon currentI = getIcon();
	if (currentI == null || getText() == null)
	    return 0;

	// Example: a 16-pixel icon with a gap of 4 gives a start of 19; the gap is reduced by one but
	// never below zero.
	return currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
    }
}//ConfigurationListCellRenderer
