/*
 * Declares, as a module helper, the workstation services that utility code reaches through this
 * interface: the property dialog, the main and splash windows, the table header renderer, striped
 * list colors, state parsing of text and the application and logger names.
 */
package com.obvelor.util.module.internal.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;

import java.awt.Color;
import java.awt.Window;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * The services of the workstation that the utility module uses without depending on it.
 */
public interface ITKOUtilsHelper extends ModuleHelper {

    void showPropertyDialog(boolean displayPatterns);

    TableCellRenderer createITKOSortedTableHeaderRenderer(JTable table);

    JFrame getLisaFrame();

    Window getSplashWindow();

    Color getStripedListRendererBackground(String componentType, int row);

    Color getStripedListRendererOddColor(Color color);

    /**
     * The state is a raw Map, so implementations get untyped keys and values.
     */
    String parseInState(String sContent, Map state);

    String getAppName();

    String getVSELoggerName();
}
