/*
 * Edits a RunInfo's named event filter sets, where each name maps to an int array of event indexes
 * whose checkboxes are unchecked. setRunInfo copies the document's sets into a private ordered
 * map, and display fills the left-hand list from that map. Each selection change first writes the
 * checkbox state back under the previously selected name (lastSelected), then loads the newly
 * selected set into the one-checkbox-per-event column. The toolbar buttons add, reorder, delete,
 * export and import sets, and each is followed by crossVerify to refresh enabled states.
 * updateModel, which save also calls, flushes the current boxes and copies the edited map back
 * into the document.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.ListListModel;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ScrollableJPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

//----------------------------------------------------------------------------------------------------------------------
/** RunDocEventFilterSetEditor
 *
 * This class provides the implementation for the EFS editor panel that is part of the RunDoc editor
 *
 */
//----------------------------------------------------------------------------------------------------------------------

@SuppressWarnings( { "ClassNamePrefixedWithPackageName", "UseOfSystemOutOrSystemErr", "UNCHECKED_WARNING" } )

public final class RunDocEventFilterSetEditor extends RunDocEditorPanel implements ActionListener, ListSelectionListener
{
  private static final Icon ADD_ICON = ModuleLegacy.resources.getIcon("icon.plus-light");
  private static final Icon UP_ICON = ModuleLegacy.resources.getIcon("icon.move-up");
  private static final Icon DOWN_ICON = ModuleLegacy.resources.getIcon("icon.move-down");
  private static final Icon DELETE_ICON = ModuleLegacy.resources.getIcon("icon.trash");
  @SuppressWarnings( {"UnusedDeclaration"} )
  private static final Icon SAVE_ICON = ModuleLegacy.resources.getIcon("icon.disk");
  private static final Icon EXPORT_ICON = ModuleLegacy.resources.getIcon("editor.rundocefs.export.icon");
  private static final Icon IMPORT_ICON = ModuleLegacy.resources.getIcon("editor.rundocefs.import.icon");
  private static final Logger log = Logger.getLogger(RunDocEventFilterSetEditor.class.getName());
  private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);
  // Preference key that remembers the folder last used for export or import, so the next file
  // chooser opens there.
  private static final String STORE_FILE_DIR_PREF = "lisa.rundoc.efs.file.dir";
  // Appended on export when missing and required by the chooser's filter; both checks lowercase
  // the file name first.
  @NonNls private static final String STORE_FILE_EXT = ".lefs";


  // Set by setRunInfo; updateModel dereferences it, so setRunInfo must run before updateModel or
  // save.
  private RunInfo stagingDocument = null;
  // Working copy of the sets: name to the indexes of unchecked event boxes. Insertion order is
  // kept equal to the list order, and updateModel carries that order into the document.
  private Map<String ,int[]> sets;
  private JList list;
  private ListListModel model;
  private JButton add;
  private JButton up;
  private JButton down;
  private JButton delete;
  private JButton exportEFS;
  private JButton importEFS;
  private JScrollPane scroller;
  // One box per TestEvent.eventNames entry, so a filter value j always refers to events[j].
  private JCheckBox[] events;
  // Name whose state the checkboxes currently show, and the key that updateCurrentFilterFromUI
  // saves into; null means there is nothing to save.
  private String lastSelected;
  // Guards reads and writes of lastSelected between valueChanged and updateCurrentFilterFromUI.
  private Lock lsLock;

  //--------------------------------------------------------------------------------------------------------------------
  public RunDocEventFilterSetEditor()
  {
    JPanel left = new JPanel(new BorderLayout());
    JPanel center = new JPanel(new BorderLayout());
    JPanel buttons = new LisaGradientPanel();
    JPanel eventsHolder = new ScrollableJPanel();

    // Linked map so that iteration follows insertion order, which display relies on to show sets
    // in document order.
    sets = new LinkedHashMap<String ,int[]>();
    model = new ListListModel(new ArrayList());
    list = new JList(model);
    add = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.add.tip"), ADD_ICON, this);
    up = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.up.tip"), UP_ICON, this);
    down = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.down.tip"), DOWN_ICON, this);
    delete = ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.delete.tip"), DELETE_ICON, this);
    exportEFS =
      ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.export.tip"), EXPORT_ICON, this);
    importEFS =
      ButtonManager.makeIconButton(ModuleLegacy.resources.get("editor.rundocefs.import.tip"), IMPORT_ICON, this);

    events = new JCheckBox[TestEvent.eventNames.length];
    lastSelected = null;
    lsLock = new ReentrantLock();

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    eventsHolder.setLayout(new BoxLayout(eventsHolder, BoxLayout.Y_AXIS));
    for (int j = 0; j < events.length; j++)
    {
      events[j] = new JCheckBox(TestEvent.eventNames[j]);
      events[j].setMargin(EMPTY_MARGIN);
      eventsHolder.add(events[j]);
    }

    buttons.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    buttons.add(add);
    buttons.add(Box.createHorizontalStrut(4));
    buttons.add(up);
    buttons.add(Box.createHorizontalStrut(4));
    buttons.add(down);
    buttons.add(Box.createHorizontalStrut(4));
    buttons.add(delete);
    buttons.add(Box.createHorizontalStrut(4));
    buttons.add(exportEFS);
    buttons.add(Box.createHorizontalStrut(4));
    buttons.add(importEFS);

    left.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.rundocefs.title")), BorderLayout.NORTH);
    left.add(new JScrollPane(list), BorderLayout.CENTER);
    left.add(buttons, BorderLayout.SOUTH);

    center.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.rundocefs.show.these")), BorderLayout.NORTH);
    // The scroller is kept in a field so that crossVerify can hide the whole checkbox column when
    // nothing is selected.
    center.add(scroller = new JScrollPane(eventsHolder), BorderLayout.CENTER);

    setLayout(new GridLayout(1, 1));
    add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, center));

    // Runs before the listener is added, so the panel starts with nothing selected, every button
    // except add and import disabled, and the checkbox column hidden.
    crossVerify();

    // Registered last, so building the panel never triggers a save into the empty map.
    list.addListSelectionListener(this);

  }

  //--------------------------------------------------------------------------------------------------------------------
  private void crossVerify()
  {
    int index = list.getSelectedIndex();
    boolean selected = index >= 0;

    // Example with three sets: index 0 enables only down, index 2 enables only up, and index -1
    // (no selection) disables both.
    up.setEnabled(index > 0);
    down.setEnabled(selected && index < (model.size() - 1));
    delete.setEnabled(selected);
    exportEFS.setEnabled(selected);
    // With no selection the checkboxes would show a stale set, so they are hidden instead.
    scroller.setVisible(selected);
  }

  //----------------------------------------------------------------------------------------------------------------------
  @Override
  public void setRunInfo(RunInfo stagingDocument)
  {
    this.stagingDocument = stagingDocument;

    // Clearing lastSelected stops the next selection change from saving the old document's
    // checkbox state into the new map.
    sets.clear();
    lastSelected = null;
    // The copied map holds the document's arrays; edits later replace entries with new arrays
    // rather than changing these in place.
    sets.putAll(stagingDocument.getEventFilterSets());
  }

  //----------------------------------------------------------------------------------------------------------------------
  @Override
  public void display()
  {
    // Clearing the selection first fires valueChanged with no name, which saves the current boxes
    // and resets lastSelected before the list is rebuilt.
    list.clearSelection();

    model.clear();
    model.addAll(sets.keySet());

    // An empty map leaves nothing selected, so the checkbox column stays hidden.
    if (model.size() > 0)
    {
      list.setSelectedIndex(0);
      list.ensureIndexIsVisible(0);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  public void valueChanged(ListSelectionEvent event)
  {
    // Intermediate events during a mouse drag are skipped; only the final selection saves and
    // loads.
    if (!event.getValueIsAdjusting())
    {
      String name = (String)list.getSelectedValue();

      // Must run before the boxes are overwritten, because it reads them to save the outgoing set
      // under lastSelected.
      updateCurrentFilterFromUI();
      // A cleared selection gives a null name and leaves the boxes untouched.
      int[] filter = ((name == null) ? null : sets.get(name));
      if (filter != null)
      {
        // Every box is checked first, then the filter's indexes are unchecked, because the stored
        // array lists only the unchecked events.
        for (JCheckBox box : events)
        {
          box.setSelected(true);
        }
        for (int eventId : filter)
        {
          // Out-of-range values, which imported files can contain, are ignored: filter {1, 5} with
          // four events unchecks only box 1.
          if (eventId >= 0 && eventId < events.length)
          {
            events[eventId].setSelected(false);
          }
        }
      }
      lsLock.lock();
      try
      {
        lastSelected = name;
      }
      finally
      {
        lsLock.unlock();
      }
      crossVerify();
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void updateCurrentFilterFromUI()
  {
    lsLock.lock();
    try
    {
      if (lastSelected != null)
      {
        // Example: with four boxes where boxes 0 and 2 are unchecked, the saved array is {0, 2}.
        List<Integer> work = new ArrayList<Integer>(events.length);

        for (int j = 0; j < events.length; j++)
        {
          if (!events[j].isSelected())
          {
            work.add(j);
          }
        }
        int[] newFilter = new int[work.size()];
        for (int j = 0; j < work.size(); j++)
        {
          newFilter[j] = work.get(j);
        }
        // A new array replaces the entry; putting an existing key keeps its position in the linked
        // map, so the order is unaffected.
        sets.put(lastSelected, newFilter);
      }
    }
    finally
   {
      lsLock.unlock();
    }
  }

  //----------------------------------------------------------------------------------------------------------------------
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();

    if (source == add)
    {
      addNewEventFilterSet();
    }
    else if (source == up)
    {
      moveSelectedEventFilterSet(-1);
    }
    else if (source == down)
    {
      moveSelectedEventFilterSet(1);
    }
    else if (source == delete)
    {
      deleteSelectedEventFilterSet();
    }
    else if (source == exportEFS)
    {
      exportSelectedEventFilterSet();
    }
    else if (source == importEFS)
    {
      importEventFilterSet();
    }

    // Every action can change the selection or the list size, so enabled states are recomputed
    // after each one.
    crossVerify();
  }

  //----------------------------------------------------------------------------------------------------------------------
  private void addNewEventFilterSet()
  {
    final JDialog dialog =
      new JDialog(LisaFrame.getInstance(), ModuleLegacy.resources.get("editor.rundocefs.add.title"), true);
    final JTextField efsName = new JTextField(16);
    final JComboBox starters = new JComboBox();
    final OkCancelPanel okc = new OkCancelPanel();
    // One-element array so the OK listener inside the anonymous class can report its result after
    // the modal dialog closes.
    final boolean[] result = new boolean[] { false };

    // Built-in set names come first and custom names follow, so a combo index below
    // eventFilterSetNames.length selects a built-in set.
    for (String name : TestEvent.eventFilterSetNames)
    {
      starters.addItem(name);
    }
    for (String name : sets.keySet())
    {
      starters.addItem(name);
    }
    // Preselects the second entry, which requires the combo to hold at least two items.
    starters.setSelectedIndex(1);

    okc.getOk().addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        result[0] = true;
        dialog.dispose();
      }
    });
    okc.getCancel().addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        dialog.dispose();
      }
    });
    ((JComponent)dialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    dialog.setLayout(new ExpressionLayout());
    dialog.add(
      new JLabel(ModuleLegacy.resources.get("editor.rundocefs.add.name"), SwingConstants.RIGHT),
      "name = 'nl'; w = max(w, sl.w); h = max(h, n.h)");
    dialog.add(efsName, "name = 'n'; x = nl.rx + 4; h = nl.h");
    dialog.add(
      new JLabel(ModuleLegacy.resources.get("editor.rundocefs.start.with"), SwingConstants.RIGHT),
      "name = 'sl'; y = nl.by + 4; w = nl.w; h = max(h, s.h)");
    dialog.add(starters, "name = 's'; x = sl.rx + 4; y = sl.y; h = sl.h");
    dialog.add(okc, "name = 'okc'; size: y = sl.by + 4; place: y = parent.by - h; rx = parent.rx");

    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.setResizable(false);
    dialog.pack();
    dialog.setLocationRelativeTo(null);

    ITKODialog.assignEnterEscButtons(dialog.getContentPane(), okc.getOk(), okc.getCancel());
    // The dialog is modal, so this call returns only after OK, Cancel or a window close has
    // disposed it.
    dialog.setVisible(true);

    if (result[0])
    {
      String name = efsName.getText().trim();
      String message = null;
      // Names are trimmed first, so a blank entry or a duplicate of an existing set is rejected
      // with an error and nothing is added.
      if (StrUtil.isEmpty(name))
      {
        message = ModuleLegacy.resources.get("editor.rundocefs.new.name.missing");
      }
      else if (sets.containsKey(name))
      {
        message = ModuleLegacy.resources.get("editor.rundocefs.new.name.exists");
      }

      if (message == null)
      {


        int selected = starters.getSelectedIndex();
        // Example: with three built-in names, combo index 4 is not below 3, so the set stored
        // under the second custom name is copied.
        int[] filter = ((selected < TestEvent.eventFilterSetNames.length)
          ? TestEvent.eventFilterSet[selected] : sets.get((String)starters.getSelectedItem()));

        // Falls back to TestEvent.terseFilter when the chosen source has no array.
        if (filter == null)
        {
          filter = TestEvent.terseFilter;
        }
        // The starter array is stored as is, shared with its source; later saves replace it rather
        // than change it, so the source is left intact.
        sets.put(name, filter);
        model.add(name);
        list.setSelectedValue(name, true); // will scroll into view as well
      }
      else
      {
        LisaGuiPanel
          .errorMsg(LisaFrame.getInstance(),ModuleLegacy.resources.get("editor.rundocefs.add.title"), message);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void moveSelectedEventFilterSet(int delta)
  {
    int index = list.getSelectedIndex();
    int other = index + delta;

    // Out-of-range moves do nothing: with three sets, up on index 0 gives other = -1 and down on
    // index 2 gives other = 3.
    if (index >= 0 && other >= 0 && other < model.size())
    {
      // The list order is copied into sets, so the order shown in the list is carried into the
      // document by updateModel.
      Collections.swap(model, index, other);
      // A linked map cannot reorder in place, so it is rebuilt by walking the swapped list order.
      Map<String ,int[]> reordered = new LinkedHashMap<String ,int[]>();
      for (int j = 0; j < model.size(); j++)
      {
        String key = (String)model.getElementAt(j);
        reordered.put(key, sets.get(key));
      }
      sets.clear();
      sets.putAll(reordered);
      // Reselecting fires valueChanged; lastSelected still names the moved set, so the checkbox
      // state is saved under the right key before being reloaded.
      list.setSelectedIndex(other);
      list.ensureIndexIsVisible(other);
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void deleteSelectedEventFilterSet()
  {
    String name = (String)list.getSelectedValue();

    if (name != null)
    {
      String message = ModuleLegacy.resources.get("editor.rundocefs.confirm.delete", new String[] { name });
      if (LisaGuiPanel
        .askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("editor.rundocefs.add.title"),
          message))
      {
        // Clearing the selection first saves the boxes and nulls lastSelected, so no later save
        // can re-add the name removed below.
        list.clearSelection();
        model.remove(name);
        sets.remove(name);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void exportSelectedEventFilterSet()
  {
    String name = (String)list.getSelectedValue();

    if (name != null)
    {
      JFileChooser chooser = createFileChooser(
        ModuleLegacy.resources.get("editor.rundocefs.export.title"),
        JFileChooser.SAVE_DIALOG);

      if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
      {
        try
        {
          File file = chooser.getSelectedFile();
          
          // A directory or a missing choice is silently ignored.
          if ((file != null) && !file.isDirectory())
          {
            String fileName = file.getAbsolutePath();

            // The extension check ignores case, so a name already ending in .LEFS keeps it and
            // gets no second extension.
            if (!fileName.toLowerCase().endsWith(STORE_FILE_EXT))
            {
              fileName = fileName + STORE_FILE_EXT;
            }

            // Flushes the visible checkboxes so the file matches what is on screen, not the last
            // saved state.
            updateCurrentFilterFromUI();
            StreamHelp.writeFileOfString(fileName, formatForExport(name));
            LisaPrefs
              .setPersistentPref(STORE_FILE_DIR_PREF, file.getParentFile().getAbsolutePath());
          }
        }
        catch (Throwable t)
        {
          LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("editor.rundocefs.export.title"),
            ModuleLegacy.resources.get("editor.rundocefs.export.error"), t);
        }
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private String formatForExport(String name)
  {
    int[] filter = sets.get(name);
    StringBuilder buffer = new StringBuilder();

    // Format is name, slash, then comma-separated indexes: "quiet" with {1, 4} gives "quiet/1,4",
    // and an empty filter gives "quiet/".
    buffer.append(name).append('/');
    if (filter != null)
    {
      for (int j = 0; j < filter.length; j++)
      {
        if (j > 0)
        {
          buffer.append(',');
        }
        buffer.append(filter[j]);
      }
    }
    return buffer.toString();
  }

  //--------------------------------------------------------------------------------------------------------------------
  private void importEventFilterSet()
  {
    JFileChooser chooser = createFileChooser(
      ModuleLegacy.resources.get("editor.rundocefs.import.title"), JFileChooser.OPEN_DIALOG);

    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      try
      {
        File file = chooser.getSelectedFile();

        // Only existing regular files are read; anything else is ignored without a message.
        if ((file != null) && file.isFile())
        {
          String text = StreamHelp.readFileIntoString(file.getAbsolutePath());
          String name = getNameForImport(text);
          int[] filter = getFilterForImport(text);

          // Either parser returning null marks the file as malformed, and nothing is added.
          if ((name == null) || (filter == null))
          {
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("editor.rundocefs.import.title"),
              ModuleLegacy.resources.get("editor.rundocefs.bad.import"));
          }
          else
          {
            // The name is already unique, so put appends a new entry and the list add keeps both
            // orders matching.
            sets.put(name, filter);
            model.add(name);
            list.setSelectedValue(name, true); // will scroll into view as well
            LisaPrefs
              .setPersistentPref(STORE_FILE_DIR_PREF, file.getParentFile().getAbsolutePath());
          }

        }
      }
      catch (Throwable t)
      {
        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("editor.rundocefs.import.title"),
          ModuleLegacy.resources.get("editor.rundocefs.import.error"), t);
      }
    }
  }

  //--------------------------------------------------------------------------------------------------------------------
  private String getNameForImport(String text)
  {
    // The last slash splits name from indexes, so a name that itself contains slashes survives an
    // export and import round trip.
    int slash = text.lastIndexOf('/');

    if (slash < 0)
    {
      return null;
    }

    String name = text.substring(0, slash).trim();

    if (name.length() == 0)
    {
      return null;
    }

    // Collisions get a numeric suffix starting at 2: if "quiet" and "quiet_2" exist, the import is
    // named "quiet_3".
    if (sets.containsKey(name))
    {
      String test;
      int suffix = 2;

      while (sets.containsKey(test = (name + "_" + suffix)))
      {
        suffix++;
      }
      name = test;
    }
    return name;
  }

  //--------------------------------------------------------------------------------------------------------------------
  private int[] getFilterForImport(String text)
  {
    // Uses the same last slash as getNameForImport, so both parsers agree on where the index list
    // begins.
    int slash = text.lastIndexOf('/');

    if (slash < 0)
    {
      return null;
    }

    String[] pieces = StrUtil.makeArrayFromCommas(text.substring(slash + 1));
    List<Integer> work = new ArrayList<Integer>();

    for (String piece1 : pieces)
    {
      String piece = piece1;

      if (piece != null)
      {
        piece = piece.trim();
      }
      // Any blank piece rejects the whole file: "1,,3" returns null rather than {1, 3}.
      if ((piece == null) || (piece.length() == 0))
      {
        return null;
      }
      try
      {
        // A piece that is not an integer throws here and also rejects the whole file. Values are
        // not range-checked; valueChanged skips unknown indexes.
        work.add(new Integer(piece));
      }
      catch (Throwable t)
      {
        return null;
      }
    }

    // now copy the work into an int array
    int[] filter = new int[work.size()];

    for (int j = 0; j < work.size(); j++)
    {
      filter[j] = work.get(j);
    }
    return filter;
  }

  //--------------------------------------------------------------------------------------------------------------------
  private JFileChooser createFileChooser(String title, int type)
  {
    String dir = (String)LisaPrefs.getPersistentPref(STORE_FILE_DIR_PREF);
    // Falls back to the process working directory when no folder has been remembered yet.
    JFileChooser result = new JFileChooser((dir == null) ? System.getProperty("user.dir") : dir);

    result.setDialogTitle(title);
    result.setDialogType(type);
    result.setFileFilter(
      new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          // Directories stay visible so the user can navigate; other files must end in the store
          // extension, ignoring case.
          return file.isDirectory() || file.getName().toLowerCase().endsWith(STORE_FILE_EXT);
        }

        @Override
        public String getDescription()
        {
          return
            ModuleCore.resources.get("autogen.editor.RunDocEventFilterSetEditor.str.1");
        }
      }
    );
    result.setMultiSelectionEnabled(false);
    return result;
  }

  //--------------------------------------------------------------------------------------------------------------------
  public String validateEditor()
  {
    // Returns null for every state; this editor has no checks to make.
    return null;
  }

  //--------------------------------------------------------------------------------------------------------------------
  public void updateModel()
  {
    // Flushes the selected set's boxes first; without this, the last checkbox edits would be lost.
    updateCurrentFilterFromUI();

    // Clears the map returned by getEventFilterSets and refills it, so the document takes both the
    // edited contents and the list order.
    stagingDocument.getEventFilterSets().clear();
    stagingDocument.getEventFilterSets().putAll(sets);
  }

  //--------------------------------------------------------------------------------------------------------------------
  public void save()
  {
    // Saving is the same step as updateModel.
    updateModel();

  }
}
