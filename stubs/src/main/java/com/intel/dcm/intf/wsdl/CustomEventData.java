// Replacement of the DCM server's web-service client (not available from any registry): a custom event or notification definition.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CustomEventData {
    private int entityId;
    private CustomEventType eventType;
    private ConditionOperator conditionOperator;
    private int threshold;
    private int evalPeriod;
    private String eventDescription;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public CustomEventType getEventType() {
        return eventType;
    }

    public void setEventType(CustomEventType eventType) {
        this.eventType = eventType;
    }

    public ConditionOperator getConditionOperator() {
        return conditionOperator;
    }

    public void setConditionOperator(ConditionOperator conditionOperator) {
        this.conditionOperator = conditionOperator;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getEvalPeriod() {
        return evalPeriod;
    }

    public void setEvalPeriod(int evalPeriod) {
        this.evalPeriod = evalPeriod;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }
}
