/*
 * Draws a custom tab strip for a ControlPanel and turns mouse input on it into selecting, closing,
 * scrolling and popup actions. Tab 0 is always drawn at the left edge with no close icon. The
 * other tabs are drawn from firstVisibleTab onward until one no longer fits, and then a right
 * scroll arrow is drawn. Each paintComponent call rebuilds the hotspot maps and arrow shapes from
 * scratch, and the mouse handler hit-tests against them, so hit-testing always reflects the most
 * recent paint. For that reason ensureTabVisible repaints synchronously before it reads positions.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.module.ModuleITKOUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A tab bar with a close icon on each tab.
 */
final class ControlBar extends JComponent 
{
   ////////////////////////////////////////////////////////////////////
   // Private static fields
   ////////////////////////////////////////////////////////////////////
   
   private static final Icon LEFT_ICON = ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.6", new Object[0]);
   private static final Icon RIGHT_ICON = ModuleITKOUtils.resources.getIcon("autogen.util.swing.controls.Tray.str.7", new Object[0]);
   private static final Icon CLOSE_ICON = ModuleCore.resources.getIcon("autogen.util.swing.PrefillComboMaintDialog.str.7",new Object[0]);
   
   /**
    * Fill colour of tab 0 when it is not selected. Its text is then drawn white on top of it.
    */
   private static final Color LISA_COLOR = new Color(32, 77, 92);
   private static final Color LISA_COLOR_LT_1 = ControlBar.LISA_COLOR.brighter();
   private static final Color LISA_COLOR_LT_2 = ControlBar.LISA_COLOR.brighter().brighter();
   
   /**
    * Used as the fill of whichever tab is selected, so that the selected tab blends into the panel
    * below the bar.
    */
   private static final Color NOMINAL_BACKGROUND = UIManager.getColor("Panel.background");
   
   /**
    * The bar's own background is the panel colour with 30 taken off each RGB channel.
    */
   public static final Color BACKGROUND = new Color(ControlBar.NOMINAL_BACKGROUND.getRed()   - 30,
                                                    ControlBar.NOMINAL_BACKGROUND.getGreen() - 30,
                                                    ControlBar.NOMINAL_BACKGROUND.getBlue()  - 30);
   
   public static final Color BG_DK_1 = ControlBar.NOMINAL_BACKGROUND.darker();
   private static final Color BG_DK_2  = ControlBar.NOMINAL_BACKGROUND.darker().darker();
   private static final Color BG_LT_1 = ControlBar.NOMINAL_BACKGROUND.brighter();
   private static final Color BG_LT_2 = ControlBar.NOMINAL_BACKGROUND.brighter().brighter();
   
   private static final Color DIRTY_MARKER_COLOR = new Color(204, 102, 0).darker();

   /**
    * Almost fully transparent black, used as the start of the fade painted over a tab that is cut
    * off at the right edge.
    */
   private static final Color CLEAR = new Color(0, 0, 0, 1);

   ////////////////////////////////////////////////////////////////////
   // Private class fields
   ////////////////////////////////////////////////////////////////////

   private Font PLAIN_FONT = UIManager.getFont("TextField.font");
   /**
    * Owner of the tabs; titles, icons, tooltips, selection and the tab count are all read from it.
    */
   private ControlPanel controlPanel;
   /**
    * Index of the first scrollable tab that is drawn after tab 0. It never goes below 1, because
    * tab 0 is painted separately.
    */
   private int firstVisibleTab;
   /**
    * Hotspot rectangle of each drawn tab, mapped to that tab's index. Cleared and refilled on
    * every paint.
    */
   private Map<Shape, Integer> tabLocations;
   /**
    * Hotspot rectangle of each drawn close icon, mapped to that tab's index. Only tabs that fit
    * completely get an entry.
    */
   private Map<Shape, Integer> closeLocations;
   private Shape leftArrowHS;
   private Shape rightArrowHS;

