/*
 * A mutable holder with no checks: each setter replaces its field, null event data included, and
 * each getter returns the last value set.
 */
package com.velvera.spm.web.dcm.data;

import com.intel.dcm.intf.wsdl.CustomEventData;

/**
 * Wraps a CustomEventData with an id and a boolean state; until set, id is 0 and state is false.
 */
public class DCMCustomEventData {
    private int id;
    private CustomEventData customEventData;
    private boolean state;
    
    public CustomEventData getCustomEventData() {
        return this.customEventData;
    }
    
    public int getId() {
        return this.id;
    }
    
    public boolean isState() {
        return this.state;
    }
    
    public void setCustomEventData(CustomEventData customEventData) {
        this.customEventData = customEventData;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setState(boolean state) {
        this.state = state;
    }
}
