// Replacement of the DCM server's web-service client (not available from any registry): one reading: its value, its time and the sampling period in seconds.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
public class RawPtData {
    private double value;
    @XmlSchemaType(name = "dateTime")
    private XMLGregorianCalendar time;
    private int period;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public XMLGregorianCalendar getTime() {
        return time;
    }

    public void setTime(XMLGregorianCalendar time) {
        this.time = time;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
