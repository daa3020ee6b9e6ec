/*
 * Builds Swing menus from menu metadata supplied by the loaded modules, and sends menu action
 * commands to the listeners the modules register. Each MenuMeta carries a slash-separated path of
 * menu IDs; insertMeta resolves it with processMenu, which walks child menus by their MENU_ID
 * client property and asks a NewMenuCallback for any missing level. An InsertableMenu then places
 * the item at its declared position or next to a relative item. Modules, menu metas, project-tree
 * metas and command listeners are loaded lazily from ModuleManager into this singleton's maps and
 * reused across calls. Menu and project-tree items appear only where the policy decision point
 * enables their id, and the static helpers build prefill submenus.
 */
package com.obvelor.lisa.gui.menu;

import com.obvelor.lisa.app.Module;
import com.obvelor.lisa.app.ModuleManager;
import com.obvelor.lisa.auth.IPolicyDecisionPoint;
import com.obvelor.lisa.auth.PolicyDecisionPoint;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.menu.action.CommandAction;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A utility class for setting up menus
 */
public enum MenuUtil {
    /**
     * Singleton instance
     */
    INSTANCE;

    /**
     * Shared by the outer methods and the inner InsertableMenu, which logs here when asked to
     * insert into an element that takes no items.
     */
    static Log log = LogFactory.getLog(MenuUtil.class);

    // this needs to be populated
    private Map<String, MenuMeta> menuMetas = new ConcurrentHashMap<String, MenuMeta>();
    /**
     * Project-tree metas keyed by id, refilled from the modules on each populateProjectSubMenu
     * call; entries are only added or replaced, so ids from earlier files stay unless a module
     * returns them again.
     */
    private Map<String, MenuMeta> ptMenuMetaMap = new ConcurrentHashMap<String, MenuMeta>();
    /**
     * Maps a command string to a collection of listeners; a MultiValueMap keeps every listener put
     * under the same command rather than replacing the previous one.
     */
    private MultiMap commandActionMap = new MultiValueMap();
    /**
     * Insertion order is kept, so modules contribute in the order ModuleManager returned them.
     */
    private Set<Module> modules = new LinkedHashSet<Module>();
    /**
     * Null until getPDP first runs, which then fills in the default decision point.
     */
    private IPolicyDecisionPoint pdp = null;

    /**
     * Gets the {@link Module}s
     * 
     * @return {@link #modules}
     */
    protected Set<Module> getModules() {
        // Loads only while the set is empty, so a set given through setModules is used as is, and
        // an empty one is filled from ModuleManager.
        if (modules.isEmpty()) {
            for (Module m : ModuleManager.getManager().getModules()) {
                modules.add(m);
            }
        }
        return modules;
    }

    /**
     * Later lazy loads read from this set, but maps already filled from the old set are kept.
     */
    protected void setModules(Set<Module> modules) {
        this.modules = modules;
    }