   ////////////////////////////////////////////////////////////////////
   // Constructors
   ////////////////////////////////////////////////////////////////////

   ControlBar(ControlPanel controlPanel) {
      this.controlPanel = controlPanel;
      
      // One handler object serves as both the mouse listener and the motion listener.
      MouseHandler handler = new MouseHandler(this);

      this.setForeground(Color.black);
      this.setBackground(ControlBar.BACKGROUND);
      this.setFont(PLAIN_FONT);
      // A non-null tooltip registers the component with Swing's tooltip manager, so
      // getToolTipText(MouseEvent) is asked for text per tab.
      this.setToolTipText("");

      // Scrolling starts just after the fixed tab 0.
      this.firstVisibleTab = 1;
      this.tabLocations = new HashMap<>();
      this.closeLocations = new HashMap<>();

      this.addMouseListener(handler);
      this.addMouseMotionListener(handler);
   }


   ////////////////////////////////////////////////////////////////////
   // Package-visible methods
   ////////////////////////////////////////////////////////////////////

   int testScrollHotspots(Point point) {
      // The result is the scroll direction: -1 for the left arrow, 1 for the right arrow, 0
      // otherwise. An arrow shape is null whenever the last paint did not draw that arrow.
      if (this.leftArrowHS != null && this.leftArrowHS.contains(point)) {
         return -1;
      } else if (this.rightArrowHS != null && this.rightArrowHS.contains(point)) {
         return 1;
      } else {
         return 0;
      }
   }


   int findTabIndexUnder(Point point, boolean tabList) {
      // With tabList true the whole tab areas are searched; with false only the close icons are.
      // Returns -1 when nothing was hit.
      Map<Shape, Integer> map = tabList ? this.tabLocations : this.closeLocations;

      Iterator i = map.keySet().iterator();
      while (i.hasNext()) {
         Shape shape = (Shape) i.next();
         if (shape.contains(point)) {
            return map.get(shape).intValue();
         }
      }

      return -1;
   }


   int getTabLeftEdge(int index) {
      // Reads the last painted positions. A result of -1 means the tab was not drawn as a complete
      // tab in the last paint.
      Iterator entries = this.tabLocations.entrySet().iterator();
      while (entries.hasNext()) {
         Map.Entry entry = (Map.Entry) entries.next();
         if (((Integer) entry.getValue()).intValue() == index) {
            return ((Shape) entry.getKey()).getBounds().x;
         }
      }

      return -1;
   }


   void ensureTabVisible(int index) {
      if (index > 0) {
         // Paints synchronously so that tabLocations matches the current firstVisibleTab before
         // getTabLeftEdge is asked.
         this.paintImmediately(this.getBounds());
         if (index < this.firstVisibleTab) {
            // move left to ensure index is visible
            this.firstVisibleTab = index;
         } else if (this.getTabLeftEdge(index) < 0) {
            // move right to ensure index is visible
            while (this.firstVisibleTab < this.controlPanel.getTabCount() &&
                   this.getTabLeftEdge(index) < 0) {
                  // Shift one tab to the right and repaint immediately until the target's hotspot
                  // exists. For example, if tabs 1 to 3 fit and the target is 5, the loop stops
                  // once firstVisibleTab has been raised far enough that tab 5 is drawn in full.
                  this.firstVisibleTab++;
                  this.paintImmediately(this.getBounds());
            }
            // If the loop ran out of tabs, this steps back so that at least the last tab stays
            // visible.
            if (this.firstVisibleTab == this.controlPanel.getTabCount()) {
               this.firstVisibleTab--;
            }
         }
      }
      this.repaint();
   }


   void scroll(int delta) {
      // The lower bound of 1 keeps scrolling from reaching tab 0, which is always drawn anyway.
      this.firstVisibleTab = StrictMath.max(1, this.firstVisibleTab + delta);
      this.repaint();
   }


   ////////////////////////////////////////////////////////////////////
   // Private methods
   ////////////////////////////////////////////////////////////////////

