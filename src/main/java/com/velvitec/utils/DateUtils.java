/*
 * Text-to-Date and Date-to-text helpers built on SimpleDateFormat with the US locale; the parsing
 * entry points differ only in the zone the text is read in.
 */
package com.velvitec.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting. Null or unparsable text gives null.
 */
public class DateUtils {

    /**
     * The pattern of the visible date part.
     */
    private static final String DATE_PART_FORMAT = "dd.MM.yyyy";

    public static Date getGMTDateFromString(String text, String pattern) {
        return parse(text, pattern, TimeZone.getTimeZone("GMT"));
    }

    /**
     * Parses the text in the device's zone.
     */
    public static Date getDateFromString(String text, String pattern) {
        return parse(text, pattern, TimeZone.getDefault());
    }

    /**
     * Formats the date in the device's zone.
     */
    public static String getDateInCurrentZoneFromDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * The date part of the text, parsed and shown in the device's zone.
     */
    public static String getDatePartFromString(String text, String pattern) {
        // Parsing and formatting both use the device zone, so the date part shown matches the date
        // written in the text; null or unparsable text stays null through both steps.
        return getDatePartFromDate(getDateFromString(text, pattern));
    }

    public static String getDatePartFromDate(Date date) {
        return getDateInCurrentZoneFromDate(date, DATE_PART_FORMAT);
    }

    private static Date parse(String text, String pattern, TimeZone zone) {
        if (text == null) {
            return null;
        }
        // A fresh formatter on each call because SimpleDateFormat keeps internal state and cannot
        // be shared across threads; the US locale keeps month names independent of the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        try {
            // Default lenient parsing rolls overflow forward, so day 32 of a month comes out as
            // the first of the next, and text after the matched part is ignored.
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
