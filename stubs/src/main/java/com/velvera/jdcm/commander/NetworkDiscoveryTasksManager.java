// Replacement of the maker's DCM library, which cannot be had: holder of the commander that network discovery tasks use.
package com.velvera.jdcm.commander;

public class NetworkDiscoveryTasksManager {
    private volatile DcmCommander dcmCommander;

    public DcmCommander getDcmCommander() {
        return dcmCommander;
    }

    public void setDcmCommander(DcmCommander dcmCommander) {
        this.dcmCommander = dcmCommander;
    }
}
