/*
 * Edits the basic settings of one test step: its name, a think-time range, filter and quiet flags,
 * the server it runs on and the step that follows it. setStepInfo binds the step's info object,
 * display copies its values into the Swing fields, getErrorMessage validates them and save writes
 * them back, so callers should check getErrorMessage before calling save. The name and next-step
 * fields also write through at once, on focus loss and on selection, and fire ObjectNameProperty
 * and StepReferenceProperty changes. The listener callbacks refresh those fields when the values
 * change elsewhere, and think time is stored as a text spec that a regex built from the nested
 * TimeUnit enum splits into two value-and-unit terms.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The main step editor panel.
 */
final class BasicStepInfoEditor extends JPanel implements StepEditor, ObjectNameChangeListener, StepReferenceChangeListener {

  /**
   * Separator between the two think-time terms: a space, comma or hyphen with optional whitespace
   * around it, so "1s, 3s" and "1s - 3s" both split into two terms.
   */
  @NonNls
  private static final String TERM_SEPARATOR = "\\s*[ ,-]\\s*";
  /**
   * Built once at class load. Group 1 is the from term and group 8 the optional to term, because
   * the five inner unit groups take numbers 2 to 6 and the optional tail is group 7.
   */
  private static final Pattern THINK_TIME_PATTERN = createPattern();
  private static final Insets EMPTY_MARGIN = new Insets(0, 0, 0, 0);

  /**
   * Step being edited; null until setStepInfo is called, and display does nothing while it is
   * null. The name listeners dereference it, so it must be set before the name field changes.
   */
  private TestNodeInfo info;
  private JTextField name = new JTextField(16);
  private JButton nameUpdate = ButtonManager.makeIconButton("", ModuleCore.resources.getIcon("autogen.editor.model.BasicStepInfoEditor.str.18"), "updateName");
  private JTextField from;
  private JComboBox fromType;
  private JTextField to;
  private JComboBox toType;
  private JCheckBox useGlobalFilters;
  private JCheckBox quiet;
  private JLabel eoLabel;
  private PrefillCombo executeOn;
  private NodeListDropdown nextStep;
  /**
   * Set while display or stepReferenceChanged fill the dropdown in code, so the combo's action
   * listener does not treat those changes as user selections and save them.
   */
  private boolean nextStepIsAdjusting;

  /**
   * Builds the think time pattern: a "from" term, optionally followed by a separator and a "to" term.
   */
  private static Pattern createPattern() {
    StringBuilder buffer = new StringBuilder();
    buffer.append('(');
    // Each unit pattern is wrapped in its own group and joined by '|'; the length check skips the
    // bar before the first alternative, since the buffer then holds only '('.
    for (TimeUnit timeUnit : TimeUnit.values()) {
      if (buffer.length() > 1) {
        buffer.append('|');
      }
      buffer.append('(').append(timeUnit.pattern).append(')');
    }
    buffer.append(')');
    String pattern = buffer.toString();
    // Example: "2s-5s" matches with group 1 "2s" and group 8 "5s", while "250" alone matches with
    // the to part absent, because the millisecond suffix is optional.
    return Pattern.compile("" + pattern + '(' + TERM_SEPARATOR + "" + pattern + ")?");
  }

