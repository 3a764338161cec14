/*
 * Holds a merchant's id and name as a plain serializable pair, with no checks on either value.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;

/**
 * Merchant of an event. Held by AnalyticsEvent, which is Serializable.
 */
public class MerchantInfo implements Serializable {
    /**
     * A fixed version id, so that a serialized event holding this object reads back while the
     * fields stay compatible.
     */
    static final long serialVersionUID = 1L;

    private String merchantId;
    private String merchantName;

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
