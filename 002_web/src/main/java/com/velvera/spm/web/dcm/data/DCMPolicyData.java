/*
 * Mutable holder that keeps a policy's integer id and policy data together with a boolean state
 * flag, all set and read through plain accessors without validation.
 */
package com.velvera.spm.web.dcm.data;

import com.intel.dcm.intf.wsdl.PolicyData;

public class DCMPolicyData {
    private int id;
    private PolicyData policydata;
    /**
     * False until setState is called.
     */
    private boolean state;
    
    public int getId() {
        return this.id;
    }
    
    public PolicyData getPolicydata() {
        return this.policydata;
    }
    
    public boolean isState() {
        return this.state;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setPolicydata(PolicyData policydata) {
        this.policydata = policydata;
    }
    
    public void setState(boolean state) {
        this.state = state;
    }
}
