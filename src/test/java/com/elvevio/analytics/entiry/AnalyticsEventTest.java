/*
 * Checks AnalyticsEvent's own logic on single objects, with no server involved. It covers how the
 * id is built, how the yyyyMM key is derived from the date, the length checks on the pan fields,
 * the extra key-value map, and whether clone and Java serialization keep fields and nested
 * objects.
 */
package com.elvevio.analytics.entiry;

import com.elvevio.analytics.pojo.CustomerInfo;
import com.elvevio.analytics.pojo.MerchantInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.*;

public class AnalyticsEventTest {

    @Test
    public void makeIdJoinsProductAndTxnId() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setProductName("pay");
        event.setEventTxnId("T1");
        // The id is productName and eventTxnId joined by a colon, so "pay" and "T1" give "pay:T1".
        event.makeId();
        assertEquals("pay:T1", event.getId());
    }

    @Test
    public void setDateTimeDerivesYyyyMmAndNullKeepsIt() {
        AnalyticsEvent event = new AnalyticsEvent();
        // Before any date is set, yyyyMM is 0.
        assertEquals(0, event.getYyyyMM());
        event.setDateTime(new GregorianCalendar(2026, Calendar.MARCH, 5).getTime());
        // The year times 100 plus the month counted from 1: March 2026 gives 202603.
        assertEquals(202603, event.getYyyyMM());
        // A null date leaves the last derived yyyyMM in place rather than clearing it.
        event.setDateTime(null);
        assertEquals(202603, event.getYyyyMM());
    }

    @Test
    public void panChecksThrowButKeepTheValue() {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setPanBin("412345");
        // Null is accepted without an exception.
        event.setPanBin(null);
        try {
            // Seven characters throw IllegalArgumentException. The catch then checks that the
            // getter still returns the seven-character value.
            event.setPanBin("4123456");
            fail("7 characters is a bad panBin");
        } catch (IllegalArgumentException e) {
            assertEquals("4123456", event.getPanBin());
        }
        // Twenty characters are accepted, while nineteen are rejected below in the same way as
        // panBin.
        event.setPanSha256("01234567890123456789");
        try {
            event.setPanSha256("0123456789012345678");
            fail("19 characters is a bad panSha256");
        } catch (IllegalArgumentException e) {
            assertEquals("0123456789012345678", event.getPanSha256());
        }
    }

    @Test
    public void addExtraKvCreatesTheMapAndReplacesAKey() {
        AnalyticsEvent event = new AnalyticsEvent();
        // Works on a fresh event whose map was never set. The second call under "k" replaces "v1",
        // so the size stays 1.
        event.addExtraKv("k", "v1");
        event.addExtraKv("k", "v2");
        assertEquals(1, event.getExtraKv().size());
        assertEquals("v2", event.getExtraKv().get("k"));
    }

    @Test
    public void cloneAndSerializationKeepTheFields() throws Exception {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setProductName("pay");
        event.setEventTxnId("T1");
        event.makeId();
        CustomerInfo customer = new CustomerInfo();
        customer.setCustomerId("123");
        event.setCustomerInfo(customer);
        event.setMerchantInfo(new MerchantInfo());
        assertEquals("pay:T1", event.clone().getId());
        // processingTimeInSec starts at -1, and the clone keeps that value.
        assertEquals(-1, event.clone().getProcessingTimeInSec());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through ObjectOutputStream and ObjectInputStream checks that the id and the
        // nested CustomerInfo and MerchantInfo come back.
        new ObjectOutputStream(bytes).writeObject(event);
        AnalyticsEvent read = (AnalyticsEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("pay:T1", read.getId());
        assertEquals("123", read.getCustomerInfo().getCustomerId());
        assertNotNull(read.getMerchantInfo());
    }
}