    /*
     * These next two callbacks are a bit gnarly.  They attempt to bridge behaviour between the remote inspectors & indicator projects
     * and also the internal inspectors and project files.
     */
    @SuppressWarnings("serial")
    public void processMenuMeta(JMenuBar menuBar) {
        // Inserts each enabled meta into the menu bar. The callback fills in missing path levels:
        // an id naming a known meta is inserted from that meta, and any other id becomes a new
        // empty JMenu titled with the id. Metas are loaded once by getMetas, so repeated calls
        // meet the same objects and rely on the duplicate checks in InsertableMenu.
        Collection<MenuMeta> metas = getMetas();
        for (final MenuMeta menuMeta : metas) {
            if (getPDP().isEnabled(menuMeta.getId())) {
                // menuMetas is also the lookup for relative-position ids, so an item can be placed
                // against any other main-menu meta.
                insertMeta(menuBar, menuMeta, null, new NewMenuCallback() {
                    @Override
                    public JMenuItem realizeMenuItem(MenuElement parentMenu,
                            String id, String path, boolean createNew) {
                        if (log.isDebugEnabled()) {
                            log.debug("id: " + id + " path: " + path);
                        }
                        // should check to see if we already have a menu by this id we're supposed to fill in / add routines to.
                        MenuMeta menuMeta = menuMetas.get(id);
                        // The meta is inserted with this same callback, its own path resolved from
                        // the current parent menu, and its item then serves as the next level.
                        if (null != menuMeta) {
                            if (log.isDebugEnabled()) {
                                log.debug("found existing MM with path "
                                        + menuMeta.getPath());
                            }
                            if (insertMeta(parentMenu, menuMeta, null, this,
                                    ptMenuMetaMap)) {
                                return menuMeta.getMenuItem();
                            }
                        } else {
                            // create a new default menu (JMenu in this case)
                            // use the document menu
                            if (createNew) {
                                // processMenu always passes createNew as true, so every level it
                                // cannot resolve gets a placeholder menu here.
                                InsertableMenu insertableMenu = new InsertableMenu(
                                        parentMenu);
                                JMenu menu = new JMenu(id);
                                // Tagging MENU_ID lets getChildMenuByID find this menu on later
                                // walks, so the same level is not created twice.
                                menu.putClientProperty("MENU_ID", id);
                                // Position 0 puts the placeholder at the top of its parent.
                                // Putting it into menuMetas makes it the match for this id on
                                // later callbacks; the ConcurrentHashMap's weakly consistent
                                // iterator lets this happen while the outer loop is still going
                                // over the values.
                                MenuMeta newMenuMeta = new MenuMeta(id, path,
                                        0, menu);
                                // You should probably set things up so that we can find this later...
                                menuMetas.put(id, newMenuMeta);
                                // Goes through the single-argument insert, so the placeholder is
                                // shown only if the policy decision point enables its id, though
                                // the JMenu is returned either way.
                                insertableMenu.insert(newMenuMeta);
                                return menu;
                            }
                        }
                        // Null tells processMenu the level cannot be resolved, which fails the
                        // whole insertion.
                        return null;
                    }
                }, menuMetas);
            }
        }
    }

    /**
     * Fills a project-tree context menu for the selected file. Unlike processMenuMeta, the
     * callback never builds placeholders: a missing level resolves only when its id is another
     * project-tree meta, otherwise the item is skipped. Policy checks and file filtering happen
     * inside InsertableMenu.insert.
     */
    @SuppressWarnings("serial")
    public void populateProjectSubMenu(MenuElement parentMenu,
            final File selectedFile) {
        // assume that the root has already been added.
        Collection<MenuMeta> metas = getPTMetas(selectedFile);
        for (MenuMeta menuMeta : metas) {
            insertMeta(parentMenu, menuMeta, selectedFile,
                    new NewMenuCallback() {
                        @Override
                        public JMenuItem realizeMenuItem(
                                MenuElement parentMenu, String id, String path,
                                boolean createNew) {
                            // createNew is ignored here; only project-tree metas can stand in for
                            // missing levels.
                            MenuMeta menuMeta = ptMenuMetaMap.get(id);
                            if (null != menuMeta) {
                                if (insertMeta(parentMenu, menuMeta,
                                        selectedFile, this, ptMenuMetaMap)) {
                                    return menuMeta.getMenuItem();
                                }
                            }
                            return null;
                        }
                    }, ptMenuMetaMap);
        }
    }

