// Stand-in for a device check: the IPMI session layer is not rebuilt, so no session can be opened.
package com.velvera.ipmi;

public interface ISessionController {
    default IPMINetworkInterface startup(IPMIInterfaceConfig config) { return null; }
    default void closeSession() { }
}
