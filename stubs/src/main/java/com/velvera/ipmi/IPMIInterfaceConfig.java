// Replacement of a library that cannot be had: the address and credentials of a BMC.
package com.velvera.ipmi;

public class IPMIInterfaceConfig {
    private String ip, userName, password;

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public void setPrivilege(byte privilege) { } // no session opens here, so no privilege is asked for
}
