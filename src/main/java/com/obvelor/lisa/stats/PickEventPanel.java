/*
 * Shows a modal OK/Cancel dialog where the user picks a test event by name or numeric ID, an
 * optional key match expression, and whether the event counts as a counter. doDialog wraps a fresh
 * panel in the dialog, and the OK handler closes it only once isEditorValid passes, recording
 * success in allOk. The caller then reads the choices through getEventID, getMatchExpression and
 * getIsCounter.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

class PickEventPanel extends JPanel
{
    private static final String title =  ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.0");
    private JComboBox      eventNameCB;
    private JTextField     keyMatchTF;
    private JCheckBox      counterCB;

    /**
     * Set true only by the OK handler after validation and false by Cancel; closing the window any
     * other way leaves the default false, so doDialog returns null.
     */
    private boolean allOk;



    public static PickEventPanel doDialog(Component owner)
    {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(title);
        final PickEventPanel pe = new PickEventPanel();
        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout());
        p.add(pe, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);
        okc.getOk().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // An invalid entry keeps the dialog open behind an error message, so the user can
                // correct the input instead of losing it.
                String msg = pe.isEditorValid();
                if (msg != null)
                {
                    LisaGuiPanel.errorMsg(dlg, title, msg);
                    return;
                }
                pe.setAllOk(true);
                dlg.dispose();
            }
        });
        okc.getCancel().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                pe.setAllOk(false);
                dlg.dispose();
            }
        });

        SwingMisc.showDialogBox(dlg);
        if (!pe.isAllOk())
            return null;
        return pe;
    }

    public PickEventPanel()
    {
        setup();
    }

    private void setup()
    {
        // Built-in names go in first, in TestEvent.eventNames order, then custom names, so a
        // selected index below the built-in count is the same position in eventNames.
        String[] customs = TestEvent.getCustomEventNames();
        Vector v = new Vector();
        for (int i = 0; i < TestEvent.eventNames.length; i++)
            v.add(TestEvent.eventNames[i]);
        for (int i = 0; i < customs.length; i++)
            v.add(customs[i]);
        eventNameCB = new JComboBox(v);
        // Editable so the user can type a number that is not in the list; getEventID accepts such
        // text as a raw ID.
        eventNameCB.setEditable(true);
        eventNameCB.setToolTipText( ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.1"));
        eventNameCB.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent event)
            {
                // Swing fires DESELECTED for the old item and SELECTED for the new one on each
                // change, so skipping the first runs the counter check once.
                if (event.getStateChange() == ItemEvent.DESELECTED)
                    return;  // we will catch the select event
                checkBoxIfBuiltIn();
            }
        });
        keyMatchTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
        keyMatchTF.setToolTipText( ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.2"));
        counterCB = new JCheckBox( ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.3"));
        counterCB.setToolTipText( ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.4"));
        // Index 0 is the first built-in name, which the combo shows as selected when the list is
        // non-empty, so the box starts in step with it.
        counterCB.setSelected(TestEventIntegration.eventIsCounter(0));
        setLayout(new GridBagLayout());
        GridBagHelper.addRow2GB(this,  ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.5"), eventNameCB);
        GridBagHelper.addRow2GB(this,  ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.6"), keyMatchTF);
        GridBagHelper.addRow2GB(this, counterCB);
    }

    private void checkBoxIfBuiltIn()
    {
        // getSelectedIndex is the position in the list built by setup, or -1 when typed text
        // matches no entry; the index is passed on unchanged.
        counterCB.setSelected(TestEventIntegration.eventIsCounter(eventNameCB.getSelectedIndex()));
    }

    public String isEditorValid()
    {
        if (getEventID() == -1)
            return  ModuleLegacy.resources.get("autogen.stats.PickEventPanel.str.7");
        return null;
    }

    public int getEventID()
    {
        // Name lookup comes first, and only a -1 result makes the text parse as a number: a typed
        // 42 that matches no name gives ID 42, while abc gives -1. A typed -1 also fails
        // validation.
        String s = (String)eventNameCB.getSelectedItem();
        int id = TestEvent.getIDFromName(s);
        if (id == -1)
        {
            try
            {
                id = Integer.parseInt(s);
            }
            catch (Exception ex)
            {
                return -1;
            }
        }
        return id;
    }

    public String getMatchExpression()
    {
        String s = keyMatchTF.getText();
        // A blank field means match everything and comes back as *.
        return StrUtil.isEmpty(s) ? "*" : s;
    }

    public boolean getIsCounter()
    {
        return counterCB.isSelected();
    }

    public boolean isAllOk()
    {
        return allOk;
    }

    public void setAllOk(boolean allOk)
    {
        this.allOk = allOk;
    }
}
