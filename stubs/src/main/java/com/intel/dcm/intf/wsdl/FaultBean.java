// Replacement of the DCM server's web-service client (not available from any registry): the fault detail carrying the server's message.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception")
public class FaultBean {
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }
}