    /*
     *
     * @param parentMenu
     * @param menuMeta
     * @param newMenuCallback
     * @return Whether we were able to add the item to the menu or not
     */
    private boolean insertMeta(MenuElement parentMenu, MenuMeta menuMeta,
            File selectedFile, NewMenuCallback newMenuCallback,
            Map<String, ? extends MenuMeta> metaMap) {
        // Finds the parent menu from the meta's path and inserts the item there. If the item is
        // placed relative to another meta that is known in metaMap but not yet in its menu, that
        // meta is inserted first. Through the relative ids and the callback, this can recurse into
        // other metas before the current one is placed.
        if (log.isDebugEnabled()) {
            log.debug("MM path: " + menuMeta.getPath() + " MM id: "
                    + menuMeta.getId());
        }
        boolean result = true;
        // For example "tools/reports" gives ["tools","reports"], followed from parentMenu by
        // MENU_ID; an empty path gives [""], the root case.
        String[] pathArray = menuMeta.getPath().split("/");
        String relId = menuMeta.getRelativePositionID();
        // INSERT THE PRE-REQUISITE MENU FIRST
        if (null != relId) {
            // A relative id missing from metaMap is skipped here; InsertableMenu still looks for
            // it among the menu's existing children.
            MenuMeta relMM = metaMap.get(relId);
            if (null != relMM) {
                // This reassignment also decides where the item itself goes below: it lands in the
                // relative item's menu, whatever its own path says.
                pathArray = relMM.getPath().split("/");
                InsertableMenu menu = processMenu(parentMenu, pathArray,
                        relMM.getPath(), newMenuCallback);
                if (null == menu) {
                    log.debug("could not find parent path to add pre-requisite menu item to for: RelativeMM id: "
                            + relId + " path " + relMM.getPath());
                } else {
                    // see if it's in the menu
                    int index = getChildMenuIDIndex(menu.getMenuElement(), relId);
                    // Only a missing prerequisite is inserted, so an item already shown is not
                    // added again.
                    if (-1 == index) {
                        // A false result stays in result, so the method returns false even if the
                        // item itself is placed below.
                        result = insertMeta(parentMenu, relMM, selectedFile, newMenuCallback, metaMap);
                        // If we weren't able to handle this, just forget about it (ex, the parent wasn't enabled)
                        if (false == result) {
                            log.warn("When inserting relative to another menu item, could not add the new menu item to menu: "+relMM.getId());
                        }
                    }
                }
            }
        }

        InsertableMenu menu = processMenu(parentMenu, pathArray,
                menuMeta.getPath(), newMenuCallback);
        // Null means neither an existing child nor the callback could supply some level of the
        // path.
        if (null == menu) {
            log.debug("could not find parent path to add menu item to.  Id: "
                    + menuMeta.getId() + " path: " + menuMeta.getPath());
            result = false; // We can't add this node -- it's not on the same branch of the tree.
        } else {
            // The two-argument insert picks the overload by the meta's runtime type, and that
            // overload does the duplicate, policy and position checks.
            menu.insert(menuMeta, selectedFile);
        }
        return result;
    }

