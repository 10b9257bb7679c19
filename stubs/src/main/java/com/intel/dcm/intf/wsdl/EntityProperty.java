// Replacement of the DCM server's web-service client (not available from any registry): the names of an entity's properties.
package com.intel.dcm.intf.wsdl;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum EntityProperty {
    NAME,
    ENTITY_TYPE,
    CONNECTOR_NAME,
    BMC_ADDRESS,
    BMC_USER,
    BMC_PASSWORD,
    BMC_MAC_ADDRESS,
    BMC_GUID,
    CAPABILITIES,
    ORIGINAL_CAPABILITY,
    NODE_STATUS,
    NODE_POLICY_STATUS,
    NODE_PWR_LIMIT,
    ENCLOSURE_STATUS,
    BLADE_FORM_FACTOR,
    PLATFORM_ID,
    DEVICE_TYPE,
    DEVICE_MODEL,
    MIN_POWER_DRAW,
    MAX_POWER_DRAW,
    DERATED_PWR,
    ASSET_TAG,
    MGMT_CONSOLE_URL,
    MGMT_PROCESSOR_TYPE,
    FIRMWARE_VERSION,
    CUSTOMIZED_INFO,
    DCM_SERVER_ADDRESS,
    ENCLOSURE_ADDRESS,
    HTTPS_ADDRESS,
    SNMP_ADDRESS,
    SSH_ADDRESS,
    INBAND_ADDRESS,
    MANAGEMENT_DCM_SERVER_ID;
}
