// Replacement of the maker's DCM library, which cannot be had: the state of the connection to the DCM server (a bean answered to REST callers).
package com.velvera.jdcm.web.domain;

public class DcmServer {
    private boolean connect;
    private String version;
    private String ip;
    private int port;
    private boolean tls;

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
    }
}
