package com.obvelor.lisa.gui.menu;

import com.obvelor.util.SimpleFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * Menu items a module adds to the popup menu of the project tree, for the files that match a
 * file filter or a filter string (a standard project directory type, "*", or a file name suffix).
 */
public class ProjectTreeMenuMeta extends MenuMeta {

    private final String filter;
    private final SimpleFileFilter fileFilter;
    private final List<JMenuItem> menuItems;
    /**
     * Set each time the menu is shown and shared by all the items, so their actions work on the
     * file of the latest showing.
     */
    private File selectedFile;

    /**
     * @param id the unique id of the items
     * @param path the ids of the menus the items go under, separated by '/'
     * @param position the index of the first item in its menu
     * @param filter the directory type, "*" or the file name suffix the items apply to, or <code>null</code>
     * @param fileFilter the filter of the files the items apply to, or <code>null</code>
     * @param menuItems the items
     */
    public ProjectTreeMenuMeta(String id, String path, int position, String filter, SimpleFileFilter fileFilter, JMenuItem... menuItems) {
        // The first item becomes the base item. With no items the base item is null.
        super(id, path, position, menuItems.length > 0 ? menuItems[0] : null);
        this.filter = filter;
        this.fileFilter = fileFilter;
        // Copied into an unmodifiable list, so later changes to the caller's array don't show and
        // callers can't change the list.
        this.menuItems = Collections.unmodifiableList(new ArrayList<JMenuItem>(Arrays.asList(menuItems)));
    }

    public String getFilter() {
        return filter;
    }

    public SimpleFileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * @param selectedFile the file the menu is shown for
     * @return the items to show for it
     */
    public List<JMenuItem> getMenuItems(File selectedFile) {
        // The file is not looked at here; every file gets the same items. Subclasses may override
        // this to vary them.
        return menuItems;
    }

    /**
     * @return the file the items were last shown for, which their actions work on
     */
    public File getSelectedFile() {
        return selectedFile;
    }

    public void setSelectedFile(File selectedFile) {
        this.selectedFile = selectedFile;
    }
}