   private String getDirtyMarker(int index) {
      // Only LisaGuiPanel tabs can be dirty. Any other component, or a clean panel, gives null and
      // no marker.
      if (this.controlPanel.getComponentAt(index) instanceof LisaGuiPanel) {
         boolean dirty = ((LisaGuiPanel) this.controlPanel.getComponentAt(index)).isDirty();
         if (dirty) {
            return "\u273d";
         }
      }
      return null;
   }


   ////////////////////////////////////////////////////////////////////
   // JComponent Overrides
   ////////////////////////////////////////////////////////////////////

   public String getToolTipText(MouseEvent event) {
              // Only tabs drawn in full have a hotspot, so a tab that is cut off shows no tooltip.
              int index = this.findTabIndexUnder(event.getPoint(), true);
              return index < 0 ? null : this.controlPanel.getToolTipTextAt(index);
   }

   public Dimension getPreferredSize() {
      Insets insets          =  this.getInsets();
      Icon icon              =  this.controlPanel.getIconAt(0);
      java.awt.FontMetrics fm=  this.getFontMetrics(PLAIN_FONT);
      // The preferred width is sized from tab 0 alone, its title plus its icon; the height is the
      // font height plus 8 px of padding.
      int width              =  fm.stringWidth(this.controlPanel.getTitleAt(0));
      int height             = fm.getHeight() + 8;

      if (icon != null) {
         width += icon.getIconWidth() + 4;
      }
      width += insets.left + insets.right;
      height += insets.top + insets.bottom;

      return new Dimension(width, height);
   }


   protected void paintComponent(Graphics g) {
      int                            x= 0;
      Graphics2D                    g2= (Graphics2D) g;

      // The hotspots from the previous paint are discarded here, and the render methods below fill
      // them in again.
      this.tabLocations.clear();
      this.closeLocations.clear();
      this.leftArrowHS = null;
      this.rightArrowHS = null;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                    RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, 
                          RenderingHints.VALUE_RENDER_QUALITY);

      g2.setColor(this.getBackground());
      g2.fillRect(0, 0, this.getWidth(), 
                  this.getHeight());

