// Replacement of the maker's DCM library, which cannot be had: a group entity (rack, row, room, logical group...) as a plain bean.
package com.velvera.jdcm.nodes;

import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Property;
import com.velvera.jhierarchy.nodes.INode;

import java.util.ArrayList;
import java.util.List;

public class DcmGroup implements INode {
    private long id;
    private String name;
    // The EntityType ordinal; a group read without one is a logical group.
    private int type = EntityType.LOGICAL_GROUP.ordinal();

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public EntityType getEntityType() {
        return type > EntityType.NODE.ordinal() && type < EntityType.values().length ? EntityType.values()[type] : EntityType.LOGICAL_GROUP;
    }

    public List<Property> toProperties() {
        List<Property> list = new ArrayList<>();
        if (name != null) {
            Property property = new Property();
            property.setName(EntityProperty.NAME);
            property.setValue(name);
            list.add(property);
        }
        return list;
    }
}
