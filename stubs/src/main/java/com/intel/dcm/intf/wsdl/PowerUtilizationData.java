// Replacement of the DCM server's web-service client (not available from any registry): one utilization and power pair of a power model.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PowerUtilizationData {
    private double utilization;
    private double power;

    public double getUtilization() {
        return utilization;
    }

    public double getPower() {
        return power;
    }
}
