// Replacement of the DCM server's web-service client (not available from any registry): a server's average utilization and power.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WorkloadPattern {
    private double cpuUtilization;
    private double memoryUtilization;
    private double ioUtilization;
    private double power;

    public double getCpuUtilization() {
        return cpuUtilization;
    }

    public void setCpuUtilization(double cpuUtilization) {
        this.cpuUtilization = cpuUtilization;
    }

    public double getMemoryUtilization() {
        return memoryUtilization;
    }

    public void setMemoryUtilization(double memoryUtilization) {
        this.memoryUtilization = memoryUtilization;
    }

    public double getIoUtilization() {
        return ioUtilization;
    }

    public void setIoUtilization(double ioUtilization) {
        this.ioUtilization = ioUtilization;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }
}
