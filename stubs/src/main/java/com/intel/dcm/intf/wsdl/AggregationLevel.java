// Replacement of the DCM server's web-service client (not available from any registry): which entities' readings a query covers.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum AggregationLevel {
    SELF,
    CHILDREN,
    SELF_AND_CHILDREN;
}
