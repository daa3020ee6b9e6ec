/*
 * Builds and paints the arrow that marks where a graph starts, sized from the line height of the
 * bold 12-point font. The arrow is built in local coordinates, with its top-left at 0,0, while the
 * inherited x and y place it in the graph. Hit tests and painting shift by that offset first. The
 * shape must be built by createArrow or getPreferredSize before contains or render is called.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;

class StartingArrow extends Rectangle {
	@NonNls static final Font NAME_FONT = new Font("SansSerif", Font.BOLD, 12);
	private static final Color GREEN = new Color(0, 153, 0);

	Graph graph;
	GeneralPath arrow;
	int gutter;
	int top;
	int bottom;
	int hip;

	StartingArrow(Graph graph) {
		this.graph = graph;
	}

	/**
	 * With a line height of 16 this gives top 8, bottom 24, hip 36 and a tip at 52,16. The shaft
	 * runs from x 0 to 36, and the head spans y 0 to 32, so the bounds are 52 by 32.
	 */
	void createArrow() {
		FontMetrics fm = graph.getFontMetrics(NAME_FONT);
		int lineHeight = fm.getHeight();
		int halfHeight = lineHeight / 2;
		int ahWidth = lineHeight;
		int y1 = halfHeight;
		int y2 = lineHeight + halfHeight;
		int y3 = lineHeight * 2;
		int cy = y3 / 2;
		gutter = y1 / 3;
		top = y1;
		bottom = y2;
		// hip sets the shaft length: a fixed 20 pixels plus one line height.
		hip = 20 + lineHeight;
		int rx = hip + ahWidth;
		arrow = new GeneralPath();
		arrow.moveTo(0, top);
		arrow.lineTo(hip, top);
		arrow.lineTo(hip - 4, 0);
		arrow.lineTo(rx, cy);
		arrow.lineTo(hip - 4, y3);
		arrow.lineTo(hip, bottom);
		arrow.lineTo(0, bottom);
		arrow.closePath();
	}

	/**
	 * Rebuilds the shape on every call, so the size follows the current font metrics.
	 */
	public Dimension getPreferredSize() {
		createArrow();
		Rectangle rect = arrow.getBounds();
		return new Dimension(rect.width, rect.height);
	}

	public boolean contains(int x, int y) {
		// Convert graph coordinates to the shape's local coordinates.
		x -= this.x;
		y -= this.y;
		return arrow.contains(x, y);
	}

	void render(Graphics2D g2) {
		g2.setFont(NAME_FONT);
		g2.translate(x, y);
		renderArrow(g2);
		g2.translate(-x, -y);
	}

	void renderArrow(Graphics2D g2) {
		Paint paint = g2.getPaint();
		// The gradient runs from white at the left edge to green across the rectangle's current
		// width.
		g2.setPaint(new GradientPaint(0, 0, Color.white, width, 0, GREEN));
		g2.fill(arrow);
		g2.setPaint(paint);
	}

	public boolean equals(Object object) {
		// Only another StartingArrow can be equal, and then only by matching rectangle geometry.
		if (object instanceof StartingArrow) {
			return super.equals(object);
		}
		return false;
	}

	public int hashCode() {
		return super.hashCode();
	}
}
