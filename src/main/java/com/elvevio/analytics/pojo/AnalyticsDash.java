/*
 * Holds the figures that one dashboard query returns for a time window, as plain serializable
 * fields that callers fill in through setters. AnalyticsHealthMis takes three of these, for day 0,
 * day 7 and day 14, and compares them.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;

/**
 * Dashboard figures for a time window. txnPerUser and sucessAmount stay -1 when not available.
 */
public class AnalyticsDash implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * A whole-number percentage, such as 90. The health checks compare it with the average of the
     * other days.
     */
    private long sucessRate;
    /**
     * When day 7 has -1 here, compute() leaves a preset average untouched. In
     * AnalyticsHealthMisTest a preset 7 stays 7.
     */
    private long txnPerUser = -1;
    private long totalTxn;
    private long sucessCount;
    private long sucessAmount = -1;

    public long getSucessRate() {
        return sucessRate;
    }

    public void setSucessRate(long sucessRate) {
        this.sucessRate = sucessRate;
    }

    public long getTxnPerUser() {
        return txnPerUser;
    }

    public void setTxnPerUser(long txnPerUser) {
        this.txnPerUser = txnPerUser;
    }

    public long getTotalTxn() {
        return totalTxn;
    }

    public void setTotalTxn(long totalTxn) {
        this.totalTxn = totalTxn;
    }

    public long getSucessCount() {
        return sucessCount;
    }

    public void setSucessCount(long sucessCount) {
        this.sucessCount = sucessCount;
    }

    public long getSucessAmount() {
        return sucessAmount;
    }

    public void setSucessAmount(long sucessAmount) {
        this.sucessAmount = sucessAmount;
    }
}
