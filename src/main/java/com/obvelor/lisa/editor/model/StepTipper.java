package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.BreakIterator;

import javax.swing.BorderFactory;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

/**
 * Renders tooltips on the step graph based on the editor type
 */
abstract class StepTipper implements FocusListener {
	// constants
	/** The renderer to show the tips */
	private static final JToolTip RENDERER = new JToolTip();
	static {
		RENDERER.setBorder(BorderFactory.createLineBorder(Color.black));
	}

	// event handlers
	/**
	 * Subclasses that want to tip over a component should register this as a listener with the component and must
	 * implement {@link #getTipText(TestNodeInfo)}
	 */
	@Override
	public void focusGained(FocusEvent e) {
		// Focus events only come from components inside a ModelEditor, which owns the graph
		// receiving this tipper.
		ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, e.getComponent());
		// need to register with graph
		editor.getGraph().setStepTipper(this);
	}

	/** Inverse of {@link #focusGained(FocusEvent)} */
	@Override
	public void focusLost(FocusEvent e) {
		ModelEditor editor = (ModelEditor) SwingUtilities.getAncestorOfClass(ModelEditor.class, e.getComponent());
		editor.getGraph().setStepTipper(null);
	}

	/**
	 * To be called by the engine, to render a tip on top of the graph.
	 *
	 * @param g2
	 *          the graphics
	 * @param info
	 *          the info representing the step
	 * @param bounds
	 *          the bounds around the tip
	 */
	void renderTip(Graphics2D g2, TestNodeInfo info, Rectangle bounds) {
		String tipText = getTipText(info);
		if (!StrUtil.isEmpty(tipText)) {
			// One shared tooltip component renders all tips, so painting must stay on the event
			// thread.
			RENDERER.setTipText(tipText);
			Dimension pref = RENDERER.getPreferredSize();
			if (pref.width > bounds.width) {
				// Only text wider than the bounds is wrapped into HTML lines.
				RENDERER.setTipText(wrap(tipText, bounds.width));
				pref = RENDERER.getPreferredSize();
			}
			RENDERER.setSize(pref);

			// Places the tip so its right edge is 8 pixels past the bounds and its bottom 12
			// pixels below the top, e.g. bounds x=100,width=50 and tip width 80 gives x=78.
			int x = bounds.x + bounds.width + 8 - RENDERER.getWidth();
			int y = bounds.y + 12 - RENDERER.getHeight();
			g2.translate(x, y);
			RENDERER.paint(g2);
			g2.translate(-x, -y);
		}
	}

	/**
	 * Wrap contents as needed
	 *
	 * @param text
	 *          the text to wrap
	 * @param maxWidth
	 *          the max line width
	 *
	 * @return the wrapped contents
	 */
	private String wrap(String text, int maxWidth) {
		FontMetrics fm = RENDERER.getFontMetrics(RENDERER.getFont());
		BreakIterator iterator = BreakIterator.getLineInstance();

		StringBuilder buffer = new StringBuilder();
		iterator.setText(text);
		buffer.append("<html>");

		int start = iterator.first();
		int prev = start;
		// Break positions advance until the piece from start outgrows maxWidth, then the text up
		// to the previous break becomes a line.
		for (int end = iterator.next(); end != BreakIterator.DONE; prev = end, end = iterator.next()) {
			String piece = text.substring(start, end);
			if (fm.stringWidth(piece) > maxWidth) {
				// anything beyond the "<html>" prefix needs a line break first
				if (buffer.length() > 6) {
					buffer.append("<br>");
				}
				buffer.append(text.substring(start, prev).trim());
				start = prev;
			}
		}
		// Six is the length of "<html>", so a break is added only after an earlier line.
		if (buffer.length() > 6) {
			buffer.append("<br>");
		}
		buffer.append(text.substring(start).trim());
		buffer.append("</html>");
		return buffer.toString();
	}

	/**
	 * @param info
	 *          the info to retrieve the text for
	 *
	 * @return the tip text, null if no tip can be registered
	 */
	protected abstract String getTipText(TestNodeInfo info);

	/**
	 * Thinktime tipper
	 */
	static final class ThinkTimeTipper extends StepTipper {
		@Override
		protected String getTipText(TestNodeInfo info) {
			return info.getThinkSpec();
		}
	}

	/**
	 * Execute on tipper
	 */
	static final class ExecuteOnTipper extends StepTipper {
		@Override
		protected String getTipText(TestNodeInfo info) {
			boolean isRemoteAllowed = info.isRemoteAllowed();
			// An unset remote server is shown as "local".
			String remoteServer = isRemoteAllowed ? info.getRemoteServer() : "local";
			if (isRemoteAllowed && StrUtil.isEmpty(remoteServer)) {
				remoteServer = "local";
			}
			return remoteServer;
		}
	}

	/**
	 * Log tipper
	 */
	static final class LogTipper extends StepTipper {
		@Override
		protected String getTipText(TestNodeInfo info) {
			return info.getLog();
		}
	}

	/**
	 * Filters tipper
	 */
	static final class FilterTipper extends StepTipper {
		@Override
		protected String getTipText(TestNodeInfo info) {
			StringBuilder buffer = new StringBuilder();
			for (Controller controller : info.filters) {
				buffer.append("<br>").append(EditorUtils.getName(controller));
			}
			// remove the first line break
			if (buffer.length() > 0) {
				// Drops the leading break, so one filter per line with none before the first.
				buffer.delete(0, 4);
				buffer.insert(0, "<html>").append("</html>");
			}
			return buffer.toString();
		}
	}
}
