/*
 * Lays out a test case's steps and their connections as a drawable graph of positioned steps and
 * routed arrows. rebuild drives the whole pass: buildStepSets walks connections from the first
 * non-end node into ordered chains of steps, and arrange places each chain in rows that wrap at
 * the available width. arrange also creates every arrow and is retried with wider row spacing
 * until no connected arrow passes behind a step. The result is then shifted clear of negative
 * coordinates and lined up with the starting arrow. stepCnxnMap and stepLineMap exist only during
 * rebuild and arrange, so the private helpers that read them must run inside that pass.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;

final class GraphModel {
  /**
   * Ranks connection types for getPrimaryTarget, where the lowest index wins. Its size also sets
   * the length of the per-type target array. INVISIBLE has no entry and is skipped before any
   * lookup; every other type that occurs must have an entry, or intValue is called on null.
   */
  private static final Map<StepConnectionType, Integer> TYPE_INDEX = new EnumMap<StepConnectionType, Integer>(StepConnectionType.class);
  /**
   * Pixel gap between parallel arrow runs. It spreads secondary exits apart, offsets adjusted bend
   * columns and widens the LineInfo lanes on each use.
   */
  private static final int LINE_SEPARATION = 6;

  private TestCaseInfo testCaseInfo;
  /**
   * Set true only at the end of rebuild; callers can clear it through setValid.
   */
  private boolean valid;
  private List<Step> steps;
  private List<Arrow> arrows;
  /**
   * Maps a step name to the shared LineInfo of its row; non-null only while arrange runs.
   */
  private transient Map<String, LineInfo> stepLineMap;
  /**
   * Maps a step name to its connections; filled by buildStepSets and dropped at the end of
   * rebuild. The helpers dereference it without a null check.
   */
  private transient Map<String, Collection<StepConnection>> stepCnxnMap;
  /**
   * Vertical gap between rows; starts at 48 and grows by 24 after each failed layout attempt.
   */
  private transient int rowSpacing;

  static {
    TYPE_INDEX.put(StepConnectionType.NEXT, new Integer(0));
    TYPE_INDEX.put(StepConnectionType.ALTERNATE, new Integer(1));
    TYPE_INDEX.put(StepConnectionType.DATA_SET, new Integer(2));
    TYPE_INDEX.put(StepConnectionType.ASSERTION, new Integer(3));
    TYPE_INDEX.put(StepConnectionType.ON_ERROR, new Integer(4));
  }

  GraphModel(TestCaseInfo testCaseInfo) {
    this.testCaseInfo = testCaseInfo;
    valid = false;
    steps = new LinkedList<Step>();
    arrows = new LinkedList<Arrow>();
  }

  boolean isValid() {
    return valid;
  }

  void setValid(boolean state) {
    valid = state;
  }

  List<Step> getSteps() {
    return steps;
  }

  List<Arrow> getArrows() {
    return arrows;
  }

  /**
   * Synchronized so that concurrent rebuilds of one model run one at a time over the shared
   * transient maps. The usable width excludes the left and right insets, e.g. width 500 with
   * insets 10 and 10 gives arrange 480.
   */
  synchronized void rebuild(Insets insets, StartingArrow arrow, int width) {
    stepCnxnMap = new HashMap<String, Collection<StepConnection>>();
    List<List<Step>> stepSets = buildStepSets();
    // The arrow is sized before layout because arrange starts the first row at its width plus 8.
    arrow.setLocation(0, 0);
    arrow.setSize(arrow.getPreferredSize());
    if (steps.size() > 0) {
      rowSpacing = 48;
      // Each attempt redoes the whole layout from scratch. For example, spacing goes 48, 72, 96
      // until checkAllArrowsAreVisible passes or fewer than two arrows exist.
      while (!arrange(stepSets, arrow.width + 8, insets.top, width - insets.left - insets.right)) {
        rowSpacing += 24;
      }
      // getBounds unions from an empty rectangle at the origin, so x and y are never positive. A
      // negative value means arrows or steps extend left of or above zero.
      Rectangle rect = getBounds();
      if (rect.x < 0 || rect.y < 0) {
        translateGraph(-rect.x, -rect.y);
      }
      lineUpArrowWithFirstStep(arrow);
    }
    // The starting arrow always gets the insets; steps and arrows are moved only when there are
    // any.
    if (insets.left > 0 || insets.top > 0) {
      arrow.setLocation(arrow.x + insets.left, arrow.y + insets.top);
      if (steps.size() > 0) {
        translateGraph(insets.left, insets.top);
      }
    }
    // Released here, so any helper that reads stepCnxnMap must not be called after rebuild
    // returns.
    stepCnxnMap = null;
    valid = true;
  }

  /**
   * Follows each step's primary target, the lowest-ranked type in TYPE_INDEX, until a placed step
   * or a dead end is reached. It then takes queued secondary targets in order, then an unplaced
   * global assertion target. When all are exhausted, the next unplaced non-end node starts a new
   * set. Example: A has NEXT to B and ON_ERROR to C, and B's NEXT goes to "end". The chain is A,
   * B, then C from the queue. Existing Step objects are reused, because the search runs before
   * steps is cleared. stepCnxnMap must already exist, as rebuild ensures.
   */
  List<List<Step>> buildStepSets() {
    List<List<Step>> stepSets = new LinkedList<List<Step>>();
    TestNodeInfo tni = findFirstStarter();
    if (tni != null) {
      Set<String> done = new HashSet<String>();
      while (tni != null) {
        List<Step> stepSet = new LinkedList<Step>();
        // The queue is per set; names still queued when a set ends are picked up later only if
        // findNextStarter reaches them.
        LinkedList<String> secondaryTargets = new LinkedList<String>();
        stepSets.add(stepSet);
        while (tni != null && !done.contains(tni.getName())) {
          Step step = getStepFor(tni, true);
          String name = tni.getName();
          // Marks the first step of every set after the first.
          step.setSecondaryStarter(stepSet.size() == 0 && stepSets.size() > 1);
          stepSet.add(step);
          stepCnxnMap.put(name, tni.getStepConnections());
          // Bounds are measured now because arrange reads each step's width.
          GraphRenderer.setBounds(step);
          done.add(name);
          tni = getPrimaryTarget(name, secondaryTargets);
          // A primary target that is already placed would loop, so the chain falls back to the
          // queue instead.
          if (tni != null && done.contains(tni.getName())) {
            tni = null;
          }
          secondaryTargets.removeAll(done);
          // findNode can return null for an unknown name, so popping continues until a node is
          // found or the queue is empty.
          while (tni == null && !secondaryTargets.isEmpty()) {
            tni = testCaseInfo.findNode(secondaryTargets.removeFirst());
          }
          if (tni == null) {
            tni = findGlobalAssertTarget(done);
          }
        }
        tni = findNextStarter(done);
      }
    }
    // steps is rebuilt in set order, so steps.get(0) is the first set's first step.
    steps.clear();
    for (List<Step> stepSet : stepSets) {
      steps.addAll(stepSet);
    }
    return stepSets;
  }

  /**
   * Returns the first node in getNodes order that is not an end type. Null yields no sets and an
   * empty steps list.
   */
  private TestNodeInfo findFirstStarter() {
    List<TestNodeInfo> stepInformation = testCaseInfo.getNodes();
    for (TestNodeInfo tni : stepInformation) {
      if (!tni.isNodeEndType()) {
        return tni;
      }
    }
    return null;
  }

  Step getStepFor(TestNodeInfo tni) {
    return getStepFor(tni, false);
  }

  /**
   * Matches by equals on the node info with a linear scan. A newly created Step is not added to
   * steps here.
   */
  private Step getStepFor(TestNodeInfo tni, boolean create) {
    for (Step step : steps) {
      if (step.getInfo().equals(tni)) {
        return step;
      }
    }
    return create ? new Step(tni) : null;
  }

  /**
   * Keeps the first target seen for each type and queues duplicates of a taken type. It then
   * queues the targets of higher-ranked types in index order and returns the lowest-index target.
   * Example: ON_ERROR X, NEXT Y, ASSERTION Z, NEXT W gives earliest 0 and queues W, then Z, then
   * X. It returns Y. Predefined targets and INVISIBLE connections are ignored, and done steps are
   * not filtered here.
   */
  private TestNodeInfo getPrimaryTarget(String name, List<String> secondaryTargets) {
    Collection<StepConnection> connections = stepCnxnMap.get(name);
    String[] targets = new String[TYPE_INDEX.size()];
    int earliest = Integer.MAX_VALUE;
    for (StepConnection connection : connections) {
      if (connection.getType() == StepConnectionType.INVISIBLE) {
        continue;
      }
      String target = connection.getTargetStep();
      if (isPredefinedStep(target)) {
        continue;
      }
      int index = TYPE_INDEX.get(connection.getType()).intValue();
      if (targets[index] == null) {
        targets[index] = target;
      } else {
        if (!secondaryTargets.contains(target)) {
          secondaryTargets.add(target);
        }
      }
      earliest = StrictMath.min(earliest, index);
    }
    if (earliest != Integer.MAX_VALUE) {
      for (int loop = earliest + 1; loop < targets.length; loop++) {
        if (targets[loop] != null && !secondaryTargets.contains(targets[loop])) {
          secondaryTargets.add(targets[loop]);
        }
      }
    }
    // Null when only ignored connections exist, or when findNode does not know the name.
    return earliest == Integer.MAX_VALUE ? null : testCaseInfo.findNode(targets[earliest]);
  }

  /**
   * Returns the first assertion whose then-step names a real node that is not yet placed. Each
   * assertion controller is cast to AssertControllerBase.
   */
  private TestNodeInfo findGlobalAssertTarget(Set<String> done) {
    for (Controller controller : testCaseInfo.getAssertions()) {
      AssertControllerBase assertion = (AssertControllerBase)controller;
      String stepName = assertion.getThen();
      if (!StrUtil.isEmpty(stepName) && !isPredefinedStep(stepName) && !done.contains(stepName)) {
        TestNodeInfo tni = testCaseInfo.findNode(stepName);
        if (tni != null) {
          return tni;
        }
      }
    }
    return null;
  }

  /**
   * Scans in getNodes order for the first unplaced node that is not an end type; null ends
   * buildStepSets.
   */
  private TestNodeInfo findNextStarter(Set<String> done) {
    List<TestNodeInfo> stepInformation = testCaseInfo.getNodes();
    for (TestNodeInfo tni : stepInformation) {
      if (!done.contains(tni.getName())) {
        if (!tni.isNodeEndType()) {
          return tni;
        }
      }
    }
    return null;
  }

  /**
   * Exact, case-sensitive names. These never become steps, and primary-target search skips them.
   */
  static boolean isPredefinedStep(String name) {
    return "end".equals(name)
      || "fail".equals(name)
      || "abort".equals(name)
      || "continue".equals(name)
      || "continue (quiet)".equals(name);
  }

  /**
   * Each attempt clears arrows and the row map. The first set starts after the starting arrow;
   * later sets start at the start icon's width plus 8, each below the previous set. Adjusters are
   * applied after all sets, so their bends sit right of the whole graph.
   */
  private boolean arrange(List<List<Step>> stepSets, int x, int y, int width) {
    List<ArrowAdjuster> adjusters = new LinkedList<ArrowAdjuster>();
    boolean result = true;
    arrows.clear();
    stepLineMap = new HashMap<String, LineInfo>();
    for (List<Step> stepSet : stepSets) {
      y = arrange(stepSet, x, y, width, adjusters);
      x = GraphRenderer.START_ICON.getIconWidth() + 8;
    }
    applyAdjustments(adjusters);
    if (arrows.size() > 1) {
      result = checkAllArrowsAreVisible();
    }
    stepLineMap = null;
    return result;
  }

  /**
   * Places one set in rows. The gap after a step is max(secondary exits × 6 + 36, 48), so 3 exits
   * give 54. A step wraps to a new row at x 24 when it and its gap exceed width, unless it is
   * first in its row. Example: width 480, x 300, w 150, gap 48 gives 498, so it wraps. Returns the
   * y where the next set begins.
   */
  private int arrange(List<Step> stepSet, int x, int y, int width, List<ArrowAdjuster> adjusters) {
    LineInfo lineInfo = new LineInfo(null);
    int start = 0;
    for (int loop = 0; loop < stepSet.size(); loop++) {
      Step step = stepSet.get(loop);
      int w = step.getBounds().width;
      int dx = StrictMath.max(getSecondaryExitCount(step) * LINE_SEPARATION + 12 + 24, 48);
      if (start < loop && x + w + dx > width) {
        // Row height is known only once the row is full, so y becomes the baseline and
        // finalizeLine moves the row's steps onto it.
        y += lineInfo.ascent;
        finalizeLine(stepSet, start, loop, y, adjusters);
        start = loop;
        x = 24;
        y += lineInfo.descent + rowSpacing;
        // Every step in a row maps to the same LineInfo object. LineInfo keeps Object's equals, so
        // equality means same row.
        lineInfo = new LineInfo(lineInfo);
      }
      step.setLocation(x, y);
      lineInfo.accumulateAscent(step.getAscent());
      lineInfo.accumulateDescent(step.getDescent());
      stepLineMap.put(step.getInfo().getName(), lineInfo);
      x += step.getBounds().width + dx;
    }
    y += lineInfo.ascent;
    finalizeLine(stepSet, start, stepSet.size(), y, adjusters);
    // Back-S arrows are needed only when the set spans more than one row.
    if (lineInfo.number > 0) {
      createBackSArrows(stepSet, adjusters);
    }
    // The set's last step has no following step in its row, so its NEXT arrow is routed here.
    createLastStepArrow(stepSet, stepSet.size() - 1, adjusters);
    createDSExitArrows(stepSet, adjusters);
    createSecondaryExitArrows(stepSet, adjusters);
    return y + lineInfo.descent + rowSpacing;
  }

  /**
   * Puts steps start to max-1 on baseline y and adds their data set owner arrows. For each
   * adjacent pair, it draws an inline arrow when the left step's NEXT targets the right step.
   * Otherwise it routes the left step's NEXT elsewhere through createLastStepArrow.
   */
  private void finalizeLine(List<Step> stepSet, int start, int max, int y, List<ArrowAdjuster> adjusters) {
    Step last = null;
    for (int loop = start; loop < max; loop++) {
      Step step = stepSet.get(loop);
      step.setLocation(step.getLocation().x, y);
      createDSOwnerArrow(step);
      if (last != null) {
        StepConnection nextCnxn = getNextConnectionTo(last, step);
        if (nextCnxn != null) {
          createInlineNextArrow(nextCnxn, last, step);
        } else {
          createLastStepArrow(stepSet, loop - 1, adjusters);
        }
      }
      last = step;
    }
  }

  /**
   * These arrows carry no connection, so checkAllArrowsAreVisible ignores them and stepDeleted
   * finds them by the null connection.
   */
  private void createDSOwnerArrow(Step step) {
    Rectangle rect = step.getDSBounds();
    if (rect != null) {
      Point source = new Point(rect.x + rect.width / 2, rect.y + rect.height - 24);
      int y2 = step.getNameBounds().y - 1;
      arrows.add(Arrow.createVerticalArrow(null, source, y2));
    }
  }

  /**
   * Straight when exit and entry share a height. Otherwise the vertical leg sits midway between
   * the exit x and the next step's left edge, e.g. 200 and 260 give 230.
   */
  private void createInlineNextArrow(StepConnection cnxn, Step step, Step next) {
    Point source = step.getExitPoint();
    Point target = next.getEntryPoint();
    if (source.y == target.y) {
      arrows.add(Arrow.createHorizontalArrow(cnxn, source, target.x));
    } else {
      int x2 = (source.x + next.getBounds().x) / 2;
      arrows.add(Arrow.createRURArrow(cnxn, source, x2, target));
    }
  }

  /**
   * Column for a step's outgoing vertical run: the exit x plus max(exits × 6 + 12, 24). That is 24
   * less than the gap arrange leaves after the step.
   */
  private int getRightX(Step step) {
    return step.getExitPoint().x + StrictMath.max(getSecondaryExitCount(step) * LINE_SEPARATION + 12, 24);
  }

  /**
   * For each step that begins a new row, joins the previous step to it with an S shape. The
   * horizontal leg runs midway between the upper row's descent below the exit and the lower row's
   * top. It returns 24 left of the target. Without a NEXT link, the previous step's NEXT is routed
   * by createLastStepArrow.
   */
  private void createBackSArrows(List<Step> stepSet, List<ArrowAdjuster> adjusters) {
    LineInfo lastLineInfo = stepLineMap.get(stepSet.get(0).getInfo().getName());
    for (int loop = 1; loop < stepSet.size(); loop++) {
      Step next = stepSet.get(loop);
      LineInfo nextLineInfo = stepLineMap.get(next.getInfo().getName());
      if (!nextLineInfo.equals(lastLineInfo)) {
        Step step = stepSet.get(loop - 1);
        Point source = step.getExitPoint();
        Point target = next.getEntryPoint();
        StepConnection cnxn = getNextConnectionTo(step, next);
        int sy = source.y + lastLineInfo.descent;
        int ty = next.getLocation().y - nextLineInfo.ascent;
        int bx2 = next.getLocation().x - 24;
        lastLineInfo = nextLineInfo;
        if (cnxn == null) {
          createLastStepArrow(stepSet, loop - 1, adjusters);
        } else {
          arrows.add(Arrow.createBackSArrow(cnxn, source, getRightX(step), (sy + ty) / 2, bx2, target));
        }
      }
    }
  }

  /**
   * First NEXT connection from first whose target is second's name, or null.
   */
  private StepConnection getNextConnectionTo(Step first, Step second) {
    String target = second.getInfo().getName();
    for (StepConnection connection : stepCnxnMap.get(first.getInfo().getName())) {
      if (connection.getType() == StepConnectionType.NEXT && target.equals(connection.getTargetStep())) {
        return connection;
      }
    }
    return null;
  }

  /**
   * Counts every connection except NEXT and DATA_SET, including INVISIBLE ones and predefined
   * targets. The count sizes the horizontal room.
   */
  private int getSecondaryExitCount(Step step) {
    int count = 0;
    for (StepConnection connection : stepCnxnMap.get(step.getInfo().getName())) {
      StepConnectionType connectionType = connection.getType();
      if (connectionType != StepConnectionType.NEXT && connectionType != StepConnectionType.DATA_SET) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Handles only the step's first NEXT connection. isLast is true when the step ends its set or
   * its row. If GraphRenderer gives no icon, the target is looked up only in this set and is
   * marked with a warning sign if absent. Same row uses a U; an adjacent row first tries the near
   * route; farther rows use the general route with an adjuster.
   */
  private void createLastStepArrow(List<Step> stepSet, int lastIndex, List<ArrowAdjuster> adjusters) {
    Step step = stepSet.get(lastIndex);
    LineInfo stepLine = stepLineMap.get(step.getInfo().getName());
    boolean isLast = lastIndex == stepSet.size() - 1 || !stepLine.equals(stepLineMap.get(stepSet.get(lastIndex + 1).getInfo().getName()));
    for (StepConnection connection : stepCnxnMap.get(step.getInfo().getName())) {
      if (connection.getType() != StepConnectionType.NEXT) {
        continue;
      }
      Icon icon = GraphRenderer.getTargetIconFor(connection, null, isLast);
      if (icon == null) {
        Step next = findStep(stepSet, connection);
        if (next == null) {
          createLastStepToIconArrow(connection, step, GraphRenderer.SMALL_WARNING_SIGN);
          return;
        }
        LineInfo nextLine = stepLineMap.get(next.getInfo().getName());
        int lineDelta = StrictMath.abs(nextLine.number - stepLine.number);
        if (lineDelta == 0) {
          createLastStepToInlineStepArrow(connection, step, next, stepLine);
        } else if (lineDelta != 1 || !createLastStepToNearStepArrow(connection, step, stepLine, next, nextLine)) {
          createLastStepToStepArrow(connection, step, stepLine, next, nextLine, adjusters, isLast);
        }
      } else {
        createLastStepToIconArrow(connection, step, icon);
      }
      break;
    }
  }

  /**
   * Target on the same row. The arrow enters from above or below depending on where the entry
   * point lies relative to the target's baseline. getNextTop and getNextBottom move the lane 6 px
   * per call, e.g. ascent 40 gives 52 and then 58 above the baseline.
   */
  private void createLastStepToInlineStepArrow(StepConnection cnxn, Step step, Step targetStep, LineInfo lineInfo) {
    Point source = step.getExitPoint();
    Point target = getSecondaryEntryPoint(targetStep, false);
    int targetBL = targetStep.getLocation().y;
    int y2 = targetBL + (target.y < targetBL ? -lineInfo.getNextTop() : lineInfo.getNextBottom());
    arrows.add(Arrow.createBackUArrow(cnxn, source, getRightX(step), y2, target));
  }

  /**
   * Target one row away, with the lane taken from the source row. It returns false, leaving the
   * general route, when the target's row is above and its entry point is above its baseline.
   */
  private boolean createLastStepToNearStepArrow(StepConnection cnxn, Step step, LineInfo stepLineInfo, Step targetStep, LineInfo targetLineInfo) {
    Point source = step.getExitPoint();
    Point target = getSecondaryEntryPoint(targetStep, targetStep.getLocation().y > step.getLocation().y);
    int targetBL = targetStep.getLocation().y;
    if (stepLineInfo.number > targetLineInfo.number && target.y < targetBL) {
      return false;
    }
    int y2 = source.y + (target.y < source.y ? -stepLineInfo.getNextTop() : stepLineInfo.getNextBottom());
    arrows.add(Arrow.createBackUArrow(cnxn, source, getRightX(step), y2, target));
    return true;
  }

  /**
   * A step that ends its row or set gets a U whose bend 0 is adjusted. Any other step gets a Q:
   * down into a lane below its own row, out 24 px, then into the target's lane, with bend 2
   * adjusted. The adjuster later moves that bend to a column right of the graph.
   */
  private void createLastStepToStepArrow(StepConnection cnxn, Step step, LineInfo stepLineInfo, Step targetStep, LineInfo targetLineInfo, List<ArrowAdjuster> adjusters, boolean isLast) {
    Point source = step.getExitPoint();
    Point target = getSecondaryEntryPoint(targetStep, targetStep.getLocation().y > step.getLocation().y);
    int targetBL = targetStep.getLocation().y;
    int x1 = getRightX(step);
    int y1 = step.getLocation().y + stepLineInfo.getNextBottom();
    int y2 = targetBL + (target.y < targetBL ? -targetLineInfo.getNextTop() : targetLineInfo.getNextBottom());
    Arrow arrow = isLast ?
      Arrow.createBackUArrow(cnxn, source, x1, y2, target) :
      Arrow.createBackQArrow(cnxn, source, x1, y1, x1 + 24, y2, target);
    new ArrowAdjuster(arrow, isLast ? 0 : 2, adjusters);
    arrows.add(arrow);
  }

  private void createLastStepToIconArrow(StepConnection cnxn, Step step, Icon icon) {
    createIconArrow(cnxn, step.getExitPoint(), getRightX(step), icon);
  }

  /**
   * A short horizontal arrow ending at endX and carrying the target's icon.
   */
  private void createIconArrow(StepConnection cnxn, Point point, int endX, Icon icon) {
    Arrow arrow = Arrow.createHorizontalArrow(cnxn, point, endX);
    arrow.setIcon(icon);
    arrows.add(arrow);
  }

  /**
   * Each data set of the step gets one exit line inside the data set box, spaced BASE_LINE_HEIGHT
   * apart; unconnected data sets still use up a line. Large icons are used only when the step has
   * exactly one DATA_SET connection. dx grows 6 for each arrow routed to a non-adjacent step, so
   * their vertical runs do not overlap, e.g. 12 then 18.
   */
  private void createDSExitArrows(List<Step> stepSet, List<ArrowAdjuster> adjusters) {
    for (int loop = 0; loop < stepSet.size(); loop++) {
      Step step = stepSet.get(loop);
      Rectangle bounds = step.getDSBounds();
      if (bounds != null) {
        Point point = new Point();
        boolean useLarge = countDSConnections(step) == 1;
        int dx = 12;
        point.x = bounds.x + bounds.width;
        point.y = bounds.y + (GraphRenderer.DISK_HEIGHT + GraphRenderer.BASE_LINE_HEIGHT) / 2 + 3;
        for (Controller ds : step.getInfo().dataSets) {
          StepConnection connection = findDSConnection(step, ds);
          if (connection != null) {
            Icon icon = GraphRenderer.getTargetIconFor(connection, testCaseInfo, useLarge);
            if (icon == null) {
              Step next = findStep(stepSet, connection);
              if (next == null) {
                createIconArrow(connection, point, point.x + 24, GraphRenderer.SMALL_WARNING_SIGN);
                point.y += GraphRenderer.BASE_LINE_HEIGHT;
                continue;
              }
              if (stepSet.indexOf(step) + 1 == stepSet.indexOf(next)) {
                createDSExitToNextStep(connection, step, next, point);
              } else {
                LineInfo stepLine = stepLineMap.get(step.getInfo().getName());
                LineInfo nextLine = stepLineMap.get(next.getInfo().getName());
                // Signed here: -1 means the target is one row above.
                int lineDelta = nextLine.number - stepLine.number;
                if (lineDelta == 0) {
                  createDSToInlineStepArrow(connection, point, dx, step, next, stepLine);
                } else if (lineDelta != -1 || !createDSToNearStepArrow(connection, point, dx, step, stepLine, next)) {
                  createDSToStepArrow(connection, point, dx, step, stepLine, next, nextLine, adjusters);
                }
                dx += LINE_SEPARATION;
              }
            } else {
              createIconArrow(connection, point, point.x + 24, icon);
            }
          }
          point.y += GraphRenderer.BASE_LINE_HEIGHT;
        }
      }
    }
  }

  /**
   * Same row: right-up-right from the data set point, turning midway between the exit x and the
   * next step's left x. New row: a back-S from the step's ordinary exit point, as in
   * createBackSArrows.
   */
  private void createDSExitToNextStep(StepConnection cnxn, Step step, Step next, Point point) {
    LineInfo stepLineInfo = stepLineMap.get(step.getInfo().getName());
    LineInfo nextLineInfo = stepLineMap.get(next.getInfo().getName());
    Point source = step.getExitPoint();
    Point target = next.getEntryPoint();
    if (stepLineInfo.equals(nextLineInfo)) {
      int cx = (source.x + next.getLocation().x) / 2;
      arrows.add(Arrow.createRURArrow(cnxn, point, cx, target));
    } else {
      int sy = source.y + stepLineInfo.descent;
      int ty = next.getLocation().y - nextLineInfo.ascent;
      int bx2 = next.getLocation().x - 24;
      arrows.add(Arrow.createBackSArrow(cnxn, source, getRightX(step), (sy + ty) / 2, bx2, target));
    }
  }

  /**
   * Always enters from above, using a lane above the shared row.
   */
  private void createDSToInlineStepArrow(StepConnection cnxn, Point source, int dx, Step step, Step targetStep, LineInfo lineInfo) {
    Point target = getSecondaryEntryPoint(targetStep, true);
    int y2 = targetStep.getLocation().y - lineInfo.getNextTop();
    arrows.add(Arrow.createBackUArrow(cnxn, source, source.x + dx, y2, target));
  }

  /**
   * Target one row above. It gives up when the target's entry point lies above the target's
   * baseline, leaving the general route.
   */
  private boolean createDSToNearStepArrow(StepConnection cnxn, Point source, int dx, Step step, LineInfo stepLineInfo, Step targetStep) {
    Point target = getSecondaryEntryPoint(targetStep, false);
    int targetBL = targetStep.getLocation().y;
    if (target.y < targetBL) {
      return false;
    }
    int y2 = step.getLocation().y - stepLineInfo.getNextTop();
    arrows.add(Arrow.createBackUArrow(cnxn, source, source.x + dx, y2, target));
    return true;
  }

  /**
   * Always a Q shape, starting in a lane above the source row, with bend 2 registered for
   * adjustment.
   */
  private void createDSToStepArrow(StepConnection cnxn, Point source, int dx, Step step, LineInfo stepLineInfo, Step targetStep, LineInfo targetLineInfo, List<ArrowAdjuster> adjusters) {
    Point target = getSecondaryEntryPoint(targetStep, targetStep.getLocation().y > step.getLocation().y);
    int targetBL = targetStep.getLocation().y;
    int x1 = source.x + dx;
    int y2 = targetBL + (target.y < targetBL ? -targetLineInfo.getNextTop() : targetLineInfo.getNextBottom());
    Arrow arrow = Arrow.createBackQArrow(cnxn, source, x1, step.getLocation().y - stepLineInfo.getNextTop(), x1 + 24, y2, target);
    new ArrowAdjuster(arrow, 2, adjusters);
    arrows.add(arrow);
  }

  /**
   * Adds itself to the given list on construction. apply later sets the chosen bend of the arrow's
   * line.
   */
  private static final class ArrowAdjuster {
    private Arrow arrow;
    private int index;

    ArrowAdjuster(Arrow arrow, int index, List<ArrowAdjuster> list) {
      this.arrow = arrow;
      this.index = index;
      list.add(this);
    }

    void apply(int newValue) {
      arrow.getLine().setBend(index, newValue);
    }
  }

  private int countDSConnections(Step step) {
    int count = 0;
    for (StepConnection connection : stepCnxnMap.get(step.getInfo().getName())) {
      if (connection.getType() == StepConnectionType.DATA_SET) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Exit lines start below the name box. NEXT and DATA_SET connections are skipped without using a
   * line; every other connection uses one. Icon targets other than the two continue names get no
   * arrow but still take their line. Non-icon targets on the same or next row try the near route
   * first.
   */
  private void createSecondaryExitArrows(List<Step> stepSet, List<ArrowAdjuster> adjusters) {
    for (int loop = 0; loop < stepSet.size(); loop++) {
      Step step = stepSet.get(loop);
      List<StepConnection> connections = step.getSecondaryConnections();
      Rectangle bounds = step.getNameBounds();
      Point point = new Point();
      int dx = 12;
      point.x = bounds.x + bounds.width;
      point.y = bounds.y + bounds.height + GraphRenderer.BASE_LINE_HEIGHT / 2 + 6;
      for (StepConnection connection : connections) {
        if (connection.getType() == StepConnectionType.NEXT || connection.getType() == StepConnectionType.DATA_SET) {
          continue;
        }
        Icon icon = GraphRenderer.getTargetIconFor(connection, null, false);
        String name = connection.getTargetStep();
        if (icon == null) {
          Step next = findStep(stepSet, connection);
          if (next == null) {
            createIconArrow(connection, point, point.x + 24, GraphRenderer.SMALL_WARNING_SIGN);
            point.y += GraphRenderer.BASE_LINE_HEIGHT;
            continue;
          }
          LineInfo stepLine = stepLineMap.get(step.getInfo().getName());
          LineInfo nextLine = stepLineMap.get(next.getInfo().getName());
          int lineDelta = nextLine.number - stepLine.number;
          if ((lineDelta != 0 && lineDelta != 1) || !create2ndToNearStepArrow(connection, point, dx, step, stepLine, next, lineDelta)) {
            // Compares row numbers rather than LineInfo objects; both identify the same row.
            boolean isLast = loop == stepSet.size() - 1 || stepLine.number != stepLineMap.get(stepSet.get(loop+1).getInfo().getName()).number;
            create2ndToStepArrow(connection, point, dx, step, stepLine, next, nextLine, adjusters, isLast);
          }
          dx += LINE_SEPARATION;
        } else if ("continue".equals(name) || "continue (quiet)".equals(name)) {
          Arrow arrow = Arrow.createRUArrow(connection, point, point.x + 8, point.y + 10);
          arrow.setColor(Color.gray);
          arrows.add(arrow);
        }
        point.y += GraphRenderer.BASE_LINE_HEIGHT;
      }
    }
  }

  /**
   * The lane is below the source row. Same row requires entry at or below the baseline; the next
   * row requires entry at or above it. Otherwise it returns false.
   */
  private boolean create2ndToNearStepArrow(StepConnection cnxn, Point source, int dx, Step step, LineInfo stepLineInfo, Step targetStep, int lineDelta) {
    Point target = getSecondaryEntryPoint(targetStep, lineDelta != 0);
    int targetBL = targetStep.getLocation().y;
    if ((lineDelta == 0 && target.y < targetBL) || (lineDelta == 1 && target.y > targetBL)) {
      return false;
    }
    int y2 = step.getLocation().y + stepLineInfo.getNextBottom();
    arrows.add(Arrow.createBackUArrow(cnxn, source, source.x + dx, y2, target));
    return true;
  }

  private void create2ndToStepArrow(StepConnection cnxn, Point source, int dx, Step step, LineInfo stepLineInfo, Step targetStep, LineInfo targetLineInfo, List<ArrowAdjuster> adjusters, boolean isLast) {
    Point target = getSecondaryEntryPoint(targetStep, targetStep.getLocation().y > step.getLocation().y);
    int targetBL = targetStep.getLocation().y;
    int x1 = source.x + dx;
    int y1 = step.getLocation().y + stepLineInfo.getNextBottom();
    int y2 = targetBL + (target.y < targetBL ? -targetLineInfo.getNextTop() : targetLineInfo.getNextBottom());
    Arrow arrow = isLast ?
      Arrow.createBackUArrow(cnxn, source, x1, y2, target) :
      Arrow.createBackQArrow(cnxn, source, x1, y1, x1 + 24, y2, target);
    new ArrowAdjuster(arrow, isLast ? 0 : 2, adjusters);
    arrows.add(arrow);
  }

  /**
   * Matches a DATA_SET connection whose toString equals the controller's element name.
   */
  private StepConnection findDSConnection(Step step, Controller controller) {
    for (StepConnection connection : stepCnxnMap.get(step.getInfo().getName())) {
      if (connection.getType() == StepConnectionType.DATA_SET
        && connection.toString().equals(controller.getElementName())) {
        return connection;
      }
    }
    return null;
  }

  /**
   * Searches only the given set; a null target name returns null.
   */
  private Step findStep(List<Step> stepSet, StepConnection connection) {
    String target = connection.getTargetStep();
    if (target != null) {
      for (int loop = 0; loop < stepSet.size(); loop++) {
        if (target.equals(stepSet.get(loop).getInfo().getName())) {
          return stepSet.get(loop);
        }
      }
    }
    return null;
  }

  /**
   * With a data set box, the point is 1 px above its center top, whatever mustBeAbove says.
   * Without one, it is above the step's center top or on its bottom edge. Example: bounds
   * (100,50,80,40) give (140,49), or (140,90) when not mustBeAbove.
   */
  private Point getSecondaryEntryPoint(Step step, boolean mustBeAbove) {
    Rectangle bounds = step.getDSBounds();
    int dy = -1;
    if (bounds == null) {
      bounds = step.getBounds();
      if (!mustBeAbove) {
        dy = bounds.height;
      }
    }
    return new Point(bounds.x + bounds.width / 2, bounds.y + dy);
  }

  /**
   * Per-row metrics: number counts rows from 0 within a set, and ascent and descent are the
   * tallest step values. top and bottom are lane offsets starting at 12 and growing by
   * LINE_SEPARATION on each use.
   */
  private static final class LineInfo {
    int number;
    int ascent;
    int descent;
    int top;
    int bottom;

    LineInfo(LineInfo previous) {
      number = previous == null ? 0 : previous.number + 1;
      ascent = 0;
      descent = 0;
      top = 12;
      bottom = 12;
    }

    void accumulateAscent(int ascent) {
      this.ascent = StrictMath.max(this.ascent, ascent);
    }

    void accumulateDescent(int descent) {
      this.descent = StrictMath.max(this.descent, descent);
    }

    int getNextTop() {
      int result = ascent + top;
      top += LINE_SEPARATION;
      return result;
    }

    int getNextBottom() {
      int result = descent + bottom;
      bottom += LINE_SEPARATION;
      return result;
    }
  }

  /**
   * Columns begin 8 px right of the current bounds and step 6 px per adjuster in registration
   * order. For example, bounds x 0 and width 600 give 608, 614, 620.
   */
  private void applyAdjustments(List<ArrowAdjuster> adjusters) {
    if (!adjusters.isEmpty()) {
      Rectangle bounds = getBounds();
      int x = bounds.x + bounds.width + 8;
      for (ArrowAdjuster adjuster : adjusters) {
        adjuster.apply(x);
        x += LINE_SEPARATION;
      }
    }
  }

  /**
   * Centers the starting arrow on the first step's entry. Example: arrow height 20 and entry y 30
   * give dy -20, so the arrow moves to y 20. Entry y 4 gives dy 6, so the graph moves down 6
   * instead.
   */
  private void lineUpArrowWithFirstStep(StartingArrow configArrow) {
    Point entry = steps.get(0).getEntryPoint();
    int cah2 = configArrow.height / 2;
    int dy = cah2 - entry.y;
    if (dy < 0) {
      configArrow.setLocation(0, entry.y - cah2);
    } else if (dy > 0) {
      translateGraph(0, dy);
    }
  }

  private void translateGraph(int dx, int dy) {
    for (Step step : steps) {
      step.translate(dx, dy);
    }
    for (Arrow arrow : arrows) {
      arrow.translate(dx, dy);
    }
  }

  private void handleOverlappingArrows() {
    Arrow[] arrows = toArray(this.arrows);
    TreeSet<Arrow> sorted = new TreeSet<Arrow>();
    for (int outer = 0; outer < arrows.length; ++outer) {
      Arrow arrow = arrows[outer];
      sorted.add(arrow);
      for (int inner = outer + 1; inner < arrows.length; ++inner) {
        Arrow next = arrows[inner];
        if (arrow.sharesEndLine(next)) {
          sorted.add(next);
        }
      }
      if (sorted.size() > 1) {
        Arrow[] similar = toArray(sorted);
        for (int loop = 1; loop < similar.length; loop++) {
          similar[loop].shortenRelativeTo(similar[0]);
        }
      }
      sorted.clear();
    }
  }

  private Arrow[] toArray(Collection<Arrow> arrows) {
    Arrow[] array = new Arrow[arrows.size()];
    arrows.toArray(array);
    return array;
  }

  /**
   * For steps with a data set box, it tests that box and the name box extended by the descent
   * minus half the name height. Otherwise it tests the whole step bounds. Any arrow with a
   * connection passing behind one of them fails the attempt, and rebuild retries with more
   * spacing.
   */
  private boolean checkAllArrowsAreVisible() {
    for (Step step : steps) {
      Rectangle dsBounds = step.getDSBounds();
      Rectangle bounds = step.getBounds();
      if (dsBounds != null) {
        Rectangle nameBounds = step.getNameBounds();
        nameBounds.height += step.getDescent() - (nameBounds.height / 2);
        bounds = nameBounds;
      }
      for (Arrow arrow : arrows) {
        if (arrow.getConnection() == null) {
          continue;
        }
        PolyLine line = arrow.getLine();
        boolean occluded = line.ducksBehind(bounds) || (dsBounds != null && line.ducksBehind(dsBounds));
        if (occluded) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Updates the model without relayout. It removes at most one connection-less arrow inside the
   * step's bounds. For each of the node's own connections, it removes the last arrow with the same
   * id. Arrows from other steps into this one stay.
   */
  void stepDeleted(TestNodeInfo tni) {
    Step step = getStepFor(tni);
    if (step != null) {
      steps.remove(step);
      //- Find and remove any detached DS arrow
      if (step.getDSBounds() != null) {
        for (int loop = arrows.size() - 1; loop >= 0; loop--) {
          Arrow arrow = arrows.get(loop);
          if (arrow.getConnection() == null) {
            if (step.getBounds().contains(arrow.getBounds())) {
              arrows.remove(loop);
              break;
            }
          }
        }
      }
      //- Find and remove any non-DS arrows
      for (StepConnection connection : tni.getStepConnections()) {
        String id = connection.getId();
        for (int loop = arrows.size() - 1; loop >= 0; loop--) {
          StepConnection test = arrows.get(loop).getConnection();
          if (test != null && id.equals(test.getId())) {
            arrows.remove(loop);
            break;
          }
        }
      }
    }
  }

  /**
   * The union starts from an empty rectangle at the origin, so the origin is always included.
   */
  Rectangle getBounds() {
    Rectangle bounds = new Rectangle();
    for (Step step : steps) {
      bounds.add(step.getBounds());
    }
    for (Arrow arrow : arrows) {
      bounds.add(arrow.getBounds());
    }
    return bounds;
  }

}
