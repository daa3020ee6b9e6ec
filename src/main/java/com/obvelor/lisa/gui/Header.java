package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * The Header class centralizes the logic for creating a Large Section Title.
 */
public final class Header extends LisaGradientPanel
{
	/**
	 * The colors are read once at class load from the look and feel active then.
	 */
	@NonNls private static final Color COLOR_1 = UIManager.getColor("Panel.background").darker();
	@NonNls private static final Color COLOR_2 = UIManager.getColor("Panel.background").brighter();

	/**
	 * Creates a new Header.
	 *
	 * @param title The title to display
	 */
	public Header(String title)
	{
		super(new BorderLayout(12, 0));
		add(new JLabel(title), BorderLayout.WEST);
		setColor1(COLOR_1);
		setColor2(COLOR_2);
	}

	/**
	 * Sets the header's text.
	 *
	 * @param text The text to set.
	 */
	public void setText(String text)
	{
		// Relies on the title label being child 0, added first in the constructor.
		JLabel label = (JLabel) getComponent(0);
		label.setText(text);
	}

	/**
	 * Sets the visibility of the header's text.
	 *
	 * @param state true if visible
	 */
	public void setTextVisibility(boolean state)
	{
		getComponent(0).setVisible(state);
	}

	/**
	 * Sets the component that is displayed on the right hand end of the Header.
	 *
	 * @param component The component to set
	 */
	public void setRightEndComponent(Component component)
	{
		// The component goes in EAST, leaving the title label in WEST.
		add(component, BorderLayout.EAST);
	}
}
