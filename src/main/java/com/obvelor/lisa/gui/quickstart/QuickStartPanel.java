package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ControlPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * QuickStartPanel shows the Quick Start screen: a list of activities
 * on the left and the options of the selected activity beside it.
 */
public final class QuickStartPanel extends JPanel implements ChangeListener, PropertyChangeListener {
	// CONSTANTS
	private static final String NONE = ModuleCore.resources
			.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.19");
	private static final String COPYRIGHT = ModuleCore.resources.get("autogen.gui.quickstart.QuickStartPanel.str.5",
			new Object[] { Integer.valueOf(StrictMath.max(2007, Calendar.getInstance().get(1))) });
	private static final Image BACKGROUND_IMAGE = ModuleCore.resources
			.getIcon("autogen.gui.quickstart.QuickStartPanel.str.1").getImage();
	private static final ImageIcon HEADER_ICON_1 = ModuleCore.resources
			.getIcon("autogen.gui.quickstart.QuickStartPanel.str.0");
	private static final ImageIcon HEADER_ICON_2 = ModuleCore.resources
			.getIcon("autogen.gui.quickstart.QuickStartPanel.str.2");
	@NonNls
	private static final Font HEADER_FONT = new Font("SansSerif", Font.BOLD, 24);
	@NonNls
	private static final Font HEADER_FONT_2 = new Font("SansSerif", Font.BOLD, 20);
	private static final Image PATTERN_IMAGE = ModuleCore.resources
			.getIcon("autogen.gui.quickstart.QuickStartPanel.str.3").getImage();
	private static final ImageIcon WATERMARK = ModuleCore.resources
			.getIcon("autogen.gui.quickstart.QuickStartPanel.str.4");
	/**
	 * Fixed header colour, one step darker than the base RGB value.
	 */
	private static final Color LISA_COLOR = new Color(94, 117, 145).darker();
	@NonNls
	private static final String PANEL_BACKGROUND = "Panel.background";
	/**
	 * Taken once from the look and feel at class load; a later look-and-feel change does not
	 * update these colours.
	 */
	private static final Color BACKGROUND = UIManager.getColor(QuickStartPanel.PANEL_BACKGROUND);
	private static final Color BACKGROUND_LINE = BACKGROUND.darker();
	private static final Color BACKGROUND_HIGHLIGHT = BACKGROUND.brighter();

	// STATE VARIABLES
	private ActivityList activityList;
	private JPanel options;
	private CardLayout optionsManager;
	private boolean needReset;

