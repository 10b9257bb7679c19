// Replacement of a library that cannot be had: the base of a Redfish command run against a BMC.
package com.velvera.redfish;

import com.velvera.ipmi.IPMIInterfaceConfig;

public abstract class RedfishCommand {
    protected String[] parameters;
    protected IPMIInterfaceConfig config;
    protected int statusCode;

    public IPMIInterfaceConfig getConfig() { return config; }
    public void setConfig(IPMIInterfaceConfig config) { this.config = config; }
    public void setParameters(String[] parameters) { this.parameters = parameters; }
    public int getStatusCode() { return statusCode; }

    public abstract boolean preValidate();

    public abstract void runCommand() throws Exception;
}
