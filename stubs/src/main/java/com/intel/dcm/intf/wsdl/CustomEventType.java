// Replacement of the DCM server's web-service client (not available from any registry): the reading a custom event or notification watches.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum CustomEventType {
    AVG_PWR,
    MAX_PWR,
    MIN_PWR,
    AVG_INLET_TEMP,
    MAX_INLET_TEMP,
    MIN_INLET_TEMP;

    public String value() {
        return name();
    }
}
