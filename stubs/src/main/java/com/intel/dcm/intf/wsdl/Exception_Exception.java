// Replacement of the DCM server's web-service client (not available from any registry): the checked fault of every operation.
package com.intel.dcm.intf.wsdl;

import javax.xml.ws.WebFault;

@WebFault(name = "Exception", targetNamespace = "http://wsdl.intf.dcm.intel.com/")
public class Exception_Exception extends Exception {
    private final FaultBean faultInfo;

    public Exception_Exception(String message) {
        this(message, new FaultBean());
        faultInfo.setMessage(message);
    }

    public Exception_Exception(String message, FaultBean faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FaultBean getFaultInfo() {
        return faultInfo;
    }
}
