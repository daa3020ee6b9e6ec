/*
 * A "..." button that lets the user pick a stream location and writes it into an attached text
 * component or combo box. A click calls showChoices, which lists each offered stream type plus an
 * optional directory item; a single offered type browses straight away. Browsing goes through the
 * static doBrowserDialog, which dispatches to a file chooser, a class path resource prompt or a
 * URL prompt. The static lastPath array, indexed by stream type, is shared by all buttons and
 * static callers. It seeds the next dialog of that type when the box is empty.
 */
package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MutableComboBoxModel;
import javax.swing.text.JTextComponent;

import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.PrefillMenuCombo;
import com.obvelor.util.swing.SwingMisc;

/**
 * A "..." button next to a text box or combo that holds a stream location. It offers to browse
 * the file system, the class path or a URL (the types given) and writes the choice into the box.
 * The static methods do the browsing for other callers.
 */
public class BrowseForStreamButton extends JButton {

    /** The last location chosen, by stream type. */
    private static final String[] lastPath = new String[StreamHelp.TYPE_LIST.length];

    /**
     * Chooses an open dialog rather than a save dialog when browsing the file system.
     */
    private final boolean open;
    private SimpleFileFilter fileFilter;
    private final Component editBox;
    /**
     * Adds a Directory item and makes the menu appear even when only one stream type is offered.
     */
    private final boolean includeDirBrowser;
    /**
     * Null means every type; the classpath and URL switches below can still remove those two.
     */
    private final String[] types;
    private boolean doClasspath = true;
    private boolean doURL = true;
    private Icon fileIcon, classpathIcon, urlIcon, dirIcon;

    public BrowseForStreamButton(boolean open, SimpleFileFilter fileFilter, Component editBox) {
        this(open, fileFilter, editBox, false);
    }

    public BrowseForStreamButton(boolean open, SimpleFileFilter fileFilter, Component editBox, boolean includeDirBrowser) {
        this(open, fileFilter, editBox, includeDirBrowser, null);
    }

