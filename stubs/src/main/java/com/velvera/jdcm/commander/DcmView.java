// Replacement of the maker's DCM library, which cannot be had: the commander's view, here only holding the model and the discovery tasks.
package com.velvera.jdcm.commander;

import com.velvera.jdcm.models.DcmModel;

public class DcmView {
    private final DcmModel model = new DcmModel();
    private final NetworkDiscoveryTasksManager networkDiscoveryTasksManager = new NetworkDiscoveryTasksManager();

    public DcmModel getModel() {
        return model;
    }

    public NetworkDiscoveryTasksManager getNetworkDiscoveryTasksManager() {
        return networkDiscoveryTasksManager;
    }

    // This view does not poll power, so there is nothing to stop.
    public void stopMonitorPower() {
    }
}
