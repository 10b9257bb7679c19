// Replacement of the DCM server's web-service client (not available from any registry): one property of a connector's property set.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyEx {
    private EntityProperty name;
    private String value;
    private boolean required;

    public EntityProperty getName() {
        return name;
    }

    public void setName(EntityProperty name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
