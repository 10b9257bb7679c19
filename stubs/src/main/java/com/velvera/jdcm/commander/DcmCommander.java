// Replacement of the maker's DCM library, which cannot be had: a client commanding the DCM server over its SOAP port.
package com.velvera.jdcm.commander;

import com.intel.dcm.intf.wsdl.Dcm;
import com.intel.dcm.intf.wsdl.Dcm_Service;
import com.intel.dcm.intf.wsdl.EntityDetailedInfo;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.Property;
import com.intel.dcm.intf.wsdl.QueryType;
import com.intel.dcm.intf.wsdl.RawPtData;
import com.velvera.jdcm.converters.DcmRemoteExceptionConverter;
import com.velvera.jdcm.factories.DcmEntityFactory;
import com.velvera.jdcm.models.DcmModel;
import com.velvera.jdcm.nodes.DcmGroup;
import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jhierarchy.nodes.INode;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

// Each command's trailing boolean is kept for its callers, which never set it; it has no effect here.
public class DcmCommander {
    public static final String WSDL_PATH = "/DCMService/services/Dcm.DcmPort?wsdl";
    private static final int CONNECT_TIMEOUT_MILLIS = 20 * 1000;
    private static final int REQUEST_TIMEOUT_MILLIS = 5 * 60 * 1000;

    private final DcmView dcmView;
    private volatile Dcm dcm;

    public DcmCommander(DcmView dcmView) {
        this.dcmView = dcmView != null ? dcmView : new DcmView();
    }

    public DcmView getDcmView() {
        return dcmView;
    }

    // True when the server's port answers; false when it cannot be reached.
    public boolean connectToDcm(String ip, int port, boolean tls) throws InterruptedException {
        try {
            URL wsdl = new URL(null, (tls ? "https" : "http") + "://" + ip + ":" + port + WSDL_PATH, new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    URLConnection connection = new URL(url.toString()).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                    connection.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
                    return connection;
                }
            });
            Dcm port0 = new Dcm_Service(wsdl, new QName(Dcm_Service.NAMESPACE, "Dcm")).getDcmPort();
            Map<String, Object> context = ((BindingProvider) port0).getRequestContext();
            context.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT_MILLIS);
            context.put("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT_MILLIS);
            port0.getVersion();
            dcm = port0;
            model().setDcm(port0);
            return true;
        } catch (MalformedURLException | WebServiceException ex) {
            return false;
        } catch (Exception_Exception ex) {
            throw failure(ex, false);
        }
    }

    public void close() {
        Dcm port0 = dcm;
        dcm = null;
        model().setDcm(null);
        model().setEntities(new ArrayList<>());
        if (port0 instanceof Closeable) {
            try {
                ((Closeable) port0).close();
            } catch (IOException | WebServiceException ex) {
                // closing is best effort
            }
        }
    }

    public String getVersion(boolean refreshView) throws InterruptedException {
        try {
            return port().getVersion();
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    // The entities under id (-1: every entity, 0: the top level) of the given type (null: any).
    // Asking for every entity of any type refreshes the model.
    public List<INode> getEntities(int id, EntityType type, boolean refreshView) throws InterruptedException {
        try {
            List<INode> entities = new ArrayList<>();
            for (EntityDetailedInfo info : port().enumerateEntitiesWithDetails(id, type)) {
                entities.add(DcmEntityFactory.createEntity(info.getEntityId(), info.getEntityProperty().toArray(new Property[0])));
            }
            if (id == -1 && type == null) {
                model().setEntities(entities);
            }
            return entities;
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    // Failures carry the server's own message (e.g. "... does not exist" for an unknown id).
    public INode getEntity(int id, boolean refreshView) throws InterruptedException {
        try {
            return DcmEntityFactory.createEntity(id, port().getEntityProperties(id).toArray(new Property[0]));
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, true);
        }
    }

    public int getPhysicalParent(int id, boolean refreshView) throws InterruptedException {
        try {
            return port().getPhysicalParent(id);
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    // Adds a node or a group and returns its id; the model gets the new entity.
    public int addEntity(INode entity, boolean forceAddition, boolean refreshView) throws InterruptedException {
        int id;
        try {
            if (entity instanceof DcmNode) {
                id = port().addEntity(EntityType.NODE, ((DcmNode) entity).toProperties(), forceAddition);
            } else if (entity instanceof DcmGroup) {
                DcmGroup group = (DcmGroup) entity;
                id = port().addEntity(group.getEntityType(), group.toProperties(), forceAddition);
            } else {
                throw new InterruptedException("Cannot add an entity of " + entity.getClass().getSimpleName());
            }
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
        remodel(id);
        return id;
    }

    // Sends the properties that are set (null ones are left alone on the server).
    public void updateEntity(INode entity, boolean forceSetting, boolean refreshView) throws InterruptedException {
        List<Property> properties;
        if (entity instanceof DcmNode) {
            properties = ((DcmNode) entity).toProperties();
        } else if (entity instanceof DcmGroup) {
            properties = ((DcmGroup) entity).toProperties();
        } else {
            throw new InterruptedException("Cannot update an entity of " + entity.getClass().getSimpleName());
        }
        try {
            port().setEntityProperties((int) entity.getId(), properties, forceSetting);
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
        remodel((int) entity.getId());
    }

    public RawPtData getLatestQueryData(int id, QueryType queryType, boolean refreshView) throws InterruptedException {
        try {
            return port().getLatestQueryData(id, queryType);
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    public void rediscoverNodeCapabilities(int nodeId, boolean refreshView) throws InterruptedException {
        try {
            port().rediscoverNodeCapabilities(nodeId);
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    // Subscribes the handler URL once: an already subscribed URL keeps its handler id.
    public int subscribeEventHandler(String handlerUrl, boolean refreshView) throws InterruptedException {
        try {
            Dcm port0 = port();
            for (Integer handlerId : port0.enumerateEventHandlers()) {
                if (handlerUrl.equals(port0.getEventHandler(handlerId))) {
                    return handlerId;
                }
            }
            return port0.subscribeEventHandler(handlerUrl);
        } catch (Exception_Exception | WebServiceException ex) {
            throw failure(ex, false);
        }
    }

    private DcmModel model() {
        return dcmView.getModel();
    }

    private Dcm port() throws InterruptedException {
        Dcm port0 = dcm;
        if (port0 == null) {
            throw new InterruptedException("Not connected to the DCM server");
        }
        return port0;
    }

    // Reads one entity back into the model; the command itself has already succeeded.
    private void remodel(int id) {
        try {
            model().putEntity(getEntity(id, false));
        } catch (InterruptedException ex) {
            // the next hierarchy refresh brings it
        }
    }

    private static InterruptedException failure(Exception cause, boolean filter) {
        String message = cause.getMessage();
        InterruptedException ex = new InterruptedException(filter ? DcmRemoteExceptionConverter.filterDcmException(message) : message);
        ex.initCause(cause);
        return ex;
    }
}
