// Replacement of the DCM server's web-service client (not available from any registry): the kinds of action log record.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ActionLogType {
    ALL,
    ENTITY,
    POLICY,
    EVENT;
}
