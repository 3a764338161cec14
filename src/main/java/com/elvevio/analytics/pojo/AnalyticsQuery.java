/*
 * Holds the criteria for searching stored analytics events. It carries identity fields that mirror
 * AnalyticsEvent, amount and date ranges, optional yes/no filters, flattened customer, device,
 * backend and merchant keys, and paging values. It has no logic of its own: callers fill only the
 * fields they want to filter on, leave the rest null or at their defaults, and read them back
 * through the getters. Some field types differ from AnalyticsEvent, so values copied across may
 * need converting.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;
import java.util.Date;

public class AnalyticsQuery implements Serializable {
    static final long serialVersionUID = 1L;
    
    private String productName;
    private String bankId;
    private String programId;
    
    private String apiUser;
    private String eventName;
    private String eventTxnId;
    /**
     * Both amount bounds start at -1, so a bound still at -1 has not been set by a caller.
     */
    private long fromAmount = -1;
    private long toAmount = -1;
    private String currency;
    private Date fromDateTime;
    private Date toDateTime;
    /**
     * This is text here, whereas AnalyticsEvent stores yyyyMM as an int derived from its
     * timestamp.
     */
    private String yyyyMM;
    
    /**
     * Boxed rather than primitive so that null can mean "no filter" alongside true and false. The
     * other Boolean fields work the same way.
     */
    private Boolean status;//for filter on failure or success. ::optional
    
    private String statusValue;
    
    private Boolean intermediate; //::optional
    private Boolean sortByDateDesc; //::optional : newest entry first if true else oldest entry first
    
    private Boolean customerIdSet; //only the request that have the value set
    /**
     * Stores the reference the caller passes, so later changes to that object show up in this
     * query.
     */
    private CustomerInfo customerInfo;
    private String deviceId;
    private String simId;
    
    /**
     * These mirror backendNodeId and backendStatus in BackendInfo. backendErrorSet takes the place
     * of the backendError text.
     */
    private String backendNodeId;
    private Boolean backendErrorSet; //only the request that have the value set
    private String backendStatus;
    
    /**
     * Flat search fields, whereas AnalyticsEvent carries merchant details in a nested
     * MerchantInfo.
     */
    private String merchantName;
    private String merchantId;
    
    private String ip;
    private String panBin;
    private String panSha256;
    private String extraKey1;
    private String extraKey2;
    private String extraKey3;
    private String extraKey4;
    private String extraKey5;
    
    private String funnelId;
    /**
     * Text here, although AnalyticsEvent holds the step id as an int, so a numeric step must be
     * converted to a string.
     */
    private String funnelStepId;

    /**
     * Also text, while the matching AnalyticsEvent field is an int.
     */
    private String previousFunnelStepId; //to query on the pattern across the funnel steps with this previousFunnelStepId.
    
    //Common Properties
    private int limit = 50; //Param : navigation
    private int offset = 0; //Param : navigation
    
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
    public String getCurrency() {
        return currency;
    }
    public void setCurrency(String currency) {
        this.currency = currency;
    }
    public String getFunnelId() {
        return funnelId;
    }
    public void setFunnelId(String funnelId) {
        this.funnelId = funnelId;
    }
    public String getFunnelStepId() {
        return funnelStepId;
    }
    public void setFunnelStepId(String funnelStepId) {
        this.funnelStepId = funnelStepId;
    }
    public String getProductName() {
        return productName;
    }
    public void setProductName(String productName) {
        this.productName = productName;
    }
    public Date getFromDateTime() {
        return fromDateTime;
    }
    public void setFromDateTime(Date fromDateTime) {
        this.fromDateTime = fromDateTime;
    }
    public Date getToDateTime() {
        return toDateTime;
    }
    public void setToDateTime(Date toDateTime) {
        this.toDateTime = toDateTime;
    }
    public String getYyyyMM() {
        return yyyyMM;
    }
    public void setYyyyMM(String yyyyMM) {
        this.yyyyMM = yyyyMM;
    }
        
    public Boolean getIntermediate() {
        return intermediate;
    }
    public void setIntermediate(Boolean intermediate) {
        this.intermediate = intermediate;
    }
    /**
     * Returns a Boolean that may be null. Unboxing it straight into a boolean throws
     * NullPointerException when no status filter was set.
     */
    public Boolean getStatus() {
        return status;
    }
    public void setStatus(Boolean status) {
        this.status = status;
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
    }
    public String getPanSha256() {
        return panSha256;
    }
    public void setPanSha256(String panSha256) {
        this.panSha256 = panSha256;
    }
    public long getFromAmount() {
        return fromAmount;
    }
    public void setFromAmount(long fromAmount) {
        this.fromAmount = fromAmount;
    }
    public long getToAmount() {
        return toAmount;
    }
    public void setToAmount(long toAmount) {
        this.toAmount = toAmount;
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
    
    public int getLimit() {
        return limit;
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }
    public int getOffset() {
        return offset;
    }
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    public Boolean getCustomerIdSet() {
        return customerIdSet;
    }
    public void setCustomerIdSet(Boolean customerIdSet) {
        this.customerIdSet = customerIdSet;
    }
    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }
    public void setCustomerInfo(CustomerInfo customerInfo) {
        this.customerInfo = customerInfo;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public String getSimId() {
        return simId;
    }
    public void setSimId(String simId) {
        this.simId = simId;
    }
    public String getBackendNodeId() {
        return backendNodeId;
    }
    public void setBackendNodeId(String backendNodeId) {
        this.backendNodeId = backendNodeId;
    }
    public Boolean getBackendErrorSet() {
        return backendErrorSet;
    }
    public void setBackendErrorSet(Boolean backendErrorSet) {
        this.backendErrorSet = backendErrorSet;
    }
    public String getBackendStatus() {
        return backendStatus;
    }
    public void setBackendStatus(String backendStatus) {
        this.backendStatus = backendStatus;
    }
    public String getMerchantName() {
        return merchantName;
    }
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
    public String getMerchantId() {
        return merchantId;
    }
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
    public Boolean getSortByDateDesc() {
        return sortByDateDesc;
    }
    public void setSortByDateDesc(Boolean sortByDateDesc) {
        this.sortByDateDesc = sortByDateDesc;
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
    public String getPreviousFunnelStepId() {
        return previousFunnelStepId;
    }
    public void setPreviousFunnelStepId(String previousFunnelStepId) {
        this.previousFunnelStepId = previousFunnelStepId;
    }
    public String getApiUser() {
        return apiUser;
    }
    public void setApiUser(String apiUser) {
        this.apiUser = apiUser;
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
}
