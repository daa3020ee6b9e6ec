package com.obvelor.util.swing;

import javax.swing.JFrame;

/**
 * The Swing frame the workstation's main window is built on.
 */
public class LisaFrameBase extends JFrame {

    /**
     * JFrame is Serializable, so the version is fixed here.
     */
    private static final long serialVersionUID = 1L;

    /** The main window, once made. */
    protected static LisaFrameBase me;
}
