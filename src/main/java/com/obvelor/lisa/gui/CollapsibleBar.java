package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Creates a pretty "expandable" bar that can be used anywhere you'd like to
 * expose more information and yet not be excessive.
 * 
 * <p>
 * This bar is similar to the Java look and feel triangles you use in tree
 * elements. Icons are scalable (so that they can look good at different font
 * sizes under different platforms).
 * 
 */
public final class CollapsibleBar extends JPanel implements ActionListener {

	private Object title;

	private boolean expanded;

	private JButton button;

	private Icon expandedIcon, collapsedIcon;

	private JLabel titleLabel, rightIcon;

	/**
	 * Arrow vertices in a 10 by 10 box at scale 1, matching ARROW_EXTENT; the down arrow is the
	 * right arrow with x and y swapped.
	 */
	private static final int[] RightXs = { 2, 8, 2 };

	private static final int[] RightYs = { 0, 5, 9 };

	private static final int[] DownXs = { 0, 5, 9 };

	private static final int[] DownYs = { 2, 8, 2 };

	private static final int ARROW_EXTENT = 10;

	private static final Icon RIGHT_ARROW = new ArrowIcon(RightXs, RightYs, 1.0f);

	private static final Icon DOWN_ARROW = new ArrowIcon(DownXs, DownYs, 1.0f);

	/**
	 * Property name representing the expanded state of this collapsible bar. The
	 * oldVale/newValue of the PropertyChangeEvent is an boolean.
	 * 
	 * @see CollapsiblePanel
	 * @see #isExpanded
	 * @see #setExpanded
	 * 
	 */
	@NonNls
        public static final String EXPANDED_PROPERTY = "ExpandedProperty";

	/**
	 * Creates a CollapsibleBar with the specified title, suitable for
	 * description.
	 * 
	 * @param title
	 *            the title to use for this bar
	 * 
	 */
	public CollapsibleBar(Object title) {
		this(title, true);
	}

	/**
	 * Creates a CollapsibleBar with the specified title, suitable for
	 * description.
	 * 
	 * @param title
	 *            the title to use for this bar
	 * @param convertDblClicks
	 *            if you don't want this component to handle double click events,
	 *            then pass <tt>false</tt>
	 * 
	 * 
	 */
	public CollapsibleBar(Object title, boolean convertDblClicks) {
		super(new BorderLayout());
		this.title = title;

		expanded = false;

		// The bar starts collapsed, so the first icon is the right arrow; this bar is the button's
		// action listener.
		button = ButtonManager.makeIconButton(null, RIGHT_ARROW, this);
		titleLabel = new JLabel(title == null ? " " : title.toString());
		rightIcon = new JLabel();
		setScale(1.0f);

		add(button, BorderLayout.WEST);
		add(titleLabel, BorderLayout.CENTER);
		add(rightIcon, BorderLayout.EAST);

		setOpaque(false);

		// double clicking on the bar toggles the expansion state
		if (convertDblClicks) {
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() == 2) {
						// Toggles through setExpanded so listeners get the same property event as
						// a button click.
						setExpanded(!isExpanded());
					}
				}
			});
		}
	}

	/**
	 * Returns the title of this bar.
	 * 
	 * 
	 */
	public Object getTitle() {
		return title;
	}

	/**
	 * Sets the title of this bar.
	 * 
	 * 
	 */
	public void setTitle(Object title) {
		// The label is not updated here; paint copies the title's text into it on the next
		// repaint.
		this.title = title;
	}

	/**
	 * Sets the color of the title.
	 * 
	 * 
	 */
	public void setTitleColor(Color color) {
		titleLabel.setForeground(color);
	}

	/**
	 * Sets the icon to use before (to the left of) the title.
	 * 
	 * 
	 */
	public void setTitleIcon(Icon icon) {
		titleLabel.setIcon(icon);
	}

	/**
	 * Sets the icon to use after (to the right of) the title.
	 * 
	 * 
	 */
	public void setRightIcon(Icon icon) {
		rightIcon.setIcon(icon);
	}

	/**
	 * Returns whether or not the state is expanded.
	 * 
	 * 
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Changes the expanded state of this bar.
	 * 
	 * @param state
	 *            true to expand the bar
	 * 
	 */
	public void setExpanded(boolean state) {
		// An unchanged state returns early so no property event fires for a no-op.
		if (state != expanded) {
			expanded = state;
			button.setIcon(expanded ? expandedIcon : collapsedIcon);
			// The old value is the opposite of the new one because the state has just changed.
			firePropertyChange(EXPANDED_PROPERTY, !expanded, expanded);
			repaint();
		}
	}

	/**
	 * Enables/disables this bar.
	 * 
	 * 
	 */
	public void setEnabled(boolean state) {
		button.setEnabled(state);
		button.setCursor(Cursor.getPredefinedCursor(state ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
		super.setEnabled(state);
	}

	/**
	 * Sets the scale factor for the expansion arrow and title.
	 * 
	 * @param scale
	 *            a scale factor. Use 1.0f for the default scale.
	 * 
	 */
	public void setScale(float scale) {
		Font font = UIManager.getFont("Label.font");
		// Scale 1 reuses the shared arrow icons; other scales build new icons and resize the label
		// font, e.g. 1.5 on a 12 point font gives 18 points.
		if (scale == 1.0f) {
			expandedIcon = DOWN_ARROW;
			collapsedIcon = RIGHT_ARROW;
		} else {
			expandedIcon = new ArrowIcon(DownXs, DownYs, scale);
			collapsedIcon = new ArrowIcon(RightXs, RightYs, scale);
			font = font.deriveFont(font.getSize() * scale);
		}

		button.setIcon(expanded ? expandedIcon : collapsedIcon);
		titleLabel.setFont(font);
	}

	/**
	 * Handles button clicks.
	 * 
	 * 
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == button) {
			setExpanded(!expanded);
		}
	}

	/**
	 * Overridden to lazily update the text every time a paint occurs.
	 * 
	 * 
	 */
	public void paint(Graphics g) {
		String text = title == null ? " " : title.toString();
		if (!text.equals(titleLabel.getText())) {
			titleLabel.setText(text);
		}

		super.paint(g);
	}

	private static final class ArrowIcon implements Icon {
		private Polygon arrow;

		private float scale;

		private int extent;

		ArrowIcon(int[] xs, int[] ys, float scale) {
			arrow = new Polygon(xs, ys, xs.length);
			this.scale = scale;
			if (scale == 1.0f) {
				extent = ARROW_EXTENT;
			} else {
				// The extent is rounded up so the scaled arrow is never clipped, e.g. scale 1.25
				// gives ceil(12.5) = 13 pixels.
				extent = (int) StrictMath.round(StrictMath.ceil(ARROW_EXTENT * scale));
			}
		}

		public int getIconWidth() {
			return extent;
		}

		public int getIconHeight() {
			return extent;
		}

		public void paintIcon(Component component, Graphics g, int x, int y) {
			// The cast assumes a Graphics2D; the original transform is restored afterwards so
			// later painting is not shifted or scaled, though the antialias hint and colour stay
			// set.
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform original = g2.getTransform();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.black);
			g2.translate(x, y);
			g2.scale(scale, scale);
			g2.fill(arrow);
			g2.setTransform(original);
		}
	}

}
