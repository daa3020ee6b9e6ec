/*
 * Asks the user for a jar, zip or ear file that supplies a missing class, and copies it into the
 * hot-deploy path of the environment's class loader. doDialog builds a dialog around the panel and
 * returns true only after OK passes checkClassInZip, isEditorValid and doCopy in that order.
 * Cancel, or closing the dialog another way, gives false. The panel shows the message, optionally
 * naming the wanted class, above a file field with a browse button. An extra button lists the
 * archive's entries with niceClassName applied.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class NeedJarPanel extends JPanel {
    public static boolean doDialog(Component owner, String title, String message, String defJarName) {
        return doDialog(owner, title, message, defJarName, null);
    }

    /**
     * A null defJarName skips the dialog: the message is shown as an error and false is returned.
     * clsName, when given, is used as a zip entry path such as com/x/Foo.class and is checked in
     * the chosen archive before copying.
     */
    public static boolean doDialog(Component owner, String title, String message, String defJarName, String clsName) {
        if (defJarName == null) {
            LisaGuiPanel.errorMsg(owner, title, message);
            return false;
        }
        JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(title);
        final NeedJarPanel w = new NeedJarPanel(title, message, defJarName, clsName);
        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout());
        p.add(w, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);

        // listen for made decision
        final ObjectHolder ok = new ObjectHolder();
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // checkClassInZip may already have asked the user and got a no, so a false here
                // leaves the dialog open without another message.
                if (!w.checkClassInZip()) return;
                String msg = w.isEditorValid();
                if (msg != null) {
                    LisaGuiPanel.errorMsg(dlg, title, msg);
                    return;
                }
                // A copy failure reports the error and keeps the dialog open so another file can
                // be chosen.
                try {
                    w.doCopy();
                    ok.setO(Boolean.TRUE);
                } catch (Throwable ex) {
                    LisaGuiPanel.errorMsg(dlg, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.0", ex.getMessage()), ex);
                    return;
                }
                dlg.dispose();
            }
        });
        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                ok.setO(Boolean.FALSE);
                dlg.dispose();
            }
        });

        // additional buttons
        JButton open = new JButton(ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.1"));
        open.setToolTipText(ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.2"));
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                w.showContents();
            }
        });
        okc.add(open);

        // show it
        SwingMisc.showDialogBox(dlg);
        Boolean b = (Boolean) ok.getO();
        if (b != null) return b.booleanValue();
        else return false;
    }


    /**
     * Browse filter limited to the jar, zip and ear extensions.
     */
    private static final SimpleFileFilter sff = new SimpleFileFilter(new String[]{"jar", "zip", "ear"},
            ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.4"));

    private String title;
    private String message;
    private String defJarName;
    private String clsName;
    private JTextField fileTF;
    private JButton dotdotdot;

    public NeedJarPanel(String title, String message, String defJarName, String clsName) {
        super();
        this.title = title;
        this.message = message;
        this.defJarName = defJarName;
        this.clsName = clsName;
        setup();
    }

    private void setup() {
        setLayout(new BorderLayout());
        // With a class name, the message gains a sentence naming it in dotted form, so
        // com/x/Foo.class is shown as com.x.Foo.
        if (!StrUtil.isEmpty(clsName)) {
            String cls = niceClassName(clsName);
            String add = ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.5", cls);
            message += add;
        }
        DocoPanel msg = new DocoPanel(null, message);
        add(msg, BorderLayout.CENTER);
        JPanel form = new JPanel(new FlowLayout(FlowLayout.CENTER));
        fileTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
        dotdotdot = new JButton("...");
        dotdotdot.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Browsing starts from the field's current text, and whatever the browser returns
                // replaces that text.
                String s = BrowseForStreamButton.browseFilesystem(true, title, fileTF.getText(), sff, fileTF);
                fileTF.setText(s);
            }
        });
        form.add(new JLabel(ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.6")));
        form.add(fileTF);
        form.add(dotdotdot);
        add(form, BorderLayout.SOUTH);
        if (defJarName != null) fileTF.setText(defJarName);
        setPreferredSize(new Dimension(500, 340));
    }


    /**
     * Returns null when the path is non-empty and StreamHelp reports that it exists; otherwise it
     * returns the message to show. doDialog treats null as valid.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(fileTF.getText())) return ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.7");
        boolean yep = StreamHelp.checkFileStreamExists(fileTF.getText());
        if (!yep) return ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.8");
        return null;
    }

    /**
     * Returns true when no class is required or the archive has an entry named exactly clsName. If
     * the entry is missing, or the file cannot be opened as a zip, the user is asked whether to
     * continue, shown the error text when there was one, and the answer is returned.
     */
    private boolean checkClassInZip() {
        if (StrUtil.isEmpty(clsName)) return true;
        boolean b = false;
        Throwable ex = null;
        try {
            String file = fileTF.getText();
            ZipFile zip = new ZipFile(file);
            ZipEntry ze = zip.getEntry(clsName);
            b = (ze != null);
            zip.close();
        } catch (Throwable tw) {
            ex = tw;
        }
        if (b) return true;
        else if (ex != null) b = LisaGuiPanel.askYesNo(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.9", ex.getMessage()));
        else b = LisaGuiPanel.askYesNo(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.10"));
        return b;
    }

    /**
     * Copies only when the environment's class loader is a HotDeployClassLoader; with any other
     * loader it returns without copying. The file keeps its own name in the hot-deploy path, and
     * the processing dialog stays up for five more seconds after the copy. Errors from the
     * processing dialog are shown here and not rethrown, so doDialog still records OK.
     */
    public void doCopy() throws IOException {
        final String from = fileTF.getText();
        File f = new File(from);
        final String justFile = f.getName();

        final ClassLoader cl = Environment.getClassLoader();
        if (!(cl instanceof HotDeployClassLoader)) return;
        try {
            LisaGuiPanel.doProcessingDialog(title, this, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.11", justFile), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    HotDeployClassLoader hot = (HotDeployClassLoader) cl;
                    hot.putInHotDeployPath(justFile, StreamHelp.fileOpener(from));
                    Thread.sleep(5000);
                }
            }, true);
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.12", tw.getMessage()), tw);
        }
    }

    /**
     * Lists every entry of the archive named in the field in a separate dialog, converting each
     * path with niceClassName.
     */
    private void showContents() {
        final List items = new List();
        String fn = new File(fileTF.getText()).getName();
        // A blank file name stops here with an information message.
        if (fn.trim().length() == 0) {
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.13"));
            return;
        }
        try {
            LisaGuiPanel.doProcessingDialog(title, this, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.11", fn), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    String file = fileTF.getText();
                    ZipFile zip = new ZipFile(file);
                    Enumeration enumeration = zip.entries();
                    while (enumeration.hasMoreElements()) {
                        ZipEntry ze = (ZipEntry) enumeration.nextElement();
                        String nm = ze.getName();
                        nm = niceClassName(nm);
                        items.add(nm);
                    }
                    zip.close();
                }
            }, true);
        } catch (ProcessingDialogCancelledException pce) {
            // Cancelling keeps the entries read so far, adds a note to the list, and still shows
            // the list.
            items.add(ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.14"));
        } catch (ZipException ze) {
            // A file that is not a valid zip gives an information message rather than an error.
            LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.15"));
            return;
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.16", tw.getMessage()), tw);
            return;
        }

        JDialog dlg = ITKODialog.makeDialog(this);
        JScrollPane jsp = new JScrollPane(items, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        jsp.setPreferredSize(new Dimension(500, 350));
        jsp.setMinimumSize(new Dimension(500, 350));
        JPanel whole = new JPanel(new BorderLayout());
        whole.setBorder(Borders.createGroupBox(ModuleCore.resources.get("autogen.gui.NeedJarPanel.str.17")));
        whole.add(jsp, BorderLayout.CENTER);
        OkCancelPanel okc = new OkCancelPanel();
        // Only the relabelled OK button is shown, and it is tied to this dialog through
        // setActOnDialog.
        okc.getCancel().setVisible(false);
        okc.getOk().setText(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.9"));
        okc.setActOnDialog(dlg);
        whole.add(okc, BorderLayout.SOUTH);
        dlg.setContentPane(whole);
        SwingMisc.showDialogBox(dlg, true);
    }


    /**
     * Turns a zip entry path into dotted form: com/x/Foo.class becomes com.x.Foo, and a directory
     * entry com/x/ becomes com.x. The length check leaves a bare .class unchanged.
     */
    private static final String niceClassName(String cls) {
        cls = cls.replace('/', '.');
        if (cls.endsWith(".class") && cls.length() > 6) cls = cls.substring(0, cls.length() - ".class".length());
        if (cls.endsWith(".")) cls = cls.substring(0, cls.length() - 1);
        return cls;
    }


}
