/*
 * Models one analytics event as a serializable entity that Jackson can read, and it also derives
 * its own storage id and month bucket. Callers fill it through the setters. setDateTime keeps
 * yyyyMM in step with the timestamp. makeId() must run after productName and eventTxnId are set,
 * because it builds the id from them and stores it through the inherited setId. The nested
 * MerchantInfo, CustomerInfo, AppInfo and BackendInfo objects and the free-form extraKv map hold
 * further detail, while the panBin and panSha256 setters reject values of the wrong length.
 * clone() returns a copy, or an empty event if cloning throws.
 */
package com.elvevio.analytics.entiry;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.elvevio.analytics.cb.helper.Entity;
import com.elvevio.analytics.pojo.AppInfo;
import com.elvevio.analytics.pojo.BackendInfo;
import com.elvevio.analytics.pojo.CustomerInfo;
import com.elvevio.analytics.pojo.MerchantInfo;
import com.elvevio.analytics.util.ClientUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Jackson skips unknown JSON properties when reading this class, so extra fields in an incoming
 * payload do not cause deserialization to fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsEvent extends Entity  implements Serializable, Cloneable {
    static final long serialVersionUID = 1L;
    
    //PK
    private String productName; //required PK
    private String apiUser;
    private String apiCallerIp;
    private String eventName;
    private String eventTxnId; //required PK
    private long amount;
    private String currency;
    private Date dateTime; //also used to derive yyyyMM
    private boolean status;
    private String statusValue;
    private boolean intermediate;
    
    private String bankId;
    private String programId;
    
    private String ip;
    private String panBin;
    private String panSha256;
    
    /**
     * Set by setDateTime from the timestamp. Calling setYyyyMM directly can leave it out of step
     * with dateTime.
     */
    private int yyyyMM; //derived
    private String extraKey1;
    private String extraKey2;
    private String extraKey3;
    private String extraKey4;
    private String extraKey5;
    /**
     * Stays null until addExtraKv or setExtraKv runs. It is typed for Object values, although
     * addExtraKv only ever puts Strings into it.
     */
    private Map<String, Object> extraKv;
    private String comments;
    
    private MerchantInfo merchantInfo;
    private CustomerInfo customerInfo;
    private AppInfo appInfo;
    private BackendInfo backendInfo;

    private String funnelId;
    private int funnelStepId;
    
    private int previousFunnelStepId; //use to hold the previous stepId 
    /**
     * Starts at -1, so a reader can tell "never set" apart from a real duration of zero seconds.
     */
    private long processingTimeInSec = -1;//use to hold the total processing time for a funnel if available.
    
    /**
     * Call this only after productName and eventTxnId are set. Before that, string concatenation
     * turns a null into the text "null" inside the id.
     */
    public void makeId() {
        this.setId(makeId(productName, eventTxnId, dateTime));
    }
    
    /**
     * Joins product and eventTxnId with a colon, so "wallet" and "T42" give "wallet:T42". Two
     * events sharing both values therefore get the same id.
     */
    public static String makeId(String product, String eventTxnId, Date time) {
        return product + ":" + eventTxnId;
    }
    
    public String getProductName() {
        return productName;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }
    public String getEventName() {
        return eventName;
    }
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
    public String getEventTxnId() {
        return eventTxnId;
    }
    public void setEventTxnId(String eventTxnId) {
        this.eventTxnId = eventTxnId;
    }
    public long getAmount() {
        return amount;
    }
    public void setAmount(long amount) {
        this.amount = amount;
    }
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public Date getDateTime() {
        return dateTime;
    }
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
        // A null dateTime leaves yyyyMM at its previous value instead of clearing it.
        // Integer.parseInt throws NumberFormatException if makeYyyymm returns text that is not a
        // whole number.
        if(dateTime != null) {
            this.setYyyyMM(Integer.parseInt(ClientUtil.makeYyyymm(dateTime)));
        }
    }
    public boolean isStatus() {
        return status;
    }
    public void setStatus(boolean status) {
        this.status = status;
    }
    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }
    public void setMerchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
    }
    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }
    public void setCustomerInfo(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }
    public AppInfo getAppInfo() {
        return appInfo;
    }
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
    public BackendInfo getBackendInfo() {
        return backendInfo;
    }
    public void setBackendInfo(BackendInfo backendInfo) {
        this.backendInfo = backendInfo;
    }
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
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getPanBin() {
        return panBin;
    }
    public void setPanBin(String panBin) {
        this.panBin = panBin;
        // Null is allowed. Any value longer than six characters throws IllegalArgumentException,
        // so "123456" passes and "1234567" is rejected.
        if(panBin != null && panBin.length() > 6) {
            throw new IllegalArgumentException("Bad panBin");
        }
    }
    
    public String getPanSha256() {
        return panSha256;
    }

    public void setPanSha256(String panSha256) {
        this.panSha256 = panSha256;
        // Null is allowed. Any value shorter than 20 characters throws IllegalArgumentException;
        // only the length is checked, not the characters.
        if(panSha256 != null && panSha256.length() < 20) {
            throw new IllegalArgumentException("Bad pansha256");
        }
    }

    public int getYyyyMM() {
        return yyyyMM;
    }

    public void setYyyyMM(int yyyyMM) {
        this.yyyyMM = yyyyMM;
    }

    public String getComments() {
        return comments;
    }
    public void setComments(String comments) {
        this.comments = comments;
    }
    
    public boolean isIntermediate() {
        return intermediate;
    }
    public void setIntermediate(boolean intermediate) {
        this.intermediate = intermediate;
    }
    public String getExtraKey1() {
        return extraKey1;
    }
    public void setExtraKey1(String extraKey1) {
        this.extraKey1 = extraKey1;
    }
    public String getExtraKey2() {
        return extraKey2;
    }
    public void setExtraKey2(String extraKey2) {
        this.extraKey2 = extraKey2;
    }
    public String getExtraKey3() {
        return extraKey3;
    }
    public void setExtraKey3(String extraKey3) {
        this.extraKey3 = extraKey3;
    }
    
    public Map<String, Object> getExtraKv() {
        return extraKv;
    }

    public void setExtraKv(Map<String, Object> extraKv) {
        this.extraKv = extraKv;
    }
    
    /**
     * Creates a HashMap on first use. Adding a key that is already present replaces its earlier
     * value.
     */
    public void addExtraKv(String key, String value) {
        if(this.extraKv == null) {
            this.extraKv = new HashMap<String, Object>();
        }
        this.extraKv.put(key, value);
    }

    public String getExtraKey4() {
        return extraKey4;
    }

    public void setExtraKey4(String extraKey4) {
        this.extraKey4 = extraKey4;
    }

    public String getExtraKey5() {
        return extraKey5;
    }

    public void setExtraKey5(String extraKey5) {
        this.extraKey5 = extraKey5;
    }

    public String getApiUser() {
        return apiUser;
    }

    public void setApiUser(String apiUser) {
        this.apiUser = apiUser;
    }

    public String getApiCallerIp() {
        return apiCallerIp;
    }

    public void setApiCallerIp(String apiCallerIp) {
        this.apiCallerIp = apiCallerIp;
    }

    public long getProcessingTimeInSec() {
        return processingTimeInSec;
    }

    public void setProcessingTimeInSec(long processingTimeInSec) {
        this.processingTimeInSec = processingTimeInSec;
    }

    public int getPreviousFunnelStepId() {
        return previousFunnelStepId;
    }

    public void setPreviousFunnelStepId(int previousFunnelStepId) {
        this.previousFunnelStepId = previousFunnelStepId;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getStatusValue() {
        return statusValue;
    }

    public void setStatusValue(String statusValue) {
        this.statusValue = statusValue;
    }
    
    @Override
    public AnalyticsEvent clone() {
        AnalyticsEvent event;
        try {
            event = (AnalyticsEvent) super.clone();
        } catch (Exception e) {
            event = new AnalyticsEvent();
            e.printStackTrace();
        }
        return event;
    }
    
}
