// Replacement of the DCM server's web-service client (not available from any registry): the service giving the Dcm port from the server's WSDL.
package com.intel.dcm.intf.wsdl;

import com.sun.xml.ws.client.WSServiceDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

/**
 * Unlike a wsimport-generated service, this class does not extend javax.xml.ws.Service, so
 * getDcmPort is all it offers.
 */
public class Dcm_Service {
    public static final String NAMESPACE = "http://wsdl.intf.dcm.intel.com/";

    private final WSServiceDelegate delegate;

    // The WSDL is read through the URL as given, so the connect and read timeouts its handler sets take effect.
    public Dcm_Service(URL wsdlLocation, QName serviceName) {
        try (InputStream wsdl = wsdlLocation.openStream()) {
            delegate = new WSServiceDelegate(new StreamSource(wsdl, wsdlLocation.toExternalForm()), serviceName, Service.class);
        } catch (IOException ex) {
            throw new WebServiceException(ex);
        }
    }

    public Dcm getDcmPort() {
        return delegate.getPort(new QName(NAMESPACE, "DcmPort"), Dcm.class);
    }
}
