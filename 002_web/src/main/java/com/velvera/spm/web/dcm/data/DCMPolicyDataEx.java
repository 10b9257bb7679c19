/*
 * Mutable holder shaped like the plain policy holder but wrapping the extended policy data type:
 * an integer id, that data and a boolean state, each read and written through unchecked getters
 * and setters.
 */
package com.velvera.spm.web.dcm.data;

import com.intel.dcm.intf.wsdl.PolicyDataEx;

public class DCMPolicyDataEx {
    private int id;
    private PolicyDataEx policydataEx;
    private boolean state;
    
    public int getId() {
        return this.id;
    }
    
    public PolicyDataEx getPolicydataEx() {
        return this.policydataEx;
    }
    
    public boolean isState() {
        return this.state;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setPolicydataEx(PolicyDataEx policydataEx) {
        this.policydataEx = policydataEx;
    }
    
    public void setState(boolean state) {
        this.state = state;
    }
}
