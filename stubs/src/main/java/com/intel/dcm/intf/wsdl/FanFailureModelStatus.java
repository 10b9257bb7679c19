// Replacement of the DCM server's web-service client (not available from any registry): the state of an entity's fan failure model.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum FanFailureModelStatus {
    NOT_BUILT,
    BUILDING,
    READY;
}
