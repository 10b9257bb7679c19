// Stand-in for a licence check: no licence exists on any board.
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIInterface;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.activation.CSWProductKey;
import java.util.ArrayList;
import java.util.List;

public class LicenseManager {
    public LicenseManager(IPMIInterface ipmi, IPMIInterfaceConfig config) { }

    public boolean checkIfLicenseExist() { return false; }

    public List<CSWProductKey> getProductKeyList() { return new ArrayList<>(); }
}
