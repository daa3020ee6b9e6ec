/*
 * Edits a step that loads a file's contents: its location, charset, binary and cache flags, the
 * property key that receives the contents, and the step to run on failure. display builds the
 * widgets on its first call, then copies the controller's attributes into them. save copies the
 * widgets back into those attributes and into the step's on-error target. tryLoad loads the file
 * at once, puts the result in the result view and, when a key is given, in the execution state.
 * File names pass through the test's state parser both when loading and when detecting a charset.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.CharsetComboBox;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * fetch the contents of a file into a test
 */
public class FileNodeEditor extends CustomEditor implements NodeDropdownCallback {
        
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.FileNodeEditor";
    
    private static final long serialVersionUID = 1;
    protected static Log cat = LogFactory.getLog(FileNodeEditor.class);
    /**
     * Controller for the step being edited, taken from getController() in setup; it is not
     * serialised with the panel.
     */
    protected transient AbstractFileNodeController<FileNode> ni;

    protected JTextField fileTF;
    protected JTextField propKeyTF;
    protected CharsetComboBox charset;
    /**
     * When false, the charset row is not shown and the charset attribute is neither loaded nor
     * saved.
     */
    private boolean useCharset = true;
    protected JCheckBox binary;
    protected JCheckBox cache;
    protected ViewResultMasterPanel rv;
    /**
     * Dropdown of the test case's steps, used to pick the on-failure target.
     */
    private NodeListDropdown onFail;

    public FileNodeEditor() {
        // NOP
    }

    public FileNodeEditor(boolean useCharset) {
        this.useCharset = useCharset;
    }

