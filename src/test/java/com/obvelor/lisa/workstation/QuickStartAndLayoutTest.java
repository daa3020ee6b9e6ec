package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.WalkThruPanelPrefs;
import com.obvelor.lisa.gui.CollapsiblePanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ListTable;
import com.obvelor.lisa.gui.OneOpenStack;
import com.obvelor.lisa.gui.quickstart.OptionsPanel;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;

import org.junit.Test;

/**
 * Rules the Workstation's main screens rest on: the quick start activities named in the bundle,
 * and the named ExpressionLayout of the quick start "new project file" panels.
 */
public class QuickStartAndLayoutTest {

    /**
     * ActivityList reads the activity names from the bundle; Activity then reads
     * "qsp.&lt;name&gt;.text" and ".panel" and loads the panel class from the quickstart package.
     */
    @Test
    public void everyQuickStartActivityHasTextAndAnOptionsPanel() throws Exception {
        for (String list : new String[] { "qsp.activities", "qsp.activities_vse", "qsp.inproject.activities",
                "qsp.inproject.activities_vse" }) {
            String[] names = StrUtil.makeArrayFromCommas(ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get(list)));
            assertTrue(list, names.length > 0);
            for (String name : names) {
                String prefix = "qsp." + name;
                assertFalse(prefix, (prefix + ".text").equals(ModuleLegacy.resources.get(prefix + ".text")));
                String panel = ResourceLoader.undoPseudoL10N(ModuleLegacy.resources.get(prefix + ".panel"));
                Class<?> c = Class.forName("com.obvelor.lisa.gui.quickstart." + panel, false, getClass().getClassLoader());
                assertTrue(prefix, OptionsPanel.class.isAssignableFrom(c));
            }
        }
    }

    /**
     * The layout TestManager points at (prefix com/obvelor/lisa/resources/layouts): the button
     * sits at the right edge, the field fills the gap between label and button, the bottom row
     * sits on the bottom edge and the centre fills what is left above the label row.
     */
    @Test
    public void newProjectFileLayoutPlacesComponentsByItsExpressions() {
        ExpressionLayout.setResourcePrefix("com/obvelor/lisa/resources/layouts");
        JPanel p = new JPanel(new ExpressionLayout("NewProjectFilePanel"));
        Component center = add(p, "center", 200, 100);
        Component fnLabel = add(p, "fnLabel", 60, 20);
        Component fileName = add(p, "fileName", 100, 24);
        Component go = add(p, "go", 50, 28);
        Component bl = add(p, "bl", 300, 30);

        // asked for its size, the panel stacks centre, label row and bottom row
        Dimension pref = p.getPreferredSize();
        assertEquals(100 + 8 + 28 + 8 + 30, pref.height);

        p.setSize(500, 400);
        p.doLayout();
        assertEquals(500, go.getX() + go.getWidth());
        assertEquals(fnLabel.getX() + fnLabel.getWidth() + 4, fileName.getX());
        assertEquals(go.getX() - 4, fileName.getX() + fileName.getWidth());
        assertEquals(28, fnLabel.getHeight());
        assertEquals(fnLabel.getY(), go.getY());
        assertEquals(400, bl.getY() + bl.getHeight());
        assertEquals(bl.getY() - 28 - 8, fnLabel.getY());
        assertEquals(500, center.getWidth());
        assertEquals(fnLabel.getY() - 8, center.getY() + center.getHeight());
    }

    /** A panel after a hidden one is removed by component without touching the others. */
    @Test
    public void oneOpenStackRemovesAPanelAfterAHiddenOne() {
        OneOpenStack stack = new OneOpenStack();
        stack.addItem("a", new JPanel()).setVisible(false);
        CollapsiblePanel b = stack.addItem("b", new JPanel());
        stack.remove(b);
        assertEquals(1, stack.getComponentCount());
    }

    /** The walk-through prefs panel shows, and keeps, the stored pathfinder setting. */
    @Test
    public void walkThruPrefsKeepTheStoredPathfinderSetting() {
        LisaPrefs.setPersistentPref(WalkThruPanelPrefs.LIK, "true");
        assertEquals("true", new WalkThruPanelPrefs().getPathfinderVersionExp());
        assertEquals("true", LisaPrefs.getPersistentPref(WalkThruPanelPrefs.LIK));
    }

    /** In a sorted list table, delete removes the row selected on screen. */
    @Test
    public void listTableDeletesTheSelectedRowOfASortedView() {
        List<List<String>> rows = new ArrayList<List<String>>();
        rows.add(new ArrayList<String>(Arrays.asList("b")));
        rows.add(new ArrayList<String>(Arrays.asList("a")));
        ListTable lt = new ListTable(new ArrayList<String>(Arrays.asList("name")), rows);
        JTable t = lt.getTable();
        t.setAutoCreateRowSorter(true);
        t.getRowSorter().toggleSortOrder(0);
        t.setRowSelectionInterval(0, 0); // "a"
        lt.getTableModel().delRow(t);
        assertEquals(Arrays.asList(Arrays.asList("b")), rows);
    }

    private static Component add(JPanel p, String name, int w, int h) {
        JPanel c = new JPanel();
        c.setPreferredSize(new Dimension(w, h));
        p.add(name, c);
        return c;
    }

    /** A field added before its label, each taking the other's height, gets the larger height. */
    @Test
    public void aFieldAddedBeforeItsLabelGetsTheLargerHeight() {
        JPanel p = new JPanel(new ExpressionLayout());
        Component field = new JPanel(), label = new JPanel();
        field.setPreferredSize(new Dimension(100, 30));
        label.setPreferredSize(new Dimension(50, 20));
        p.add(field, "name = 'name'; x = nameL.rx + 4; h = nameL.h");
        p.add(label, "name = 'nameL'; h = max(h, name.h)");
        p.setSize(400, 300);
        p.doLayout();
        assertEquals(30, field.getHeight());
        assertEquals(30, label.getHeight());
    }

    /** The step information editor's check boxes sit below the "to" row, in the field column. */
    @Test
    public void stepInfoLayoutPutsTheCheckBoxesBelowTheToRow() {
        ExpressionLayout.setResourcePrefix("com/obvelor/lisa/resources/layouts");
        JPanel p = new JPanel(new ExpressionLayout("BasicStepInfoEditor"));
        Map<String, Component> c = new HashMap<String, Component>();
        for (String n : new String[] { "nameLabel", "name", "nameUpdate", "fromLabel", "from", "fromType", "toLabel", "to",
                "toType", "ugf", "quiet", "eoLabel", "eo", "nextLabel", "next" }) {
            c.put(n, add(p, n, 60, 24));
        }
        c.get("nameUpdate").setVisible(false);
        p.setSize(500, 300);
        p.doLayout();
        assertEquals(c.get("name").getX(), c.get("ugf").getX());
        assertEquals(c.get("to").getY() + c.get("to").getHeight() + 4, c.get("ugf").getY());
    }
}
