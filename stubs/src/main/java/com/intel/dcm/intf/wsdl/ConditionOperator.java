// Replacement of the DCM server's web-service client (not available from any registry): how a reading is compared with a threshold.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ConditionOperator {
    GREATER_THAN,
    LESS_THAN,
    EQUAL_TO;

    public String value() {
        return name();
    }
}
