package com.obvelor.lisa.gui.menu;

import javax.swing.JMenuItem;

/**
 * Describes a menu item a module adds to the main menu: its id, the path of menu ids it goes
 * under (such as "File/Recent"), its position there and, optionally, a position relative to
 * another item and a separator next to it.
 */
public class MenuMeta {

    /** Where an item or separator goes relative to another. */
    public enum Location {
        BEFORE,
        AFTER
    }

    private final String id;
    private final String path;
    private final int position;
    private final JMenuItem menuItem;
    private String relativePositionID;
    private Location relativePositionLocation;
    private Location sepLocation;

    /**
     * @param id the unique id of the item
     * @param path the ids of the menus the item goes under, separated by '/'
     * @param position the index of the item in its menu
     * @param menuItem the item
     */
    public MenuMeta(String id, String path, int position, JMenuItem menuItem) {
        // menuItem may be null; a separator passes none.
        this.id = id;
        this.path = path;
        this.position = position;
        this.menuItem = menuItem;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public int getPosition() {
        return position;
    }

    public JMenuItem getMenuItem() {
        return menuItem;
    }

    /**
     * @return the id of the item this one is placed next to, or <code>null</code>
     */
    public String getRelativePositionID() {
        return relativePositionID;
    }

    public void setRelativePositionID(String relativePositionID) {
        this.relativePositionID = relativePositionID;
    }

    /**
     * @return on which side of the relative item this one goes, or <code>null</code>
     */
    public Location getRelativePositionLocation() {
        return relativePositionLocation;
    }

    public void setRelativePositionLocation(Location relativePositionLocation) {
        this.relativePositionLocation = relativePositionLocation;
    }

    /**
     * @return on which side of the item a separator goes, or <code>null</code> for none
     */
    public Location getSepLocation() {
        return sepLocation;
    }

    @Override
    public String toString() {
        // Example: id "recent" with path "File/Recent" gives "recent (File/Recent)".
        return id + " (" + path + ")";
    }
}
