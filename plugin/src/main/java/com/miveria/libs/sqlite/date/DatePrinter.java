package com.miveria.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * Interface for printing dates.
 * </p>
 */
public interface DatePrinter {
    /**
     * <p>Formats a <code>Date</code> object using a <code>StringBuffer</code>.</p>
     *
     * @param obj          the date to format
     * @param toAppendTo   the buffer to append to
     * @param fieldPosition to identify a field in the formatted text
     * @return the specified string buffer
     */
    StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition fieldPosition);

    /**
     * <p>Formats a millisecond {@code long} value.
     * </p>
     *
     * @param millis millisecond value to format
     * @return the formatted string
     */
    String format(long millis);

    /**
     * <p>Formats a {@link Date} object.</p>
     *
     * @param date the date to format
     * @return the formatted string
     */
    String format(Date date);

    /**
     * <p>Formats a {@link Calendar} object.</p>
     *
     * @param calendar the calendar to format
     * @return the formatted string
     */
    String format(Calendar calendar);

    /**
     * <p>Formats a millisecond {@code long} value into the supplied {@link StringBuffer}.</p>
     *
     * @param millis   millisecond value to format
     * @param buffer the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(long millis, StringBuffer buffer);

    /**
     * <p>Formats a {@link java.util.Date} object into the
     * supplied {@link StringBuffer}.</p>
     *
     * @param date   the date to format
     * @param buffer the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Date date, StringBuffer buffer);

    /**
     * <p>Formats a {@link Calendar} object into the
     * supplied {@link StringBuffer}.</p>
     *
     * @param calendar the calendar to format
     * @param buffer   the buffer to format into
     * @return the specified string buffer
     */
    StringBuffer format(Calendar calendar, StringBuffer buffer);

    /**
     * <p> Gets the pattern used by this formatter.</p>
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible.
     */
    String getPattern();

    /**
     * <p>Gets the time zone used by this formatter.</p>
     *
     * <p>The default {@link TimeZone} used to calculate milliseconds from the
     * epoch ({@link Calendar#YEAR}={@link Calendar#MONTH}={@link Calendar#DAY_OF_MONTH}={@link Calendar#HOUR_OF_DAY}={@link Calendar#MINUTE}={@link Calendar#SECOND}={@link Calendar#MILLISECOND}={@link Calendar#ZONE_OFFSET}=0)
     * when a {@link Calendar} is passed in to {@link #format(Calendar)}.</p>
     *
     * @return the time zone
     */
    TimeZone getTimeZone();

    /**
     * <p>Gets the locale used by this formatter.</p>
     *
     * <p>The {@link Locale} argument passed to {@link TimeZone#getDisplayName(boolean, int, Locale)} when
     * a {@link Calendar} is passed in to {@link #format(Calendar)}.</p>
     *
     * @return the locale
     */
    Locale getLocale();
}
