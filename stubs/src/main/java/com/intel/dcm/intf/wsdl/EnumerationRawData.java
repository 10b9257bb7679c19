// Replacement of the DCM server's web-service client (not available from any registry): a page of raw readings and the handle of the next page (0 when none).
package com.intel.dcm.intf.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class EnumerationRawData {
    private int enumerationHandle;
    private List<RawPtData> rawPtData;

    public int getEnumerationHandle() {
        return enumerationHandle;
    }

    public void setEnumerationHandle(int enumerationHandle) {
        this.enumerationHandle = enumerationHandle;
    }

    public List<RawPtData> getRawPtData() {
        if (rawPtData == null) {
            rawPtData = new ArrayList<>();
        }
        return rawPtData;
    }
}
