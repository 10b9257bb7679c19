// Replacement of the DCM server's web-service client (not available from any registry): an enclosure and the ids of its blades.
package com.intel.dcm.intf.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EnclosureBladeInfo {
    private int enclosureId;
    private List<Integer> bladeIds;

    public int getEnclosureId() {
        return enclosureId;
    }

    public void setEnclosureId(int enclosureId) {
        this.enclosureId = enclosureId;
    }

    public List<Integer> getBladeIds() {
        if (bladeIds == null) {
            bladeIds = new ArrayList<>();
        }
        return bladeIds;
    }
}
