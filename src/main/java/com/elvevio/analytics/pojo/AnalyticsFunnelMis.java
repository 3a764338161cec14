/*
 * Holds one row of a funnel report: the funnel and step it belongs to, how many events reached
 * that step and how many of them succeeded.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;

/**
 * One funnel step of a funnel report: its events and how many of them succeeded.
 */
public class AnalyticsFunnelMis implements Serializable {
    static final long serialVersionUID = 1L;

    private String funnelId;
    /**
     * Rows come back ordered by this number within a funnel, so step 10 comes before step 20.
     */
    private int funnelStepId;
    private long totalTxn;
    /**
     * In the funnel test, step 10 has two events and one of them failed, so its totalTxn is 2 and
     * its sucessCount is 1.
     */
    private long sucessCount;

    public String getFunnelId() {
        return funnelId;
    }

    public void setFunnelId(String funnelId) {
        this.funnelId = funnelId;
    }

    public int getFunnelStepId() {
        return funnelStepId;
    }

    public void setFunnelStepId(int funnelStepId) {
        this.funnelStepId = funnelStepId;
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
}
