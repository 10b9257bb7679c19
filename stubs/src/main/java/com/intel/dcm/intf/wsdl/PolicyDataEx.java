// Replacement of the DCM server's web-service client (not available from any registry): a policy definition with a reserve budget, entity priorities and its schedule.
package com.intel.dcm.intf.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class PolicyDataEx {
    private int entityId;
    private PolicyType policyType;
    private int threshold;
    private int reserveBudget;
    private String policyDescription;
    private List<EntityPriority> priorityList;
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar startTime;
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar endTime;
    private int startHour;
    private int endHour;
    private List<Day> days;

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

    public int getReserveBudget() {
        return reserveBudget;
    }

    public void setReserveBudget(int reserveBudget) {
        this.reserveBudget = reserveBudget;
    }

    public String getPolicyDescription() {
        return policyDescription;
    }

    public void setPolicyDescription(String policyDescription) {
        this.policyDescription = policyDescription;
    }

    public List<EntityPriority> getPriorityList() {
        if (priorityList == null) {
            priorityList = new ArrayList<>();
        }
        return priorityList;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar startTime) {
        this.startTime = startTime;
    }

    public XMLGregorianCalendar getEndTime() {
        return endTime;
    }

    public void setEndTime(XMLGregorianCalendar endTime) {
        this.endTime = endTime;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public List<Day> getDays() {
        if (days == null) {
            days = new ArrayList<>();
        }
        return days;
    }
}
