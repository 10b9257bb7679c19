// Replacement of the DCM server's web-service client (not available from any registry): the server-wide settings.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum GlobalProperty {
    SAMPLING_PERIOD,
    DATA_RETENTION_PERIOD,
    TEMPERATURE_UNIT;

    public String value() {
        return name();
    }
}
