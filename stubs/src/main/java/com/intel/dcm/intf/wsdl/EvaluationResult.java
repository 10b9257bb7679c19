// Replacement of the DCM server's web-service client (not available from any registry): whether a server is under-used.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EvaluationResult {
    private int entityId;
    private boolean lowUtilization;
    private double averageUtilization;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public boolean isLowUtilization() {
        return lowUtilization;
    }

    public void setLowUtilization(boolean lowUtilization) {
        this.lowUtilization = lowUtilization;
    }

    public double getAverageUtilization() {
        return averageUtilization;
    }

    public void setAverageUtilization(double averageUtilization) {
        this.averageUtilization = averageUtilization;
    }
}
