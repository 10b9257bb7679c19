// Replacement of the maker's DCM library, which cannot be had: an event the DCM server posted to this event handler (the first eight fields travel; the rest are filled here).
package com.velvera.jdcm.data;

public class DcmEvent {
    private String severityLevel;
    private String predefinedEventType;
    private int customEventId;
    private int policyId;
    private int entityId;
    private String eventTime;
    private String information;
    private String data;
    private transient String remoteAddress;
    private transient String entityName;
    private transient String entityType;
    private transient String nodeIp;
    private transient String physicalParentName;

    public String getSeverityLevel() {
        return severityLevel;
    }

    public void setSeverityLevel(String severityLevel) {
        this.severityLevel = severityLevel;
    }

    public String getPredefinedEventType() {
        return predefinedEventType;
    }

    public void setPredefinedEventType(String predefinedEventType) {
        this.predefinedEventType = predefinedEventType;
    }

    public int getCustomEventId() {
        return customEventId;
    }

    public void setCustomEventId(int customEventId) {
        this.customEventId = customEventId;
    }

    public int getPolicyId() {
        return policyId;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getEventTime() {
        return eventTime;
    }

    public void setEventTime(String eventTime) {
        this.eventTime = eventTime;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setNodeIp(String nodeIp) {
        this.nodeIp = nodeIp;
    }

    public void setPhysicalParentName(String physicalParentName) {
        this.physicalParentName = physicalParentName;
    }
}
