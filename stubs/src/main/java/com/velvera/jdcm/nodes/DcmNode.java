// Replacement of the maker's DCM library, which cannot be had: a node entity as a bean over its DCM properties.
package com.velvera.jdcm.nodes;

import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Property;
import com.velvera.jhierarchy.nodes.INode;
import com.velvera.jutility.util.SecretUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class DcmNode implements INode {
    public static final String DEFAULT_PASSWORD = "ADMIN";

    // The properties this bean models; others the server reports (the type, read-only facts) are not kept.
    private static final Set<EntityProperty> MODELED = EnumSet.of(EntityProperty.NAME, EntityProperty.CONNECTOR_NAME,
            EntityProperty.BMC_ADDRESS, EntityProperty.BMC_USER, EntityProperty.BMC_PASSWORD, EntityProperty.BMC_MAC_ADDRESS,
            EntityProperty.BMC_GUID, EntityProperty.CAPABILITIES, EntityProperty.ORIGINAL_CAPABILITY, EntityProperty.NODE_STATUS,
            EntityProperty.NODE_POLICY_STATUS, EntityProperty.NODE_PWR_LIMIT, EntityProperty.PLATFORM_ID, EntityProperty.DEVICE_TYPE,
            EntityProperty.DEVICE_MODEL, EntityProperty.MIN_POWER_DRAW, EntityProperty.MAX_POWER_DRAW, EntityProperty.DERATED_PWR,
            EntityProperty.ASSET_TAG, EntityProperty.FIRMWARE_VERSION, EntityProperty.CUSTOMIZED_INFO,
            EntityProperty.DCM_SERVER_ADDRESS, EntityProperty.ENCLOSURE_ADDRESS, EntityProperty.HTTPS_ADDRESS,
            EntityProperty.SNMP_ADDRESS, EntityProperty.SSH_ADDRESS, EntityProperty.INBAND_ADDRESS,
            EntityProperty.MANAGEMENT_DCM_SERVER_ID);

    private long id;
    // Only properties that are set are held, and only those are sent on add or update.
    private final Map<EntityProperty, String> properties = new EnumMap<>(EntityProperty.class);
    private String connectorDName;
    private String swPassword = DEFAULT_PASSWORD;
    private int swExpired = -1;

    public void copy(INode node) {
        id = node.getId();
        properties.clear();
        if (node instanceof DcmNode) {
            DcmNode other = (DcmNode) node;
            properties.putAll(other.properties);
            connectorDName = other.connectorDName;
            swPassword = other.swPassword;
            swExpired = other.swExpired;
        } else {
            setName(node.getName());
        }
    }

    // Customized info is "<password encrypted with the BMC address as key>,<state>", state -1 (no
    // software FRU), 0 (product key valid) or 1 (not valid). Anything else leaves the defaults.
    public void parseCustomizedInfo() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        swPassword = DEFAULT_PASSWORD;
        swExpired = -1;
        String[] parts = getCustomizedInfo().split(",", 2);
        if (parts.length < 2) {
            return;
        }
        swPassword = SecretUtility.aESDecrypt(getBmcAddress().getBytes(), parts[0]);
        try {
            swExpired = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException ex) {
            swExpired = -1;
        }
    }

    public void setProperties(Property[] entityProperties) {
        for (Property property : entityProperties) {
            if (MODELED.contains(property.getName())) {
                set(property.getName(), property.getValue());
            }
        }
    }

    public List<Property> toProperties() {
        List<Property> list = new ArrayList<>();
        for (Map.Entry<EntityProperty, String> entry : properties.entrySet()) {
            Property property = new Property();
            property.setName(entry.getKey());
            property.setValue(entry.getValue());
            list.add(property);
        }
        return list;
    }

    private String get(EntityProperty name) {
        String value = properties.get(name);
        return value == null ? "" : value;
    }

    private void set(EntityProperty name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getType() {
        return EntityType.NODE.ordinal();
    }

    @Override
    public String getName() {
        return get(EntityProperty.NAME);
    }

    public void setName(String name) {
        set(EntityProperty.NAME, name);
    }

    public String getSwPassword() {
        return swPassword;
    }

    public int getSwExpired() {
        return swExpired;
    }

    public void setConnectorDName(String connectorDName) {
        this.connectorDName = connectorDName;
    }

    public void setConnectorUName(String connectorUName) {
        set(EntityProperty.CONNECTOR_NAME, connectorUName);
    }

    public String getBmcAddress() {
        return get(EntityProperty.BMC_ADDRESS);
    }

    public void setBmcAddress(String bmcAddress) {
        set(EntityProperty.BMC_ADDRESS, bmcAddress);
    }

    public String getBmcUser() {
        return get(EntityProperty.BMC_USER);
    }

    public String getBmcPassword() {
        return get(EntityProperty.BMC_PASSWORD);
    }

    public void setBmcPassword(String bmcPassword) {
        set(EntityProperty.BMC_PASSWORD, bmcPassword);
    }

    public String getBmcMacAddress() {
        return get(EntityProperty.BMC_MAC_ADDRESS);
    }

    public void setBmcMacAddress(String bmcMacAddress) {
        set(EntityProperty.BMC_MAC_ADDRESS, bmcMacAddress);
    }

    public void setBmcGuid(String bmcGuid) {
        set(EntityProperty.BMC_GUID, bmcGuid);
    }

    public String getCapabilities() {
        return get(EntityProperty.CAPABILITIES);
    }

    public void setCapabilities(String capabilities) {
        set(EntityProperty.CAPABILITIES, capabilities);
    }

    public void setOriginalCapability(String originalCapability) {
        set(EntityProperty.ORIGINAL_CAPABILITY, originalCapability);
    }

    public String getNodeStatus() {
        return get(EntityProperty.NODE_STATUS);
    }

    public void setNodeStatus(String nodeStatus) {
        set(EntityProperty.NODE_STATUS, nodeStatus);
    }

    public void setNodePolicyStatus(String nodePolicyStatus) {
        set(EntityProperty.NODE_POLICY_STATUS, nodePolicyStatus);
    }

    public void setNodePowerLimit(String nodePowerLimit) {
        set(EntityProperty.NODE_PWR_LIMIT, nodePowerLimit);
    }

    public void setFwVersion(String fwVersion) {
        set(EntityProperty.FIRMWARE_VERSION, fwVersion);
    }

    public String getDeviceModel() {
        return get(EntityProperty.DEVICE_MODEL);
    }

    public void setDeviceModel(String deviceModel) {
        set(EntityProperty.DEVICE_MODEL, deviceModel);
    }

    public void setDeviceType(String deviceType) {
        set(EntityProperty.DEVICE_TYPE, deviceType);
    }

    public void setPlatformId(String platformId) {
        set(EntityProperty.PLATFORM_ID, platformId);
    }

    public void setMinPowerDraw(String minPowerDraw) {
        set(EntityProperty.MIN_POWER_DRAW, minPowerDraw);
    }

    public void setMaxPowerDraw(String maxPowerDraw) {
        set(EntityProperty.MAX_POWER_DRAW, maxPowerDraw);
    }

    public void setDeratedPwr(String deratedPwr) {
        set(EntityProperty.DERATED_PWR, deratedPwr);
    }

    public void setAssetTag(String assetTag) {
        set(EntityProperty.ASSET_TAG, assetTag);
    }

    public String getCustomizedInfo() {
        return get(EntityProperty.CUSTOMIZED_INFO);
    }

    public void setCustomizedInfo(String customizedInfo) {
        set(EntityProperty.CUSTOMIZED_INFO, customizedInfo);
    }

    public void setDcmServerAddress(String dcmServerAddress) {
        set(EntityProperty.DCM_SERVER_ADDRESS, dcmServerAddress);
    }

    public void setEnclosureAddress(String enclosureAddress) {
        set(EntityProperty.ENCLOSURE_ADDRESS, enclosureAddress);
    }

    public void setHttpsAddress(String httpsAddress) {
        set(EntityProperty.HTTPS_ADDRESS, httpsAddress);
    }

    public void setSnmpAddress(String snmpAddress) {
        set(EntityProperty.SNMP_ADDRESS, snmpAddress);
    }

    public void setSshAddress(String sshAddress) {
        set(EntityProperty.SSH_ADDRESS, sshAddress);
    }

    public void setInbandAddress(String inbandAddress) {
        set(EntityProperty.INBAND_ADDRESS, inbandAddress);
    }

    public void setManagementDcmServerId(int managementDcmServerId) {
        set(EntityProperty.MANAGEMENT_DCM_SERVER_ID, String.valueOf(managementDcmServerId));
    }
}
