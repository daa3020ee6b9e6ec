/*
 * Holds four buttons (add, delete, up and down), each with its own enable flag, icon, tooltip and
 * label; the class declares only this state and has no methods.
 */
package com.obvelor.lisa.dynexec;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Holds the buttons, icons, tooltips and labels of an add/delete/up/down
 * button panel.
 */
public class ButtonPanel {

    /**
     * Package-visible, unlike the other fields, and starts as an empty list.
     */
    List buttons = new ArrayList();
    private JButton add;
    private JButton del;
    private JButton up;
    private JButton down;

    private boolean canAdd;
    private boolean canDel;
    private boolean canUp;
    private boolean canDown;

    private Icon addIcon;
    private Icon delIcon;
    private Icon upIcon;
    private Icon downIcon;

    private String addTT;
    private String delTT;
    private String upTT;
    private String downTT;

    private String addLabel;
    private String delLabel;
    private String upLabel;
    private String downLabel;

}
