// Replacement of the DCM server's web-service client (not available from any registry): the power profile of a network device.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NetworkDevicePowerProfile {
    private int profileId;
    private String model;
    private double idlePower;
    private double maxPower;

    public int getProfileId() {
        return profileId;
    }

    public String getModel() {
        return model;
    }

    public double getIdlePower() {
        return idlePower;
    }

    public double getMaxPower() {
        return maxPower;
    }
}
