// Replacement of the DCM server's web-service client (not available from any registry): one named property of an entity.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Property {
    private EntityProperty name;
    private String value;

    public EntityProperty getName() {
        return name;
    }

    public void setName(EntityProperty name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
