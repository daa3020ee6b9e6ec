package com.obvelor.lisa.app;

import com.obvelor.lisa.gui.menu.MenuMeta;
import com.obvelor.lisa.gui.menu.action.CommandAction;

import java.io.File;
import java.util.List;

/**
 * A module of the workstation: a unit with its own key and resource bundle that may add menu
 * items, project tree menu items and command actions. Modules are found by the
 * {@link ModuleManager} from their {@link com.obvelor.lisa.annotations.Module} annotation.
 */
public interface Module {

    /** @return the module key, the fully qualified name of the module class */
    String getKey();

    /** @return the items this module adds to the main menu */
    List<MenuMeta> getMenuItems();

    /**
     * @param file the file selected in the project tree
     * @return the items this module adds to the project tree menu of that file
     */
    List<MenuMeta> getProjectTreeMenuItems(File file);

    /** @return the command actions this module handles */
    List<CommandAction> getCommandActions();
}
