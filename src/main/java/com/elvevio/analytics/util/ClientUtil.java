/*
 * Formats dates as compact digit strings using the default time zone, returns null for a null
 * date, and checks whether a string has any characters.
 */
package com.elvevio.analytics.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ClientUtil {
    private static final SimpleDateFormat sdfYyyymm = new SimpleDateFormat("yyyyMM");
    private static final SimpleDateFormat sdfYyyymmddhhmm = new SimpleDateFormat("yyyyMMddHHmm");

    public static String makeYyyymm(Date date) {
        // A null date gives null, not an empty string.
        if(date == null)
            return null;
        else
            return sdfYyyymm.format(date);
    }

    public static String makeYyyymmddhhmm(Date date) {
        if(date == null)
            return null;
        else
            return sdfYyyymmddhhmm.format(date);
    }

    public static boolean isDataPassed(String param) {
        // Only null or empty gives false, so a string of only spaces counts as passed.
        if(param == null || param.isEmpty())
            return false;
        else
            return true;
    }
}
