// Replacement of the DCM server's web-service client (not available from any registry): a policy definition with low and high priority lists.
package com.intel.dcm.intf.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyData {
    private int entityId;
    private PolicyType policyType;
    private int threshold;
    private String policyDescription;
    private List<Integer> lowPriorityList;
    private List<Integer> highPriorityList;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public PolicyType getPolicyType() {
        return policyType;
    }

    public void setPolicyType(PolicyType policyType) {
        this.policyType = policyType;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    public List<Integer> getLowPriorityList() {
        if (lowPriorityList == null) {
            lowPriorityList = new ArrayList<>();
        }
        return lowPriorityList;
    }

    public List<Integer> getHighPriorityList() {
        if (highPriorityList == null) {
            highPriorityList = new ArrayList<>();
        }
        return highPriorityList;
    }
}
