// Replacement of the DCM server's web-service client (not available from any registry): the kinds of utilization metric.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum MetricType {
    CPU_UTILIZATION,
    MEMORY_UTILIZATION,
    IO_UTILIZATION,
    OUTLET_TEMP;
}
