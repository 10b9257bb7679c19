// Stand-in for a device check: the failure of an IPMI session command.
package com.velvera.ipmi;

public class IPMIException extends Exception {
    public IPMIException(String message) { super(message); }
}
