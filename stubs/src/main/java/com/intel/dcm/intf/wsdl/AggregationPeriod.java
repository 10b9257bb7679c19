// Replacement of the DCM server's web-service client (not available from any registry): an aggregation period (seconds) available over a time span.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class AggregationPeriod {
    private int period;
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar startTime;
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar endTime;

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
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
}
