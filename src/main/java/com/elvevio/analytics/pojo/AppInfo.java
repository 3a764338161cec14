package com.elvevio.analytics.pojo;

import java.io.Serializable;

/**
 * Device the event came from. Held by AnalyticsEvent, which is Serializable.
 */
public class AppInfo implements Serializable {
    static final long serialVersionUID = 1L;

    private String deviceId;
    private String simId;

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
}
