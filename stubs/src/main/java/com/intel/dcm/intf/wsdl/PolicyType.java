// Replacement of the DCM server's web-service client (not available from any registry): the kinds of power policy.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PolicyType {
    POWER_LIMIT,
    INLET_TEMPERATURE_LIMIT;

    public String value() {
        return name();
    }
}
