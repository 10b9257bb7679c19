// Replacement of the maker's DCM library, which cannot be had: the settings of alert syslog (a bean answered to REST callers).
package com.velvera.jdcm.web.domain;

public class SyslogConfig {
    private String syslogServer;
    private String syslogProtocol;
    private String syslogPort;

    public String getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }

    public String getSyslogProtocol() {
        return syslogProtocol;
    }

    public void setSyslogProtocol(String syslogProtocol) {
        this.syslogProtocol = syslogProtocol;
    }

    public String getSyslogPort() {
        return syslogPort;
    }

    public void setSyslogPort(String syslogPort) {
        this.syslogPort = syslogPort;
    }
}
