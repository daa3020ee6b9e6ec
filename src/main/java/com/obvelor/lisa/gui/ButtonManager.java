package com.obvelor.lisa.gui;

import com.obvelor.util.swing.controls.ButtonManagerBase;

/**
 * Button manager class
 */
public abstract class ButtonManager extends ButtonManagerBase {
}
