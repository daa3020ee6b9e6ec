package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * <p>A mini button toolbar in the model editor.  They are small buttons,
 * with no text.  They are purely icons.</p>
 */
public final class ButtonBar extends JPanel {
	private static final Icon	ADD_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.add"),
				UP_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.up"),
				DOWN_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.down"),
				RENAME_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.rename"),
				PROMOTE_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.promote"),
				DELETE_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.delete"),
				ZOOM_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.zoom"),
				UNZOOM_ICON = ModuleLegacy.resources.getIcon(
							"model.editor.bbar.unzoom");
	private static final Border	EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, 0);

	/** the add button */
	public static final int		ADD = 1;
	/** the up move button */
	public static final int		UP = 1 << 1;
	/** the down move button */
	public static final int		DOWN = 1 << 2;
	/** the rename button */
	public static final int		RENAME = 1 << 3;
	/** the promote/indent button */
	public static final int		PROMOTE = 1 << 4;
	/** the delete button */
	public static final int		DELETE = 1 << 5;
	/** the show/hide current step button */
	public static final int		ZOOM = 1 << 6;
	/** the standard set of buttons */
	public static final int		STANDARD = ADD | UP | DOWN | DELETE;



	private JButton			add, up, down, rename, promote, delete, zoom;
	private int			hGap;



	/**
	 * <p>Construct the toolbar with the specified buttons, on-created
	 * action listener.</p>
	 *
	 * @param buttons the buttons to display.  This is a bit map from one
	 * or more of the above constants
	 * @param tips the tool tips, broken up by commas.  These are specified
	 * in the button order
	 * @param listener who to notify when a button is activated.
	 */
	public ButtonBar(int buttons, String tips, ActionListener listener) {
		this(buttons, 12, tips, listener);
	}

	/**
	 * <p>Construct the toolbar with the specified buttons,
	 * horizontal gap, and on-created action listener.</p>
	 *
	 * @param buttons the buttons to display.  This is a bit map from one
	 * or more of the above constants
	 * @param hGap the amount of space between the buttons
	 * @param tips the tool tips, broken up by commas.  These are specified
	 * in the button order
	 * @param listener who to notify when a button is activated.
	 */
	public ButtonBar(int buttons, int hGap, String tips, ActionListener listener) {
		// Null layout manager; positions come from doLayout below, which centres the visible
		// buttons.
		super(null);

		this.hGap = hGap;

		LinkedList<String>		tp = new LinkedList<String>();
		String				tA[];

		// Tooltips are handed out in creation order (ADD, UP, DOWN, RENAME, PROMOTE, DELETE,
		// ZOOM), one per created button only. With buttons = UP|DELETE and tips "a, b", UP gets
		// "a" and DELETE gets "b".
		if (!StrUtil.isEmpty(tips)) {
			tA = StrUtil.makeArrayFromCommas(tips);
			for (String element : tA) {
				tp.add(element.trim());
			}
		}

		// The order of these checks fixes both the child order in the panel (the left to right
		// order) and which tooltip each button gets.
		if ((buttons & ADD) == ADD) add = createButton(ADD, ADD_ICON, listener, tp);
		if ((buttons & UP) == UP) up = createButton(UP, UP_ICON, listener, tp);
		if ((buttons & DOWN) == DOWN) down = createButton(DOWN, DOWN_ICON, listener, tp);
		if ((buttons & RENAME) == RENAME) rename = createButton(RENAME, RENAME_ICON, listener, tp);
		if ((buttons & PROMOTE) == PROMOTE) promote = createButton(PROMOTE, PROMOTE_ICON, listener, tp);
		if ((buttons & DELETE) == DELETE) delete = createButton(DELETE, DELETE_ICON, listener, tp);
		if ((buttons & ZOOM) == ZOOM) zoom = createButton(ZOOM, ZOOM_ICON, listener, tp);

		setOpaque(false);
	}

	private JButton createButton(int type, Icon icon, ActionListener l, LinkedList<String> tips) {
		String			tip = null;

		// Fewer tips than buttons leaves the remaining buttons with a null tooltip; extra tips are
		// ignored.
		if (!tips.isEmpty()) tip = tips.removeFirst();
		// The action command carries the bit value, e.g. "bbar:4" for DOWN, which getSourceType
		// parses back.
		JButton ret = ButtonManager.makeIconButton(tip, icon,
							"bbar:" + String.valueOf(type),
							l);
		add(ret);

		return ret;
	}



	/** called when the state of the current step being collapsed/expanded changes */
	public void setZoomingOut(boolean zoomingOut) {
		// The button keeps ZOOM_ICON from creation until this is first called; with no zoom button
		// this does nothing.
		if (zoom != null) zoom.setIcon(zoomingOut ? ZOOM_ICON : UNZOOM_ICON);
	}

	/**
	 * <p>Enable/disable the specified buttons.  The specifies which
	 * buttons are enabled, and all others are disabled.</p>
	 *
	 * @param buttons the buttons to enable
	 */
	public void setEnabled(int buttons) {
		// Only buttons that were created are touched; bits for buttons not on this bar are
		// ignored.
		if (add != null) setEnabled(add, (buttons & ADD) == ADD);
		if (up != null) setEnabled(up, (buttons & UP) == UP);
		if (down != null) setEnabled(down, (buttons & DOWN) == DOWN);
		if (rename != null) setEnabled(rename, (buttons & RENAME) == RENAME);
		if (promote != null) setEnabled(promote, (buttons & PROMOTE) == PROMOTE);
		if (delete != null) setEnabled(delete, (buttons & DELETE) == DELETE);
		if (zoom != null) setEnabled(zoom, (buttons & ZOOM) == ZOOM);
	}

	public void setEnabled(JButton b, boolean e) {
		b.setEnabled(e);
		// The hand cursor is shown only while a button is enabled.
		b.setCursor(Cursor.getPredefinedCursor(e ? Cursor.HAND_CURSOR:Cursor.DEFAULT_CURSOR));
	}

	/**
	 * <p>Make visible/invisible the specified buttons.  This specifies
	 * the buttons to be made visible.  All others will be hidden.</p>
	 *
	 * @param buttons the buttons to be marked visible
	 */
	public void setVisible(int buttons) {
		// Hiding a button removes it from both getPreferredSize and doLayout, so the rest close
		// up.
		if (add != null) add.setVisible((buttons & ADD) == ADD);
		if (up != null) up.setVisible((buttons & UP) == UP);
		if (down != null) down.setVisible((buttons & DOWN) == DOWN);
		if (rename != null) rename.setVisible((buttons & RENAME) == RENAME);
		if (promote != null) promote.setVisible((buttons & PROMOTE) == PROMOTE);
		if (delete != null) delete.setVisible((buttons & DELETE) == DELETE);
		if (zoom != null) zoom.setVisible((buttons & ZOOM) == ZOOM);
	}



	/** override to compute the particulars of this component itself */
	@Override
	public Dimension getPreferredSize() {
		Insets				i = getInsets();
		// cnt starts at -1 so it ends as the number of gaps between visible buttons. Three visible
		// 16-wide buttons with hGap 12 give 48 + 2 * 12 = 72.
		int				w = 0, h = 0, cnt = -1;

		for (Component child : getComponents()) {
			if (child.isVisible()){
				Dimension d = child.getPreferredSize();
				w += d.width;
				h = StrictMath.max(h, d.height);
				cnt++;
			}
		}
		if (cnt > 0) w += cnt * hGap;

		return new Dimension(w + i.left + i.right, h + i.top + i.bottom);
	}

	/** override to lay out this component itself */
	@Override
	public void doLayout() {
		Dimension		d = getPreferredSize();
		int			w = d.width;
		Insets			i = getInsets();
		int			x, y;

		// Centres the row horizontally; if the panel is narrower than preferred, x goes negative
		// and the row is clipped on both sides. The insets are not applied here.
		x = (getWidth() - w) / 2;
		for (Component child : getComponents()) {
			if (child.isVisible()){
				d = child.getPreferredSize();
				// Each button is centred vertically on its own height.
				y = (getHeight() - d.height) / 2;
				child.setBounds(x, y, d.width, d.height);
				x += d.width + hGap;
			}
		}
	}








	/**
	 * <p>Returns the type of buttons that was created by the specified
	 * event.  If the source was not a part of this button bar, the empty
	 * bit map is returned.</p>
	 */
	public static int getSourceType(ActionEvent e)  {
		String		c = e.getActionCommand();
		int		i = 0;

		// Any command that isn't "bbar:" plus a single known bit gives 0, so a combined value such
		// as "bbar:3" also yields 0.
		if (!StrUtil.isEmpty(c) && c.startsWith("bbar:")) {
			try {
				i = Integer.parseInt(c.substring(5).trim());
				switch (i) {
					case ADD:
					case UP:
					case DOWN:
					case RENAME:
					case PROMOTE:
					case DELETE:
					case ZOOM:
						break;

					default: i = 0; break;
				}
			} catch (NumberFormatException nfe) { i = 0; }
		}

		return i;
	}



	/**
	 * Draws a magnifier: a 6x6 circle with a handle, offset by one pixel inside a 10x14 box, in
	 * the host component's foreground colour.
	 */
	private final static class ZoomIcon implements Icon {
		public int getIconWidth() { return 10; }
		public int getIconHeight() { return 14; }
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D		g2 = (Graphics2D)g;

			x++;
			y++;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(c.getForeground());

			g2.drawOval(x, y, 6, 6);
			g2.drawLine(x + 4, y + 6, x + 7, y + 11);
		}
	}



}
