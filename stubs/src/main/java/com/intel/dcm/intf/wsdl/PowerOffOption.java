// Replacement of the DCM server's web-service client (not available from any registry): how a node is powered off.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum PowerOffOption {
    SOFT_OFF,
    HARD_OFF;

    public String value() {
        return name();
    }
}
