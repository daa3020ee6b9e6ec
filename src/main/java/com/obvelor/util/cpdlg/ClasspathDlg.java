/*
 * A modal dialog that lists the names a ClasspathFilter yields, grouped under package nodes or as
 * one flat list, and returns the full name of the leaf the user picks. The filter is the shared
 * state: setClasspathFilter moves the change listener from the old filter to the new one, and fill
 * reads the filter's names on every rebuild. The tree is rebuilt when the search text changes or
 * when the filter renders a new list. getClassFromUser clears the search, shows the dialog and
 * reads the selection after it closes.
 */
package com.obvelor.util.cpdlg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

/**
 * Shows the classes (or other resources) a class path filter picks, by package or as a flat
 * list, narrowed by the text typed, and lets the user choose one.
 */
public class ClasspathDlg extends JDialog {

    private ClasspathFilter filter;
    private final JTree tree = new JTree(new DefaultMutableTreeNode());
    private final JTextField search = new JTextField(20);
    private final OkCancelPanel okc = new OkCancelPanel();
    /**
     * The filter calls this after each render, including the one refresh triggers, so the tree
     * follows the filter's newest list.
     */
    private final ChangeListener filterListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            fill();
        }
    };

    private ClasspathDlg(Window owner, ClasspathFilter filter) {
        super(owner, "Class Path", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only leaves carry an Entry, so a double-click on a package node never presses
                // OK.
                if (e.getClickCount() == 2 && getSelectedName() != null)
                    okc.getOk().doClick();
            }
        });
        // Each insert or removal in the search field rebuilds the whole tree; changedUpdate covers
        // attribute changes.
        search.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fill();
            }

            public void removeUpdate(DocumentEvent e) {
                fill();
            }

            public void changedUpdate(DocumentEvent e) {
                fill();
            }
        });
        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.add(new JLabel("Find:"), BorderLayout.WEST);
        top.add(search, BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        p.add(top, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(tree);
        sp.setPreferredSize(new Dimension(450, 500));
        p.add(sp, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        okc.setActOnDialog(this);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        setContentPane(p);
        // Fills the tree before pack so the dialog opens already showing the list.
        setClasspathFilter(filter);
        pack();
    }

    public static ClasspathDlg makeClasspathDlg(Component owner, ClasspathFilter filter) {
        return new ClasspathDlg(SwingMisc.getOwnerWindow(owner), filter);
    }

    /**
     * Scans this VM's class path in the background so the first dialog opens quickly.
     */
    public static void prepareForUse() {
        // The scan runs inside the synchronized getDefaultInstance, so a dialog opened mid-scan
        // waits for this scan instead of starting a second one; the daemon flag keeps the thread
        // from holding the VM open.
        Thread t = new Thread(new Runnable() {
            public void run() {
                PackageBrowser.getDefaultInstance();
            }
        }, "ClasspathDlg class path scan");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Scans this VM's class path again (after jars were added).
     */
    public static void forceClasspathRefresh() {
        // Filters that already hold the old browser keep it until their own refresh replaces it.
        PackageBrowser.reset();
        prepareForUse();
    }

    public void setClasspathFilter(ClasspathFilter filter) {
        // Detaches the old filter so its later renders no longer refill this tree.
        if (this.filter != null)
            this.filter.setChangeListener(null);
        this.filter = filter;
        filter.setChangeListener(filterListener);
        fill();
    }

    /**
     * Has the filter take its class path again and shows the result.
     */
    public void refresh() {
        // No fill call is needed here: refresh renders, and the listener refills the tree.
        filter.refresh();
    }

    /**
     * Shows the dialog and returns the name chosen, or null when the user cancels.
     */
    public String getClassFromUser() {
        // Resets any narrowing left over from an earlier use of the dialog.
        search.setText("");
        SwingMisc.showDialogBox(getOwner(), this, true);
        return okc.isCanceled() ? null : getSelectedName();
    }

    private String getSelectedName() {
        TreePath path = tree.getSelectionPath();
        if (path == null)
            return null;
        DefaultMutableTreeNode n = (DefaultMutableTreeNode) path.getLastPathComponent();
        Object o = n.getUserObject();
        // Package nodes hold a plain String, so they yield null.
        return o instanceof Entry ? ((Entry) o).name : null;
    }

    /**
     * Fills the tree with the filter's names that contain the search text (ignoring case).
     */
    private void fill() {
        // An empty search string means no narrowing.
        String find = search.getText().trim().toLowerCase();
        List<String> names = filter.getNames();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        Map<String, DefaultMutableTreeNode> packages = new TreeMap<String, DefaultMutableTreeNode>();
        for (String name : names) {
            if (find.length() > 0 && name.toLowerCase().indexOf(find) < 0)
                continue;
            // Class names have no extension, so their last dot splits package from class. Other
            // names keep their extension, so packageEnd skips it:
            // "com.obvelor.lisa.buildinfo-7.txt" gives package "com.obvelor.lisa" and label
            // "buildinfo-7.txt".
            int cut = filter.isClassFilter() ? name.lastIndexOf('.') : packageEnd(name);
            String pkg = cut < 0 ? "" : name.substring(0, cut);
            String shortName = cut < 0 ? name : name.substring(cut + 1);
            DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(new Entry(name, filter.isFlat() ? name : shortName));
            if (filter.isFlat()) {
                root.add(leaf);
                continue;
            }
            DefaultMutableTreeNode pn = packages.get(pkg);
            if (pn == null) {
                // The TreeMap orders package nodes by name; leaves keep the filter's order within
                // each package.
                pn = new DefaultMutableTreeNode(pkg.length() == 0 ? "(default package)" : pkg);
                packages.put(pkg, pn);
            }
            pn.add(leaf);
        }
        for (DefaultMutableTreeNode pn : packages.values())
            root.add(pn);
        tree.setModel(new DefaultTreeModel(root));
        // The loop reads getRowCount on each pass, so children shown by an expansion are expanded
        // too, stopping at row 200.
        if (find.length() > 0 || filter.isFlat()) {
            for (int i = 0; i < tree.getRowCount() && i < 200; i++)
                tree.expandRow(i);
        }
    }

    /** The end of the package part of a dotted resource name that keeps its extension. */
    private static int packageEnd(String name) {
        // "x.txt" gives -1 (default package); ".txt" gives -1 because ext is 0; "com.x.txt" gives
        // 3, so the package is "com".
        int ext = name.lastIndexOf('.');
        return ext <= 0 ? -1 : name.lastIndexOf('.', ext - 1);
    }

    /** A chosen name and the text it shows as. */
    private static final class Entry {
        final String name;
        final String label;

        Entry(String name, String label) {
            this.name = name;
            this.label = label;
        }

        /**
         * JTree shows a node's user object by its toString, so the label is displayed while name
         * is returned to the caller.
         */
        public String toString() {
            return label;
        }
    }
}
