// Replacement of the maker's DCM library, which cannot be had: a discovered device with what a discovery task adds to it.
package com.velvera.jdcm.data;

import com.intel.dcm.intf.wsdl.EntityDiscoverInfo;
import com.intel.dcm.intf.wsdl.EntityType;

public class DcmEntityDiscoverInfo {
    private String address;
    private EntityType entityType;
    private String connectorName;
    private String platformId;
    private String deviceModel;
    private String hostname;
    private boolean selected;
    private String serialNumber;
    private String assetTag;
    private String reason;

    public DcmEntityDiscoverInfo() {
    }

    public DcmEntityDiscoverInfo(EntityDiscoverInfo info) {
        address = info.getAddress();
        entityType = info.getEntityType();
        connectorName = info.getConnectorName();
        platformId = info.getPlatformId();
        deviceModel = info.getDeviceModel();
    }

    public DcmEntityDiscoverInfo(DcmEntityDiscoverInfo info) {
        address = info.address;
        entityType = info.entityType;
        connectorName = info.connectorName;
        platformId = info.platformId;
        deviceModel = info.deviceModel;
        hostname = info.hostname;
        selected = info.selected;
        serialNumber = info.serialNumber;
        assetTag = info.assetTag;
        reason = info.reason;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
