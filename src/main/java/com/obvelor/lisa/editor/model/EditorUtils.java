/*
 * Static helpers shared by the model editors. They provide display names, type labels and tool
 * tips for controllers, a case-insensitive duplicate-name check, and the "add" menus together with
 * the commands those menus emit. createAddMenus encodes each item's action command as
 * "add:<key>:<index>", isCreateControllerCmd recognises that form, and createController decodes it
 * against a type map. The map passed to createController must therefore be the one the menu was
 * built from, or the index can point to another type.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.processors.persistence.StepInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.EventSubprocessCompanionController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public final class EditorUtils {
    /**
     * Lets a caller veto individual types when add menus are built.
     */
    public interface AddItemFilter {
        public boolean canBeAdded(FullTypeExplain type);
    }

    /**
     * Wrap width, in characters, for menu item tool tips.
     */
    private static final int TOOLTIP_LENGTH = 60;
    /**
     * Environment property read through Boolean.valueOf, so only a case-insensitive "true" shows
     * experimental types.
     */
    public static final String PROP_ENABLE_EXPERIMENTAL = "lisa.experimental";

    /**
     * Returns a new list, so callers can change it without altering the node list returned by the
     * model.
     */
    static final List<Controller> convertStepList(TestCaseInfo modelInfo) {
        List<TestNodeInfo> steps = modelInfo.getNodes();
        List<Controller> result = new ArrayList<Controller>(steps.size());
        result.addAll(steps);
        return result;
    }

    /**
     * Data sets and assertions fall back to their type name when unnamed. An unnamed filter first
     * gets a generated name through adjustName. If the filter is still unnamed, or the controller
     * is of any other kind, the display name is used.
     */
    public static String getName(Controller controller) {
        if (controller instanceof DataSetController) {
            DataSetController dsc = (DataSetController) controller;
            return StrUtil.isEmpty(dsc.getName()) ? dsc.getTypeName() : dsc.getName();
        }
        if (controller instanceof AssertControllerBase) {
            AssertControllerBase acb = (AssertControllerBase) controller;
            return StrUtil.isEmpty(acb.getName()) ? acb.getTypeName() : acb.getName();
        }
        if (controller instanceof FilterController) {
            FilterController fc = (FilterController) controller;
            if (StrUtil.isEmpty(fc.getName())) {
                ControllerBase.adjustName(fc);
            }
            String name = fc.getName();
            if (!StrUtil.isEmpty(name)) {
                return name;
            }
        }
        return controller.getDisplayName();
    }

    /**
     * Each known controller kind reports its own type label, and any other controller falls back
     * to its display name.
     */
    static String getType(Controller controller) {
        if (controller instanceof TestNodeInfo) {
            return ((TestNodeInfo) controller).getTypeName();
        }
        if (controller instanceof DataSetController) {
            return ((DataSetController) controller).getTypeName();
        }
        if (controller instanceof AssertControllerBase) {
            return ((AssertControllerBase) controller).getTypeName();
        }
        if (controller instanceof FilterController) {
            return ((FilterController) controller).getTypeName();
        }
        if (controller instanceof EventSubprocessCompanionController) {
            return ((EventSubprocessCompanionController) controller).getEditorUtilsType();
        }
        return controller.getDisplayName();
    }

    /**
     * Gathers lines: the last error message first, then, when showType is set, the type label
     * inserted at the front. A step shows its own tool tip, or its type plus the assertions that
     * jump to it. An assertion appends its target, and a data set may add a stage-ender line. One
     * line is returned as is, and several are joined as HTML, e.g. ["Type","Error"] becomes
     * "<html>Type<br>Error".
     */
    static String getToolTipText(Controller controller, boolean showType) {
        List<String> list = new ArrayList<String>();
        String text = controller == null ? null : controller.getLastErrorMessage();
        if (text != null) {
            list.add(text);
        }

        if (showType && controller != null) {
            String type = getType(controller);
            if (controller instanceof TestNodeInfo) {
                String tooltip = ((TestNodeInfo) controller).getToolTipText();
                if (tooltip != null) {
                    type = tooltip;
                } else {
                    String referers = getReferringGAs((TestNodeInfo) controller);
                    if (referers != null) {
                        type = MessageFormat.format(
                            ModuleLegacy.resources.get("model.editor.graph.ga.step.ref"),
                            type,
                            referers);
                    }
                }
            } else if (controller instanceof AssertControllerBase) {
                AssertControllerBase acb = (AssertControllerBase) controller;
                if (acb.getTestCaseInfo() != null) {
                    TestNodeInfo tni = acb.getTestCaseInfo().findNode(acb.getThen());
                    if (tni != null) {
                        // End-type nodes are shown by name alone; other targets are wrapped in the
                        // "go to" message.
                        String target = tni.isNodeEndType() ? tni.toString() : MessageFormat.format(
                            ModuleLegacy.resources.get("model.editor.graph.go.to"),
                            tni.toString());
                        if (type == null) {
                            type = target;
                        } else {
                            type += ", " + target + "";
                        }
                    }
                }
            } else if (controller instanceof DataSetController) {
                DataSetController ds = (DataSetController) controller;
                TestCaseInfo tci = ds.getTestCase();
                TestNodeInfo tni = ds.getTestNode();
                // The stage-ender note applies only to a non-local data set attached to the test
                // case's first node whose atend value is "end".
                if (!ds.local && tci.getNodes().get(0).equals(tni)
                        && "end".equals(ds.atend)) {
                    list.add(ModuleLegacy.resources.get("model.editor.stage.ender"));
                }
            }
            list.add(0, type);
        }
        // No error and no type means no tool tip at all.
        if (list.size() == 0) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        }
        StringBuilder buffer = new StringBuilder();
        for (String line : list) {
            if (buffer.length() == 0) {
                buffer.append("<html>");
            } else {
                buffer.append("<br>");
            }
            buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * Joins, comma-separated, the names of all assertions whose "then" target equals this step's
     * name. Returns null when none match. Every assertion entry is cast to AssertControllerBase.
     */
    private static final String getReferringGAs(TestNodeInfo tni) {
        String name = tni.getName();
        StringBuilder buffer = new StringBuilder();
        for (Controller controller : tni.getTestCaseInfo().getAssertions()) {
            AssertControllerBase assertion = (AssertControllerBase) controller;
            if (name.equals(assertion.getThen())) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(assertion.getName());
            }
        }
        return buffer.length() == 0 ? null : buffer.toString();
    }

    /**
     * Compares case-insensitively with each element name, so "Data1" clashes with "data1". The
     * name must be non-null.
     */
    public static final boolean isNameUsed(List<Controller> controllers, String name) {
        for (Controller controller : controllers) {
            if (name.equalsIgnoreCase(controller.getElementName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one menu per map key, in the map's iteration order. An item is skipped when the
     * filter rejects it, when its type is archived, or when it is experimental and the property is
     * off. The command index is the item's position in the full type list, not in the menu, so it
     * still maps back after skipping. Menus left empty are dropped.
     */
    public static final List<JMenu> createAddMenus(
        Map<String, List<FullTypeExplain>> typeMap,
        ActionListener listener,
        AddItemFilter filter) {
        List<JMenu> result = new ArrayList<JMenu>();
        for (String key : typeMap.keySet()) {
            List<FullTypeExplain> list = typeMap.get(key);
            if (list.size() > 0) {
                JMenu menu = new JMenu(key);
                for (int loop = 0; loop < list.size(); loop++) {
                    FullTypeExplain fte = list.get(loop);

                    boolean proceed = true;
                    if (filter != null) {
                        proceed = filter.canBeAdded(fte);
                    }
                    if (!proceed) {
                        continue;
                    } else if (fte.getStatus() == TestObjectStatus.ARCHIVED) {
                        continue;
                    } else if (fte.getStatus() == TestObjectStatus.EXPERIMENTAL && !isExperimentalEnabled()) {
                        continue;
                    }

                    JMenuItem item = new JMenuItem(fte.getOneLiner());
                    StringBuffer toolTipText = StrUtil.wrapText(fte.getFullExplain(), TOOLTIP_LENGTH, true);
                    StepInfo stepInfo = TestObjectUtil.getStepInfo(fte.getType());
                    if (stepInfo != null && !StrUtil.isEmpty(stepInfo.getIconSmall())) {
                        item.setIcon(Resources.getIcon(stepInfo.getIconSmall()));
                    }
                    // For key "Common" and list position 3 this gives "add:Common:3".
                    item.setActionCommand("add:" + key + ":" + loop + "");
                    item.addActionListener(listener);
                    item.setToolTipText(toolTipText.toString());
                    menu.add(item);
                }
                if (menu.getItemCount() > 0) {
                    result.add(menu);
                }
            }
        }
        return result;
    }

    private static Boolean isExperimentalEnabled() {
        return Boolean.valueOf(Environment.getProperty(PROP_ENABLE_EXPERIMENTAL, "false"));
    }

    /**
     * Accepts commands that start with "add:" and end in an integer after the last colon.
     * "add:X:7" passes; "add:X:y" fails on the parse.
     */
    public static final boolean isCreateControllerCmd(String cmd) {
        if (cmd.startsWith("add:")) {
            int p = cmd.lastIndexOf(':');
            if (p >= 0) {
                try {
                    Integer.parseInt(cmd.substring(p + 1));
                    return true;
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return false;
    }

    public static final Controller createController(
        String category,
        Map<String, List<FullTypeExplain>> map,
        String command) {
        // The key runs from after the four-character "add:" up to the last colon, so a key that
        // itself contains colons survives. For example, "add:A:B:2" gives key "A:B" and index 2.
        int p = command.lastIndexOf(':');
        String key = command.substring(4, p);
        int index = Integer.parseInt(command.substring(p + 1));
        FullTypeExplain fte = map.get(key).get(index);
        Intersections intersections = new Intersections(category);

        return intersections.makeControllerForTcClass(fte.getType());
    }

    /**
     * Builds the controller, then points it at the model and step. Steps are also migrated into
     * the model. A NamedObject gets a unique generated name marked as calculated.
     */
    public static final Controller createController(
        String category,
        Map<String, List<FullTypeExplain>> map,
        String command,
        TestCaseInfo modelInfo,
        TestNodeInfo step) {
        Controller controller = createController(category, map, command);
        controller.setEditorTarget(modelInfo, step);
        if (controller instanceof TestNodeInfo) {
            ((TestNodeInfo) controller).migrate(modelInfo, null);
        }
        String name = null;
        if (controller instanceof NamedObject) {
            NamedObject ctr = (NamedObject) controller;
            name = ctr.createUniqueName(ctr.generateName());
            ctr.setName(name);
            ctr.setNameType(NamedObject.NameType.CALCULATED_NAME);
        }
        return controller;
    }

    /**
     * Private constructor; the class has only static members.
     */
    private EditorUtils() {
    }
}
