// Replacement of the DCM server's web-service client (not available from any registry): an entity's id with all its properties.
package com.intel.dcm.intf.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EntityDetailedInfo {
    private int entityId;
    private List<Property> entityProperty;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public List<Property> getEntityProperty() {
        if (entityProperty == null) {
            entityProperty = new ArrayList<>();
        }
        return entityProperty;
    }
}
