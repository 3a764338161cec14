package com.elvevio.analytics.pojo;

import java.io.Serializable;

/**
 * Customer of an event. Held by AnalyticsEvent and used as a filter by AnalyticsQuery.
 */
public class CustomerInfo implements Serializable {
    static final long serialVersionUID = 1L;

    private String customerId;
    private String customerName;

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }
}