	/**
	 * Create a new QuickStartPanel which is completely self-contained.
	 */
	public QuickStartPanel() {
		super(new BorderLayout());
		// Registers for security property changes so that a change of user rebuilds the
		// activities; see propertyChange.
		LisaSecurityManager.addPropertyChangeListener(this);
		activityList = new ActivityList();
		optionsManager = new CardLayout();
		options = new JPanel(optionsManager);
		needReset = false;

		options.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		options.setOpaque(false);
		// Must run after options has its CardLayout and after activityList exists, since it adds
		// one card per activity and then shows the selected one.
		buildOptionsPanel();

		final Center content = new Center();
		content.add(activityList, BorderLayout.WEST);
		content.add(options, BorderLayout.CENTER);
		add(new Header(), BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
		// Added after the options panel is built, so the initial selectedActivityChanged call
		// comes from buildOptionsPanel and not from a listener.
		activityList.addChangeListener(this);
		activityList.requestFocusInWindow();
	}

	// sub-components
	private static final class Header extends JPanel {
		Header() {
			super(new BorderLayout());
			add(new JLabel(HEADER_ICON_2), BorderLayout.EAST);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final FontMetrics fmBig = getFontMetrics(HEADER_FONT);
			final Graphics2D g2 = (Graphics2D) g;
			super.paintComponent(g2);
			// Stretches the first pixel column of the icon across the whole header as a background
			// strip.
			g2.drawImage(HEADER_ICON_2.getImage(), 0, 0, getWidth(), getHeight(), 0, 0, 1, getHeight(), this);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			final int x = 24;
			final int y = getHeight() / 2;
			final int bl = y + fmBig.getMaxAscent();
			g2.drawImage(HEADER_ICON_1.getImage(), 0, 0, this);
		}
	}

	private final class Center extends JPanel {
		Center() {
			super(new BorderLayout());
			setBackground(Color.white);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			final Graphics2D g2 = (Graphics2D) g;
			super.paintComponent(g);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			renderActivitiesBackground(g2);
			final float w = WATERMARK.getIconWidth();
			final float h = WATERMARK.getIconHeight();
			final float dw = getWidth() - w;
			final float dh = getHeight() - h;
			// Scales by the tighter dimension so the watermark fills one axis. For example, a
			// 100x50 icon in a 400x300 panel gives dw=300 and dh=250, so scale=300/50=6 and the
			// drawn size is 600x300, centred horizontally.
			final float scale = dw < dh ? getWidth() / w : getHeight() / h;
			final int sw = (int) (w * scale);
			final int sh = (int) (h * scale);
			final int x = (getWidth() - sw) / 2;
			final int y = (getHeight() - sh) / 2;
			g2.drawImage(WATERMARK.getImage(), x, y, sw, sh, this);
		}

		/**
		 * Tiles the pattern behind the activity list except behind the selected activity, which
		 * leaves a gap that marks the selection.
		 */
		private void renderActivitiesBackground(final Graphics2D g2) {
			final Activity activity = activityList.getSelectedActivity();
			final int x = activityList.getX();
			final int top = activityList.getY();
			final int bottom = top + activityList.getHeight();
			final int w = activityList.getWidth();
			if (activity == null)
				fillBlock(g2, x, top, bottom, w);
			else {
				// Activity coordinates are relative to the list, so the list's top offset is
				// added.
				final int y1 = top + activity.getY();
				final int y2 = y1 + activity.getHeight();
				fillBlock(g2, x, top, y1, w);
				fillBlock(g2, x, y2, bottom, w);
			}
		}

		/**
		 * Draws whole tiles from y1 down until y2 is reached; the last tile may run past y2. If
		 * the image height is zero or not yet known (negative), the loop will not advance.
		 */
		private void fillBlock(final Graphics2D g2, final int x, final int y1, final int y2, final int w) {
			final int h = PATTERN_IMAGE.getHeight(this);
			for (int y = y1; y < y2; y += h)
				g2.drawImage(PATTERN_IMAGE, x, y, w, h, this);
		}
	}

	/**
	 * Application status bar that shows the current build and the copyright.
	 */
	public static final class Bar extends JPanel {
		private JLabel build;

		/**
		 * Create a new status bar instance
		 */
		public Bar() {
			super(new BorderLayout());
			build = new JLabel(ModuleLegacy.resources.get("qsp.build", Environment.getBuildNumber()));
			build.putClientProperty("JComponent.sizeVariant", "small");
			final JLabel copy = new JLabel(COPYRIGHT, SwingConstants.CENTER);
			copy.putClientProperty("JComponent.sizeVariant", "small");
			add(copy, BorderLayout.CENTER);
			add(build, BorderLayout.EAST);
			setBorder(BorderFactory.createEmptyBorder(2, 6, 4, 6));
		}
	}

	// private methods
	private void buildOptionsPanel() {
		options.removeAll();
		options.add(NONE, new JPanel(null));
		// Starts at index 2, so the first two children of the activity list are not treated as
		// activities. Every child from index 2 onward must be an Activity or the cast fails.
		for (int loop = 2; loop < activityList.getComponentCount(); loop++) {
			final Activity activity = (Activity) activityList.getComponent(loop);
			// Each card is keyed by the activity's name, which must match the key used in
			// selectedActivityChanged. Duplicate names make the cards share one key.
			options.add(activity.getName(), activity.getDisplayComponent());
		}
		selectedActivityChanged();
	}

	// event processing
	/**
	 * Called by subcomponents when some event occurs to notify this
	 * component of that change. When this occurs to signal that
	 * the user is changing between activities, the JComponent for
	 * the activity is placed on display. When a ControlPanel selects
	 * this component and a reset is pending, the component is reset.
	 * <p>
	 * This method should not be called directly.
	 * </p>
	 * @param event the object performing the state change.
	 */
	@Override
	public void stateChanged(final ChangeEvent event) {
		final Object source = event.getSource();
		if (source == activityList)
			selectedActivityChanged();
		else if (source instanceof ControlPanel && ((ControlPanel) source).getSelectedComponent() == this && needReset)
			reset();
	}

	private void selectedActivityChanged() {
		final Activity activity = activityList.getSelectedActivity();
		final OptionsPanel optionsPanel = activity == null ? null : activity.getOptionsPanel();
		// With no selection, the empty NONE card is shown.
		final String key = activity == null ? NONE : activity.getName();
		optionsManager.show(options, key);
		if (optionsPanel != null)
			optionsPanel.activate();
	}

	/**
	 * Flag that a reset of {@code this} component will have to be
	 * performed the next time it is selected in a ControlPanel.
	 */
	public void resetNeeded() {
		needReset = true;
	}

	/**
	 * Force a rebuild of the list of activities and of their options.
	 */
	public void reset() {
		activityList.buildActivityList();
		buildOptionsPanel();
		// Cleared only after the rebuild completes, so if the rebuild throws, the reset is still
		// pending.
		needReset = false;
	}

	/**
	 * Paints the background of the component.
	 *
	 * @param g the graphics context.
	 */
	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);
	}

	// handle security class management
	@Override
	public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
		// Reacts only to the "user" property fired by the LisaSecurityManager class itself. The
		// rebuild is posted to the Swing event thread because the event may arrive on another
		// thread.
		if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource() && "user".equals(propertyChangeEvent.getPropertyName()))
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					reset();
				}
			});
	}
}
