/*
 * Paints the panel background as a two-color gradient laid out by one of the direction constants.
 * For the diagonal case, paintComponent fills the panel directly with a GradientPaint. For every
 * other listed direction it renders the gradient once into a one-pixel strip, caches the strip in
 * backingImage and stretches it over the panel. The color and direction setters drop the cached
 * strip so the next paint rebuilds it with the new settings.
 */
package com.obvelor.lisa.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel that paints a gradient background.
 * <p>
 */
public class LisaGradientPanel extends JPanel {

  //--------------------------------------------------------------------------

  /**
   * Enable logging.
   */
  protected Log log = LogFactory.getLog("com.obvelor.lisa.gui.LisaGradientPanel");

  /**
   * Direction codes compared by paintComponent and renderGradient; a value outside this set
   * matches none of their cases.
   */
  public static final int  TOP2BOTTOM     = 1;
  public static final int  OUTER2CENTER   = 2;
  public static final int  CORNER2CORNER  = 3;
  public static final int  BOTTON2TOP     = 4;
  public static final int  LEFT2RIGHT     = 5;
  public static final int  RIGHT2LEFT     = 6;

  //--------------------------------------------------------------------------

  private Color color1 = ClientUtils.generalThemeStart;
  private Color color2 = ClientUtils.generalThemeEnd; // Default color values.
  private int dir = BOTTON2TOP; // The default direction.

  /**
   * One-pixel-thick rendering of the current gradient; null means it must be rebuilt, and as a
   * transient field it comes back null after deserialization and is rebuilt on the next paint.
   */
  private transient BufferedImage backingImage;

  //--------------------------------------------------------------------------

  public LisaGradientPanel() {
    super();
  }

  public LisaGradientPanel(int direction) {
    super();
    dir = direction;
  }

  public LisaGradientPanel(LayoutManager layout) {
    super(layout);
  }

  //--------------------------------------------------------------------------

  public LisaGradientPanel(Color c1, Color c2) {
    color1 = c1;
    color2 = c2;
  }

  //--------------------------------------------------------------------------

  public Color getColor1() {
    return (color1);
  }

  public Color getColor2() {
    return (color2);
  }

  //--------------------------------------------------------------------------

  public void setColor1(Color c1) {
    color1 = c1;
    // Clearing the cache is required because the ensure methods only compare the strip's size,
    // never its colors.
    backingImage = null;
    repaint();
  }

  public void setColor2(Color c2) {
    color2 = c2;
    backingImage = null;
    repaint();
  }

  public void setDirection(int direction) {
    dir = direction;
    // Dropping the strip matters here because a row strip and a column strip are built by
    // different ensure methods.
    backingImage = null;
  }

  //--------------------------------------------------------------------------

  /** Override the default UI painter with our gradient painter. */
  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "ICAST", justification = "allow integer casts to double/float")
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    int w = getWidth();
    int h = getHeight();

    // A diagonal gradient changes along both axes, so it cannot come from one stretched row or
    // column and is painted in full on each call.
    if (dir == CORNER2CORNER) renderGradient(g2, w, h);
    else {
      switch (dir) {
        case TOP2BOTTOM:
        case OUTER2CENTER:
        case BOTTON2TOP:
            ensureHorizontalImage(h);
            break;
        case LEFT2RIGHT:
        case RIGHT2LEFT:
            ensureVerticalImage(w);
            break;
        default:
            // nothing to do
            break;
      } // switch
      // The strip is scaled to the panel size; for example a 1x200 strip on a 300x200 panel is
      // widened to 300 pixels, so each row keeps a single color.
      g2.drawImage(backingImage, 0, 0, w, h, this);
    }
  } // paintComponent

  private void renderGradient(Graphics2D g2, int w, int h) {
    GradientPaint gradient = null;
    // Picks the endpoints from dir; the same method paints the whole panel (w by h) or a strip (1
    // by h or w by 1). BOTTON2TOP and RIGHT2LEFT swap the colors rather than the endpoints. The
    // fallback, reached by OUTER2CENTER, ends at h/2 with cycling on: for h = 100, color1 sits at
    // y 0, color2 at y 50 and color1 again at y 100.
    if (dir == CORNER2CORNER) gradient = new GradientPaint(0.0f, 0.0f, color1, w, h, color2, /* cyclic = */false);
    else if (dir == TOP2BOTTOM) gradient = new GradientPaint(0.0f, 0.0f, color1, 0.0f, h, color2, /* cyclic = */true);
    else if (dir == BOTTON2TOP) gradient = new GradientPaint(0.0f, 0.0f, color2, 0.0f, h, color1, /* cyclic = */true);
    else if (dir == LEFT2RIGHT) gradient = new GradientPaint(0.0f, 0.0f, color1, w, 0.0f, color2, /* cyclic = */true);
    else if (dir == RIGHT2LEFT) gradient = new GradientPaint(0.0f, 0.0f, color2, w, 0.0f, color1, /* cyclic = */true);
    else gradient = new GradientPaint(0.0f, 0.0f, color1, 0.0f, h / 2.0f, color2, /* cyclic = */true);
    g2.setPaint(gradient);
    g2.fillRect(0, 0, w, h);
  } // renderGradient

  private void ensureVerticalImage(int w) {
    // Only the width is compared, because this one-row strip is stretched vertically anyway, so a
    // resize that changes just the height reuses it.
    if ((backingImage == null) || (backingImage.getWidth() != w)) {
      backingImage = new BufferedImage(w, 1, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D) backingImage.getGraphics();
      renderGradient(g2, w, 1);
      g2.dispose();
    }
  } // ensureVerticalImage

  private void ensureHorizontalImage(int h) {
    // Mirror case: the one-column strip is rebuilt only when the height changes.
    if ((backingImage == null) || (backingImage.getHeight() != h)) {
      backingImage = new BufferedImage(1, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = (Graphics2D) backingImage.getGraphics();
      renderGradient(g2, 1, h);
      g2.dispose();
    }
  } // ensureHorizontalImage

  //--------------------------------------------------------------------------

} // LisaGradientPanel