    /**
     * @param types the names (from StreamHelp.TYPE_LIST) of the stream types offered; null offers all
     */
    public BrowseForStreamButton(boolean open, SimpleFileFilter fileFilter, Component editBox, boolean includeDirBrowser,
            String[] types) {
        super("...");
        this.open = open;
        this.fileFilter = fileFilter;
        this.editBox = editBox;
        this.includeDirBrowser = includeDirBrowser;
        this.types = types;
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showChoices();
            }
        });
    }

    /**
     * The component to place in a layout: the button itself.
     */
    public JButton getComponent() {
        return this;
    }

    public void setIcons(Icon fileIcon, Icon classpathIcon, Icon urlIcon) {
        this.fileIcon = fileIcon;
        this.classpathIcon = classpathIcon;
        this.urlIcon = urlIcon;
    }

    public void setIcons(Icon fileIcon, Icon classpathIcon, Icon urlIcon, Icon dirIcon) {
        setIcons(fileIcon, classpathIcon, urlIcon);
        this.dirIcon = dirIcon;
    }

    public void setFileFilter(SimpleFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public void setDoClasspath(boolean doClasspath) {
        this.doClasspath = doClasspath;
    }

    public void setDoURL(boolean doURL) {
        this.doURL = doURL;
    }

    /**
     * The switches are checked first, so setDoURL(false) removes URL even when types names it;
     * otherwise a type is offered if types is null or holds its TYPE_LIST name.
     */
    private boolean offers(int type) {
        if (type == StreamHelp.TYPE_CLASSPATH && !doClasspath || type == StreamHelp.TYPE_URL && !doURL)
            return false;
        if (types == null)
            return true;
        for (String t : types)
            if (StreamHelp.TYPE_LIST[type].equals(t))
                return true;
        return false;
    }

    /**
     * Browses at once when one type is offered, else offers the types in a menu.
     */
    private void showChoices() {
        JPopupMenu menu = new JPopupMenu();
        // only tracks the last offered type; it is used only when exactly one stream type was
        // offered, when it is that type.
        int offered = 0, only = StreamHelp.TYPE_FILE;
        for (int type = StreamHelp.TYPE_FILE; type <= StreamHelp.TYPE_URL; type++) {
            if (!offers(type))
                continue;
            offered++;
            only = type;
            // The anonymous listener needs a final copy, because the loop variable keeps changing.
            final int t = type;
            JMenuItem mi = new JMenuItem(StreamHelp.TYPE_LIST[type] + "...", iconFor(type));
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browse(t);
                }
            });
            menu.add(mi);
        }
        if (includeDirBrowser) {
            offered++;
            JMenuItem mi = new JMenuItem("Directory...", dirIcon != null ? dirIcon : fileIcon);
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The button's tool tip serves as the dialog title, and the current box text
                    // is the starting point.
                    File dir = browseForDirectory(getToolTipText(), getEditBoxText(), BrowseForStreamButton.this);
                    if (dir != null)
                        setEditBoxText(dir.getPath());
                }
            });
            menu.add(mi);
        }
        // Example: types naming only the file type, with no directory item, gives offered 1 and
        // opens the file chooser at once; adding the directory item makes 2, and the menu shows.
        // With nothing offered the click does nothing.
        if (offered == 1 && !includeDirBrowser)
            browse(only);
        else if (offered > 0)
            menu.show(this, 0, getHeight());
    }

    private Icon iconFor(int type) {
        // Any type other than file or classpath gets the URL icon.
        return type == StreamHelp.TYPE_FILE ? fileIcon : type == StreamHelp.TYPE_CLASSPATH ? classpathIcon : urlIcon;
    }

    private void browse(int type) {
        String s = doBrowserDialog(type, open, getToolTipText(), getEditBoxText(), fileFilter, this);
        // Null means the user cancelled, so the box keeps its text.
        if (s != null)
            setEditBoxText(s);
    }

    /**
     * The text of the edit box.
     */
    protected String getEditBoxText() {
        if (editBox instanceof JTextComponent)
            return ((JTextComponent) editBox).getText();
        if (editBox instanceof JComboBox) {
            JComboBox<?> cb = (JComboBox<?>) editBox;
            // An editable combo's typed text stays in its editor until committed, so the editor
            // item is read instead of the selection.
            Object o = cb.isEditable() ? cb.getEditor().getItem() : cb.getSelectedItem();
            return o == null ? null : o.toString();
        }
        // Other component types give null, which the dialogs treat like an empty box, falling back
        // to lastPath.
        return null;
    }

    /**
     * Puts the chosen location in the edit box.
     */
    @SuppressWarnings("unchecked")
    protected void setEditBoxText(String filePath) {
        if (editBox instanceof JTextComponent) {
            ((JTextComponent) editBox).setText(filePath);
        } else if (editBox instanceof JComboBox) {
            JComboBox<Object> cb = (JComboBox<Object>) editBox;
            // A non-editable JComboBox selects only items already in its list, so the path is
            // first inserted at the top unless present; PrefillMenuCombo instances are left alone.
            if (!cb.isEditable() && !(editBox instanceof PrefillMenuCombo) && cb.getModel() instanceof MutableComboBoxModel
                    && !contains(cb, filePath))
                ((MutableComboBoxModel<Object>) cb.getModel()).insertElementAt(filePath, 0);
            cb.setSelectedItem(filePath);
            // Also pushes the path into the editor so the shown text matches the selection.
            if (cb.isEditable())
                cb.getEditor().setItem(filePath);
        }
    }

    private static boolean contains(JComboBox<?> cb, Object item) {
        for (int i = 0; i < cb.getItemCount(); i++)
            if (item.equals(cb.getItemAt(i)))
                return true;
        return false;
    }

    // ------------------------------------------------------------------ statics

    /**
     * The last location chosen for the stream type, or null.
     */
    public static String getLastPath(int type) {
        // type must be a valid index into TYPE_LIST, as the array has that length.
        return lastPath[type];
    }

    /**
     * Records a location chosen for the stream type elsewhere, so the next browse starts there.
     */
    public static void setLastPath(int type, String path) {
        lastPath[type] = path;
    }

    public static String doBrowserDialog(int type, boolean open, String title, String cur, SimpleFileFilter fileFilter,
            Component closeTo) {
        return doBrowserDialog(type, open, title, cur, fileFilter, closeTo, null);
    }

    /**
     * Browses for a location of the stream type (StreamHelp.TYPE_FILE, TYPE_CLASSPATH or
     * TYPE_URL). Returns null when the user cancels.
     */
    public static String doBrowserDialog(int type, boolean open, String title, String cur, SimpleFileFilter fileFilter,
            Component closeTo, String defaultSaveFileName) {
        // Any type other than classpath or URL, including unknown ones, falls to the file system
        // chooser.
        switch (type) {
        case StreamHelp.TYPE_CLASSPATH:
            return browseClasspath(title, cur, closeTo);
        case StreamHelp.TYPE_URL:
            return browseForURL(title, cur, closeTo);
        default:
            return browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName);
        }
    }

    public static String browseFilesystem(boolean open, String title, SimpleFileFilter fileFilter, Component closeTo) {
        return browseFilesystem(open, title, null, fileFilter, closeTo, null);
    }

    public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
            Component closeTo) {
        return browseFilesystem(open, title, cur, fileFilter, closeTo, null);
    }

    public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
            Component closeTo, String defaultSaveFileName) {
        return browseFilesystem(open, title, cur, fileFilter, closeTo, defaultSaveFileName, false);
    }

    /**
     * Shows a file open or save dialog starting at cur (else at the last file chosen). A save
     * dialog proposes defaultSaveFileName. With doUrl the result is a file: URL. Returns null when the user cancels.
     */
    public static String browseFilesystem(boolean open, String title, String cur, SimpleFileFilter fileFilter,
            Component closeTo, String defaultSaveFileName, boolean doUrl) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        // An empty or null cur falls back to the last file chosen; a directory opens the chooser
        // inside it, and a file path preselects that file.
        String start = cur != null && cur.length() > 0 ? cur : lastPath[StreamHelp.TYPE_FILE];
        if (start != null) {
            File f = new File(start);
            if (f.isDirectory())
                fc.setCurrentDirectory(f);
            else
                fc.setSelectedFile(f);
        }
        if (fileFilter != null)
            fc.setFileFilter(fileFilter);
        // Set after the start, so in a save dialog the proposed name replaces any preselected file
        // and sits in the chooser's current directory.
        if (!open && defaultSaveFileName != null && defaultSaveFileName.length() > 0)
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultSaveFileName));
        int r = open ? fc.showOpenDialog(closeTo) : fc.showSaveDialog(closeTo);
        // Cancel, a dialog error or no selection all return null and leave lastPath unchanged.
        if (r != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
            return null;
        File f = fc.getSelectedFile();
        // Stored before any URL conversion, so the file entry of lastPath stays a plain path.
        lastPath[StreamHelp.TYPE_FILE] = f.getPath();
        if (doUrl) {
            try {
                return f.toURI().toURL().toString();
            } catch (MalformedURLException e) {
                // If the file cannot be expressed as a URL, the plain path is returned instead.
                return f.getPath();
            }
        }
        return f.getPath();
    }

    /**
     * Shows a chooser for a directory. Returns null when the user cancels.
     */
    public static File browseForDirectory(String title, String cur, Component closeTo) {
        return choose(title, cur, closeTo, JFileChooser.DIRECTORIES_ONLY);
    }

    /**
     * Shows a chooser for a file or directory. Returns null when the user cancels.
     */
    public static File browseForFileOrDirectory(String title, String cur, Component closeTo) {
        return choose(title, cur, closeTo, JFileChooser.FILES_AND_DIRECTORIES);
    }

    private static File choose(String title, String cur, Component closeTo, int mode) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(mode);
        // Same starting rule as browseFilesystem; a directory chosen here also becomes the file
        // entry of lastPath.
        String start = cur != null && cur.length() > 0 ? cur : lastPath[StreamHelp.TYPE_FILE];
        if (start != null) {
            File f = new File(start);
            if (f.isDirectory())
                fc.setCurrentDirectory(f);
            else
                fc.setSelectedFile(f);
        }
        if (fc.showOpenDialog(closeTo) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
            return null;
        File f = fc.getSelectedFile();
        lastPath[StreamHelp.TYPE_FILE] = f.getPath();
        return f;
    }

    /**
     * Asks for a URL until a well-formed one is given. Returns null when the user cancels.
     */
    public static String browseForURL(String title, String cur, Component closeTo) {
        String s = cur != null && cur.length() > 0 ? cur : lastPath[StreamHelp.TYPE_URL];
        // Repeats until a valid URL or a cancel; after an error the trimmed, rejected text is
        // offered again for editing.
        while (true) {
            s = (String) JOptionPane.showInputDialog(SwingMisc.getOwnerWindow(closeTo), StreamHelp.TYPE_LIST[StreamHelp.TYPE_URL],
                    title, JOptionPane.QUESTION_MESSAGE, null, null, s);
            if (s == null)
                return null;
            s = s.trim();
            try {
                // Constructing a URL checks only its syntax and protocol; nothing is fetched.
                new URL(s);
                lastPath[StreamHelp.TYPE_URL] = s;
                return s;
            } catch (MalformedURLException e) {
                JOptionPane.showMessageDialog(SwingMisc.getOwnerWindow(closeTo), e.getMessage(), title,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Asks for the name of a class path resource until one that exists is given. Returns null
     * when the user cancels.
     */
    public static String browseClasspath(String title, String cur, Component closeTo) {
        String s = cur != null && cur.length() > 0 ? cur : lastPath[StreamHelp.TYPE_CLASSPATH];
        while (true) {
            s = (String) JOptionPane.showInputDialog(SwingMisc.getOwnerWindow(closeTo),
                    StreamHelp.TYPE_LIST[StreamHelp.TYPE_CLASSPATH], title, JOptionPane.QUESTION_MESSAGE, null, null, s);
            if (s == null)
                return null;
            s = s.trim();
            // ClassLoader resource names take no leading slash, so one is stripped for the lookup,
            // while the stored and returned value keeps it as typed.
            String name = s.startsWith("/") ? s.substring(1) : s;
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Falls back to this class's loader when the current thread has no context loader.
            if (cl == null)
                cl = BrowseForStreamButton.class.getClassLoader();
            if (cl.getResource(name) != null) {
                lastPath[StreamHelp.TYPE_CLASSPATH] = s;
                return s;
            }
            // Shows the name that was not found; the loop then prompts again with it.
            JOptionPane.showMessageDialog(SwingMisc.getOwnerWindow(closeTo), s, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
