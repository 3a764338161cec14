/*
 * Compares today's dashboard figures with the mean of the figures from seven and fourteen days
 * earlier, and raises a flag for each metric that has fallen by more than a threshold. Callers set
 * the three AnalyticsDash snapshots, call compute(), and then read the averages and flags through
 * the getters. compute first fills the average fields from the day-7 and day-14 snapshots, then
 * sets each boolean flag by comparing the day-0 snapshot with those averages. The day-0 snapshot
 * must be set before compute runs. If the day-7 or day-14 snapshot is missing, the averages simply
 * keep their earlier values, which are 0 by default.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyticsHealthMis implements Serializable {
    /**
     * Each compute call logs the change at INFO for every metric whose day-0 value is below its
     * average.
     */
    private static final Logger logger = Logger.getLogger(AnalyticsHealthMis.class.getName()); 
    
    static final long serialVersionUID = 1L;
    private AnalyticsDash analyticsDashDay0; //current date data
    private AnalyticsDash analyticsDashDay7; //last 7th day
    private AnalyticsDash analyticsDashDay14; //last 14th day   
    
    /**
     * These averages are filled by compute from the day-7 and day-14 values using integer
     * division, so (7 + 8) / 2 gives 7.
     */
    private long avgSucessRate; 
    private long avgTxnPerUser;  
    private long avgTxnCount; 
    private long avgSucessCount; 
    private long avgSucessAmount;
    
    /**
     * These flags are written by compute. Each one ends up false unless the matching day-0 value
     * is below its average by more than the threshold.
     */
    private boolean sucessRateDropped;
    private boolean avgTxnPerUserIsHigh;   
    private boolean txnCountDropped; 
    private boolean sucessCountDropped; 
    private boolean sucessAmountDropped;

    public void compute() {
        // Uses 20 as the default threshold.
        compute(20);
    }
    
    public void compute(int percentChange) {
        // The averages are refreshed only when both older snapshots are present; otherwise they
        // keep whatever value they had before.
        if(this.getAnalyticsDashDay7() != null && this.getAnalyticsDashDay14() != null) {
            this.avgSucessRate = (this.getAnalyticsDashDay7().getSucessRate() + this.getAnalyticsDashDay14().getSucessRate())/2;
            
            // A -1 on either side marks an unavailable figure, so this average is skipped and
            // keeps its earlier value. The success-amount average below follows the same rule.
            if(this.getAnalyticsDashDay7().getTxnPerUser() != -1 && this.getAnalyticsDashDay14().getTxnPerUser() != -1) {
                this.avgTxnPerUser = (this.getAnalyticsDashDay7().getTxnPerUser() + this.getAnalyticsDashDay14().getTxnPerUser())/2;                                
            }
            
            this.avgTxnCount = (this.getAnalyticsDashDay7().getTotalTxn() + this.getAnalyticsDashDay14().getTotalTxn())/2;
            
            this.avgSucessCount = (this.getAnalyticsDashDay7().getSucessCount() + this.getAnalyticsDashDay14().getSucessCount())/2;
            
            if(this.getAnalyticsDashDay7().getSucessAmount() != -1 && this.getAnalyticsDashDay14().getSucessAmount() != -1) {
                this.avgSucessAmount = (this.getAnalyticsDashDay7().getSucessAmount() + this.getAnalyticsDashDay14().getSucessAmount())/2; 
            }            
        }
        
        // Throws NullPointerException if the day-0 snapshot was never set. The success rate uses
        // the plain difference, not a percentage: an average of 90 and today's 65 give a change of
        // 25, which is above 20, so the flag is set, while a change of exactly 20 leaves it false.
        // With no greater-than-zero guard, a day-0 rate of 0 can raise this flag.
        if(this.analyticsDashDay0.getSucessRate() < this.avgSucessRate) {
            long change = avgSucessRate - this.analyticsDashDay0.getSucessRate();
            logger.log(Level.INFO, "sucessRateDropped change: {0}", change);
            
            if(change > percentChange) {
                this.setSucessRateDropped(true);
            } else {
                this.setSucessRateDropped(false);
            }
        } else {
            this.setSucessRateDropped(false);
        }
        
        // Both the average and today's value must be above zero, so a day-0 figure of 0 or -1
        // never sets this flag. The flag becomes true when today's transactions per user fall
        // below the average by more than percentChange percent.
        if(this.avgTxnPerUser > 0 && this.analyticsDashDay0.getTxnPerUser() > 0 && 
                this.analyticsDashDay0.getTxnPerUser() < this.avgTxnPerUser) {
            long change = avgTxnPerUser - this.analyticsDashDay0.getTxnPerUser();
            // Scales the gap to a whole percentage of the average using integer division: an
            // average of 8 and today's 6 give 2 * 100 / 8 = 25.
            change = change * 100 /  avgTxnPerUser;
            logger.log(Level.INFO, "avgTxnPerUserIsHigh change: {0}", change);
           
            if(change > percentChange) {
                this.setAvgTxnPerUserIsHigh(true);
            } else {
                this.setAvgTxnPerUserIsHigh(false);
            }
        } else {
            this.setAvgTxnPerUserIsHigh(false);
        }
        
        // Uses the same percentage rule for total transactions. An average of 200 with 150 today
        // gives 25, which is flagged at the default of 20, while 170 today gives 15, which is not.
        if(this.avgTxnCount > 0 && this.analyticsDashDay0.getTotalTxn() > 0 && 
                this.analyticsDashDay0.getTotalTxn() < avgTxnCount) {
            long change = avgTxnCount - this.analyticsDashDay0.getTotalTxn();
            change = change * 100 /  avgTxnCount;
            logger.log(Level.INFO, "txnCountDropped change: {0}", change);
           
            if(change > percentChange) {
                this.setTxnCountDropped(true);
            } else {
                this.setTxnCountDropped(false);
            }
        } else {
            this.setTxnCountDropped(false);
        }
        
        // Uses the same percentage rule for the success count, with the same requirement that both
        // values are above zero.
        if(this.avgSucessCount > 0 && this.analyticsDashDay0.getSucessCount() > 0 && 
                this.analyticsDashDay0.getSucessCount() < avgSucessCount) {
            long change = avgSucessCount - this.analyticsDashDay0.getSucessCount();
            change = change * 100 /  avgSucessCount;
            logger.log(Level.INFO, "sucessCountDropped change: {0}", change);
           
            if(change > percentChange) {
                this.setSucessCountDropped(true);
            } else {
                this.setSucessCountDropped(false);
            }
        } else {
            this.setSucessCountDropped(false);
        }
        
        // Uses the same rule for the success amount. If either older snapshot reported -1, this
        // average may still hold an earlier value.
        if(this.avgSucessAmount > 0 && this.analyticsDashDay0.getSucessAmount() > 0 && 
                this.analyticsDashDay0.getSucessAmount() < avgSucessAmount) {
            long change = avgSucessAmount - this.analyticsDashDay0.getSucessAmount();
            change = change * 100 /  avgSucessAmount;
            logger.log(Level.INFO, "sucessAmountDropped change: {0}", change);
           
            if(change > percentChange) {
                this.setSucessAmountDropped(true);
            } else {
                this.setSucessAmountDropped(false);
            }
        } else {
            this.setSucessAmountDropped(false);
        }
        
    }

    public long getAvgSucessRate() {
        return avgSucessRate;
    }

    public void setAvgSucessRate(long avgSucessRate) {
        this.avgSucessRate = avgSucessRate;
    }

    public long getAvgTxnPerUser() {
        return avgTxnPerUser;
    }

    public void setAvgTxnPerUser(long avgTxnPerUser) {
        this.avgTxnPerUser = avgTxnPerUser;
    }

    public long getAvgTxnCount() {
        return avgTxnCount;
    }

    public void setAvgTxnCount(long avgTxnCount) {
        this.avgTxnCount = avgTxnCount;
    }

    public long getAvgSucessCount() {
        return avgSucessCount;
    }

    public void setAvgSucessCount(long avgSucessCount) {
        this.avgSucessCount = avgSucessCount;
    }

    public long getAvgSucessAmount() {
        return avgSucessAmount;
    }

    public void setAvgSucessAmount(long avgSucessAmount) {
        this.avgSucessAmount = avgSucessAmount;
    }

    public AnalyticsDash getAnalyticsDashDay0() {
        return analyticsDashDay0;
    }

    public void setAnalyticsDashDay0(AnalyticsDash analyticsDashDay0) {
        this.analyticsDashDay0 = analyticsDashDay0;
    }

    public AnalyticsDash getAnalyticsDashDay7() {
        return analyticsDashDay7;
    }

    public void setAnalyticsDashDay7(AnalyticsDash analyticsDashDay7) {
        this.analyticsDashDay7 = analyticsDashDay7;
    }

    public AnalyticsDash getAnalyticsDashDay14() {
        return analyticsDashDay14;
    }

    public void setAnalyticsDashDay14(AnalyticsDash analyticsDashDay14) {
        this.analyticsDashDay14 = analyticsDashDay14;
    }

    public boolean isSucessRateDropped() {
        return sucessRateDropped;
    }

    public void setSucessRateDropped(boolean sucessRateDropped) {
        this.sucessRateDropped = sucessRateDropped;
    }

    public boolean isAvgTxnPerUserIsHigh() {
        return avgTxnPerUserIsHigh;
    }

    public void setAvgTxnPerUserIsHigh(boolean avgTxnPerUserIsHigh) {
        this.avgTxnPerUserIsHigh = avgTxnPerUserIsHigh;
    }

    public boolean isTxnCountDropped() {
        return txnCountDropped;
    }

    public void setTxnCountDropped(boolean txnCountDropped) {
        this.txnCountDropped = txnCountDropped;
    }

    public boolean isSucessCountDropped() {
        return sucessCountDropped;
    }

    public void setSucessCountDropped(boolean sucessCountDropped) {
        this.sucessCountDropped = sucessCountDropped;
    }

    public boolean isSucessAmountDropped() {
        return sucessAmountDropped;
    }

    public void setSucessAmountDropped(boolean sucessAmountDropped) {
        this.sucessAmountDropped = sucessAmountDropped;
    }
}
