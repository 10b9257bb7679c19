// Replacement of the maker's DCM library, which cannot be had: a discovered device with what a discovery task adds to it.
package com.velvera.jdcm.data;

import com.intel.dcm.intf.wsdl.EntityDiscoverInfo;

public class DcmEntityDiscoverInfo extends EntityDiscoverInfo {
    private String hostname;
    private boolean selected;
    private String serialNumber;
    private String assetTag;
    private String reason;

    public DcmEntityDiscoverInfo() {
    }

    public DcmEntityDiscoverInfo(EntityDiscoverInfo info) {
        setAddress(info.getAddress());
        setEntityType(info.getEntityType());
        setConnectorName(info.getConnectorName());
        setPlatformId(info.getPlatformId());
        setDeviceModel(info.getDeviceModel());
    }

    public DcmEntityDiscoverInfo(DcmEntityDiscoverInfo info) {
        this((EntityDiscoverInfo) info);
        hostname = info.hostname;
        selected = info.selected;
        serialNumber = info.serialNumber;
        assetTag = info.assetTag;
        reason = info.reason;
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

    public void setReason(String reason) {
        this.reason = reason;
    }
}
