// Replacement of the DCM server's web-service client (not available from any registry): the kinds of entity (a node, an enclosure of blades, the groups and the outlet devices).
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum EntityType {
    NODE,
    ENCLOSURE,
    RACK,
    ROW,
    ROOM,
    DATACENTER,
    LOGICAL_GROUP,
    PDU,
    UPS,
    SWITCH,
    STORAGE;

    public String value() {
        return name();
    }

    public static EntityType fromValue(String v) {
        return valueOf(v);
    }
}
