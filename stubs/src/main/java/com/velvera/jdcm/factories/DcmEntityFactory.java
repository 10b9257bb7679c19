// Replacement of the maker's DCM library, which cannot be had: builds entity beans from DCM properties.
package com.velvera.jdcm.factories;

import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Property;
import com.velvera.jdcm.nodes.DcmGroup;
import com.velvera.jdcm.nodes.DcmNode;
import com.velvera.jhierarchy.nodes.INode;

public class DcmEntityFactory {
    // A DcmNode for a NODE, a DcmGroup for any other type.
    public static INode createEntity(int id, Property[] properties) {
        EntityType type = null;
        String name = null;
        for (Property property : properties) {
            if (property.getName() == EntityProperty.ENTITY_TYPE && property.getValue() != null) {
                type = EntityType.fromValue(property.getValue());
            } else if (property.getName() == EntityProperty.NAME) {
                name = property.getValue();
            }
        }
        if (type == EntityType.NODE) {
            DcmNode node = new DcmNode();
            node.setId(id);
            node.setProperties(properties);
            return node;
        }
        DcmGroup group = new DcmGroup();
        group.setId(id);
        group.setName(name);
        if (type != null) {
            group.setType(type.ordinal());
        }
        return group;
    }
}