    /**
     * Creates a listener that dispatches an action command to every listener
     * registered for that command by the modules.
     *
     * @return the dispatching listener
     */
    public ActionListener getGlobalCommandListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // MultiValueMap.get gives the collection of all listeners stored for the command,
                // or null when there are none; the map is loaded from the modules on first use.
                Collection actionListeners = (Collection) getCommandActionMap()
                        .get(e.getActionCommand());
                // there is no command registered.
                if (null == actionListeners) {
                    // could pop up a dialog
                    return;
                }
                // Every listener for the command gets the same event, and an exception from one
                // stops the ones after it.
                for (Object o : actionListeners) {
                    ((ActionListener) o).actionPerformed(e);
                }
            }
        };
    }

    // this should probably be a lookup configured in a resource bundle to tie
    // into i18n
    /*
     * Original Starting Point call.
     */
    private InsertableMenu processMenu(MenuElement menuElement, String[] path,
            String originalPath, NewMenuCallback callback) {
        // iterate until we get down to the last element, or if there isn't a
        // complete tree to that point
        // at that point, we can add to the last node -- either make a new one
        // via a callback or just add it in as the node.
        // process the root menu
        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            if (null != path) {
                for (String pathElement : path) {
                    sb.append(pathElement + ",");
                }
            }
            log.debug("path: " + sb + " originalPath: " + originalPath);
        }
        // Walks the path one id per level and returns the menu the item belongs in. For
        // ["tools","reports"] on the menu bar, it finds the child tagged tools, recurses with
        // ["reports"], and wraps the child tagged reports. Any level not found comes from the
        // callback, and the walk goes on inside the item it returns.
        InsertableMenu result = null;
        // On a menu bar the root case falls back to the first top-level menu, since items cannot
        // go into a JMenuBar itself; with no menus the bar is wrapped and a later insert only logs
        // an error.
        if (null == path || (path.length == 1 && path[0].isEmpty())) {
            // then just give back the root menu as it should already exist
            if (menuElement instanceof JMenuBar) {
                log.warn("attempting to add menu items to the root menubar, returning first menu.");
                JMenuBar jmb = (JMenuBar) menuElement;
                if (jmb.getMenuCount() > 0) {
                    return new InsertableMenu(jmb.getMenu(0));
                } else {
                    log.error("There are no menus to get back for this root path.");
                }
            }
            return new InsertableMenu(menuElement);
        } else {
            // newPath holds the remaining levels and stays null when path[0] is the last one; it
            // is read only where path.length exceeds one.
            String[] newPath = null;
            if (path.length > 1) {
                newPath = new String[path.length - 1];
                System.arraycopy(path, 1, newPath, 0, newPath.length);
            }
            MenuElement childMenu = getChildMenuByID(menuElement, path[0]);
            if (null != childMenu) {
                // recursive calls...
                if (path.length == 1) {
                    result = new InsertableMenu(childMenu);
                } else {
                    result = processMenu(childMenu, newPath, originalPath,
                            callback);
                }
            }
            // if the subtree doesn't exist, then create it
            // TODO: if we were an indicator project, we should add this
            // back in when we're done.
            if (null == result) {
                // This is also reached when the child exists but a deeper level failed; the
                // callback is then asked for this level again, with menuElement as parent.
                JMenuItem menu = callback.realizeMenuItem(menuElement, path[0],
                        originalPath, true);
                // A null item fails the whole walk, and insertMeta then reports the meta as not
                // added.
                if (null == menu) {
                    result = null;
                } else {
                    if (path.length == 1) {
                        result = new InsertableMenu(menu);
                    } else {
                        result = processMenu(menu, newPath, originalPath,
                                callback);
                    }
                }
            }
        }
        return result;
    }

    /*
     * Supplies the menu item for a path element that is not yet present in the menu.
     */
    interface NewMenuCallback {
        /**
         * createNew asks for a new menu when the id matches no known meta; the returned item
         * becomes the parent for the remaining path levels, and null gives up on the path.
         */
        JMenuItem realizeMenuItem(MenuElement parentMenu, String id, String path, boolean createNew);
    }

    /**
     * Finds a child JMenu whose MENU_ID equals childId. A JMenu's sub-element is its popup, so the
     * search steps into the first popup it meets and returns that result at once. Only JMenu
     * children are compared, so plain menu items never match, and the duplicate checks in
     * InsertableMenu depend on this.
     */
    private MenuElement getChildMenuByID(MenuElement menuElement, String childId) {
        for (MenuElement me : menuElement.getSubElements()) {
            if (me instanceof JPopupMenu) {
                return getChildMenuByID(me, childId);
            } else if (me instanceof JMenu) {
                JMenu subJmenu = (JMenu) me;
                // see if this is our menu
                String id = null;
                Object o = subJmenu.getClientProperty("MENU_ID");
                if (null != o) {
                    // MENU_ID must hold a String here; any other type fails this cast.
                    id = (String) o;
                }
                if (null != id && childId.equals(id)) {
                    return me;
                }
            }
        }
        return null;
    }

    /**
     * Returns the child's position as JMenu.insert counts it. On a JMenu, getItem yields null for
     * separators, so they still take an index and the count matches insertion positions. Unlike
     * getChildMenuByID, any JComponent with the tag matches, plain items included; -1 means none.
     */
    private int getChildMenuIDIndex(MenuElement menuElement, String childId) {
        Component[] components = null;
        if (menuElement instanceof JMenu) {
            components = new Component[((JMenu) menuElement).getItemCount()];
            for (int i = 0; i < components.length; i++) {
                components[i] = ((JMenu) menuElement).getItem(i);
            }
        } else if (menuElement instanceof JComponent) {
            components = ((JComponent) menuElement).getComponents();
        }
        if (components != null) {
            for (int i = 0; i < components.length; i++) {
                Component component = components[i];
                if (component instanceof JPopupMenu) {
                    // A popup among the components is searched instead, and its result is returned
                    // without looking at later components.
                    return getChildMenuIDIndex((MenuElement) component, childId);
                } else if (component instanceof JComponent) {
                    JComponent jcomp = (JComponent) component;
                    // see if this is our menu
                    String id = null;
                    Object o = jcomp.getClientProperty("MENU_ID");
                    if (null != o) {
                        id = (String) o;
                    }
                    if (null != id && childId.equals(id)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }


    /**
     * @param msg
     *            the item text, also used as its action command
     * @param otherListener
     * @param addTo
     * @param icon
     */
    public static void addToOther(String msg, ActionListener otherListener,
            JMenu addTo, ImageIcon icon) {
            // The text is also the action command, so a listener shared by several entries can
            // tell them apart by command; a null icon leaves the item text-only.
            JMenuItem fs = new JMenuItem(msg);
            fs.setActionCommand(msg);
            fs.addActionListener(otherListener);
            if (icon != null) {
                    fs.setIcon(icon);
            }
            addTo.add(fs);
            GuiMenuBar.zoomDisableable.add(fs);
    }


    /*
     * A simple class to return from processMenu that wraps a menu element
     * so that menu items and separators can be inserted into it.
     */
    public class InsertableMenu {
        /**
         * A JMenu or JPopupMenu; with any other element, insert and insertSeparator only log an
         * error.
         */
        private MenuElement menuElement;

        public InsertableMenu(MenuElement menu) {
            this.menuElement = menu;
        }

        /**
         * Adds the meta's items for the selected file when it matches and is enabled. A non-null
         * file filter is tried first; otherwise a filter of ".xml" matches "data.xml" by suffix,
         * "*" matches any file, and a filter equal to the directory type from ProjectManager
         * matches too.
         */
        public void insert(ProjectTreeMenuMeta ptMenuMeta, File selectedFile) {
            if (null != getChildMenuByID(menuElement, ptMenuMeta.getId())) {
                // don't add duplicates
                return;
            }

            // see if the selectedFile matches any of the filter conditions
            // TODO: I could refactor this into a default "isMatch" method
            String dirType = ProjectManager.isStandardProjectDirectoryType(
                    selectedFile, LisaFrame.getLisaMainPanel()
                            .getCurrentProject());
            String filter = ptMenuMeta.getFilter();
            boolean matchesFilter = (null != ptMenuMeta.getFileFilter() && ptMenuMeta
                    .getFileFilter().matches(selectedFile))
                    || (null != filter && (filter.equals(dirType)
                            || filter.equals("*") || selectedFile.getName()
                            .endsWith(filter)));
            if (matchesFilter
                    && getPDP().isEnabled(ptMenuMeta.getId())) {
                // Items go in one after another: from insertionIndex 2, three items take indexes
                // 2, 3 and 4.
                List<JMenuItem> menuItems = ptMenuMeta.getMenuItems(selectedFile);
                // TODO: set up positioning and separators...
                int insertionIndex = ptMenuMeta.getPosition(); // index starts
                                                               // at 0;
                String relId = ptMenuMeta.getRelativePositionID();
                if (null != relId) {
                    int index = getChildMenuIDIndex(menuElement, relId);
                    if (-1 != index) {
                        // The declared position is overridden only when the relative item is
                        // present and a location is set: with that item at index 3, AFTER gives 4
                        // and any other location gives 3, pushing it down; a null location keeps
                        // the declared position.
                        if (null != ptMenuMeta.getRelativePositionLocation()
                                && MenuMeta.Location.AFTER == ptMenuMeta
                                        .getRelativePositionLocation()) {
                            insertionIndex = index + 1;
                        } else if (null != ptMenuMeta
                                .getRelativePositionLocation()) {
                            insertionIndex = index;
                        }
                    }
                }
                for (int i = 0; i < menuItems.size(); i++) {
                    insert(menuItems.get(i), insertionIndex + i);
                }
                ptMenuMeta.setSelectedFile(selectedFile);

                // Separator indexes use the declared position, not the adjusted one: with position
                // 2 and three items, BEFORE puts it at 2, ahead of the new items, and any other
                // location at 5.
                MenuMeta.Location sepLoc = ptMenuMeta.getSepLocation();
                if (null != sepLoc && sepLoc.equals(MenuMeta.Location.BEFORE)) {
                    insertSeparator(ptMenuMeta.getPosition());
                } else if (null != sepLoc) {
                    insertSeparator(ptMenuMeta.getPosition() + menuItems.size());
                }
            }
        }

        /**
         * Callers such as insertMeta hold only a MenuMeta, so the overload is chosen here by
         * runtime type; the file is used only by project-tree metas.
         */
        public void insert(MenuMeta menuMeta, File selectedFile) {
            if (menuMeta instanceof ProjectTreeMenuMeta) {
                insert((ProjectTreeMenuMeta) menuMeta, selectedFile);
            } else if (menuMeta instanceof SeparatorMenuMeta) {
                insert((SeparatorMenuMeta) menuMeta);
            } else {
                insert(menuMeta);
            }
        }

        /**
         * A separator is placed only when its relative id is set and found in this menu; otherwise
         * nothing is inserted, even with a declared position. No policy check applies to it.
         */
        public void insert(SeparatorMenuMeta menuMeta) {
            if (null != getChildMenuByID(menuElement, menuMeta.getId())) {
                // don't add duplicates
                return;
            }
            int insertionIndex = menuMeta.getPosition(); // index starts at 0;
            String relId = menuMeta.getRelativePositionID();
            if (null != relId) {
                int index = getChildMenuIDIndex(menuElement, relId);
                if (-1 != index) {
                    if (null != menuMeta.getRelativePositionLocation()
                            && MenuMeta.Location.AFTER == menuMeta
                                    .getRelativePositionLocation()) {
                        insertionIndex = index + 1;
                    } else if (null != menuMeta.getRelativePositionLocation()) {
                        insertionIndex = index;
                    }
                    // With a null location the declared position is used, but still only once the
                    // relative item was found.
                    insertSeparator(insertionIndex);
                }
            }
        }

        /**
         * Places one menu item after the duplicate and policy checks, with the same position rules
         * as the project-tree overload.
         */
        public void insert(MenuMeta menuMeta) {
            if (null != getChildMenuByID(menuElement, menuMeta.getId())) {
                // don't add duplicates
                return;
            }
            if (getPDP().isEnabled(menuMeta.getId())) {
                int insertionIndex = menuMeta.getPosition(); // index starts at
                                                             // 0;
                String relId = menuMeta.getRelativePositionID();
                if (null != relId) {
                    int index = getChildMenuIDIndex(menuElement, relId);
                    if (-1 != index) {
                        if (null != menuMeta.getRelativePositionLocation()
                                && MenuMeta.Location.AFTER == menuMeta
                                        .getRelativePositionLocation()) {
                            insertionIndex = index + 1;
                        } else if (null != menuMeta
                                .getRelativePositionLocation()) {
                            insertionIndex = index;
                        }
                    }
                }
                // add a menu id to check for duplicates later
                if (null == menuMeta.getMenuItem().getClientProperty(
                        "MENU_ID")) {
                    // The tag lets getChildMenuIDIndex find this item when other metas are placed
                    // relative to it; a tag already present is kept.
                    menuMeta.getMenuItem().putClientProperty("MENU_ID",
                            menuMeta.getId());
                }
                insert(menuMeta.getMenuItem(), insertionIndex);
                // BEFORE uses the declared position and any other location the one after it, so
                // for position 4 that is 4 or 5.
                MenuMeta.Location sepLoc = menuMeta.getSepLocation();
                if (null != sepLoc && sepLoc.equals(MenuMeta.Location.BEFORE)) {
                    insertSeparator(menuMeta.getPosition());
                } else if (null != sepLoc) {
                    insertSeparator(menuMeta.getPosition() + 1);
                }
            }
        }

        /**
         * On a JMenu the component must be a JMenuItem because of the cast; a JPopupMenu takes any
         * component.
         */
        public void insert(Component comp, int position) {
            if (menuElement instanceof JMenu) {
                ((JMenu) menuElement).insert((JMenuItem) comp, position);
            } else if (menuElement instanceof JPopupMenu) {
                ((JPopupMenu) menuElement).insert(comp, position);
            } else {
                log.error("A menu that couldn't be added to was used in an insertable menu");
            }
        }

        /**
         * JPopupMenu has no insertSeparator, so a JPopupMenu.Separator is inserted as a component
         * instead.
         */
        public void insertSeparator(int position) {
            if (menuElement instanceof JMenu) {
                ((JMenu) menuElement).insertSeparator(position);
            } else if (menuElement instanceof JPopupMenu) {
                ((JPopupMenu) menuElement).insert(
                        new JPopupMenu.Separator(), position);
            } else {
                log.error("A menu that couldn't be added to was used in an insertable menu");
            }
        }

        public MenuElement getMenuElement() {
            return menuElement;
        }
    }


    /**
     * Filled from the modules only while empty, and a later meta with the same id replaces an
     * earlier one. Placeholders made by processMenuMeta also end up here, so the map is not empty
     * after a run.
     */
    private Collection<MenuMeta> getMetas() {
        if (menuMetas.isEmpty()) {
            for (Module module : getModules()) {
                for (MenuMeta mm : module.getMenuItems()) {
                    menuMetas.put(mm.getId(), mm);
                }
            }
        }
        return menuMetas.values();
    }

    /**
     * Unlike getMetas, this reloads from the modules on every call, since the items depend on the
     * file.
     */
    private Collection<MenuMeta> getPTMetas(File file) {
        populatePTMMMap(file);
        return ptMenuMetaMap.values();
    }

    private void populatePTMMMap(File file) {
        for (Module module : getModules()) {
            for (MenuMeta ptmm : module.getProjectTreeMenuItems(file)) {
                ptMenuMetaMap.put(ptmm.getId(), ptmm);
            }
        }
    }

    /**
     * Filled once while empty; each command action adds its listener under its command string, so
     * several modules can handle one command.
     */
    private MultiMap getCommandActionMap() {
        if (commandActionMap.isEmpty()) {
            for (Module module : getModules()) {
                for (CommandAction ca : module.getCommandActions()) {
                    commandActionMap.put(ca.getCommand(),
                            ca.getActionListener());
                }
            }
        }
        return commandActionMap;
    }
    
    
    /*
     * Start old utility methods
     */
    public static void doPrefillMenu(JMenu parentMenu, Icon icon,
            String menuName, String preFillKey, ActionListener pfListener,
            ActionListener otherListener) {
        // Same as the seven-argument form, with no MENU_ID tag.
        doPrefillMenu(parentMenu, icon, menuName, preFillKey, pfListener,
                otherListener, null);
    }

    /**
     * Builds a submenu of the stored prefill entries for preFillKey, a separator when any were
     * added, and three more entries that go to otherListener, then appends it to parentMenu.
     */
    public static void doPrefillMenu(JMenu parentMenu, Icon icon,
            String menuName, String preFillKey, ActionListener pfListener,
            ActionListener otherListener, String menuKey) {
        JMenu menu = new JMenu(menuName);
        menu.setIcon(icon);

        // The returned count decides the separator, so an empty prefill list gives no leading
        // separator.
        int count = PrefillCombo.addPrefillToMenu(menu, preFillKey, null, null,
                LisaPrefs.getLisaPrefsObj(), null, pfListener, true);
        if (count > 0) {
            menu.addSeparator();
        }

        // Entries take StreamHelp.TYPE_LIST indexes 1 to 3 with "..." appended, and that text is
        // also each entry's action command.
        addToOther("" + StreamHelp.TYPE_LIST[1] + "...", otherListener, menu,
                GuiMenuBar.fileSysIcon);
        addToOther("" + StreamHelp.TYPE_LIST[2] + "...", otherListener, menu,
                GuiMenuBar.classPathIcon);
        addToOther("" + StreamHelp.TYPE_LIST[3] + "...", otherListener, menu,
                GuiMenuBar.urlIcon);
        
        // The tag lets getChildMenuByID and getChildMenuIDIndex find this submenu for duplicate
        // checks and relative placement.
        if (null!=menuKey) {
            menu.putClientProperty("MENU_ID", menuKey);
        }

        parentMenu.add(menu);
    }

    /**
     * @param icon
     * @param menuName
     * @param preFillKey
     * @param pfListener
     * @param otherListener
     * @return the new prefill menu
     */
    public static JMenu doPrefillMenu(Icon icon, String menuName,
            String preFillKey, ActionListener pfListener,
            ActionListener otherListener) {
        // Built the same way as the parent-taking form, but returned unattached and untagged.
        JMenu menu = new JMenu(menuName);
        menu.setIcon(icon);

        int count = PrefillCombo.addPrefillToMenu(menu, preFillKey, null, null,
                LisaPrefs.getLisaPrefsObj(), null, pfListener, true);
        if (count > 0) {
            menu.addSeparator();
        }

        addToOther("" + StreamHelp.TYPE_LIST[1] + "...", otherListener, menu,
                GuiMenuBar.fileSysIcon);
        addToOther("" + StreamHelp.TYPE_LIST[2] + "...", otherListener, menu,
                GuiMenuBar.classPathIcon);
        addToOther("" + StreamHelp.TYPE_LIST[3] + "...", otherListener, menu,
                GuiMenuBar.urlIcon);

        return menu;
    }

    /**
     * @param parentMenu
     * @param icon
     * @param menuName
     * @param preFillKey
     * @param pfListener
     * @param otherListener
     */
    public static void doPrefillMenuForProject(JMenu parentMenu, Icon icon,
            String menuName, String preFillKey, ActionListener pfListener,
            ActionListener otherListener) {
        // Project variant: only the entry for TYPE_LIST index 1 follows the prefill list, and the
        // menu goes first in its parent.
        JMenu menu = new JMenu(menuName);
        menu.setIcon(icon);

        int count = PrefillCombo.addPrefillToMenu(menu, preFillKey, null, null,
                LisaPrefs.getLisaPrefsObj(), null, pfListener, true);
        if (count > 0) {
            menu.addSeparator();
        }

        addToOther("" + StreamHelp.TYPE_LIST[1] + "...", otherListener, menu,
                GuiMenuBar.fileSysIcon);

        // put it near the top
        parentMenu.insert(menu, 0);
    }

    /**
     * @param icon
     * @param menuName
     * @param preFillKey
     * @param pfListener
     * @param otherListener
     * @return the new prefill menu
     */
    public static JMenu doPrefillMenuForProject(Icon icon, String menuName,
            String preFillKey, ActionListener pfListener,
            ActionListener otherListener) {
        // Builds the project variant and returns it unattached, where the parent-taking form
        // inserts it at the top.
        JMenu menu = new JMenu(menuName);
        menu.setIcon(icon);

        int count = PrefillCombo.addPrefillToMenu(menu, preFillKey, null, null,
                LisaPrefs.getLisaPrefsObj(), null, pfListener, true);
        if (count > 0) {
            menu.addSeparator();
        }

        addToOther("" + StreamHelp.TYPE_LIST[1] + "...", otherListener, menu,
                GuiMenuBar.fileSysIcon);

        return menu;
    }

    /**
     * @param commandActionMap
     *            Sets the {@link #commandActionMap}
     */
    protected void setCommandActionMap(MultiMap commandActionMap) {
        // An empty map makes the next command dispatch reload listeners from the modules.
        this.commandActionMap = commandActionMap;
    }

    /**
     * @param menuMetas
     *            Sets the {@link #menuMetas}
     */
    protected void setMenuMetas(Map<String, MenuMeta> menuMetas) {
        // An empty map makes the next processMenuMeta reload metas from the modules; a filled one
        // is used as is.
        this.menuMetas = menuMetas;
    }

    /**
     * @param ptMenuMetaMap
     *            Sets the {@link #ptMenuMetaMap}
     */
    protected void setPtMenuMetaMap(Map<String, MenuMeta> ptMenuMetaMap) {
        // The new map still gets entries added on every populateProjectSubMenu call.
        this.ptMenuMetaMap = ptMenuMetaMap;
    }

    /**
     * Gets the policy decision point, defaulting to {@link PolicyDecisionPoint#INSTANCE}.
     * 
     * @return {@link #pdp}
     */
    protected IPolicyDecisionPoint getPDP() {
        // Because the default is filled lazily, setPDP(null) falls back to
        // PolicyDecisionPoint.INSTANCE on the next check.
        if (null == pdp) {
            pdp = PolicyDecisionPoint.INSTANCE;
        }
        return pdp;
    }

    protected void setPDP(IPolicyDecisionPoint pdp) {
        this.pdp = pdp;
    }
}
