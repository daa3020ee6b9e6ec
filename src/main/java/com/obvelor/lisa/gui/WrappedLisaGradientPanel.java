package com.obvelor.lisa.gui;

import com.obvelor.util.swing.panels.WrappedPanel;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LisaGradientPanel represents a Swing jpanel that is rendered as a gradient
 * translating from one color to another.
 * 
 * The direction is controlled by setting the "dir" attribute. The color(s) can
 * be set as well/
 */
public class WrappedLisaGradientPanel extends WrappedPanel {

	/**
	 * The logger name is a fixed string and differs from this class's name.
	 */
	protected Log log = LogFactory.getLog("com.obvelor.lisa.gui.LisaGradientPanel");

	/** Use this constant to create a display from top to bottom */
	public final static int TOP2BOTTOM = 1;
	/** Use this constant to create a display from outer to center */
	public final static int OUTER2CENTER = 2;
	/** Use this constant to create a display from top-left to bottom-right */
	public final static int CORNER2CORNER = 3;
	/** Use this constant to create a display from bottom to top */
	public final static int BOTTON2TOP = 4;
	/** Use this constant to create a display from left to right */
	public final static int LEFT2RIGHT = 5;
	/** Use this constant to create a display from right to left */
	public final static int RIGHT2LEFT = 6;

	/** Color 1 */
	private Color color1 = ClientUtils.generalThemeStart;
	/** Color 2 */
	private Color color2 = ClientUtils.generalThemeEnd;

	/** Direction in which to paint - defaulted to BOTTOM2TOP */
	private int dir = BOTTON2TOP;

	/*
	 * The image that is used as the background to draw
	 */
	private transient BufferedImage backingImage;

	/**
	 * Copy of constructor
	 * 
	 * @param align The alignment
	 * @param hgap The horizontal spacing
	 * @param vgap The vertical spacing
	 */
	public WrappedLisaGradientPanel(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	/**
	 * Copy of constructor
	 * 
	 * @param align The alignment
	 * @param hgap The horizontal spacing
	 * @param vgap The vertical spacing
	 * @param direction direction in which to paint
	 */
	public WrappedLisaGradientPanel(int align, int hgap, int vgap, int direction) {
		super(align, hgap, vgap);
		dir = direction;
	}

	/**
	 * Copy of constructor plus the two colors
	 * 
	 * @param align The alignment
	 * @param hgap The horizontal spacing
	 * @param vgap The vertical spacing
	 * @param c1 The color 1
	 * @param c2 The color 2
	 */
	public WrappedLisaGradientPanel(int align, int hgap, int vgap, Color c1, Color c2) {
		super(align, hgap, vgap);
		color1 = c1;
		color2 = c2;
	}

	/**
	 * Gets color 1
	 * 
	 * @return color 1
	 */
	public Color getColor1() {
		return (color1);
	}

	/**
	 * Gets color 2
	 * 
	 * @return color 2
	 */
	public Color getColor2() {
		return (color2);
	}

	/**
	 * Sets color 1
	 * 
	 * @param c1 color 1
	 */
	public void setColor1(Color c1) {
		color1 = c1;
		backingImage = null;
		repaint();
	}

	/**
	 * Sets color 2
	 * 
	 * @param c2 color 2
	 */
	public void setColor2(Color c2) {
		color2 = c2;
		backingImage = null;
		repaint();
	}

	/**
	 * Sets direction in which to paint
	 * 
	 * @param direction
	 */
	public void setDirection(int direction) {
		dir = direction;
		// Unlike the color setters this does not repaint; the new direction shows on the next
		// paint.
		backingImage = null;
	}

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ICAST", justification = "allow integer casts to double/float")
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		int w = getWidth();
		int h = getHeight();

		// The diagonal gradient cannot be reduced to one strip, so it is painted at full size on
		// each paint instead of cached.
		if (dir == CORNER2CORNER) {
			renderGradient(g2, w, h);
		} else {
			switch (dir) {
				case TOP2BOTTOM:
				case OUTER2CENTER:
				case BOTTON2TOP:
					// These directions vary only with height, so a 1 x h strip is cached and
					// stretched across the width by drawImage; the cache is rebuilt only when the
					// height changes.
					ensureHorizontalImage(h);
					break;
				case LEFT2RIGHT:
				case RIGHT2LEFT:
					ensureVerticalImage(w);
					break;
				// For any other direction value backingImage may be null or stale, and drawImage
				// then draws nothing or the old strip.
				default:
					break;
			}

			g2.drawImage(backingImage, 0, 0, w, h, this);
		}
	}

	/**
	 * Paint the gradient into the given graphics
	 * 
	 * @param g2
	 * @param w
	 * @param h
	 */
	private void renderGradient(Graphics2D g2, int w, int h) {
		GradientPaint gradient = null;
		if (dir == CORNER2CORNER) {
			gradient = new GradientPaint(0.0f, 0.0f, color1, w, h, color2, false);
		} else if (dir == TOP2BOTTOM) {
			gradient = new GradientPaint(0.0f, 0.0f, color1, 0, h, color2, true);
		} else if (dir == BOTTON2TOP) {
			gradient = new GradientPaint(0.0f, 0.0f, color2, 0, h, color1, true);
		} else if (dir == LEFT2RIGHT) {
			gradient = new GradientPaint(0.0f, 0.0f, color1, w, 0.0f, color2, true);
		} else if (dir == RIGHT2LEFT) {
			gradient = new GradientPaint(0.0f, 0.0f, color2, w, 0.0f, color1, true);
		} else {
			// OUTER2CENTER uses a cyclic gradient with its midpoint at h/2, e.g. h=200 gives
			// color1 at 0 and 200 and color2 at 100.
			gradient = new GradientPaint(0.0f, 0.0f, color1, 0, (float) h / 2.0f, color2, true);
		}

		g2.setPaint(gradient);
		g2.fillRect(0, 0, w, h);
	}

	/**
	 * If required, create a single-stripped image containing the drawing of a
	 * horizontal variable-color gradient
	 * 
	 * @param w width of the gradient
	 */
	private void ensureVerticalImage(int w) {

		// A 0 width throws from the BufferedImage constructor, which can happen before the panel
		// has been laid out.
		if (null == backingImage || backingImage.getWidth() != w) {

			// Create a width x 1 strip of gradient and draw it one time
			backingImage = new BufferedImage(w, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) backingImage.getGraphics();

			renderGradient(g2, w, 1);
			g2.dispose();
		}
	}

	/**
	 * If required, create a single-stripped image containing the drawing of a
	 * vertical variable-color gradient
	 * 
	 * @param h height of the gradient
	 */
	private void ensureHorizontalImage(int h) {

		if (null == backingImage || backingImage.getHeight() != h) {

			// Create a 1 x height strip of gradient and draw it one time
			backingImage = new BufferedImage(1, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) backingImage.getGraphics();

			renderGradient(g2, 1, h);

			g2.dispose();
		}
	}
}
