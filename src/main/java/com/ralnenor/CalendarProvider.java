package com.ralnenor;

import java.util.Calendar;

/**
 * Supplies the current calendar. When {@link #calendar} is set, a copy of it is
 * returned instead of the system calendar, so date based methods can use a fixed date.
 */
public class CalendarProvider {
    private static CalendarProvider instance;

    protected Calendar calendar;

    protected static CalendarProvider getInstance() {
        if (instance == null) {
            instance = new CalendarProvider();
        }
        return instance;
    }

    private Calendar getCalendar() {
        // A clone is returned so callers that set or add fields on the result cannot move the
        // fixed date seen by later calls.
        return calendar != null ? (Calendar) calendar.clone() : Calendar.getInstance();
    }

    public static Calendar currentCalendar() {
        return getInstance().getCalendar();
    }
}
