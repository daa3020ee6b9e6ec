/*
 * Builds a grid form whose rows edit the fields of a CronInfo schedule, and converts between the
 * form and a CronInfo. setCronInfo loads a schedule into the controls, and getCronInfo builds a
 * new one from them. The combo's index plus one is the frequency constant, so FREQUENCIES must
 * stay in the order of those constants. updateEnabled runs after loading and on each action of the
 * frequency combo or either checkbox, and it enables only the controls that the chosen frequency
 * uses.
 */
package com.obvelor.util.swing.controls;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

/**
 * Edits a CronInfo: how often the schedule runs, when, and between which times.
 */
public class CronEditor extends JPanel {

    private static final String[] FREQUENCIES = { "Every N minutes", "Hourly", "Daily", "Weekly", "Monthly" };

    private final JComboBox<String> frequency = new JComboBox<String>(FREQUENCIES);
    private final JSpinner minutes = new JSpinner(new SpinnerNumberModel(15, 1, 100000, 1));
    private final JSpinner hour = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner minute = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    /**
     * Indexed like CronInfo's days, so index 0 is Sunday; each box is labelled from DAY_NAMES.
     */
    private final JCheckBox[] days = new JCheckBox[7];
    private final JSpinner dayOfMonth = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
    private final JCheckBox useStart = new JCheckBox("Start at");
    private final JCheckBox useStop = new JCheckBox("Stop at");
    private final JSpinner start = new JSpinner(new SpinnerDateModel());
    private final JSpinner stop = new JSpinner(new SpinnerDateModel());

    public CronEditor() {
        super(new GridBagLayout());
        JPanel dayPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (int i = 0; i < days.length; i++) {
            days[i] = new JCheckBox(CronInfo.DAY_NAMES[i]);
            dayPanel.add(days[i]);
        }
        JPanel time = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        time.add(hour);
        time.add(new JLabel(":"));
        time.add(minute);
        row(0, "Run", frequency);
        row(1, "Minutes between runs", minutes);
        row(2, "At (hour : minute)", time);
        row(3, "On days", dayPanel);
        row(4, "On day of the month", dayOfMonth);
        row(5, useStart, start);
        row(6, useStop, stop);
        ActionListener update = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateEnabled();
            }
        };
        frequency.addActionListener(update);
        useStart.addActionListener(update);
        useStop.addActionListener(update);
        // Loading a default schedule last gives every control a value and sets the enabled states
        // before the panel is shown.
        setCronInfo(new CronInfo());
    }

    private void row(int y, String label, JComponent c) {
        row(y, new JLabel(label), c);
    }

    /**
     * The control goes in column 1 and takes all the horizontal weight, so any extra width goes to
     * the control column.
     */
    private void row(int y, JComponent label, JComponent c) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = y;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(2, 4, 2, 4);
        add(label, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        add(c, gbc);
    }

    private void updateEnabled() {
        // The combo index starts at 0 and the constants start at 1: index 2 ("Daily") gives f = 3,
        // which is DAILY.
        int f = frequency.getSelectedIndex() + 1;
        minutes.setEnabled(f == CronInfo.EVERY_MINUTES);
        // The hour is not used by Hourly, and the minute is used by every frequency except
        // every-N-minutes.
        hour.setEnabled(f == CronInfo.DAILY || f == CronInfo.WEEKLY || f == CronInfo.MONTHLY);
        minute.setEnabled(f != CronInfo.EVERY_MINUTES);
        for (JCheckBox d : days)
            d.setEnabled(f == CronInfo.WEEKLY);
        dayOfMonth.setEnabled(f == CronInfo.MONTHLY);
        start.setEnabled(useStart.isSelected());
        stop.setEnabled(useStop.isSelected());
    }

    public void setCronInfo(CronInfo info) {
        // An out-of-range frequency is clamped to a valid index: 0 gives max(0, 0 - 1) = 0 ("Every
        // N minutes"), and 9 gives min(5, 9) - 1 = 4 ("Monthly").
        frequency.setSelectedIndex(Math.max(0, Math.min(FREQUENCIES.length, info.getFrequency()) - 1));
        // The spinner's minimum is 1, so a stored interval of 0 or less shows as 1.
        minutes.setValue(Integer.valueOf(Math.max(1, info.getMinutes())));
        hour.setValue(Integer.valueOf(info.getHour()));
        minute.setValue(Integer.valueOf(info.getMinute()));
        for (int i = 0; i < days.length; i++)
            days[i].setSelected(info.isDay(i));
        dayOfMonth.setValue(Integer.valueOf(info.getDayOfMonth()));
        useStart.setSelected(info.getStartTime() != null);
        useStop.setSelected(info.getStopTime() != null);
        // An unset start shows the current time and an unset stop shows one day later, so ticking
        // either box offers a usable time. The checkboxes, not these values, decide whether a time
        // is used.
        start.setValue(info.getStartTime() != null ? info.getStartTime() : new Date());
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 1);
        stop.setValue(info.getStopTime() != null ? info.getStopTime() : later.getTime());
        // setSelected on the checkboxes fires no action event, so the enabled states are refreshed
        // here directly.
        updateEnabled();
    }

    public CronInfo getCronInfo() {
        CronInfo info = new CronInfo();
        info.setFrequency(frequency.getSelectedIndex() + 1);
        info.setMinutes(((Number) minutes.getValue()).intValue());
        info.setHour(((Number) hour.getValue()).intValue());
        info.setMinute(((Number) minute.getValue()).intValue());
        for (int i = 0; i < days.length; i++)
            info.setDay(i, days[i].isSelected());
        info.setDayOfMonth(((Number) dayOfMonth.getValue()).intValue());
        // A time is kept only while its box is ticked; otherwise the spinner value is dropped and
        // null is stored.
        info.setStartTime(useStart.isSelected() ? (Date) start.getValue() : null);
        info.setStopTime(useStop.isSelected() ? (Date) stop.getValue() : null);
        return info;
    }

    /**
     * Why the schedule entered cannot run, or null when it can.
     */
    public String isCronInfoValid() {
        // Each call builds a new CronInfo from the controls, so the check always reflects what is
        // shown now.
        return getCronInfo().validate();
    }
}
