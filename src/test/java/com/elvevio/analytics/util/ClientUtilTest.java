/*
 * Checks ClientUtil's date-key formatting, including null dates, and its test for whether a string
 * was passed.
 */
package com.elvevio.analytics.util;

import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.*;

public class ClientUtilTest {

    @Test
    public void makesDateKeys() {
        // Month 11 is December because GregorianCalendar counts months from 0, so the key is
        // 202612. Hour 9 and minute 7 are zero-padded to 0907.
        GregorianCalendar date = new GregorianCalendar(2026, 11, 5, 9, 7);
        assertEquals("202612", ClientUtil.makeYyyymm(date.getTime()));
        assertEquals("202612050907", ClientUtil.makeYyyymmddhhmm(date.getTime()));
        assertNull(ClientUtil.makeYyyymm(null));
        assertNull(ClientUtil.makeYyyymmddhhmm(null));
    }

    @Test
    public void isDataPassedCountsWhitespaceButNotEmpty() {
        assertFalse(ClientUtil.isDataPassed(null));
        assertFalse(ClientUtil.isDataPassed(""));
        // A single space counts as passed; only null and the empty string do not.
        assertTrue(ClientUtil.isDataPassed(" "));
        assertTrue(ClientUtil.isDataPassed("x"));
    }
}
