// Stand-in for a device check: hands out a session controller that cannot open a session.
package com.velvera.ipmi;

public class IPMIVersion {
    public static ISessionController getSessionController(IPMIInterfaceConfig config) {
        return new ISessionController() { };
    }
}
