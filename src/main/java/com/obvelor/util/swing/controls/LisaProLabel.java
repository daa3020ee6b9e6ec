package com.obvelor.util.swing.controls;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Marks fields that only the Pro edition uses.
 */
public class LisaProLabel extends LisaLabel {

    /** The Pro marker icon (a blank placeholder image). */
    public static final Icon PRO_LABEL_ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
}
