// Replacement of the DCM server's web-service client (not available from any registry): the kinds of power and inlet temperature reading.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum QueryType {
    AVG_PWR,
    MAX_PWR,
    MIN_PWR,
    AVG_INLET_TEMP,
    MAX_INLET_TEMP,
    MIN_INLET_TEMP,
    AVG_CPU_PWR,
    AVG_MEM_PWR;
}
