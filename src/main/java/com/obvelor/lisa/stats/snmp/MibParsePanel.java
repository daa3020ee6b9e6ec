package com.obvelor.lisa.stats.snmp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaFrameSwing;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibValueSymbol;

import org.apache.log4j.Category;

/**
 * Panel to display the value symbols of a MIB file given a Mibble Mib object. Also includes a static method
 * to complete a whole "dialog" to parse a MIB file and return an OID.
 */
public class MibParsePanel extends JPanel {

    private static Category logger = Category.getInstance("com.obvelor.lisa.stats.snmp.MibParsePanel"); //$NON-NLS-1$

    private static final String title = ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.0"); //$NON-NLS-1$

    private static String lastFile = ""; //$NON-NLS-1$

    private static Mib lastMib;

    private Mib mib;

    private static String LAST_PATH_KEY = "lisa.snmp.last.mib.dir"; //$NON-NLS-1$

    public static String getLastPath() {
        return (String) LisaPrefs.getPersistentPref(LAST_PATH_KEY);
    }

    public static void setLastPath(String lastPath) {
        try {
            // if we saved a file and not a directory, cut the path from the last slash
            if (lastPath.lastIndexOf(File.separatorChar) > 1) {
                lastPath = lastPath.substring(0, lastPath.lastIndexOf(File.separatorChar));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Setting lastPath: " + lastPath); //$NON-NLS-1$
            }
            LisaPrefs.setPersistentPref(LAST_PATH_KEY, lastPath);
        } catch (Exception ex) {
            logger.info(ModuleLegacy.resources.get("gui.odd.savepathprob"), ex); //$NON-NLS-1$
        }
    }

    public static void setLastPath(File f) {
        setLastPath(f.getPath());
    }

