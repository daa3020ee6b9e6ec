/*
 * Holds the layout and hit-test state of one test step in the graph editor. setSizes fixes the
 * step's geometry relative to an origin whose y is the vertical centre of the name box; the
 * getters shift those rectangles by the origin. The data-set, assertion and secondary-connection
 * maps hold rectangles in graph coordinates and are filled through the returned live maps. Hit
 * tests first check the step's overall bounds and then look in these maps. setSizes must run
 * before any bounds, entry, exit or ascent method is used.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class Step {

	static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.model.Step");


	/**
	 * Fixes the order in which secondary connections are listed; connections of any other type are
	 * left out.
	 */
	private static final StepConnectionType[] SORTED_TYPES = {StepConnectionType.ALTERNATE, StepConnectionType.ON_ERROR,
			StepConnectionType.ASSERTION};
	private TestNodeInfo info;
	private Point origin;
	private Rectangle dsBounds;
	private Rectangle nameBounds;
	/**
	 * Keys are click areas in graph coordinates; insertion order decides which entry wins when
	 * areas overlap.
	 */
	private Map<Rectangle, Controller> dataSetLocations;
	private Map<Rectangle, StepConnection> secondaryConnectionLocations;
	private Map<Rectangle, Controller> assertionLocations;
	private Rectangle bounds;
	private boolean secondaryStarter;
	private boolean selected;
	private Color highlight;

	Step(TestNodeInfo info) {
		this.info = info;
		this.origin = new Point();
		this.dataSetLocations = new LinkedHashMap<>();
		this.secondaryConnectionLocations = new LinkedHashMap<>();
		this.assertionLocations = new LinkedHashMap<>();
		this.secondaryStarter = false;
		this.selected = false;
		this.highlight = null;
	}

	TestNodeInfo getInfo() {
		return info;
	}

	Map<Rectangle, Controller> getDataSetLocations() {
		return dataSetLocations;
	}

	Map<Rectangle, StepConnection> getSecondaryConnectionLocations() {
		return secondaryConnectionLocations;
	}

	Map<Rectangle, Controller> getAssertionLocations() {
		return assertionLocations;
	}

	/**
	 * Returns the area used for in-place renaming. For the step itself this is the name box, moved
	 * right past the icon plus a 4-pixel gap and trimmed by 1 pixel at the top. Assertion areas
	 * drop their first 16 pixels. Data-set areas grow 3 pixels to the left and 4 to the right.
	 * Returns null when the controller is not found.
	 */
	Rectangle getRenameRect(Controller controller) {
		if (controller.equals(info)) {
			Rectangle result = getNameBounds();
			Icon icon = info.getLargeIcon();
			if (icon != null) {
				int iw = icon.getIconWidth() + 4;
				result.x += iw;
				result.width -= iw;
			}
			result.y++;
			result.height--;
			return result;
		}
		if (controller instanceof AssertControllerBase) {
			for (Map.Entry<Rectangle, Controller> entry : assertionLocations.entrySet()) {
				if (controller.equals(entry.getValue())) {
					Rectangle rect = new Rectangle(entry.getKey());
					rect.x += 16;
					rect.width -= 16;
					return rect;
				}
			}
			return null;
		}
		if (controller instanceof DataSetController) {
			for (Map.Entry<Rectangle, Controller> entry : dataSetLocations.entrySet()) {
				if (controller.equals(entry.getValue())) {
					Rectangle rect = new Rectangle(entry.getKey());
					rect.x -= 3;
					rect.width += 7;
					return rect;
				}
			}
		}
		return null;
	}

	Rectangle getBounds(Controller controller) {
		if (controller.equals(info)) {
			return getNameBounds();
		}
		if (controller instanceof AssertControllerBase) {
			for (Map.Entry<Rectangle, Controller> entry : assertionLocations.entrySet()) {
				if (controller.equals(entry.getValue())) {
					return new Rectangle(entry.getKey());
				}
			}
			return null;
		}
		if (controller instanceof DataSetController) {
			for (Map.Entry<Rectangle, Controller> entry : dataSetLocations.entrySet()) {
				if (controller.equals(entry.getValue())) {
					return new Rectangle(entry.getKey());
				}
			}
		}
		return null;
	}

	/**
	 * Maps each controller kind to the list it belongs to, so callers can reorder or remove it
	 * there.
	 */
	List<Controller> getContainingList(Controller controller) {
		if (controller.equals(info)) {
			return EditorUtils.convertStepList(info.getTestCaseInfo());
		}
		if (controller instanceof AssertControllerBase) {
			return info.results;
		}
		if (controller instanceof DataSetController) {
			return info.dataSets;
		}
		return null;
	}

	Point getEntryPoint() {
		// With a data-set disk, entry is at the disk's left edge, half a disk height below its
		// top; otherwise it is the origin.
		Point point = new Point(dsBounds == null ? origin : translate(dsBounds).getLocation());
		if (dsBounds != null) {
			point.y += GraphRenderer.DISK_HEIGHT / 2;
		}
		return point;
	}

	Point getExitPoint() {
		Point point = new Point(origin);
		// The exit point is at the right edge, on the same centre line as the origin.
		point.x += bounds.width;
		return point;
	}

	Rectangle getDSBounds() {
		return dsBounds == null ? null : translate(dsBounds);
	}

	Rectangle getNameBounds() {
		return translate(nameBounds);
	}

	Rectangle getBounds() {
		return translate(bounds);
	}

	int getAscent() {
		return dsBounds == null ? -nameBounds.y : -dsBounds.y;
	}

	int getDescent() {
		return bounds.height - getAscent();
	}

	private Rectangle translate(Rectangle rectangle) {
		rectangle = new Rectangle(rectangle);
		rectangle.translate(origin.x, origin.y);
		return rectangle;
	}

	/**
	 * Example: width 100, dsWidth 40, dsHeight 20, nameHeight 30 and cnxnHeight 10 give nh2 15,
	 * ascent 35 and descent 25. That places the disk at 30,-35 (40x20), the name box at 0,-15
	 * (100x30) and the bounds at 0,-35 (100x60). A dsHeight of 0 means there is no disk, so the
	 * ascent is measured to the name box.
	 */
	void setSizes(int width, int dsWidth, int dsHeight, int nameHeight, int cnxnHeight) {
		int nh2 = nameHeight / 2;
		int ascent = dsHeight + nh2;
		int descent = nameHeight - nh2 + cnxnHeight;
		int dx = (width - dsWidth) / 2;
		dsBounds = dsHeight == 0 ? null : new Rectangle(dx, -ascent, dsWidth, dsHeight);
		nameBounds = new Rectangle(0, -nh2, width, nameHeight);
		bounds = new Rectangle(0, -ascent, width, ascent + descent);
	}

	Point getLocation() {
		return new Point(origin);
	}

	void setLocation(int x, int y) {
		origin.x = x;
		origin.y = y;
	}

	void translate(int dx, int dy) {
		origin.x += dx;
		origin.y += dy;
	}

	boolean isSecondaryStarter() {
		return secondaryStarter;
	}

	void setSecondaryStarter(boolean state) {
		secondaryStarter = state;
	}

	/**
	 * True when any test-case-level assertion names this step as its then target.
	 */
	boolean isGlobalAssertTarget() {
		TestCaseInfo tci = info.getTestCaseInfo();
		if (tci == null || tci.getAssertions() == null) {
			return false;
		}
		String name = info.getName();
		for (Controller controller : tci.getAssertions()) {
			AssertControllerBase assertion = (AssertControllerBase) controller;
			if (name.equals(assertion.getThen())) {
				return true;
			}
		}
		return false;
	}

	boolean isSelected() {
		return selected;
	}

	void setSelected(boolean state) {
		selected = state;
	}

	Color getHighlight() {
		return highlight;
	}

	void setHighlight(Color highlight) {
		this.highlight = highlight;
	}

	/**
	 * Returns the first error found, checking in order the step itself, then its data sets,
	 * results and filters.
	 */
	String getErrorMessage() {
		String message = info.getLastErrorMessage();
		if (message == null) {
			for (Controller controller : info.dataSets) {
				if ((message = controller.getLastErrorMessage()) != null) {
					break;
				}
			}
		}
		if (message == null) {
			for (Controller controller : info.results) {
				if ((message = controller.getLastErrorMessage()) != null) {
					break;
				}
			}
		}
		if (message == null) {
			for (Controller controller : info.filters) {
				if ((message = controller.getLastErrorMessage()) != null) {
					break;
				}
			}
		}
		return message;
	}

	Controller getControllerUnder(MouseEvent event) {
		return getControllerUnder(event.getPoint());
	}

	/**
	 * The name box takes precedence over data sets, and data sets over assertions. Points outside
	 * the step's bounds give null even if a map area contains them.
	 */
	Controller getControllerUnder(Point point) {
		if (getBounds().contains(point)) {
			if (getNameBounds().contains(point)) {
				return info;
			}
			for (Rectangle rect : dataSetLocations.keySet()) {
				if (rect.contains(point)) {
					return dataSetLocations.get(rect);
				}
			}
			for (Rectangle rect : assertionLocations.keySet()) {
				if (rect.contains(point)) {
					return assertionLocations.get(rect);
				}
			}
		}
		return null;
	}

	StepConnection getSecondaryConnectionUnder(MouseEvent event) {
		Point point = event.getPoint();
		if (getBounds().contains(point)) {
			for (Rectangle rect : secondaryConnectionLocations.keySet()) {
				if (rect.contains(point)) {
					return secondaryConnectionLocations.get(rect);
				}
			}
		}
		return null;
	}

	/**
	 * Example: connections ON_ERROR a and ALTERNATE b come back as b, then a.
	 */
	List<StepConnection> getSecondaryConnections() {
		LinkedList<StepConnection> sorted = new LinkedList<>();
		for (StepConnectionType type : SORTED_TYPES) {
			for (StepConnection connection : info.getStepConnections()) {
				if (connection.getType() == type) {
					sorted.add(connection);
				}
			}
		}
		return sorted;
	}

	public boolean isSetAsFinal() {


		// These checks run only when Java assertions are enabled.
		assert getInfo() != null :ModuleCore.resources.get("autogen.editor.model.Step.str.0", new String[]{toString()});
		assert getInfo().getTestCaseInfo() != null :ModuleCore.resources.get("autogen.editor.model.Step.str.1", new String[]{toString()});
		String thisName = getInfo().getName();
		// A step with a null or empty name is logged and treated as not final.
		if (thisName == null || thisName.length() == 0) {
			cat.error("name-less TestCaseInfo object in step instance:" + toString());
			return false;
		}

		if (getInfo().getTestCaseInfo().getFinalNode() == null) {
			return false;
		} else {
			return getInfo().getTestCaseInfo().getFinalNode().equals(thisName);
		}
	}
}
