/*
 * Draws the graph's starting arrow, which shows the model's active configuration, and handles
 * clicks on it to switch, rename or open that configuration. createArrow sizes the arrow outline
 * and a drop-down triangle from the widest configuration name, and render paints them with the
 * active name. A single left click past the hip opens the selection popup, a double click before
 * it opens the full editor, and a right click opens the context menu, whose rename item starts an
 * InPlaceRenamer that calls back isNameValid and setNewName. setConfigurationsEditor must be
 * called before selecting, full editing or renaming, since each of those uses that editor.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.text.MessageFormat;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * <p>The particulars for the arrow for configurations.  This represents
 * the current configuration under which the model is run.</p>
 *
 */
final class ConfigurationArrow extends StartingArrow implements ActionListener, InPlaceRenamer.Target {



	private ModelEditor		modelEditor;
	private ConfigurationListEditor	configurationsEditor;
	private TestCaseInfo		model;
	/**
	 * selection is rebuilt on every showing; context is built once and holds only the rename item.
	 */
	private JPopupMenu		selection, context;
	private JMenuItem		rename;

	// coordinate info known upon generation
	private Polygon			dropDown;



	ConfigurationArrow(ModelEditor modelEditor, Graph graph, TestCaseInfo model) {
		super(graph);

		this.modelEditor = modelEditor;
		this.model = model;

		// selection popup menu
		selection = new JPopupMenu();

		// context menu
		context = new JPopupMenu();
		rename = new JMenuItem(ModuleLegacy.resources.get("model.editor.rename"), ModuleLegacy.resources.getIcon("icon.rename.b"));
		context.add(rename);
		context.pack();
		rename.addActionListener(this);
	}

	/** set the editor holding the full configuration list */
	void setConfigurationsEditor(ConfigurationListEditor configurationsEditor) { this.configurationsEditor = configurationsEditor; }

	@Override
	void createArrow() {
		FontMetrics	fm = graph.getFontMetrics(NAME_FONT);
		// With a font height of 15: h1_2 = 5, h2 = 30, h3 = 45, h3_2 = 22 and h2_3 = 30.
		int		h1 = fm.getHeight(), h2 = h1 * 2, h3 = h1 * 3, h1_2 = h1 / 3, h2_3 = h1 * 2, h3_2 = h3 / 2;
		int		hip = 0, px;

		// determine the width for all the configurations
		for (Configuration cfg : model.configs) {
			hip = StrictMath.max(hip, fm.stringWidth(cfg.toString()));
		}

		// set up the basic arrow with the info
		gutter = h1_2;
		// With h1 = 15 the shaft runs from y 10 to 35; the hip is the widest name plus 5, and the
		// point sits 30 past it.
		top = h1 - h1_2;
		bottom = h2 + h1_2;
		this.hip = hip + gutter;
		px = this.hip + h2_3;

		// The barbs reach y 0 and y h3, six pixels left of the hip, and the point is at
		// mid-height.
		arrow = new GeneralPath();
		arrow.moveTo(0, top);
		arrow.lineTo(this.hip, top);
		arrow.lineTo(this.hip - 6, 0);
		arrow.lineTo(px, h3_2);
		arrow.lineTo(this.hip - 6, h3);
		arrow.lineTo(this.hip, bottom);
		arrow.lineTo(0, bottom);
		arrow.closePath();


		// The triangle is 10 wide and 6 tall, starting 5 past the hip and centred on h3_2 (y 19 to
		// 25 when h3_2 is 22).
		int		l = this.hip + 5, c = l + 5, r = c + 5, t = h3_2 - 3, b = h3_2 + 3;

		dropDown = new Polygon(new int[] {l, r, c}, new int[] {t, t, b}, 3);
	}

