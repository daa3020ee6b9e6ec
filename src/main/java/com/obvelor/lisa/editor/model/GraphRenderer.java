/*
 * Measures and paints the nodes of the model editor's step graph, using one shared JLabel as a
 * rubber stamp for every piece of text. setBounds sizes a step from three things: its name, its
 * data sets and its secondary connections. It hands the resulting widths and heights to the step.
 * renderStep later paints, in order, the connection list below the name box, the name box with its
 * shadow, and the data-set stack, using the rectangles the step returns. While painting, each
 * row's rectangle is written back into the step's location maps, and the final-step sign's bounds
 * into the graph, so clicks can be matched to what was last drawn.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.swing.DropShadow;
import com.obvelor.util.swing.NodeState;
import com.obvelor.util.swing.NodeTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

final class GraphRenderer {

    private static final Font BASE_FONT;
    private static final Font NAME_FONT;

    static final Icon START_ICON;
    private static final Icon END_ICON;
    private static final Icon LARGE_END_ICON;
    private static final Icon DRAINED_END_ICON;
    private static final Icon LARGE_DRAINED_END_ICON;
    private static final Icon CONTINUE_ICON;
    private static final Icon LARGE_CONTINUE_ICON;
    private static final Icon CONTINUE_QUIET_ICON;
    private static final Icon LARGE_CONTINUE_QUIET_ICON;
    private static final Icon ABORT_ICON;
    private static final Icon LARGE_ABORT_ICON;
    private static final Icon FAIL_ICON;
    private static final Icon LARGE_FAIL_ICON;
    private static final Icon ALTERNATE_ICON;
    private static final Icon ASSERT_ICON;
    private static final Icon ON_ERROR_ICON;

    private static final Icon DISK;
    static final Icon SMALL_WARNING_SIGN;
    private static final Icon LARGE_WARNING_SIGN;
    private static final Icon SMALL_FINAL_STEP_SIGN;
    private static final Icon LARGE_FINAL_STEP_SIGN;

    /**
     * Size of the data-set disk icon, read once from the icon itself; other classes can use it to
     * lay out around the disk stack.
     */
    static final int DISK_WIDTH;
    static final int DISK_HEIGHT;

    /**
     * Neighbouring disks in the stack overlap by DISK_OVERLAP pixels, so each disk starts
     * DISK_SPACING = DISK_WIDTH - 3 pixels after the previous one.
     */
    private static final int DISK_OVERLAP;
    private static final int DISK_SPACING;

    /**
     * One label is reused for every measurement and paint, so each use sets the text, icon,
     * border, font and foreground it depends on; whatever the previous use left behind otherwise
     * leaks into the next.
     */
    private static final JLabel RENDERER;
    /**
     * Height of one line of plain text in the base font, taken from the label's preferred size
     * with the placeholder text below.
     */
    static final int BASE_LINE_HEIGHT;
    private static final Border NAME_BORDER;

    static {
        BASE_FONT = UIManager.getFont("TextField.font");
        NAME_FONT = BASE_FONT.deriveFont(Font.BOLD);
        
        START_ICON = ModuleLegacy.resources.getIcon("model.editor.start.icon");
        END_ICON = ModuleLegacy.resources.getIcon("model.editor.end.icon");
        LARGE_END_ICON = ModuleLegacy.resources.getIcon("model.editor.large.end.icon");
        DRAINED_END_ICON = ModuleLegacy.resources.getIcon("model.editor.drained.end.icon");
        LARGE_DRAINED_END_ICON = ModuleLegacy.resources.getIcon("model.editor.large.drained.end.icon");
        CONTINUE_ICON = ModuleLegacy.resources.getIcon("model.editor.continue.icon");
        LARGE_CONTINUE_ICON = ModuleLegacy.resources.getIcon("model.editor.large.continue.icon");
        CONTINUE_QUIET_ICON = ModuleLegacy.resources.getIcon("model.editor.continue.quiet.icon");
        LARGE_CONTINUE_QUIET_ICON = ModuleLegacy.resources.getIcon("model.editor.large.continue.quiet.icon");
        ABORT_ICON = ModuleLegacy.resources.getIcon("model.editor.abort.icon");
        LARGE_ABORT_ICON = ModuleLegacy.resources.getIcon("model.editor.large.abort.icon");
        FAIL_ICON = ModuleLegacy.resources.getIcon("model.editor.fail.icon");
        LARGE_FAIL_ICON = ModuleLegacy.resources.getIcon("model.editor.large.fail.icon");
        ALTERNATE_ICON = ModuleLegacy.resources.getIcon("model.editor.cnxn.alternate");
        ASSERT_ICON = ModuleLegacy.resources.getIcon("model.editor.cnxn.assert");
        ON_ERROR_ICON = ModuleLegacy.resources.getIcon("model.editor.cnxn.on.error");
        
        DISK = ModuleLegacy.resources.getIcon("model.editor.datasets.icon");
        SMALL_WARNING_SIGN = ModuleLegacy.resources.getIcon("model.editor.warning.small");
        LARGE_WARNING_SIGN = ModuleLegacy.resources.getIcon("model.editor.warning.large");
        SMALL_FINAL_STEP_SIGN = ModuleLegacy.resources.getIcon("model.editor.final.step.small");
        LARGE_FINAL_STEP_SIGN = ModuleLegacy.resources.getIcon("model.editor.final.step.large");

        DISK_WIDTH = DISK.getIconWidth();
        DISK_HEIGHT = DISK.getIconHeight();
        
        DISK_OVERLAP = 3;
        DISK_SPACING = DISK_WIDTH - DISK_OVERLAP;

        // The placeholder text only serves to measure a line; the list painters set the same text,
        // no icon, no border and the base font before measuring, so their row height matches
        // BASE_LINE_HEIGHT.
        RENDERER = new JLabel(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.3"));
        RENDERER.setFont(BASE_FONT);
        BASE_LINE_HEIGHT = RENDERER.getPreferredSize().height;
        NAME_BORDER = BorderFactory.createEmptyBorder(3, 2, 2, 6);
    }

    /**
     * Measurement only: computes the name box width and height, the data-set box size and the
     * connection list height, then stores them on the step with setSizes. Paints nothing.
     */
    static void setBounds(Step step) {
        TestNodeInfo tni = step.getInfo();

        // The name is measured exactly as it is painted (large icon, NAME_BORDER, bold font) so
        // the box fits the rendered label.
        RENDERER.setText(tni.getName());
        RENDERER.setIcon(tni.getLargeIcon());
        RENDERER.setBorder(NAME_BORDER);
        RENDERER.setFont(NAME_FONT);

        List<Controller> dataSets = step.getInfo().dataSets;
        Collection<StepConnection> stepConnections = step.getSecondaryConnections();
        Dimension namePref = RENDERER.getPreferredSize();
        int width = namePref.width;
        int dsWidth = 0;
        int dsHeight = 0;
        int cnxnHeight = 0;

        // Back to plain base-font text for measuring the data-set and connection rows.
        RENDERER.setIcon(null);
        RENDERER.setBorder(null);
        RENDERER.setFont(BASE_FONT);

        if (dataSets.size() > 0) {
            for (Controller dataSet : dataSets) {
                RENDERER.setText(EditorUtils.getName(dataSet));
                Dimension pref = RENDERER.getPreferredSize();
                dsWidth = StrictMath.max(dsWidth, pref.width);
                dsHeight += pref.height;
            }

            // The widest name gets half a disk plus 6 pixels of room; e.g. a 120-pixel name with a
            // 16-pixel disk gives dsWidth 120 + 8 + 6 = 134.
            dsWidth += (DISK_WIDTH / 2) + 6;
            width = StrictMath.max(width, dsWidth);
            // Rows are stacked, so their heights add up; the extra half disk and 30 pixels are
            // what renderDataSetList removes again as the disk offset, the 24-pixel bottom margin
            // and 3 pixels of padding above and below the rows.
            dsHeight += (DISK_HEIGHT / 2) + 30;
        }

        if (stepConnections.size() > 0) {
            // Matches the 6-pixel gap renderConnectionList leaves between the name box and the
            // first row.
            cnxnHeight += 6;
            for (StepConnection connection : stepConnections) {
                RENDERER.setText(connection.toString());
                Dimension pref = RENDERER.getPreferredSize();
                // 52 pixels are reserved for the tree line, left icon and right target icon;
                // renderConnectionList gives the text rect.width - 52.
                width = StrictMath.max(width, pref.width + 52);
                cnxnHeight += pref.height;
            }
        }

        step.setSizes(width, dsWidth, dsHeight, namePref.height, cnxnHeight);
    }

    /**
     * Paints one step. The connection list goes first, below the name box, and the shadow and name
     * box are drawn after it. The data-set stack is drawn only when the step reports data-set
     * bounds.
     */
    static void renderStep(Graphics2D g2, ModelEditor modelEditor, Step step) {
        Rectangle bounds = step.getNameBounds();
        renderConnectionList(g2, modelEditor, step, bounds);
        // Marks a global assertion target by centring the assert icon on the name box's top-left
        // corner.
        if (step.isGlobalAssertTarget()) {
            ASSERT_ICON.paintIcon(null, g2, bounds.x - (ASSERT_ICON.getIconWidth() / 2) - 1, bounds.y - (ASSERT_ICON.getIconWidth() / 2) - 1);
        }
        DropShadow.render(g2, bounds);
        renderStepName(g2, modelEditor, step, bounds, step.isSelected());
        bounds = step.getDSBounds();
        if (bounds != null) {
            renderDataSetList(g2, modelEditor, step, bounds);
        }
    }

    /**
     * Variant without an editor: passes null through, so a final-step sign is painted but its
     * bounds are not recorded.
     */
    static void renderStepName(Graphics2D g2, Step step, Rectangle rect, boolean selected) {
        NodeTheme theme = NodeTheme.getTheme(selected ? NodeState.SELECTED : NodeState.NORMAL);

        renderStepNameBackground(g2, rect, theme);
        renderStepName(g2, null, step, rect, theme);
    }
    
    static void renderStepName(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect, boolean selected) {
        NodeTheme theme = NodeTheme.getTheme(selected ? NodeState.SELECTED : NodeState.NORMAL);

        renderStepNameBackground(g2, rect, theme);
        renderStepName(g2, modelEditor, step, rect, theme);
    }

    /**
     * Fills a rounded rectangle with the theme background and overlays the theme's title image, if
     * any. Then it draws the border with the theme stroke.
     */
    private static void renderStepNameBackground(Graphics2D g2, Rectangle rect, NodeTheme theme) {
        BufferedImage image = theme.getTitleImage(rect.height);
        RoundRectangle2D rr = new RoundRectangle2D.Float(rect.x, rect.y, rect.width, rect.height, 5, 5);

        Stroke hold = g2.getStroke();

        g2.setColor(theme.getBackground());
        g2.fill(rr);

        if (image != null) {
            // The clip is one pixel larger than the box so the image reaches the border line; the
            // previous clip is restored so later painting is not cut off.
            RoundRectangle2D rrClip = new RoundRectangle2D.Float(rect.x, rect.y, rect.width + 1, rect.height + 1, 5, 5);
            Shape clip = g2.getClip();
            g2.clip(rrClip);
            g2.drawImage(image, rect.x, rect.y, rect.width + 1, rect.height, null);
            g2.setClip(clip);
        }

        g2.setColor(theme.getBorder());
        g2.setStroke(theme.getStroke());
        g2.draw(rr);

        // Only the stroke is restored; the colour is left as the border colour, and later painting
        // sets its own colour.
        g2.setStroke(hold);
    }

    /**
     * Paints the label inside the box, then the warning or final-step sign on its top-right corner
     * at large size.
     */
    private static void renderStepName(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect, NodeTheme theme) {
        int x = rect.x;
        int y = rect.y;

        // JLabel.paint draws at the origin, so the graphics are shifted to the box corner and
        // shifted back afterwards.
        g2.translate(x, y);

        RENDERER.setForeground(theme.getForeground());
        RENDERER.setText(step.getInfo().getName());
        RENDERER.setIcon(step.getInfo().getLargeIcon());
        RENDERER.setBorder(NAME_BORDER);
        RENDERER.setFont(NAME_FONT);
        RENDERER.setSize(rect.width, rect.height);
        RENDERER.paint(g2);

        g2.translate(-x, -y);

        renderWarningSign(g2, modelEditor, step, rect, true);
    }

    /**
     * Paints one row per visible secondary connection below the name box and records each row's
     * rectangle for hit-testing. Assertion rows go into the assertion map keyed to their
     * controller, and other rows into the connection map.
     */
    @SuppressWarnings("deprecation")
	private static void renderConnectionList(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect) {
        Collection<StepConnection> stepConnections = step.getSecondaryConnections();
        Map<Rectangle, StepConnection> secondaryConnectionLocations = step.getSecondaryConnectionLocations();
        Map<Rectangle, Controller> assertionLocations = step.getAssertionLocations();
        NodeTheme theme = NodeTheme.getTheme(NodeState.NORMAL);
        Controller selected = modelEditor.getSelectedAssertion();

        // Both maps are rebuilt on every paint, so after this call they hold only the rows just
        // drawn; an empty list leaves them empty.
        secondaryConnectionLocations.clear();
        assertionLocations.clear();

        if (stepConnections.size() == 0) {
            return;
        }

        // Column layout, e.g. rect.x 100 and width 200: tree line at 106, row icon at 114, text at
        // 133 with width 148, right edge rx at 300.
        int x = rect.x;
        int xLine = x + 6;
        int xIcon = xLine + 8;
        int xText = xIcon + 19;
        int width = rect.width - 52;
        int rx = x + rect.width;
        Icon icon;

        // ty is the bottom of the name box; rows start 6 pixels lower.
        int ty = rect.y + rect.height;
        int y = ty + 6;
        int iy;
        int irx;
        Rectangle bounds;
        int h;
        int h2;
        boolean needLine = false;

        RENDERER.setText(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.3"));
        RENDERER.setIcon(null);
        RENDERER.setForeground(theme.getForeground());
        RENDERER.setBorder(null);
        RENDERER.setFont(BASE_FONT);

        // Row height h and its half h2, where the horizontal stub and the end of the vertical line
        // meet each row's middle.
        h = RENDERER.getPreferredSize().height;
        h2 = h / 2;

        g2.setColor(theme.getForeground());

        for (StepConnection connection : stepConnections) {
            // Invisible connections get no row and no recorded rectangle.
            if (connection.getType() == StepConnectionType.INVISIBLE) {
                continue;
            }

            // For assertions getIconFor returns ASSERT_ICON; every other row shows the step's own
            // small icon.
            icon = (connection.getType() == StepConnectionType.ASSERTION) ? getIconFor(connection) : step.getInfo().getSmallIcon();
            iy = y + ((h - icon.getIconHeight()) / 2);
            irx = rx - icon.getIconWidth();
            bounds = new Rectangle(xIcon, y, irx - xIcon, h);

            if (connection.getType() != StepConnectionType.ASSERTION) {
            	// Only non-assertion rows get the striped list background across the full box
            	// width.
            	g2.setColor(StripedListRenderer.getBackground(null, 1));
                g2.fillRect(x, y, rect.width, h);
            }

            boolean renderSelected = false;
            // An assertion row is selected when its controller, looked up by name in the step's
            // results, equals the editor's selected assertion; other rows compare their connection
            // id with the graph's selected connection.
            if (connection.getType() == StepConnectionType.ASSERTION) {
                Controller assertion = findController(step.getInfo().results, connection.toString());
                renderSelected = assertion.equals(selected);
            } else {
            	renderSelected = connection.getId().equals(modelEditor.getGraph().getSelectedConnection());
            }

            if (renderSelected) {
                g2.setColor(UIManager.getColor("List.selectionBackground"));
                g2.fill(bounds);
                // The selection foreground applies to this row's text only; it is reset to the
                // list foreground right after painting.
                RENDERER.setForeground(UIManager.getColor("List.selectionForeground"));
            }

            g2.setColor(UIManager.getColor("List.foreground"));
            g2.drawLine(xLine, y + h2, xIcon, y + h2);

            icon.paintIcon(null, g2, xIcon, iy);

            g2.translate(xText, y);
            RENDERER.setText(connection.toString());
            RENDERER.setSize(width, h);
            RENDERER.paint(g2);
            RENDERER.setForeground(UIManager.getColor("List.foreground"));
            g2.translate(-xText, -y);

            // The target icon is right-aligned at irx and vertically centred like the row icon;
            // targets with no icon leave the spot empty.
            icon = getTargetIconFor(connection, step.getInfo().getTestCaseInfo(), false);
            if (icon != null) {
                iy = y + ((h - icon.getIconHeight()) / 2);
                icon.paintIcon(null, g2, irx, iy);
            }

            // The warning sign sits on the top-right corner of the row's rectangle; that rectangle
            // spans from the row icon to the target icon.
            if (connection.getType() == StepConnectionType.ASSERTION) {
                Controller assertion = findController(step.getInfo().results, connection.toString());
                renderWarningSign(g2, assertion, bounds, false);
                assertionLocations.put(bounds, assertion);
            } else {
                secondaryConnectionLocations.put(bounds, connection);
            }

            y += h;
            needLine = true;
        }

        // needLine is set only when at least one visible row was drawn, so an all-invisible list
        // draws no frame.
        if (needLine) {
            g2.setColor(theme.getForeground());

            // The vertical tree line runs from just below the name box to the middle of the last
            // row.
            g2.drawLine(xLine, ty + 1, xLine, y - h2);

            // A gray frame on the left, bottom and right sides; the name box closes it at the top.
            g2.setColor(Color.gray);
            g2.drawLine(x, ty, x, y);
            g2.drawLine(x, y, rx, y);
            g2.drawLine(rx, y, rx, ty);
        }
    }

    /**
     * Linear search returning the first controller whose element name equals name, or null when
     * none matches.
     */
    private static Controller findController(List<Controller> list, String name) {
        for (Controller controller : list) {
            if (controller.getElementName().equals(name)) {
                return controller;
            }
        }

        return null;
    }

    /**
     * Icon for a connection's type; ALTERNATE, ON_ERROR and ASSERTION have one, every other type
     * yields null.
     */
    private static Icon getIconFor(StepConnection connection) {
        switch (connection.getType()) {
            case ALTERNATE:
                return ALTERNATE_ICON;
            case ON_ERROR:
                return ON_ERROR_ICON;
            case ASSERTION:
                return ASSERT_ICON;
            default:
                return null;
        }
    }

    /**
     * Icon for where a connection leads. The fixed targets end, continue, continue (quiet), abort
     * and fail map to their own icons. Any other target is looked up as a step name in the test
     * case, and that step's icon is used. Returns null without test case info or for an unknown
     * step.
     */
    static Icon getTargetIconFor(StepConnection connection, TestCaseInfo testCaseInfo, boolean useLarge) {
        String target = connection.getTargetStep();

        if ("end".equals(target)) {
            // A data-set connection to end gets the drained icon only when its source is the test
            // case's first node and the named data set on that node is not local.
            if ((testCaseInfo != null) && (connection.getType() == StepConnectionType.DATA_SET)) {
                TestNodeInfo first = testCaseInfo.getNodes().get(0);
                String stepName = connection.getSourceStep();
                String dsName = connection.getSourceObject();
                if (first.getName().equals(stepName)) {
                    for (Controller controller : first.dataSets) {
                        // Every data set on the first node is expected to be a DataSetController;
                        // the cast throws otherwise.
                        DataSetController ds = (DataSetController) controller;
                        if (ds.getName().equals(dsName) && (ds.local == false)) {
                            return useLarge ? LARGE_DRAINED_END_ICON : DRAINED_END_ICON;
                        }
                    }
                }
            }
            return useLarge ? LARGE_END_ICON : END_ICON;
        } else if ("continue".equals(target)) {
            return useLarge ? LARGE_CONTINUE_ICON : CONTINUE_ICON;
        } else if ("continue (quiet)".equals(target)) {
            return useLarge ? LARGE_CONTINUE_QUIET_ICON : CONTINUE_QUIET_ICON;
        } else if ("abort".equals(target)) {
            return useLarge ? LARGE_ABORT_ICON : ABORT_ICON;
        } else if ("fail".equals(target)) {
            return useLarge ? LARGE_FAIL_ICON : FAIL_ICON;
        } else if (testCaseInfo != null) {
            TestNodeInfo next = testCaseInfo.findNode(target);
            if (next != null) {
                return useLarge ? next.getLargeIcon() : next.getSmallIcon();
            }
        }

        return null;
    }
    
    /**
     * Paints the data-set box: a stack of disks along the top edge, a white rounded box
     * overlapping them, and one text row per data set. Row rectangles are recorded for
     * hit-testing.
     */
    private static void renderDataSetList(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect) {
        List<Controller> dataSets = step.getInfo().dataSets;
        Map<Rectangle, Controller> dataSetLocations = step.getDataSetLocations();
        NodeTheme theme = NodeTheme.getTheme(NodeState.NORMAL);
        Controller selected = modelEditor.getSelectedDataSet();

        dataSetLocations.clear();

        // The box starts half a disk right and down and ends 24 pixels above the bottom; if
        // rect.height is the dsHeight from setBounds, its height is the summed rows plus 6, giving
        // 3 pixels of padding top and bottom.
        Rectangle shadowRect = new Rectangle(rect.x + (DISK_WIDTH / 2), rect.y + (DISK_HEIGHT / 2), rect.width - (DISK_WIDTH / 2), rect.height - (DISK_HEIGHT / 2) - 24);
        RoundRectangle2D rr = new RoundRectangle2D.Float(shadowRect.x, shadowRect.y, shadowRect.width, shadowRect.height, 5, 5);

        DropShadow.render(g2, shadowRect);

        // As many disks as fit at DISK_SPACING; e.g. a 16-pixel disk (spacing 13) in a 100-pixel
        // rect gives w 97, 7 disks, the first at rect.x + 78.
        int w = rect.width - DISK_OVERLAP;
        int count = w / DISK_SPACING;
        int x = rect.x + ((count - 1) * DISK_SPACING);

        // Clickable area over the disk stack, from rect.x to the rightmost disk's x plus
        // DISK_OVERLAP.
        Rectangle iconBounds = new Rectangle(rect.x, rect.y, x + DISK_OVERLAP - rect.x, DISK_HEIGHT);

        // Disks are painted right to left, so each one lands on top of its right-hand neighbour.
        for (int loop = 0; loop < count; loop++) {
            DISK.paintIcon(null, g2, x, rect.y);
            x -= DISK_SPACING;
        }

        // The white box is painted after the disks so it covers their lower halves.
        g2.setColor(Color.white);
        g2.fill(rr);

        g2.setColor(Color.black);
        g2.draw(rr);

        RENDERER.setText(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.3"));
        RENDERER.setIcon(null);
        RENDERER.setForeground(theme.getForeground());
        RENDERER.setBorder(null);
        RENDERER.setFont(BASE_FONT);

        int h = RENDERER.getPreferredSize().height;
        // Rows start inside the 3-pixel padding and are as wide as the box minus 6.
        int y = shadowRect.y + 3;
        x = shadowRect.x + 3;

        for (Controller ds : dataSets) {
            Rectangle bounds = new Rectangle(x, y, shadowRect.width - 6, h);

            if (ds.equals(selected)) {
                g2.setColor(UIManager.getColor("List.selectionBackground"));
                g2.fill(bounds);
                RENDERER.setForeground(UIManager.getColor("List.selectionForeground"));
            }

            g2.translate(x, y);
            RENDERER.setText(EditorUtils.getName(ds));
            RENDERER.setSize(shadowRect.width - 6, h);
            RENDERER.paint(g2);
            RENDERER.setForeground(UIManager.getColor("List.foreground"));
            g2.translate(-x, -y);

            // Leaves the graphics colour at the list foreground the label was just reset to.
            g2.setColor(RENDERER.getForeground());

            renderWarningSign(g2, ds, bounds, false);

            dataSetLocations.put(bounds, ds);

            y += h;
        }

        // Clicking the disk stack resolves to the first data set.
        if (dataSets.size() > 0) {
            dataSetLocations.put(iconBounds, dataSets.get(0));
        }
    }
    
    /**
     * A warning takes precedence: the step info's last error is used first, then the step's own
     * error. The final-step sign appears only when neither exists and the step is set as final.
     */
    private static void renderWarningSign(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect, boolean useLarge) {
        String message = step.getInfo().getLastErrorMessage();
        if (message == null) {
            message = step.getErrorMessage();
        }

        if (message == null) {
            if(step.isSetAsFinal()) {
                renderFinalStepSign(g2, modelEditor, step, rect, useLarge);
            }
        }
        else {
            renderWarningSign(g2, message, rect, useLarge);
        }
    }

    private static void renderWarningSign(Graphics2D g2, Controller controller, Rectangle rect, boolean useLarge) {
        renderWarningSign(g2, controller.getLastErrorMessage(), rect, useLarge);
    }

    /**
     * Centres the warning icon on the top-right corner of rect; a null message paints nothing.
     */
    private static void renderWarningSign(Graphics2D g2, String message, Rectangle rect, boolean useLarge) {
        if (message != null) {
            Icon icon = useLarge ? LARGE_WARNING_SIGN : SMALL_WARNING_SIGN;
            int x = (rect.x + rect.width) - (icon.getIconWidth() / 2);
            int y = rect.y - (icon.getIconHeight() / 2);
            icon.paintIcon(null, g2, x, y);
        }
    }

    /**
     * Placed like the warning sign, on the top-right corner of rect.
     */
    private static void renderFinalStepSign(Graphics2D g2, ModelEditor modelEditor, Step step, Rectangle rect, boolean useLarge) {
        Icon icon = useLarge ? LARGE_FINAL_STEP_SIGN : SMALL_FINAL_STEP_SIGN;
        int x = (rect.x + rect.width) - (icon.getIconWidth() / 2);
        int y = rect.y - (icon.getIconHeight() / 2);
        Rectangle boundry = new Rectangle(x, y, icon.getIconWidth(), icon.getIconHeight());
        icon.paintIcon(null, g2, x, y);
        // The final-step sign's bounds are stored on the graph only when a ModelEditor is given;
        // the overload of renderStepName that passes null paints the sign without storing them.
        if (modelEditor != null) {
            modelEditor.getGraph().setFinalStepIconBounds(boundry);
        }
    }

    /**
     * Only static helpers; no instances are made.
     */
    private GraphRenderer() {
    }

}
