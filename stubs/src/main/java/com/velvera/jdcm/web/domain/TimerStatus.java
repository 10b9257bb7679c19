// Replacement of the maker's DCM library, which cannot be had: whether a periodic job is on (a bean answered to REST callers).
package com.velvera.jdcm.web.domain;

public class TimerStatus {
    private boolean status;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
