/*
 * Shows the assets of one kind from a project in a drop-down list, chosen either by a file
 * extension or by model archive info types, with a leading null entry that stands for no
 * selection. refresh asks ProjectManager for matching files, filters archive entries by type and
 * turns each path into a project-relative asset name. It runs once at construction and again on
 * every focus gain, and it clears notRefreshing so that rebuilding the items fires no action or
 * item events. The overridden setSelectedItem strips path property prefixes and matches the rest
 * against the listed assets, while getSelectedFileName and getSelectedAsset turn the selection
 * back into a full path or a prefixed asset.
 */
package com.obvelor.lisa.repo;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Combo box extension to display assets of various types
 */
public final class ProjectAssetComboBox extends JComboBox<Object> {
  private static final long serialVersionUID = 1L;
@NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$
  /**
   * Shared empty result returned by getAssetNames when there is no project, which leaves only the
   * null entry in the list.
   */
  private static final String[] NO_ASSETS = new String[0];
  private Project project;
  private String type;
  /**
   * Used only when type is ".mari" (keep entries of this info type) or ".tst" with TEST (also list
   * TEST archives); a null value lists every ".mari" file unfiltered.
   */
  private ModelArchiveInfoType marInfoType;
  private ModelArchiveInfoType secondaryMarInfoType;
  /**
   * When true, getSelectedAsset puts the relative project-root property in front of the selected
   * asset.
   */
  private boolean useRootProp;
  /**
   * False only while refresh runs; fireActionEvent and fireItemStateChanged check it to silence
   * the events that removeAllItems, addItem and setSelectedItem raise during the rebuild.
   */
  private boolean notRefreshing;

