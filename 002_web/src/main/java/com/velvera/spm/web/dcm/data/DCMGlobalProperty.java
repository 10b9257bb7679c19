/*
 * Mutable holder pairing a global property with a string value, through plain getters and setters
 * that keep exactly what they are given.
 */
package com.velvera.spm.web.dcm.data;

import com.intel.dcm.intf.wsdl.GlobalProperty;

public class DCMGlobalProperty {
    private GlobalProperty globalProperty;
    private String value;
    
    public GlobalProperty getGlobalProperty() {
        return this.globalProperty;
    }
    
    public String getValue() {
        return this.value;
    }
    
    public void setGlobalProperty(GlobalProperty globalProperty) {
        this.globalProperty = globalProperty;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
}