	void showSelectionMenu() {
		selection.removeAll();

		for (int i = 0; i < model.configs.size(); i++) {
			Configuration cfg = model.configs.get(i);
			JCheckBoxMenuItem mi = new JCheckBoxMenuItem(cfg.toString(), null, cfg.equals(model.getConfig()));

			// The list index is the action command so setActiveConfiguration can look the
			// configuration up again.
			mi.setActionCommand(String.valueOf(i));
			mi.addActionListener(this);
			selection.add(mi);
		}

		selection.pack();
		// Aligns the popup's right edge with the hip and its top with the shaft.
		selection.show(graph, x + hip - selection.getPreferredSize().width, y + top);
	}

	void showFullEditor() { configurationsEditor.editConfiguration(model.getConfig()); }

	public void actionPerformed(ActionEvent e) {
		Object		o = e.getSource();

		if (o instanceof JCheckBoxMenuItem) setActiveConfiguration(e.getActionCommand());
		else if (o == rename) renameConfiguration();
	}

	private void setActiveConfiguration(String ref) {
		// The command is always an index written by showSelectionMenu.
		int		pos = Integer.parseInt(ref);

		model.setConfig(model.configs.get(pos));
		configurationsEditor.repaint();
		graph.rebuild();
	}

	private void renameConfiguration() {
		// Falls back to the first configuration when none is active; the box fills the shaft inset
		// by the gutter.
		Configuration		cfg = (model.getConfig() == null ? model.configs.get(0) : model.getConfig());
		new InPlaceRenamer(graph, cfg.toString(), x + gutter, y + top + gutter, hip - gutter, bottom - gutter - (top + gutter) + 1, this, false);
	}

	public String isNameValid(String name) {
		int		tally = 0;

		for (Configuration cfg : model.configs) {
			// Any configuration with an equal name, the active one included, rejects the name;
			// null means accepted.
			if (name.equals(cfg.getName())) tally++;
		}

		return (tally > 0 ? MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"), ModuleLegacy.resources.get("model.editor.configuration").toLowerCase()) : null);
	}

	public void setNewName(String s) {
		Configuration		cfg = (model.getConfig() == null ? model.configs.get(0) : model.getConfig());
		cfg.setName(s);
		// Both the list editor and the graph are refreshed so each shows the new name.
		configurationsEditor.redisplay();
		graph.rebuild();
	}

	public void renamerDismissed() {
	}

	void render(Graphics2D g2) {
		g2.setFont(NAME_FONT);
		// Drawing is in arrow-local coordinates; the translation is undone below.
		g2.translate(x, y);

		renderArrow(g2);
		renderConfigurationName(g2);

		g2.translate(-x, -y);
	}

	private void renderConfigurationName(Graphics2D g2) {
		Configuration		cfg = (model.getConfig() == null ? model.configs.get(0) : model.getConfig());
		String			name = cfg.toString();
		FontMetrics		fm = g2.getFontMetrics();
		int			h = fm.getHeight(),
				startY = (height - h) / 2;

		g2.setColor(Color.black);
		// The name is right-aligned against the hip and centred vertically.
		g2.drawString(name, hip - fm.stringWidth(name), startY + fm.getMaxAscent());
		// The triangle appears only when there is another configuration to pick, matching the
		// click test in mouseClicked.
		if (model.configs.size() > 1) g2.fill(dropDown);
	}

	void mouseClicked(MouseEvent e) {
		int		cnt = e.getClickCount();

		if (SwingUtilities.isLeftMouseButton(e)) {
			// px is the click's x relative to the arrow's left edge.
			int		px = e.getX() - x;

			switch (cnt) {
				case 1:
					if (px > hip && model.configs.size() > 1) {
						showSelectionMenu();
						e.consume();
					}
					break;

				case 2:
					if (px < hip) showFullEditor();
					break;
			}
		} else if (SwingUtilities.isRightMouseButton(e)) {
			if (cnt == 1) {
				context.show(graph, e.getX(), e.getY());
				e.consume();
			}
		}
	}

	/**
	 * Only another ConfigurationArrow can be equal; the rest of the comparison is left to
	 * StartingArrow.
	 */
	public boolean equals(Object o) { return (o instanceof ConfigurationArrow ? super.equals(o) : false); }
	public int hashCode() { return super.hashCode(); }
}
