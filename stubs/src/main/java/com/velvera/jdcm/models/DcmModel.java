// Replacement of the maker's DCM library, which cannot be had: the client's picture of the DCM server (its port and entity hierarchy).
package com.velvera.jdcm.models;

import com.intel.dcm.intf.wsdl.Dcm;
import com.velvera.jhierarchy.nodes.INode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DcmModel {
    private volatile Dcm dcm;
    // Replaced as a whole, never changed in place, so readers may iterate it freely.
    private volatile List<INode> entities = Collections.emptyList();

    // The shown name of a connector, from the last part of its unique name.
    public static String getConnectorDisplyName(String connectorUName) {
        if (connectorUName == null) {
            return "";
        }
        String plugin = connectorUName.substring(connectorUName.lastIndexOf('.') + 1);
        switch (plugin) {
            case "Nm15Plugin":
                return "NM 1.5";
            case "Nm20Plugin":
                return "NM 2.0";
            case "Nm30Plugin":
                return "NM 3.0";
            case "Ipmi20Plugin":
                return "IPMI 2.0";
            case "Dcmi10Plugin":
                return "DCMI 1.0";
            default:
                return plugin.endsWith("Plugin") ? plugin.substring(0, plugin.length() - "Plugin".length()) : plugin;
        }
    }

    public Dcm getDcm() {
        return dcm;
    }

    public void setDcm(Dcm dcm) {
        this.dcm = dcm;
    }

    public List<INode> getEntities() {
        return entities;
    }

    public void setEntities(List<INode> entities) {
        this.entities = Collections.unmodifiableList(new ArrayList<>(entities));
    }

    // Puts one entity in place of the one with its id, or adds it.
    public synchronized void putEntity(INode entity) {
        List<INode> list = new ArrayList<>(entities);
        list.removeIf(node -> node.getId() == entity.getId());
        list.add(entity);
        setEntities(list);
    }
}
