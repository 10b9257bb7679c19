// Stand-in for a device check: the FRU read command (no IPMI session layer, so it fails).
package com.velvera.ipmi;

public class IPMIFRUCommand {
    public IPMIFRUCommand(IPMIInterface ipmi) { }

    public FRUInfo getFRUData() throws IPMIException { throw new IPMIException("no IPMI session"); }
}
