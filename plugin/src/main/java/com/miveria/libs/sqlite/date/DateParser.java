package com.miveria.libs.sqlite.date;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * Interface for date parsing objects, keeping the parsing and
 * formatting pairs in synch is important.
 * </p>
 * <p> Synchronization is not guaranteed between the formatter returned
 * any static methods, and any produced date parsers,
 * if parsers are retrieved and used at the same time while the
 * defaults are changed.
 *
 * @see <a href="http://commons.apache.org/proper/commons-lang/javadocs/api-r1543371/org/apache/commons/lang3/time/DateFormatUtils.html">FastDateFormat</a>
 */
public interface DateParser {
    /**
     * Parses a text string to produce a <code>Date</code>.
     * <p>
     * The method attempts to parse text starting at the index given by
     * <code>pos</code>.
     * If parsing succeeds, then the index of <code>pos</code> is updated
     * to the index after the last character used (parsing does not necessarily
     * use all characters up to the end of the string), and the parsed
     * date is returned. The updated <code>pos</code> can be used to
     * indicate the starting point for the next call to this method.
     * If an error occurs, then the index of <code>pos</code> is not
     * changed, the error index of <code>pos</code> is set to the index of
     * the character where the error occurred, and null is returned.
     * </p>
     * <p>This parsing operation uses the {@link GregorianCalendar} default constructor,
     * which creates a new {@link GregorianCalendar} with the
     * default time zone with the default locale.
     * </p>
     *
     * @param source A <code>String</code>, part of which should be parsed.
     * @param pos    A <code>ParsePosition</code> object with index and error
     *               index information as described above.
     * @return A <code>Date</code> parsed from the string. In case of
     * error, returns null.
     */
    Date parse(String source, ParsePosition pos);

    /**
     * Parses a text string to produce a <code>Date</code>.
     * <p>This parsing operation uses the {@link GregorianCalendar} default constructor,
     * which creates a new {@link GregorianCalendar} with the
     * default time zone with the default locale.
     *
     * </p>
     *
     * @param source A <code>String</code>, part of which should be parsed.
     * @return A <code>Date</code> parsed from the string.
     * @throws ParseException if the beginning of the specified string cannot be parsed.
     */
    Date parse(String source) throws ParseException;

    /**
     * <p> Gets the pattern used by this parser.</p>
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible.
     */
    String getPattern();

    /**
     * <p>Gets the time zone used by this parser.</p>
     *
     * <p>The default {@link TimeZone} used to create a {@link GregorianCalendar} when
     * no {@link TimeZone} is passed in to {@link #parse(String, ParsePosition)}.</p>
     *
     * @return the time zone
     */
    TimeZone getTimeZone();

    /**
     * <p>Gets the locale used by this parser.</p>
     *
     * <p>The default {@link Locale} used to create a {@link GregorianCalendar} when
     * no {@link Locale} is passed in to {@link #parse(String, ParsePosition)}.</p>
     *
     * @return the locale
     */
    Locale getLocale();

    /**
     * Parses text from the index held by pos, with the same index and error-index contract as
     * parse(String, ParsePosition). The result is typed as Object so callers written against
     * java.text.Format can use this parser directly. On failure the caller must check pos, because
     * the method signals the error through the position rather than an exception. A caller that
     * ignores the error index cannot tell a bad string from an empty one.
     */
    Object parseObject(String source, ParsePosition pos);

    /**
     * Parses a date/time string.
     *
     * @param source A <code>String</code>, part of which should be parsed.
     * @return An <code>Object</code> parsed from the string.
     * @throws ParseException if the beginning of the specified string cannot be parsed.
     */
    Object parseObject(String source) throws ParseException;
}
