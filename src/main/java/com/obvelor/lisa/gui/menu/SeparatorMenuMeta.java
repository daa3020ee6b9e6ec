package com.obvelor.lisa.gui.menu;

/**
 * A separator placed next to another menu item.
 */
public class SeparatorMenuMeta extends MenuMeta {

    /**
     * @param id the unique id of the separator
     * @param path the ids of the menus the separator goes under, separated by '/'
     * @param relativePositionID the id of the item the separator goes next to
     * @param location the side of that item
     */
    public SeparatorMenuMeta(String id, String path, String relativePositionID, Location location) {
        // No menu item, and position 0. A separator is placed only by the id it goes next to and
        // the side of it.
        super(id, path, 0, null);
        setRelativePositionID(relativePositionID);
        setRelativePositionLocation(location);
    }
}
