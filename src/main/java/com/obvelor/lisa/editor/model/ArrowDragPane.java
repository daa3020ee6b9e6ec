package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.gui.dnd.DragPane;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

/**
 * When creating an arrow for a link, this displays it as you move the mouse
 *
 */
public final class ArrowDragPane extends DragPane {
   private Arrow m_referent;
   private Arrow m_arrow;

   /* (non-Javadoc)
    * @see com.obvelor.lisa.gui.dnd.DragPane#prepareForDragging(java.lang.Object)
    */
   protected boolean prepareForDragging(Object object) {
      m_referent = (Arrow)object;
      // Returning false is what DragPane gets back after the referent is stored; this class relies
      // on nothing else being prepared.
      return false;
   }

   /* (non-Javadoc)
    * @see com.obvelor.lisa.gui.dnd.DragPane#getVisibleFeedbackBounds(int, int)
    */
   protected Rectangle getVisibleFeedbackBounds(int dragGlassX, int dragGlassY) {
      PolyLine line = m_referent.getLine();
      Point endPoint = convert(line.getEndPoint());
      boolean increasing = line.getLastSegmentIncreases();
      
      // get the next arrow control points
      List<Integer> arrowPoints = new ArrayList<Integer>();
      // The list alternates coordinates starting with x, y of the end point; each later value
      // moves one axis in turn, so order is significant.
      arrowPoints.add(new Integer(endPoint.x));
      arrowPoints.add(new Integer(endPoint.y));

      if (line.getEndHorizontal()) {
         // line ends horizontal
         buildHorizontalArrow(
            endPoint,
            increasing,
            arrowPoints,
            dragGlassX,
            dragGlassY);
      } else {
         // line ends vertically
         buildVerticalArrow(
            endPoint,
            increasing,
            arrowPoints,
            dragGlassX,
            dragGlassY);
      }
      // m_arrow is rebuilt on every bounds request, and render draws whatever this call last
      // built.
      createArrow(arrowPoints, line.getEndHorizontal()); 
      Rectangle bounds = m_arrow.getBounds();
      // Grown by 2 pixels per side so antialiased edges and the highlight are not clipped.
      bounds.grow(2, 2);
      return bounds;
   }
   
   /**
    * Given the point, keep the line segment as is and attach the new end at the drag point
    * @param endPoint
    * @param increasing
    * @param arrowPoints
    * @param dragGlassX
    * @param dragGlassY
    */
   private void buildHorizontalArrow(Point endPoint, boolean increasing, List<Integer> arrowPoints, int dragGlassX, int dragGlassY) {
      Point nextPoint = new Point(endPoint);
      int deltaY = StrictMath.abs(dragGlassY - nextPoint.y);
      // The new segment starts with a 12 pixel stub in the line's direction, e.g. end x 100
      // increasing gives a stub at x 112.
      nextPoint.x += increasing ? 12 : -12;

      // The arrow runs straight past the end stub only when the drag point lies beyond it in the
      // line's direction; otherwise the path must turn back toward the target.
      if ((increasing && dragGlassX >= nextPoint.x) || (!increasing && dragGlassX < nextPoint.x)) {
         // we're drawing an arrow past the original line's end segment
         arrowPoints.add(new Integer(dragGlassX));
         // A vertical leg is added only when the drag is more than 6 pixels off the line's row, so
         // a near-level drag stays one straight segment.
         if (deltaY > 6) {
            arrowPoints.add(new Integer(dragGlassY));
         }
      } else {
         // we need to double back to the target
         int deltaX = StrictMath.abs(dragGlassX - nextPoint.x);
         arrowPoints.add(new Integer(nextPoint.x));
         // With more than 12 pixels of vertical room the path turns straight to the drag row, then
         // back to its column.
         if (deltaY > 12) {
            // we have enough vertical room to do a back flip
            arrowPoints.add(new Integer(dragGlassY));
            arrowPoints.add(new Integer(dragGlassX));
         } else if (deltaX > 12) {
            // we have enough horizontal room to move and then move in
            arrowPoints.add(new Integer(nextPoint.y + ((dragGlassY < nextPoint.y) ? -12 : 12)));
            arrowPoints.add(new Integer(dragGlassX));
         }
      }
   }

   /**
    * Given the point, keep the line segment as is and attach the new end at the drag point
    * @param endPoint
    * @param increasing
    * @param arrowPoints
    * @param dragGlassX
    * @param dragGlassY
    */
   private void buildVerticalArrow(Point endPoint, boolean increasing, List<Integer> arrowPoints, int dragGlassX, int dragGlassY) {
      Point nextPoint = new Point(endPoint);
      int deltaX = StrictMath.abs(dragGlassX - nextPoint.x);
      nextPoint.y += increasing ? 12 : -12;

      // Same rule as the horizontal case with the axes swapped: straight on only when the drag
      // lies beyond the 12 pixel stub.
      if ((increasing && dragGlassY >= nextPoint.y) || (!increasing && dragGlassY < nextPoint.y)) {
         // we're drawing an arrow past the original line's end segment
         arrowPoints.add(new Integer(dragGlassY));
         if (deltaX > 6) {
            arrowPoints.add(new Integer(dragGlassX));
         }
      } else {
         // we need to double back to the target
         int deltaY = StrictMath.abs(dragGlassY - nextPoint.y);
         arrowPoints.add(new Integer(nextPoint.y));
         if (deltaX > 12) {
            // we have enough horizontal room to do a back flip
            arrowPoints.add(new Integer(dragGlassX));
            arrowPoints.add(new Integer(dragGlassY));
         } else if (deltaY > 12) {
            // we have enough vertical room to move and then move in
            arrowPoints.add(new Integer(nextPoint.x + ((dragGlassX < nextPoint.x) ? -12 : 12)));
            arrowPoints.add(new Integer(dragGlassY));
         }
      }
   }

   /**
    * Creates the arrow form the points
    * @param numbers list of numbers
    * @param isHorizontal horiz?
    */
   private void createArrow(List<Integer> numbers, boolean isHorizontal) {
      int size = numbers.size();
      int[] points = new int[size];
      // Unboxed into a flat int array, which Arrow.createArrow takes as the point list.
      for (int i = 0; i < size; i++) {
         points[i] = numbers.get(i).intValue();
      }
      m_arrow = Arrow.createArrow(points, isHorizontal);
      m_arrow.setHighlight(Graph.SELECTED_HIGHLIGHT_COLOR);
   }

   /* (non-Javadoc)
    * @see com.obvelor.lisa.gui.dnd.DragPane#render(java.awt.Graphics2D, int, int)
    */
   protected void render(Graphics2D g, int glassX, int glassY) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      m_arrow.render(g);
   }
}
