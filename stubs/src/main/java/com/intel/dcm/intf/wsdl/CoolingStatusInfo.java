// Replacement of the DCM server's web-service client (not available from any registry): a room's cooling analysis.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CoolingStatusInfo {
    private int coolingIndicator;
    private int overCoolingIndicator;
    private int temperatureRise;
    private double averageInletTemp;

    public int getCoolingIndicator() {
        return coolingIndicator;
    }

    public void setCoolingIndicator(int coolingIndicator) {
        this.coolingIndicator = coolingIndicator;
    }

    public int getOverCoolingIndicator() {
        return overCoolingIndicator;
    }

    public void setOverCoolingIndicator(int overCoolingIndicator) {
        this.overCoolingIndicator = overCoolingIndicator;
    }

    public int getTemperatureRise() {
        return temperatureRise;
    }

    public void setTemperatureRise(int temperatureRise) {
        this.temperatureRise = temperatureRise;
    }

    public double getAverageInletTemp() {
        return averageInletTemp;
    }

    public void setAverageInletTemp(double averageInletTemp) {
        this.averageInletTemp = averageInletTemp;
    }
}
