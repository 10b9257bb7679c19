/*
 * Mutable holder that pairs one entity's integer id and type with its detailed info and the ids of
 * its child entities, each field read and written through a plain getter and setter with no
 * checks.
 */
package com.velvera.spm.web.dcm.data;

import com.intel.dcm.intf.wsdl.EntityDetailedInfo;
import com.intel.dcm.intf.wsdl.EntityType;

import java.util.List;

public class DCMEntityData {
    private int id;
    private EntityType entityType;
    private EntityDetailedInfo entityDetailedInfo;
    /**
     * Children are referenced only by id, and the setter keeps the caller's list itself, so later
     * changes to that list show through here.
     */
    private List<Integer> childIds;
    
    public List<Integer> getChildIds() {
        return this.childIds;
    }
    
    public EntityDetailedInfo getEntityDetailedInfo() {
        return this.entityDetailedInfo;
    }
    
    public EntityType getEntityType() {
        return this.entityType;
    }
    
    public int getId() {
        return this.id;
    }
    
    public void setChildIds(List<Integer> childIds) {
        this.childIds = childIds;
    }
    
    public void setEntityDetailedInfo(EntityDetailedInfo entityDetailedInfo) {
        this.entityDetailedInfo = entityDetailedInfo;
    }
    
    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }
    
    public void setId(int id) {
        this.id = id;
    }
}
