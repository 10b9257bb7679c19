// Replacement of the DCM server's web-service client (not available from any registry): the service giving the Dcm port from the server's WSDL.
package com.intel.dcm.intf.wsdl;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class Dcm_Service extends Service {
    public static final String NAMESPACE = "http://wsdl.intf.dcm.intel.com/";

    public Dcm_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Dcm getDcmPort() {
        return getPort(new QName(NAMESPACE, "DcmPort"), Dcm.class);
    }
}
