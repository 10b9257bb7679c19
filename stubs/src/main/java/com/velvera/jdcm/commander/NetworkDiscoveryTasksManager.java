// Replacement of the maker's DCM library, which cannot be had: the network discovery tasks of the commander's view; none runs here, so the commander handed on is not kept.
package com.velvera.jdcm.commander;

public class NetworkDiscoveryTasksManager {
    public void setDcmCommander(DcmCommander dcmCommander) {
    }
}
