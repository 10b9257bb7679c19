// Replacement of the DCM server's web-service client (not available from any registry): the protocols an entity is discovered and identified by.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ProtocolType {
    IPMI,
    SNMP,
    SSH,
    HTTPS;
}
