package com.obvelor.util.swing.controls;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A schedule: every N minutes, hourly at a minute, daily at a time, weekly on some days at a
 * time, or monthly on a day at a time, with optional start and stop times. It is kept as a
 * record string ("freq=3;hour=2;minute=30;...") and turned into a Quartz cron expression.
 */
public class CronInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The constants start at 1. toCron treats any value outside 1 to 5 as an every-N-minutes
     * schedule.
     */
    public static final int EVERY_MINUTES = 1;
    public static final int HOURLY = 2;
    public static final int DAILY = 3;
    public static final int WEEKLY = 4;
    public static final int MONTHLY = 5;

    /** Quartz day names, Sunday first. */
    public static final String[] DAY_NAMES = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    private int frequency = EVERY_MINUTES;
    private int minutes = 15;
    private int hour;
    private int minute;
    /**
     * Index 0 is Sunday, as in DAY_NAMES.
     */
    private boolean[] days = new boolean[7];
    private int dayOfMonth = 1;
    private Date startTime;
    private Date stopTime;

    /**
     * Every 15 minutes, with no start or stop time.
     */
    public CronInfo() {
    }

    /**
     * Reads a record made by toRecord; unknown or bad entries keep their defaults.
     */
    public CronInfo(String record) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // The record must not be null. Each entry splits at its first '=', entries with no key are
        // skipped, and a repeated key keeps its last value.
        for (String part : record.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                m.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        frequency = toInt(m.get("freq"), frequency);
        minutes = toInt(m.get("minutes"), minutes);
        hour = toInt(m.get("hour"), hour);
        minute = toInt(m.get("minute"), minute);
        dayOfMonth = toInt(m.get("dom"), dayOfMonth);
        String d = m.get("days");
        if (d != null) {
            // Day names are matched ignoring case. Unknown names are ignored, and "days=" with no
            // names sets no day.
            for (String name : d.split(",")) {
                for (int i = 0; i < DAY_NAMES.length; i++)
                    if (DAY_NAMES[i].equalsIgnoreCase(name.trim()))
                        days[i] = true;
            }
        }
        long start = toLong(m.get("start")), stop = toLong(m.get("stop"));
        // Only a positive millisecond count gives a time. Zero, negative or unreadable values
        // leave it unset.
        startTime = start > 0 ? new Date(start) : null;
        stopTime = stop > 0 ? new Date(stop) : null;
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long toLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The record string CronInfo(String) reads back.
     */
    public String toRecord() {
        StringBuilder sb = new StringBuilder();
        // Example: "freq=3;minutes=15;hour=2;minute=30;days=;dom=1". Start and stop are appended
        // only when they are set.
        sb.append("freq=").append(frequency).append(";minutes=").append(minutes).append(";hour=").append(hour)
                .append(";minute=").append(minute).append(";days=").append(dayList()).append(";dom=").append(dayOfMonth);
        if (startTime != null)
            sb.append(";start=").append(startTime.getTime());
        if (stopTime != null)
            sb.append(";stop=").append(stopTime.getTime());
        return sb.toString();
    }

    private String dayList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(DAY_NAMES[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The Quartz cron expression of the schedule (seconds minutes hours day-of-month month day-of-week).
     */
    public String toCron() {
        switch (frequency) {
        case HOURLY:
            return "0 " + minute + " * * * ?";
        case DAILY:
            return "0 " + minute + " " + hour + " * * ?";
        case WEEKLY:
            String d = dayList();
            // Quartz needs "?" for day-of-month when days of the week are given. Mondays and
            // Wednesdays at 9:05 give "0 5 9 ? * MON,WED". With no days chosen it becomes "*",
            // every day.
            return "0 " + minute + " " + hour + " ? * " + (d.length() == 0 ? "*" : d);
        case MONTHLY:
            return "0 " + minute + " " + hour + " " + dayOfMonth + " * ?";
        default:
            // This covers EVERY_MINUTES and any unknown frequency. An interval of 15 gives "0 0/15
            // * * * ?", which runs at :00, :15, :30 and :45.
            return "0 0/" + Math.max(1, minutes) + " * * * ?";
        }
    }

    /**
     * Why the schedule cannot run, or null when it can.
     */
    public String validate() {
        // Checks run in order, and only the first failure is reported.
        if (frequency == EVERY_MINUTES && minutes < 1)
            return "The interval must be at least one minute.";
        // The time of day is checked for every frequency, including the ones that do not use it.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
            return "The time of day is not valid.";
        if (frequency == WEEKLY && dayList().length() == 0)
            return "Choose at least one day of the week.";
        if (frequency == MONTHLY && (dayOfMonth < 1 || dayOfMonth > 31))
            return "The day of the month must be between 1 and 31.";
        // Equal start and stop times are rejected.
        if (startTime != null && stopTime != null && !stopTime.after(startTime))
            return "The stop time must be after the start time.";
        return null;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    /** The interval of an every-N-minutes schedule. */
    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /** Whether the weekly schedule runs on the day (0 is Sunday). */
    public boolean isDay(int day) {
        // The day must be 0 to 6; any other index throws.
        return days[day];
    }

    public void setDay(int day, boolean on) {
        days[day] = on;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }
}
