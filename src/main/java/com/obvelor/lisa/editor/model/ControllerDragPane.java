/*
 * Builds a drag image for a Step or a Controller when a drag starts and hands it to DragPane as
 * the visible drag feedback. prepareForDragging draws either the step's name box or a white,
 * bordered label with the controller's name and icon into the image field, then makes it
 * translucent. getVisibleFeedbackBounds and render both read that image, so they rely on an
 * earlier prepareForDragging for a Step or Controller.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.gui.dnd.DragPane;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class ControllerDragPane extends DragPane {
	private static final Color TRANSLUCENT = new Color(0, 0, 0, 128);

	private BufferedImage image;

	/**
	 * Accepts any object; only a Step or a Controller gets a new image.
	 */
	protected boolean prepareForDragging(Object dragObject) {
		if (dragObject instanceof Step) {
			buildImageFromStep((Step) dragObject);
		} else if (dragObject instanceof Controller) {
			buildImageFromController((Controller) dragObject);
		}
		return true;
	}

	/**
	 * The rounded shape is taken while bounds still hold the name box size, then bounds are moved
	 * to the origin so the name renders at the image's top-left corner.
	 */
	private void buildImageFromStep(Step step) {
		Rectangle bounds = step.getNameBounds();
		Shape roundingBounds = new RoundRectangle2D.Double(0, 0, bounds.width, bounds.height, 5.0D, 5.0D);
		bounds.x = 0;
		bounds.y = 0;

		image = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = getImageGraphics();
		GraphRenderer.renderStepName(g2d, step, bounds, false);
		finalizeDragImage(g2d, roundingBounds);
	}

	/**
	 * The label is sized to its preferred size plus 4 pixels each way and drawn over a white box
	 * with a one-pixel border in the label's text color.
	 */
	private void buildImageFromController(Controller controller) {
		JLabel label = new JLabel(EditorUtils.getName(controller), getIconFor(controller), SwingConstants.LEFT);
		Dimension size = label.getPreferredSize();
		size.width += 4;
		size.height += 4;
		Rectangle bounds = new Rectangle(0, 0, size.width, size.height);

		image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = getImageGraphics();
		g2d.setColor(Color.white);
		g2d.fillRect(0, 0, size.width, size.height);
		g2d.setColor(label.getForeground());
		g2d.drawRect(0, 0, size.width - 1, size.height - 1);
		label.setBounds(bounds);
		label.paint(g2d);
		finalizeDragImage(g2d, bounds);
	}

	private Graphics2D getImageGraphics() {
		Graphics2D rc = (Graphics2D) image.getGraphics();
		rc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		rc.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		rc.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		return rc;
	}

	/**
	 * DstAtop with half-transparent black keeps drawn pixels only inside the shape, at about half
	 * their opacity; pixels outside it, such as a step image's rounded corners, become fully
	 * transparent. The graphics context is disposed here, so this must be the last drawing step.
	 */
	private void finalizeDragImage(Graphics2D g2d, Shape shape) {
		g2d.setComposite(AlphaComposite.DstAtop);
		g2d.setColor(TRANSLUCENT);
		g2d.fill(shape);
		g2d.dispose();
	}

	/**
	 * The feedback area is the image size placed at the given position.
	 */
	protected Rectangle getVisibleFeedbackBounds(int x, int y) {
		return new Rectangle(x, y, image.getWidth(null), image.getHeight(null));
	}

	protected void render(Graphics2D g, int x, int y) {
		g.drawImage(image, x, y, null);
	}

	/**
	 * Returns null for other controller types, in which case the label shows only the name.
	 */
	private static Icon getIconFor(Controller controller) {
		if (controller instanceof AssertControllerBase) {
			return StepInfoEditor.ASSERTS_ICON;
		}
		if (controller instanceof DataSetController) {
			return StepInfoEditor.DATA_SETS_ICON;
		}
		if (controller instanceof FilterController) {
			return StepInfoEditor.FILTERS_ICON;
		}
		return null;
	}
}
