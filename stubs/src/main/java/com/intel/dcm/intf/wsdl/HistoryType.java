// Replacement of the DCM server's web-service client (not available from any registry): the kinds of policy history.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum HistoryType {
    PWR_LIMIT,
    POLICY_ACTIVE;
}
