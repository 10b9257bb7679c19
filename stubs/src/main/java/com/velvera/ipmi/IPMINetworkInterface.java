// Stand-in for a device check: an open IPMI session (none can be opened).
package com.velvera.ipmi;

public interface IPMINetworkInterface {
}