  BasicStepInfoEditor() {
    super(new ExpressionLayout("BasicStepInfoEditor"));
    nameUpdate.setVisible(false);
    // Replaces the name with a unique form of the generated name; only when saving it succeeds is
    // the step marked as calculated-named and the button hidden.
    nameUpdate.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        name.setText(info.createUniqueName(info.generateName()));
        if(saveName() == null) {
          info.setNameType(NamedObject.NameType.CALCULATED_NAME);
          nameUpdate.setVisible(false);
        }
      }
    });
    // Every edit rechecks whether the field still matches the generated name, which shows or hides
    // the update button.
    name.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        checkNameAgainstGenerated();
      }

      public void removeUpdate(DocumentEvent evt) {
        checkNameAgainstGenerated();
      }

      public void changedUpdate(DocumentEvent evt) {
        checkNameAgainstGenerated();
      }
    });
    from = new JTextField(5);
    fromType = new JComboBox(TimeUnit.values());
    to = new JTextField(5);
    toType = new JComboBox(TimeUnit.values());
    useGlobalFilters = new JCheckBox(ModuleLegacy.resources.get("model.editor.step.use.global.filters"));
    quiet = new JCheckBox(ModuleLegacy.resources.get("model.editor.step.quiet"));
    eoLabel = new JLabel(ModuleLegacy.resources.get("model.editor.step.execute.on"), SwingConstants.RIGHT);
    executeOn = new PrefillCombo("BaseNodeEditor.remoteServer", null, TestAdmin.generateSimulatorList(true, false), LisaPrefs.getLisaPrefsObj(), false, this);
    nextStep = new NodeListDropdown(false, false, false);
    nextStepIsAdjusting = false;
    useGlobalFilters.setMargin(EMPTY_MARGIN);
    quiet.setMargin(EMPTY_MARGIN);
    quiet.setToolTipText(ModuleLegacy.resources.get("model.editor.step.quiet.tt"));
    executeOn.setTooltipText(ModuleLegacy.resources.get("model.editor.setp.execute.on.tt"));
    add("nameLabel", new JLabel(ModuleLegacy.resources.get("model.editor.step.name"), SwingConstants.RIGHT));
    add("name", name);
    add("nameUpdate", nameUpdate);
    add("fromLabel", new JLabel(ModuleLegacy.resources.get("model.editor.step.from.tt"), SwingConstants.RIGHT));
    add("from", from);
    add("fromType", fromType);
    add("toLabel", new JLabel(ModuleLegacy.resources.get("model.editor.step.to.tt"), SwingConstants.RIGHT));
    add("to", to);
    add("toType", toType);
    add("ugf", useGlobalFilters);
    add("quiet", quiet);
    add("eoLabel", eoLabel);
    add("eo", executeOn.getComponent());
    add("nextLabel", new JLabel(ModuleLegacy.resources.get("model.editor.step.next.step"), SwingConstants.RIGHT));
    add("next", nextStep);
    setBorder(Inspector.getDefaultSpacingBorder());
    // Leaving the name field commits it at once; an invalid name is reverted to the stored one and
    // reported in a dialog.
    name.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent event) {
        String error = saveName();
        if (error != null) {
          setNameField(info.getName()); //revert to previous name
          LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("model.editor.title"), error);
        }
      }
    });
    StepTipper ttStepTipper = new StepTipper.ThinkTimeTipper();
    from.addFocusListener(ttStepTipper);
    fromType.addFocusListener(ttStepTipper);
    to.addFocusListener(ttStepTipper);
    toType.addFocusListener(ttStepTipper);
    executeOn.addFocusListener(new StepTipper.ExecuteOnTipper());
    // A user selection writes the next step immediately rather than waiting for save.
    nextStep.getComboBox().addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (!nextStepIsAdjusting) {
          saveNextStep();
        }
      }
    });
  }

  private void setNameField(final String n) {
    name.setText(n);
    checkNameAgainstGenerated();
  }

  /**
   * Compares the field, after ControllerBase.getBaseCalculatedNameFromUniqueName reduces it, with
   * the name the step would generate; any difference shows the update button, whose tooltip
   * includes the generated value.
   */
  private void checkNameAgainstGenerated() {
    final String genName = info.generateName();
    if(!ControllerBase.getBaseCalculatedNameFromUniqueName(name.getText()).equals(genName)) {
      nameUpdate.setVisible(true);
      nameUpdate.setToolTipText( ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.str.17", genName) );
    } else {
      nameUpdate.setVisible(false);
    }
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.StepEditor#display()
   */
  public void display() {
    if (info != null) {
      final boolean IS_REMOTE = info.isRemoteAllowed();
      // Steps that cannot run remotely show "local" and hide the execute-on row; a remote step
      // with an empty server also shows "local".
      String ex = IS_REMOTE ? info.getRemoteServer() : "local";
      setNameField(info.getName());
      setupThinkTimeFields();
      useGlobalFilters.setSelected(info.isUseFilters());
      quiet.setSelected(info.isQuiet());
      eoLabel.setVisible(IS_REMOTE);
      executeOn.getComponent().setVisible(IS_REMOTE);
      if (IS_REMOTE) {
        executeOn.setStaticList(TestAdmin.generateSimulatorList(true, false));
        if (StrUtil.isEmpty(ex))
          executeOn.setText("local");
        else
          executeOn.setSelectedItem(ex);
      } else
        executeOn.setText("local");
      // The dropdown is refilled under the adjusting flag so that loading it does not save a next
      // step; a step with no next node shows the node named "end".
      nextStepIsAdjusting = true;
      nextStep.setList(info.getTestCaseInfo().getNodes());
      TestNodeInfo next = info.getNextNode();
      if (next == null) {
        next = info.getTestCaseInfo().findNode("end");
      }
      nextStep.setCurrentNode(next);
      nextStepIsAdjusting = false;
    }
  }

  private void setupThinkTimeFields() {
    String spec = info.getThinkSpec();
    String fromText = null;
    TimeUnit fromUnit = TimeUnit.MILLISECONDS;
    String toText = null;
    TimeUnit toUnit = TimeUnit.MILLISECONDS;
    if (!StrUtil.isEmpty(spec)) {
      // A spec that does not match leaves both fields empty with milliseconds selected.
      Matcher matcher = THINK_TIME_PATTERN.matcher(spec.trim());
      if (matcher.matches()) {
        fromText = matcher.group(1);
        // findTimeUnit returns the first unit whose pattern matches the whole term, so a bare
        // number counts as milliseconds; trim then drops a matching suffix letter, so "5s" shows
        // as 5 with SECONDS.
        fromUnit = TimeUnit.findTimeUnit(fromText);
        toText = matcher.group(8);
        fromText = fromUnit.trim(fromText);
        if (toText != null) {
          toUnit = TimeUnit.findTimeUnit(toText);
          toText = toUnit.trim(toText);
        }
      }
    }
    from.setText(fromText);
    fromType.setSelectedItem(fromUnit);
    to.setText(toText);
    toType.setSelectedItem(toUnit);
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.StepEditor#getErrorMessage()
   */
  public String getErrorMessage() {
    String message;
    // Checks run in order and the first message wins; verifyName also rewrites the field with its
    // trimmed text when the name passes.
    message = verifyName();
    if (message == null) {
      message = verifyThinkTimeFields();
    }
    if (message == null && !nextStep.isNodeValid()) {
      message = ModuleLegacy.resources.get("model.editor.step.bad.next.step");
    }
    return message;
  }

  private String verifyName() {
    final String n = name.getText().trim();
    if (n.length() == 0) {
      return ModuleLegacy.resources.get("model.editor.step.need.name");
    }
    // A name equal to the current one, ignoring case, skips the duplicate and character checks, so
    // only a changed name must be unique and free of braces and unsafe XML bytes.
    if (!n.equalsIgnoreCase(info.getName())) {
      if(StrUtil.isStringInStrings(n, info.getTestCaseInfo().getNodeNames(), false)) {
        return MessageFormat.format(ModuleLegacy.resources.get("model.editor.dup.name"), ModuleLegacy.resources.get("model.editor.step").toLowerCase());
      }
      if ((n.indexOf('}') >= 0) || (n.indexOf('{') >= 0) || (!XMLUtils.isAllSafeXMLBytes(n))) {
        return ModuleLegacy.resources.get("model.editor.step.bad.name");
      }
    }
    setNameField(n);
    return null;    
  }

  private String verifyThinkTimeFields() {
    final String fromText = from.getText().trim();
    final TimeUnit fromUnit = (TimeUnit)fromType.getSelectedItem();
    final String toText = to.getText().trim();
    final TimeUnit toUnit = (TimeUnit)toType.getSelectedItem();
    int fromValue = -1, toValue = -1;

    // A PROPERTY unit needs text, but its content is not checked here; numeric units need a
    // non-negative integer, which toMillis turns into milliseconds for the range check.
    if (StrUtil.isEmpty(fromText) && fromUnit == TimeUnit.PROPERTY)
      return ModuleLegacy.resources.get("model.editor.step.missing.from");

    if (!StrUtil.isEmpty(fromText) && fromUnit != TimeUnit.PROPERTY) {
      try {
        fromValue = Integer.parseInt(fromText);
        if (fromValue < 0) {
          throw new NumberFormatException();
        }
        fromValue = fromUnit.toMillis(fromValue);
      } catch (NumberFormatException nfe) {
        return ModuleLegacy.resources.get("model.editor.step.bad.from");
      }
    }

    if (StrUtil.isEmpty(toText) && toUnit == TimeUnit.PROPERTY)
      return ModuleLegacy.resources.get("model.editor.step.missing.to");

    if (!StrUtil.isEmpty(toText) && toUnit != TimeUnit.PROPERTY) {
      try {
        toValue = Integer.parseInt(toText);
        if (toValue < 0) {
          throw new NumberFormatException();
        }
        toValue = toUnit.toMillis(toValue);
      } catch (NumberFormatException nfe) {
        return ModuleLegacy.resources.get("model.editor.step.bad.to");
      }
    }

    // The range is compared only when both ends are numeric: from 2 SECONDS (2000) to 1500
    // MILLISECONDS fails, while an empty or property end leaves -1 and skips the check.
    if (fromValue >= 0 && toValue >= 0 && toValue < fromValue)
      return ModuleLegacy.resources.get("model.editor.step.bad.tt.range");
    return null;
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.StepEditor#save()
   */
  public void save() {
    info.getName();
    String fromText = from.getText().trim();
    String remoteSimulator = (String) executeOn.getSelectedItem();
    TimeUnit fromUnit = (TimeUnit)fromType.getSelectedItem();
    String toText = to.getText().trim();
    TimeUnit toUnit = (TimeUnit)toType.getSelectedItem();
    int fromValue = -1, toValue = -1;

    // saveName keeps the old name if the field is invalid, so the rest of the save goes ahead
    // either way.
    saveName();

    // The parsing below has no error handling, so save expects fields that verifyThinkTimeFields
    // accepted. An empty from is stored as 0 in the chosen unit, for example "0S" for seconds.
    if (StrUtil.isEmpty(fromText)) {
      fromText = "0"; // default value when left empty
      fromValue = 0;
    }
    else if (fromUnit != TimeUnit.PROPERTY) {
      fromValue = fromUnit.toMillis(Integer.parseInt(fromText));
    }
    fromText = fromUnit.format(fromText);


    if (StrUtil.isEmpty(toText)) {
      info.setThinkSpec(fromText);
    }
    else {
      if (toUnit != TimeUnit.PROPERTY) {
        toValue = toUnit.toMillis(Integer.parseInt(toText));
      }
      // Two numeric ends with the same duration collapse to the from term alone: 1 SECONDS to 1000
      // MILLISECONDS gives "1S", while 1 to 3 seconds gives "1S-3S".
      if (fromValue != toValue || fromUnit == TimeUnit.PROPERTY || toUnit == TimeUnit.PROPERTY) {
        info.setThinkSpec(fromText + "-" + toUnit.format(toText));
      }
      else {
        info.setThinkSpec(fromText);
      }
    }

    info.setUseFilters(useGlobalFilters.isSelected());
    info.setQuiet(quiet.isSelected());
    // The "local" choice is stored as a null remote server.
    if ("local".equals(remoteSimulator))
      remoteSimulator = null;
    info.setRemoteServer(remoteSimulator);
    saveNextStep();
  }

  /**
   * Returns verifyName's error, or null on success. An empty or invalid field keeps the old name,
   * so nothing changes or fires; a real change also fires ObjectNameProperty with the old and new
   * names.
   */
  private String saveName() {
    final String o = info.getName(), old = o;
    String n = name.getText().trim();
    final String msg = verifyName();
    if (n.length() == 0 || msg != null) {
      n = old;
    }
    if (!n.equals(o)) {
      info.setName(n);
      // If the else-node reference holds the step's own old name, it follows the rename.
      if (o.equals(info.getElseNode())) {
        info.setElseNode(n);
      }
      firePropertyChange("ObjectNameProperty", o, n);
    }
    return msg;
  }

  /**
   * Writes and announces the selection only when it is non-null and differs from the current next
   * node; clearing the selection never removes the stored next node.
   */
  private void saveNextStep() {
    final TestNodeInfo oldNext = info.getNextNode();
    final TestNodeInfo newNext = nextStep.getCurrentNode();
    if (newNext != null && (oldNext == null || (oldNext != null && !oldNext.equals(newNext)))) {
      info.setNextNode(newNext);
      if (newNext != null) {
        firePropertyChange("StepReferenceProperty", oldNext, newNext);
      }
    }
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.ObjectNameChangeListener#objectNameChanged(java.lang.String, com.obvelor.lisa.editor.Controller)
   */
  public void objectNameChanged(String oldname, Controller obj) {
    // Refreshes the field when this step was renamed elsewhere.
    if (info != null && info.equals(obj)) {
      setNameField(info.getName());
    }
  }

  public void stepReferenceChanged(StepConnection conn, String newTargetStep) {
    // Reacts only to NEXT connections leaving this step, and reloads the dropdown by name from the
    // step's else node under the adjusting flag, so the change is not saved back.
    if (info != null && conn.getType() == StepConnectionType.NEXT && conn.getSourceStep().equals(info.getName())) {
      nextStepIsAdjusting = true;
      nextStep.setCurrentNodeName(info.getElseNode());
      nextStepIsAdjusting = false;
    }
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.StepEditor#setStepInfo(com.obvelor.lisa.editor.model.Step)
   */
  public void setStepInfo(Step step) {
    // A null step clears the editor's target, after which display does nothing.
    info = (step == null ? null : step.getInfo());
  }

  /* (non-Javadoc)
   * @see com.obvelor.lisa.editor.model.StepEditor#destroy()
   */
  public void destroy() {
  }

  /**
   * Units offered in the from and to combos; each has a display label, a suffix letter used in
   * stored specs and a regex for one term. Order matters, because findTimeUnit and the built
   * pattern try them from first to last.
   */
  private static enum TimeUnit {
    @NonNls MILLISECONDS(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.TimeUnit.str.0"), 'T', "\\d+[Tt]?"),
    @NonNls SECONDS(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.TimeUnit.str.2"), 'S', "\\d+[Ss]"),
    @NonNls MINUTES(ModuleCore.resources.get("autogen.util.swing.controls.CronEditor.str.9"), 'M', "\\d+[Mm]"),
    @NonNls HOURS(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.TimeUnit.str.5"), 'H', "\\d+[Hh]"),
    /**
     * PROPERTY has a blank suffix and matches a {{...}} reference with a reluctant body.
     */
    @NonNls PROPERTY(ModuleCore.resources.get("autogen.editor.model.BasicStepInfoEditor.TimeUnit.str.7"), ' ', "\\{\\{.*?\\}\\}");
    private String display;
    private char suffix;
    private String pattern;

    static final TimeUnit findTimeUnit(String text) {
      for (TimeUnit timeUnit : TimeUnit.values()) {
        if (timeUnit.matches(text)) {
          return timeUnit;
        }
      }
      // No match gives null; terms captured by the think-time pattern always match some unit.
      return null;
    }

    TimeUnit(String display, char suffix, String pattern) {
      this.display = display;
      this.suffix = suffix;
      this.pattern = pattern;
    }

    private boolean matches(String text) {
      return text.matches(pattern);
    }

    /**
     * Removes the unit's suffix letter, case-insensitively, from the end of a term; PROPERTY text
     * is kept whole, braces included.
     */
    String trim(String text) {
      if (suffix != ' ') {
        int len = text.length() - 1;
        char ch = text.charAt(len);
        if (Character.toUpperCase(ch) == suffix) {
          text = text.substring(0, len);
        }
      }
      return text;
    }

    /**
     * Returns -1 for PROPERTY, which callers read as having no numeric value; for example, 2
     * MINUTES gives 120000.
     */
    int toMillis(int value) {
      if (suffix == ' ') {
        return -1;
      }
      switch (suffix) {
        case 'T': return value;
        case 'S': return value * 1000;
        case 'M': return value * 60 * 1000;
        case 'H': return value * 60 * 60 * 1000;
      }
      return value;
    }

    /**
     * Reverses trim for storage: millisecond text is stored bare, other numeric units get their
     * upper-case suffix, and PROPERTY text is wrapped in {{ and }} where missing, so "x" becomes
     * "{{x}}".
     */
    String format(String text) {
      if (suffix != 'T') {
        if (suffix == ' ') {
          if (!text.startsWith("{{")) text = "{{" + text;
          if (!text.endsWith("}}"))   text = text + "}}";
        }
        else {
          text = text + suffix;
        }
      }
      return text;
    }

    @Override
    public String toString() {
      return display;
    }
  }
}
