// Replacement of the maker's DCM library, which cannot be had: which services of the DCM server are running (a bean answered to REST callers).
package com.velvera.jdcm.web.domain;

public class Service {
    private boolean dataCenterManagerServerRunning;
    private boolean dataCenterManagerSnmpRunning;
    private boolean dataCenterManagerRunning;
    private boolean dataCenterManagerDatabaseRunning;

    public boolean isDataCenterManagerServerRunning() {
        return dataCenterManagerServerRunning;
    }

    public void setDataCenterManagerServerRunning(boolean dataCenterManagerServerRunning) {
        this.dataCenterManagerServerRunning = dataCenterManagerServerRunning;
    }

    public boolean isDataCenterManagerSnmpRunning() {
        return dataCenterManagerSnmpRunning;
    }

    public void setDataCenterManagerSnmpRunning(boolean dataCenterManagerSnmpRunning) {
        this.dataCenterManagerSnmpRunning = dataCenterManagerSnmpRunning;
    }

    public boolean isDataCenterManagerRunning() {
        return dataCenterManagerRunning;
    }

    public void setDataCenterManagerRunning(boolean dataCenterManagerRunning) {
        this.dataCenterManagerRunning = dataCenterManagerRunning;
    }

    public boolean isDataCenterManagerDatabaseRunning() {
        return dataCenterManagerDatabaseRunning;
    }

    public void setDataCenterManagerDatabaseRunning(boolean dataCenterManagerDatabaseRunning) {
        this.dataCenterManagerDatabaseRunning = dataCenterManagerDatabaseRunning;
    }
}