  public static final ProjectAssetComboBox createMARInfosCB() {
    return createMARInfosCB(null);
  }
  public static final ProjectAssetComboBox createMARInfosCB(ModelArchiveInfoType marInfoType) {
    return new ProjectAssetComboBox(marInfoType);
  }
  public static final ProjectAssetComboBox createMARInfosCB(ModelArchiveInfoType primary, ModelArchiveInfoType secondary) {
    return new ProjectAssetComboBox(primary, secondary);
  }
  public static final ProjectAssetComboBox createTestsCB() {
    return new ProjectAssetComboBox(".tst"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createVSMsCB() {
    return new ProjectAssetComboBox(".vsm"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createVSIsCB() {
    return new ProjectAssetComboBox(".vsi"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createSuitesCB() {
    return new ProjectAssetComboBox(".ste"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createStagingDocsCB() {
    return new ProjectAssetComboBox(".stg"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createAuditDocsCB() {
    return new ProjectAssetComboBox(".aud"); //$NON-NLS-1$
  }
  public static final ProjectAssetComboBox createConfigurationsCB() {
    return new ProjectAssetComboBox(".config"); //$NON-NLS-1$
  }
  /**
   * Lists ".tst" files together with TEST-typed ".mari" and ".mar" archives in one sorted list.
   */
  public static final ProjectAssetComboBox createTestTypesCB() {
    return new ProjectAssetComboBox(LisaFrame.getLisaMainPanel().getCurrentProject(), ".tst", ModelArchiveInfoType.TEST, true); //$NON-NLS-1$
  }

  /**
   * Set around setSelectedIndex, which calls back into setSelectedItem; the nested call then skips
   * prefix resolution and goes straight to the superclass.
   */
  private boolean inSetSelectedObject = false;
  /**
   * Each public constructor reads the current project once; nothing shown here reassigns the
   * project field afterwards.
   */
  public ProjectAssetComboBox(ModelArchiveInfoType marInfoType)                       { this(LisaFrame.getLisaMainPanel().getCurrentProject(), ".mari", marInfoType, null, true); } //$NON-NLS-1$
  public ProjectAssetComboBox(ModelArchiveInfoType primaryMarInfoType, ModelArchiveInfoType secondaryMarInfoType)                       { this(LisaFrame.getLisaMainPanel().getCurrentProject(), ".mari", primaryMarInfoType, secondaryMarInfoType, true); } //$NON-NLS-1$
  public ProjectAssetComboBox(String type)                                            { this(LisaFrame.getLisaMainPanel().getCurrentProject(), type, null, true); }
  public ProjectAssetComboBox(Project proj, String type, ModelArchiveInfoType marInfoType, boolean useRootProp) { this(proj, type, marInfoType, null, useRootProp); }
  private ProjectAssetComboBox(Project proj, String type, ModelArchiveInfoType marInfoType, ModelArchiveInfoType secondary, boolean useRootProp)
  {
    this.project = proj;
    this.type = type;
    this.marInfoType = marInfoType;
    secondaryMarInfoType = secondary;
    this.useRootProp = useRootProp;

    // The field defaults to false, which would block events; refresh also sets it back to true
    // when it ends.
    notRefreshing = true;

    setRenderer(new MyBasicComboBoxRenderer());

    refresh();

    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // Scanning again on focus lets files created since the last refresh appear.
        refresh();
      }
    });

    ComboUtils.setupCombo(this, 200);
  }

  /**
   * Refresh the list of assets
   */
  public void refresh() {
    notRefreshing = false;
    // Names are read before the old items are removed, so the current selection is still available
    // to save.
    String[] names = getAssetNames();
    Object title = getSelectedItem();
    removeAllItems();
    // The null entry always comes first, so the user can choose no asset.
    addItem(null);
    for (String name : names) {
      addItem(name);
    }
    // Goes through the overridden setSelectedItem, so the earlier selection is matched again
    // against the new list.
    setSelectedItem(title);
    notRefreshing = true;
  }

  private final String[] getAssetNames() {
    if (project == null) {
      return NO_ASSETS;
    }

    String[] names = getFileNames();
    // Secondary-type entries are appended after the primary ones and not sorted, e.g. primary
    // matches [a, c] and secondary [b] give [a, c, b].
    if (".mari".equals(this.type) && this.marInfoType != null) { //$NON-NLS-1$
      List<String> work = getMARIFilesOfType(names, marInfoType);
      if (secondaryMarInfoType != null) {
        List<String> secondaryWork = getMARIFilesOfType(names, secondaryMarInfoType);
        work.addAll(secondaryWork);
      }
      names = work.toArray(new String[work.size()]);
    }
    else if (".tst".equals(this.type) && this.marInfoType != null && this.marInfoType.equals(ModelArchiveInfoType.TEST)) { //$NON-NLS-1$
      List<String> work = new ArrayList<String>(Arrays.asList(names));
      String[] mariNames = getFileNames(".mari"); //$NON-NLS-1$
      work.addAll(getMARIFilesOfType(mariNames, ModelArchiveInfoType.TEST));
      String[] marNames = getFileNames(".mar"); //$NON-NLS-1$
      work.addAll(getMARFilesOfType(marNames, ModelArchiveInfoType.TEST));
      // Natural String order, which is case-sensitive, applied to the raw paths before they become
      // asset names.
      Collections.sort(work);
      names = work.toArray(new String[work.size()]);
    }

    for (int loop = 0; loop < names.length; loop++) {
      // Converts each file path in place, so both branches above and the plain listing end up as
      // project-relative asset names.
      names[loop] = ModelArchiveUtils.asAsset(project, new File(names[loop]));
    }
    return names;
  }

  private List<String> getMARFilesOfType(String[] names, ModelArchiveInfoType aMarInfoType) {
    // Copied into an ArrayList because a list from Arrays.asList throws
    // UnsupportedOperationException on iterator.remove.
    List<String> work = new ArrayList<String>(Arrays.asList(names));

    for (Iterator<String> iterator = work.iterator(); iterator.hasNext();) {
      String name = iterator.next();
      // Each ".mar" file is opened to read its info type, whereas getMARIFilesOfType passes only
      // the name string to ModelArchiveInfo.getType.
      ModelArchive mar = new ModelArchive(new File(name));
      if (mar.getMARInfo().getType() != aMarInfoType) {
        iterator.remove();
      }
    }

    return work;
  }

  private List<String> getMARIFilesOfType(String[] names, ModelArchiveInfoType aMarInfoType) {
    List<String> work = new ArrayList<String>(Arrays.asList(names));

    for (Iterator<String> iterator = work.iterator(); iterator.hasNext();) {
      String name = iterator.next();
      if (ModelArchiveInfo.getType(name) != aMarInfoType) {
        iterator.remove();
      }
    }

    return work;
  }

  private final String[] getFileNames() {
    return getFileNames(this.type);
  }

  /**
   * Known extensions go to their own ProjectManager lookup, a null type lists directories, and any
   * other string is passed to findFiles as the type.
   */
  private final String[] getFileNames(String type) {
    if (".mari".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllMARInfos(project);
    } else if (".tst".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllTests(project);
    } else if (".vsm".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllVSModels(project);
    } else if (".vsi".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllVSImages(project);
    } else if (".ste".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllSuites(project);
    } else if (".stg".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllStagingDocs(project);
    } else if (".aud".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllAuditDocs(project);
    } else if (".config".equals(type)) { //$NON-NLS-1$
      return ProjectManager.getAllConfigs(project);
    } else if (type == null) {
      return ProjectManager.findDirectories(project);
    } else {
      return ProjectManager.findFiles(project, type);
    }
  }

  /**
   * @return the currently selected file name. This will be a full file path name
   *         of the selected item, or will be null if no item is selected.
   */
  public final String getSelectedFileName() {
    String name = (String) getSelectedItem();
    // Inverse of the asAsset conversion in getAssetNames, resolved against the project's absolute
    // path.
    return name == null ? null : ModelArchiveUtils.asFileName(project.getAbsoluteProjectPath(), name);
  }

  /**
   * Set the selected file name
   *
   * @param item
   */
  public final void setSelectedFileName(String item) {
    if (item != null) {
      // Converts a full path into the asset form used by the list entries so that the overridden
      // setSelectedItem can match it.
      item = ModelArchiveUtils.asAsset(project.getAbsoluteProjectPath(), item);
    }
    setSelectedItem(item);
  }

  /**
   * @return the currently selected asset name (may contain the project root property)
   */
  public String getSelectedAsset() {
    String result = (String) getSelectedItem();
    if (useRootProp && result != null) {
      // For example "Tests/a.tst" becomes the property, a slash, then "Tests/a.tst".
      result = "{{LISA_RELATIVE_PROJ_ROOT}}/" + result;
    }
    return result;
  }

  /**
   * Set the selected item to the given item, resolving path properties against the listed assets
   */
  @Override
  public void setSelectedItem(Object itemObj) {
    if (!inSetSelectedObject) {
      String asset = (String) itemObj;
      if (asset != null) {
        // The prefix is replaced by the folder of the test case open in the editor; if its asset
        // is "Tests/sub/t.tst", then prefix + "/x.ste" gives "Tests/sub/x.ste".
        if (asset.startsWith("{{LISA_TC_PATH}}")) { //$NON-NLS-1$
          String path = ModelArchiveUtils.asAsset(project, new File(TestCaseEditor.getShowingInstance().getFileName()));
          asset = path.substring(0, path.lastIndexOf('/')) + asset.substring("{{LISA_TC_PATH}}".length()); //$NON-NLS-1$
        } else if (asset.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) { //$NON-NLS-1$
          // The +1 also drops the slash after the prefix, so prefix + "/Suites/s.ste" gives
          // "Suites/s.ste".
          asset = asset.substring("{{LISA_RELATIVE_PROJ_ROOT}}".length() + 1); //$NON-NLS-1$
        } else if (asset.startsWith("{{LISA_PROJ_ROOT}}")) { //$NON-NLS-1$
          asset = asset.substring("{{LISA_PROJ_ROOT}}".length() + 1); //$NON-NLS-1$
        }
        ComboBoxModel model = getModel();
        // Matching uses collator equality under the default locale, not String.equals; the first
        // entry that matches is selected by index.
        Collator collator = Collator.getInstance(Locale.getDefault());
        for (int loop = 0; loop < model.getSize(); loop++) {
          Object item = model.getElementAt(loop);
          if (item != null && collator.compare(item, asset) == 0) {
            this.inSetSelectedObject = true;
            setSelectedIndex(loop);
            this.inSetSelectedObject = false;
            return;
          }
        }
      }
    }

    // Reached for null, for the guarded nested call and when no listed entry matches; the original
    // itemObj is passed, not the stripped asset.
    super.setSelectedItem(itemObj);

    String selItem = itemObj == null ? null : itemObj.toString();
    if (isEditable()) {
      JComponent editor = (JComponent) getEditor().getEditorComponent();
      editor.setToolTipText(selItem);
    }
    // Component 0 is the first child of the combo box; the cast requires it to be a JComponent.
    JComponent button = (JComponent) getComponent(0);
    button.setToolTipText(selItem);
  }

  @Override
  protected void fireActionEvent() {
    if (notRefreshing) {
      super.fireActionEvent();
    }
  }

  @Override
  protected void fireItemStateChanged(ItemEvent e) {
    if (notRefreshing) {
      super.fireItemStateChanged(e);
    }
  }

  /**
   * Minor extension to render tooltip text
   */
  private static class MyBasicComboBoxRenderer extends JLabel implements ListCellRenderer<Object> {
    /**
     * Opaque so that the background colours set per cell are actually painted.
     */
    public MyBasicComboBoxRenderer() {
      setOpaque(true);
    }

    /**
     * Minor method to obtain preferred size even when no label text is set.
     */
    @Override
    public Dimension getPreferredSize() {
      Dimension result;
      // An empty label would measure shorter than a filled row, so a space is set briefly to give
      // the blank null entry the same height, and the text is then left as "".
      if (getText() == null || getText().equals("")) { //$NON-NLS-1$
        setText(" "); //$NON-NLS-1$
        result = super.getPreferredSize();
        setText(""); //$NON-NLS-1$
      } else {
        result = super.getPreferredSize();
      }

      return result;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      setFont(list.getFont());

      // The null entry is drawn blank and has no tooltip; every other entry shows its full text as
      // a tooltip, which helps with long paths.
      setText(value != null ? value.toString() : ""); //$NON-NLS-1$

      if (value != null) {
        setToolTipText(getText());
      } else {
        setToolTipText(null);
      }

      return this;
    }
  }
}
