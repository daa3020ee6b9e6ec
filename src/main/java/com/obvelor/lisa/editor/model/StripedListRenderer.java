package com.obvelor.lisa.editor.model;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * a simple striped list renderer
 */
public class StripedListRenderer extends DefaultListCellRenderer {
	// constants
	/** Our familiar stripe color */
	private static Color STRIPE_COLOR = new Color(0.92f, 0.95f, 0.99f);
	/** The component values */
	private static final float[] COMPONENTS = STRIPE_COLOR.getRGBComponents(null);

	/**
	 * Returns a color for odd number rows. Can be used by other components
	 * 
	 * @param componentType
	 *          the component type
	 * @param row
	 *          the row
	 * @return the offset color
	 */
	public static final Color getBackground(String componentType, int row) {
		// Even rows keep the look and feel background for the given component type, e.g.
		// "List.background"; odd rows get the stripe.
		return row % 2 == 0 ? UIManager.getColor(componentType + ".background") : STRIPE_COLOR;
	}

	/** A collection of colors for odd number lists */
	static Map<Color, Color> oddColors = new HashMap<Color, Color>();
	static {
		oddColors.put(Color.WHITE, STRIPE_COLOR);
	}

	/**
	 * Returns the odd number version of the color
	 * 
	 * @param color
	 *          the even number color
	 * @return the odd number version of this color
	 */
	public static Color odd(Color color) {
		// Results are cached per color; the map is unsynchronized, so this is meant for the event
		// thread.
		if (!oddColors.containsKey(color)) {
			float[] old = color.getRGBComponents(null);
			// Each channel, alpha included, is scaled by the stripe's, so white maps to the stripe
			// color itself.
			oddColors.put(color, new Color(COMPONENTS[0] * old[0], COMPONENTS[1] * old[1], COMPONENTS[2] * old[2], COMPONENTS[3] * old[3]));
		}
		return oddColors.get(color);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// always true
		setOpaque(true);
		// Selected rows keep the selection background set by the superclass.
		if (!isSelected) {
			setBackground(getBackground("List", index));
		}
		return this;
	}
}
