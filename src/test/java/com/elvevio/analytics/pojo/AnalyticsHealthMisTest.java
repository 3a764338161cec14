/*
 * Checks AnalyticsHealthMis, which compares one day's dashboard figures with the averages of two
 * earlier ones. The day 7 and day 14 figures are averaged, and day 0 is flagged where it falls
 * more than a threshold below the average. The tests cover the default threshold, a custom one,
 * and the -1 and missing-day cases.
 */
package com.elvevio.analytics.pojo;

import org.junit.Test;

import static org.junit.Assert.*;

public class AnalyticsHealthMisTest {

    /**
     * The arguments follow the field order: rate, per user, total, successes, amount.
     */
    private static AnalyticsDash dash(long sucessRate, long txnPerUser, long totalTxn, long sucessCount, long sucessAmount) {
        AnalyticsDash dash = new AnalyticsDash();
        dash.setSucessRate(sucessRate);
        dash.setTxnPerUser(txnPerUser);
        dash.setTotalTxn(totalTxn);
        dash.setSucessCount(sucessCount);
        dash.setSucessAmount(sucessAmount);
        return dash;
    }

    /**
     * day0 is the window being judged; day7 and day14 give the averages it is measured against.
     */
    private static AnalyticsHealthMis health(AnalyticsDash day0, AnalyticsDash day7, AnalyticsDash day14) {
        AnalyticsHealthMis health = new AnalyticsHealthMis();
        health.setAnalyticsDashDay0(day0);
        health.setAnalyticsDashDay7(day7);
        health.setAnalyticsDashDay14(day14);
        return health;
    }

    @Test
    public void computeAveragesAndFlagsDropsAboveTwentyPercent() {
        // day0 is below the average on every figure: rate 65 against 90, 150 against 200, 70
        // against 100, 50 against 80 and 500 against 1000.
        AnalyticsHealthMis health = health(dash(65, 150, 70, 50, 500), dash(90, 200, 100, 80, 1000), dash(91, 200, 100, 80, 1000));
        health.compute();
        // (90 + 91) / 2 is 181 / 2, which truncates to 90.
        assertEquals(90, health.getAvgSucessRate());
        assertEquals(200, health.getAvgTxnPerUser());
        assertEquals(100, health.getAvgTxnCount());
        assertEquals(80, health.getAvgSucessCount());
        assertEquals(1000, health.getAvgSucessAmount());
        assertTrue(health.isSucessRateDropped());
        assertTrue(health.isAvgTxnPerUserIsHigh());
        assertTrue(health.isTxnCountDropped());
        assertTrue(health.isSucessCountDropped());
        assertTrue(health.isSucessAmountDropped());
    }

    @Test
    public void dropOfExactlyTheThresholdSetsNoFlag() {
        // The rate falls 20 points (90 to 70), and each other figure sits exactly 20% below its
        // average. None of these raises a flag.
        AnalyticsHealthMis health = health(dash(70, 160, 80, 64, 800), dash(90, 200, 100, 80, 1000), dash(90, 200, 100, 80, 1000));
        health.compute();
        assertFalse(health.isSucessRateDropped());
        assertFalse(health.isAvgTxnPerUserIsHigh());
        assertFalse(health.isTxnCountDropped());
        assertFalse(health.isSucessCountDropped());
        assertFalse(health.isSucessAmountDropped());
        // With a threshold of 10, the same 20-point and 20% drops now raise the flags.
        health.compute(10);
        assertTrue(health.isSucessRateDropped());
        assertTrue(health.isTxnCountDropped());
    }

    @Test
    public void unavailableOrMissingDaysLeaveTheAveragesAsTheyWere() {
        // The -1 values mark figures as unavailable. The preset average of 7 stays, the amount
        // average stays 0, and no amount flag is raised even though day0 is far lower.
        AnalyticsHealthMis health = health(dash(90, 1, 1, 1, 1), dash(90, -1, 100, 80, 1000), dash(90, 200, 100, 80, -1));
        health.setAvgTxnPerUser(7);
        health.compute();
        assertEquals(7, health.getAvgTxnPerUser());
        assertEquals(0, health.getAvgSucessAmount());
        assertFalse(health.isSucessAmountDropped());

        // With day7 null the averages stay 0, so a day0 of all zeros raises no flag.
        health = health(dash(0, 0, 0, 0, 0), null, dash(90, 200, 100, 80, 1000));
        health.compute();
        assertEquals(0, health.getAvgSucessRate());
        assertFalse(health.isSucessRateDropped());
        assertFalse(health.isTxnCountDropped());
    }
}
