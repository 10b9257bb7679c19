// Replacement of the DCM server's web-service client (not available from any registry): the events the server raises by itself.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PredefinedEventType {
    ENTITY_ADDED,
    ENTITY_REMOVED,
    NODE_POWER_ON,
    NODE_POWER_OFF,
    POLICY_ACTIVATED,
    POLICY_DEACTIVATED,
    COMMUNICATION_LOST;

    public String value() {
        return name();
    }
}