    /**
     * Get a Mib object by letting the user pick a file. Handles the file chooser and remembers the last result.
     * 
     * @param owner
     *            the parent frame or panel
     * @return a Mib object, or null if no file was chosen
     */
    @SuppressWarnings("boxing")
    public static Mib loadMib(Component owner) {
        SimpleFileFilter ff = new SimpleFileFilter(new String[] { ".mib" }, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.2")); //$NON-NLS-1$ //$NON-NLS-2$
        // Each load failure shows an error and reopens the chooser. The loop ends only on a loaded
        // Mib, a cached hit, or an empty choice.
        while (true) {
            try {
                String f = BrowseForStreamButton.browseFilesystem(true, title, getLastPath(), ff, owner);
                if (StrUtil.isEmpty(f)) {
                    return null;
                }
                // The match ignores case, so picking the same path again with different case
                // reuses the cached Mib without parsing.
                if (f.equalsIgnoreCase(lastFile) && lastMib != null) {
                    return lastMib;
                }
                Mib mib = loadMib(owner, f);
                // The cache and last path are updated only after a load returns normally. The load
                // may return null when the progress dialog yields no result, so lastMib can become
                // null.
                lastFile = f;
                lastMib = mib;
                setLastPath(f);
                return mib;
            } catch (MibLoaderException e) {
                LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.3", e.getMessage()), e); //$NON-NLS-1$
            } catch (IOException e) {
                LisaGuiPanel.errorMsg(owner, title, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.3", e.getMessage()), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Given a filename, create a Mib object.
     * 
     * @param owner
     *            the parent frame or panel
     * @param fileLocation
     *            the file
     * @return a Mib object
     * @throws MibLoaderException
     * @throws FileNotFoundException
     */
    public static Mib loadMib(Component owner, String fileLocation) throws MibLoaderException, FileNotFoundException {
        // get a MibLoader object
        final File file = new File(fileLocation);
        final MibLoader loader = new MibLoader();
        // add the directory containing the file as a MIB directory
        loader.addDir(file.getParentFile());
        // The worker stores either the Mib or the exception here, because checked exceptions
        // cannot leave doCallback. Exactly one entry is expected.
        final LinkedList results = new LinkedList();
        ProcessingCallback cb = new ProcessingCallback() {
            public void doCallback(Object ignored) {
                try {
                    results.add(loader.load(file));
                } catch (FileNotFoundException e) {
                    results.add(e);
                } catch (IOException e) {
                    results.add(e);
                } catch (MibLoaderException e) {
                    results.add(e);
                }
            }
        };
        // load the file with a progress bar
        try {
            // Anything thrown by the progress dialog is swallowed. The outcome is judged only from
            // results.
            LisaGuiPanel.doProcessingDialog(title, owner, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.4"), cb); //$NON-NLS-1$
        } catch (Throwable tw) {
            // ignored
        }
        // if something bad happened, throw it. Otherwise return the Mib
        if (results.size() != 1) {
            return null;
        }
        Object obj = results.getFirst();
        // FileNotFoundException is tested first because it is a subclass of IOException. Any other
        // IOException is passed on as a FileNotFoundException that carries it as the cause.
        if (obj instanceof FileNotFoundException) {
            throw (FileNotFoundException) obj;
        }
        if (obj instanceof IOException) {
            FileNotFoundException fnf = new FileNotFoundException(((IOException) obj).getMessage());
            fnf.initCause((IOException) obj);
            throw fnf;
        }
        if (obj instanceof MibLoaderException) {
            throw (MibLoaderException) obj;
        }
        Mib mib = (Mib) obj;
        // Parser warnings and errors are logged even when loading succeeded.
        dumpMibLog(mib.getLog());
        return mib;
    }

    /**
     * Do a whole dialog to pick a MIB file and pick an OID in it.
     * 
     * @param owner
     *            the parent frame or panel
     * @return the picked OID if any
     */
    public static String doParseMibGetOIDDialog(Component owner) {
        Mib mib = loadMib(owner);
        if (mib == null) {
            return null;
        }
        final MibParsePanel mpp = new MibParsePanel(mib);
        JPanel p = new JPanel(new BorderLayout());
        p.add(mpp, "Center"); //$NON-NLS-1$
        OkCancelPanel buttons = new OkCancelPanel();
        p.add(buttons, "South"); //$NON-NLS-1$
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setContentPane(p);
        // The buffer carries the chosen OID out of the listener. Left empty, it means cancel or
        // close, and the method returns null.
        final StringBuffer oidHolder = new StringBuffer(31);
        buttons.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String oid = mpp.getSelectedOID();
                // Without a selected row, OK keeps the dialog open and shows a message.
                if (StrUtil.isEmpty(oid)) {
                    LisaGuiPanel.infoMsg(dlg, title, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.5")); //$NON-NLS-1$
                } else {
                    oidHolder.append(oid);
                    dlg.dispose();
                }
            }
        });
        buttons.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });
        // The second argument is presumably modal. The buffer is read right after this call
        // returns.
        SwingMisc.showDialogBox(dlg, true);
        String oid = oidHolder.toString();
        if (StrUtil.isEmpty(oid)) {
            return null;
        }
        return oid;
    }

    private MibTableModel mtm;

    private BrandedTable table;

    private JTextArea descText;

    // ctor
    public MibParsePanel(Mib mib) {
        this.mib = mib;
        setup();
    }

    /**
     * Get currently selected OID, if any
     * 
     * @return as text
     */
    public String getSelectedOID() {
        // The view's selected row is used as a model index, so this holds only while the table is
        // neither sorted nor filtered.
        MibValueSymbol ms = mtm.getCurrentOf(table.getTable());
        if (ms == null) {
            return null;
        }
        // Gives the symbol's value text, which is the numeric OID for object identifiers.
        return ms.getValue().toString();
    }

    private void setup() {
        setBorder(Borders.createGroupBox(null));
        setLayout(new BorderLayout());
        mtm = new MibTableModel(mib);
        table = new BrandedTable(mtm, false, ModuleLegacy.resources.get("autogen.stats.snmp.MibParsePanel.str.6"), false); //$NON-NLS-1$
        table.render(false);
        descText = new JTextArea();
        JScrollPane scrolledText = new JScrollPane(descText);
        table.getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                MibValueSymbol ms = mtm.getCurrentOf(table.getTable());
                if (ms == null) {
                    descText.setText(""); //$NON-NLS-1$
                } else {
                    descText.setText(ms.toString());
                }
            }
        });
        // The table is on top and the description below. The divider goes to two thirds of the
        // height on first display, because before the split pane is shown it has no size for a
        // proportional location.
        final JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, table, scrolledText);
        OnceShowingCallback.addOnceShowingCallback(jsp, new GenericEventSink.Listener() {
            public void eventReceipt(Object event) {
                jsp.setDividerLocation(0.66);
            }
        });
        add(jsp, "Center"); //$NON-NLS-1$
    }

    private static void dumpMibLog(MibLoaderLog log) {
        // A clean log prints nothing.
        if (log.errorCount() == 0 && log.warningCount() == 0) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        log.printTo(pw);
        pw.flush();
        // Any error logs the whole log text at error level. Warnings alone go to debug.
        if (log.errorCount() > 0) {
            logger.error(sw.toString());
        } else {
            logger.debug(sw.toString());
        }
    }

    @NonNls
    public static final void main(String[] args) {
        LisaFrame f = new LisaFrameSwing();
        f.show();
        String oid = doParseMibGetOIDDialog(f);
        if (StrUtil.isEmpty(oid)) {
            oid = "nope"; //$NON-NLS-1$
        }
        LisaGuiPanel.infoMsg(f, title, oid);
        // Exits with status 1 even on success. This is only a manual test entry point.
        System.exit(1);
    }
}
