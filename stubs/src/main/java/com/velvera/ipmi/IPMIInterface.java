// Stand-in for a device check: an IPMI session commands are sent through (none can be opened).
package com.velvera.ipmi;

public interface IPMIInterface extends IPMINetworkInterface {
}