      // Order matters: the border first, then tab 0, whose returned width is the x where the
      // scrollable tabs start.
      this.renderBottomBorder(g2);
      x= this.renderFirstTab(g2);
      this.renderRemainingTabs(g2, x);
   }


   ////////////////////////////////////////////////////////////////////
   // Rendering
   ////////////////////////////////////////////////////////////////////

   private void renderBottomBorder(Graphics2D g2)
   {
      int width = this.getWidth();
      int height = this.getHeight();

      g2.setColor(BG_DK_1);
      g2.drawLine(0, height - 1, width, height - 1);
   }


   private int renderFirstTab(Graphics2D g2)
   {
      int result = this.renderFirstTabBackground(g2);
      this.renderTabContent(g2, 0, 6, false);

      // When another tab is selected, the bottom line is drawn again on top of tab 0 so that tab 0
      // looks unselected.
      if (this.controlPanel.getSelectedIndex() > 0){  
          this.renderBottomBorder(g2);
      }
      return result;
   }


   private int renderFirstTabBackground(Graphics2D g2)
   {
      FontMetrics fm = this.getFontMetrics(PLAIN_FONT);
      boolean selected = this.controlPanel.getSelectedIndex() == 0;
      Icon icon = selected ? this.controlPanel.getSelectedIconAt(0) : this.controlPanel.getIconAt(0);
      int tabWidth      =  fm.stringWidth(this.controlPanel.getTitleAt(0));
      
      // Padding is 16 px for a titled tab and 9 px for an empty title. For example, a 40 px title
      // with a 16 px icon gives 40+16+16+4=76.
      if(tabWidth > 0)
    	  tabWidth+=16;
      else
    	  tabWidth+=9;

      int height        = this.getHeight();

      if (icon != null) {
         tabWidth += icon.getIconWidth() + 4;
      }

      // A selected tab 0 fills the full height and covers the bottom border; an unselected one
      // stops 1 px short of it.
      Rectangle rect = new Rectangle(0, 0, tabWidth - 1, selected ? height : height - 1);

      g2.setColor(selected ? NOMINAL_BACKGROUND : LISA_COLOR);
      g2.fill(rect);

      // Tab 0 is hit-testable but never gets a close hotspot.
      this.tabLocations.put(rect, new Integer(0));

      g2.setColor(BG_DK_1);
      g2.drawLine(tabWidth - 1, 0, tabWidth - 1, height);

      return tabWidth;
   }


   private void renderRemainingTabs(Graphics2D g2, int x)
   {
      int tabCount = this.controlPanel.getTabCount();

      if (this.firstVisibleTab > 1)
      {
         // The left arrow is drawn only when tabs have been scrolled past.
         int iconY = (this.getHeight() - LEFT_ICON.getIconHeight()) / 2;

         LEFT_ICON.paintIcon(this, g2, x, iconY);
         this.leftArrowHS = new Rectangle(x, iconY, LEFT_ICON.getIconWidth(), LEFT_ICON.getIconHeight());
      }

      // The space for the left arrow is reserved even when the arrow is not drawn, so tab
      // positions do not jump as scrolling starts.
      x += LEFT_ICON.getIconWidth() + 4;

      for (int loop = this.firstVisibleTab; loop < tabCount; loop++)
      {
         int delta = this.renderTab(g2, loop, x);

         // A delta of 0 means this tab reached the right arrow zone. Its content is already drawn,
         // so it is faded out and the right arrow is drawn over the end of the bar, and then the
         // loop stops.
         if (delta < 1)
         {
            int arrowWidth = RIGHT_ICON.getIconWidth() + 6;
            int height = this.getHeight() - 2;
            int rightX = this.getWidth() - arrowWidth;
            int iconY = (this.getHeight() - RIGHT_ICON.getIconHeight()) / 2;

            g2.setColor(this.getBackground());
            g2.fillRect(rightX, 0, arrowWidth, height);

            // The current paint is saved and put back after the gradient, so later drawing does
            // not inherit the gradient.
            Paint paint = g2.getPaint();

            g2.setPaint(new GradientPaint(x, 0, CLEAR, rightX, 0, this.getBackground()));
            g2.fillRect(x, 0, rightX - x, height);
            g2.setPaint(paint);

            RIGHT_ICON.paintIcon(this, g2, rightX + 4, iconY);
            this.rightArrowHS = new Rectangle(rightX + 4, iconY, RIGHT_ICON.getIconWidth(), RIGHT_ICON.getIconHeight());

            break;
         }

         x += delta;
      }
   }


   private int renderTab(Graphics2D g2, int index, int x) {
      boolean selected = this.controlPanel.getSelectedIndex() == index;
      String text = this.controlPanel.getTitleAt(index);
      Icon icon = selected ? this.controlPanel.getSelectedIconAt(index) : this.controlPanel.getIconAt(index);
      String dirtyMarker = this.getDirtyMarker(index);
      int tabHeight = this.getHeight() - (selected ? 0 : 2);

      g2.setFont(PLAIN_FONT);

      // The width covers the title, the close icon and 12 px of padding, then the optional icon
      // and dirty marker, plus 3. For example, a 50 px title with a 16 px close icon and no extras
      // gives 81.
      int width = g2.getFontMetrics().stringWidth(text) + CLOSE_ICON.getIconWidth() + 12;
      if (icon != null) {
         width += icon.getIconWidth() + 4;
      }
      if (dirtyMarker != null) {
         width += g2.getFontMetrics().stringWidth(dirtyMarker) + 4;
      }
      width += 3;

      int tabEnd = x + width;
      // A tab that would reach the area kept for the right arrow returns 0 and gets no hotspot,
      // which signals the caller to stop.
      int delta = (x + width) >= (this.getWidth() - RIGHT_ICON.getIconWidth() - 6) ? 0 : width;
      
      if (selected) {
      	g2.setColor(NOMINAL_BACKGROUND);
      	g2.fillRect(x, 0, width - 1, this.getHeight());
      }
      
      g2.setColor(BG_DK_1);
      // Only the first scrollable tab draws a left divider; every tab draws its right one.
      if (index == 1) g2.drawLine(x, 0, x, this.getHeight() - 1);
      g2.drawLine(tabEnd - 1, 0, tabEnd - 1, this.getHeight() - 1);

      if (delta > 0) {
         this.tabLocations.put(new Rectangle(x, 1, width, tabHeight), new Integer(index));
      }

      // Content starts 4 px inside the tab, and a close hotspot is requested only when the tab
      // fits.
      this.renderTabContent(g2, index, x + 4, delta > 0);
      
      return delta;
   }


   private void renderTabContent(Graphics2D g2, int index, int x, boolean hotspotNeeded)
   {
      int selected = this.controlPanel.getSelectedIndex();
      String text = this.controlPanel.getTitleAt(index);
      Icon icon = index == selected ? this.controlPanel.getSelectedIconAt(index) : this.controlPanel.getIconAt(index);
      String dirtyMarker = this.getDirtyMarker(index);

      if (icon != null)
      {
         int iconY = (this.getHeight() - icon.getIconHeight()) / 2;

         icon.paintIcon(this, g2, x, iconY);
         x += icon.getIconWidth() + 4;
      }

      g2.setFont(PLAIN_FONT);

      int top = 4;
      // The baseline sits 4 px plus the font's maximum ascent below the top.
      int baseline = top + g2.getFontMetrics().getMaxAscent();

      if (index == selected)
      {
         // Tab 0's text colour flips with its fill: LISA_COLOR on the light selected fill, white
         // on the dark unselected fill.
         g2.setColor(index == 0 ? LISA_COLOR : this.getForeground());
      }
      else
      {
         g2.setColor(index == 0 ? Color.white : this.getForeground());
      }

      g2.drawString(text, x, baseline);

      // Only scrollable tabs get a dirty marker and a close icon.
      if (index > 0)
      {
         x += g2.getFontMetrics().stringWidth(text) + 8;

         if (dirtyMarker != null)
         {
            g2.setColor(DIRTY_MARKER_COLOR);
            g2.drawString(dirtyMarker, x, baseline);
            
            x += g2.getFontMetrics().stringWidth(dirtyMarker) + 4;
         }
         
         int iconY = (this.getHeight() - CLOSE_ICON.getIconHeight()) / 2;;

         CLOSE_ICON.paintIcon(this, g2, x, iconY);

         // A tab that is cut off still shows its close icon, but the icon cannot be clicked.
         if (hotspotNeeded)
         {
            this.closeLocations.put(new Rectangle(x, iconY, CLOSE_ICON.getIconWidth(), CLOSE_ICON.getIconHeight()), new Integer(index));
         }
      }
   }

   void renderOuterBorder(Graphics2D g2)
   {
      // Lines run from the bar's height down to the ControlPanel's height, light on the left and
      // dark on the right and bottom, which frames the panel area below the bar.
      int right = this.getWidth();
      int top = this.getHeight();
      int bottom = this.controlPanel.getHeight();

      g2.setColor(BG_LT_1);
      g2.drawLine(0, top, 0, bottom);
      g2.setColor(BG_LT_2);
      g2.drawLine(1, top, 1, bottom);

      g2.setColor(BG_DK_1);
      g2.drawLine(right - 1, top, right - 1, bottom);
      g2.drawLine(2, bottom - 2, right, bottom - 2);
      g2.setColor(BG_DK_2);
      g2.drawLine(right, top, right, bottom);
      g2.drawLine(1, bottom - 1, right - 1, bottom - 1);
   }


   ////////////////////////////////////////////////////////////////////
   // Private inner class
   ////////////////////////////////////////////////////////////////////

   private static final class MouseHandler extends MouseAdapter implements MouseMotionListener {
      ////////////////////////////////////////////////////////////////////
      // Private Instance Fields
      ////////////////////////////////////////////////////////////////////

      private ControlBar controlBar;

      ////////////////////////////////////////////////////////////////////
      // Constructors
      ////////////////////////////////////////////////////////////////////

      MouseHandler(ControlBar controlBar) {
         // Keeps the bar so that hit tests and scroll and selection calls go back to it.
         this.controlBar = controlBar;
      }

      ////////////////////////////////////////////////////////////////////
      // MouseAdapter Overrides
      ////////////////////////////////////////////////////////////////////

      private int lastIndex = -2;

      public void mousePressed(MouseEvent event) {
         // Records the tab under the press. The release acts only if it lands on that same tab, or
         // on no tab for both.
         lastIndex = this.controlBar.findTabIndexUnder(event.getPoint(), true);
      }

      public void mouseReleased(MouseEvent event) {
         int index = this.controlBar.findTabIndexUnder(event.getPoint(), true);

         // The reset value -2 is never returned by findTabIndexUnder, so a release without a
         // matching press in the bar does nothing.
         if (lastIndex == index) {
            if (SwingUtilities.isLeftMouseButton(event)) {
               if (index < 0) {
                  int delta = this.controlBar.testScrollHotspots(event.getPoint());

                  if (delta != 0) {
                     this.controlBar.scroll(delta);
                  }
               } else {
                  this.controlBar.controlPanel.setSelectedIndex(index);
                  
                  // After the selection changes, the release point is tested against the close
                  // icons. A hit closes the tab that was just selected, through the LisaMainPanel
                  // that contains the bar.
                  index= this.controlBar.findTabIndexUnder(event.getPoint(), 
                                                               false);

                  if (index > 0) {
                	  LisaMainPanel lmp=(LisaMainPanel)
								SwingUtilities.getAncestorOfClass(LisaMainPanel.class,
										this.controlBar);
        		     lmp.closeSelectedTab();
                  }
               }
            } else if (index > 0 && SwingUtilities.isRightMouseButton(event)) {
               // A right-click selects the tab first, so the popup works on it. Any LisaGuiPanel
               // is checked for file changes before the popup opens at the tab's left edge, just
               // below the bar.
               this.controlBar.controlPanel.setSelectedIndex(index);
               
               if (this.controlBar.controlPanel.getSelectedComponent() instanceof LisaGuiPanel) {
            	  ((LisaGuiPanel)this.controlBar.controlPanel.getSelectedComponent()).detectFileModification();
               }
               this.controlBar.controlPanel.showTabPopup(this.controlBar.getTabLeftEdge(index), this.controlBar.getHeight());
            }
         }

         // Cleared after every release so that the next release needs a new press.
         lastIndex = -2;
      }


      public void mouseExited(MouseEvent e) {
         // Leaving the bar cancels the pending press, so a press, a drag out and a release back
         // inside has no effect.
         lastIndex = -2;
      }


      ////////////////////////////////////////////////////////////////////
      // MouseMotionListener interface
      ////////////////////////////////////////////////////////////////////

      public void mouseDragged(MouseEvent event) {
      }


      public void mouseMoved(MouseEvent event) {
         int index = this.controlBar.findTabIndexUnder(event.getPoint(), false);
         Cursor cursor = this.controlBar.getCursor();
         // The hand cursor is shown over a close icon or a drawn scroll arrow, and the default
         // cursor everywhere else.
         Cursor wanted = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

         if (index >= 0 || this.controlBar.testScrollHotspots(event.getPoint()) != 0) {
            wanted = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
         }

         // The cursor is set only when it changes, which avoids a cursor update on every mouse
         // move.
         if (!wanted.equals(cursor)) {
            this.controlBar.setCursor(wanted);
         }
      }
   }
}
