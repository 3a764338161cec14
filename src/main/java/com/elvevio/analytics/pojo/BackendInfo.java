/*
 * Holds four nullable text fields about the backend side of an event, namely version, node id,
 * error and status, as a plain serializable bean whose setters do no checks. AnalyticsEvent keeps
 * one instance, and AnalyticsQuery offers backendNodeId, backendStatus and a backendErrorSet flag
 * as matching search fields.
 */
package com.elvevio.analytics.pojo;

import java.io.Serializable;

public class BackendInfo implements Serializable {
    static final long serialVersionUID = 1L;
    
    private String backendVersion;
    private String backendNodeId;
    private String backendError;
    private String backendStatus; //for backend specific status
    
    public String getBackendVersion() {
        return backendVersion;
    }

    public void setBackendVersion(String backendVersion) {
        this.backendVersion = backendVersion;
    }

    public String getBackendNodeId() {
        return backendNodeId;
    }
    public void setBackendNodeId(String backendNodeId) {
        this.backendNodeId = backendNodeId;
    }
    public String getBackendError() {
        return backendError;
    }
    public void setBackendError(String backendError) {
        this.backendError = backendError;
    }

    public String getBackendStatus() {
        return backendStatus;
    }

    public void setBackendStatus(String backendStatus) {
        this.backendStatus = backendStatus;
    }
    
}