    private void setup() {
        // Cast to the raw controller type, so the edited step must use an
        // AbstractFileNodeController.
        ni = (AbstractFileNodeController) getController().getTestNode();
        fileTF = new ITKOTextField(30);
        GridBagHelper.setCenterComponentBoundaries(fileTF,30,50);
        propKeyTF = new JTextField(20);
        charset = new CharsetComboBox();
        JButton autodetectButton = ButtonManager.makePlainTextButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.13"));
        // Detection uses the parsed file name, so state values inside the location are resolved
        // first.
        autodetectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String fn = getParsedFileName();
                charset.tryDetect(fn);
            }
        });
        binary = new JCheckBox(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.0"));
        // The charset control is disabled while binary is ticked.
        binary.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                charset.setEnabled(!binary.isSelected());
            }
        });

        cache = new JCheckBox(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.cache"));
        onFail = new NodeListDropdown(false, true);
        LisaBrowseForStreamButton dotdotdot = new LisaBrowseForStreamButton(true, SimpleFileFilter.allFilesFilter, fileTF);
        dotdotdot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
        JButton tryIt = new JButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.1"));
        tryIt.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tryLoad();
            }
        });

        JPanel top = new JPanel(new BorderLayout(0, 0));
        top.setBorder(Borders.createGroupBox(null));
        int i = 2;
        // True only when the runtime class is exactly FileNodeEditor, since no subclass is a
        // supertype of it; subclasses therefore get no binary or cache rows.
        boolean notSubType = getClass().isAssignableFrom(FileNodeEditor.class);  // ignore subclasses 
        if (notSubType) {
            i++;
        }
        

        GridPanel gridPanel = new GridPanel();

        gridPanel.add(ModuleLegacy.resources.get("editor.filenoded.fileL"), fileTF, dotdotdot.getComponent());
        if (useCharset) {
            gridPanel.add(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.6"), charset, autodetectButton);
        }
        gridPanel.add(ModuleLegacy.resources.get("editor.filenoded.propkeyL"), propKeyTF, tryIt);
        if (notSubType) {
            gridPanel.add(binary);
        }
        if (notSubType) {
            gridPanel.add(cache);
        }
        gridPanel.add(ModuleLegacy.resources.get("editor.filenoded.onfailL"), onFail);

        top.add(gridPanel.getPanel(), BorderLayout.NORTH);

        rv = new ViewResultMasterPanel(false, true);
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(rv, BorderLayout.CENTER);
    }

    /**
     * Runs the load inside a processing dialog. Errors during the fetch are reported from inside
     * the callback, so the outer catches only absorb a cancel or anything else that escapes.
     */
    protected void tryLoad() {
        try {
            LisaGuiPanel.doProcessingDialog(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.2"),
                    FileNodeEditor.this, ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.3"), new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    String fn = getParsedFileName();
                    try {
                        Object s = FileNode.fetchFile(fn, binary.isSelected(),(Charset)charset.getSelectedItem());
                        // Text results go through StrUtil.safeString before being shown or stored.
                        if (s instanceof String) {
                            s = StrUtil.safeString(s);
                        }
                        // The loaded value becomes the step's response, then the result view is
                        // refreshed from the controller.
                        ni.setRet(s);
                        rv.setNodeInfo(ni.getTestCaseInfo(), ni);
                        String key=propKeyTF.getText();
                        // The value goes into the execution state only when a property key was
                        // typed; an empty key skips this.
                        if (!StrUtil.isEmpty(key)) {
                            ni.getTestCaseInfo().getTestExec().setStateValue(key, s,false);
                        }
                    } catch (Exception e) {
                        LisaGuiPanel.errorMsg(FileNodeEditor.this,
                                AbstractFileNodeController.NAME, ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.4", e.getMessage()), e);
                    }
                }
            }, false);
        } catch (ProcessingDialogCancelledException pce) {
            // let it be
        } catch (Throwable t) {
            // shouldn't happen, it's trapped in the callback
        }
    }

    public void display() {
        // fileTF doubles as the marker that setup has already run.
        if (fileTF == null) {
            setup();
        }

        FileNode n = ni.getStep();

        fileTF.setText((String) ni.getAttribute("Loc"));
        if (useCharset) {
            charset.setSelectedItem(StreamHelp.getCharset((String)ni.getAttribute("charset")));
        }
        propKeyTF.setText((String) ni.getAttribute("PropKey"));
        // The binary attribute is cast without a null check, so it must already be set; the cache
        // attribute may be absent, which leaves that checkbox unchanged.
        binary.setSelected(((Boolean) ni.getAttribute("binary")).booleanValue());

        Object attribute = ni.getAttribute("cache");
        if(attribute != null) { // the attribute may be missing
            cache.setSelected(((Boolean) attribute).booleanValue());
        }

        onFail.setList(ni.getTestCaseInfo().getNodes());
        // An empty or missing on-error target is written back to the step as abort before the
        // dropdown is set, so the dropdown never receives null.
        if (StrUtil.isEmpty(n.getOnError())) {    // so we never get null's
            n.setOnError("abort");
        }
        onFail.setCurrElement(n.getOnError());
        rv.setNodeInfo(ni.getTestCaseInfo(), ni);
    }

    /**
     * Returns a message for the first problem found, an empty location before a missing failure
     * step, or null when both are set.
     */
    public String isEditorValid() {
        if (fileTF.getText().length() < 1) {
            return ModuleLegacy.resources.get("editor.filenoded.needlocationMsg");
        }
        if (StrUtil.isEmpty(onFail.getCurrentNodeName())) {
            return ModuleLegacy.resources.get("editor.filenoded.needErrNodeErr");
        }
        return null;
    }

    public void save() {
    	FileNode n = ni.getStep();
        ni.putAttribute("Loc", fileTF.getText());
        if (useCharset) {
            Object selectedItem = charset.getSelectedItem();
            // Only an actual Charset is saved; any other selection leaves the stored charset as it
            // was.
            if (selectedItem instanceof Charset) {
                Charset item = (Charset)selectedItem;
                ni.putAttribute("charset", item.name());
            }
        }
        ni.putAttribute("PropKey", propKeyTF.getText());
        // Flags are stored as Boolean objects, matching the casts in display.
        ni.putAttribute("binary", binary.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        ni.putAttribute("cache", cache.isSelected() ? Boolean.TRUE : Boolean.FALSE);
        // The on-error target is set on the step itself, not stored as an attribute.
        n.setOnError(onFail.getCurrentNodeName());
    }

    public String toString() {
        return ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.5", ni.getAttribute("Loc"));
    }

    public void newItemSelected(Object o) {
    }

    /**
     * Labels each dropdown entry with the step's name; entries must be TestNode objects.
     */
    public String makeLE(Object o) {
        TestNode n = (TestNode) o;
        return n.getName();
    }

    /**
     * Resolves state references in the typed location through parseInState; null or empty text is
     * returned without parsing.
     */
    private String getParsedFileName() {
        String fn = fileTF.getText();
        if (fn != null && fn.length() > 0) {
            fn = ni.getTestCaseInfo().getTestExec().parseInState(fn);
        }
        return fn;
    }
}
