// Replacement of the DCM server's web-service client (not available from any registry): the days of the week of a policy or task schedule.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum Day {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY;
}
