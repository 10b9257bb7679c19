/*
 * Serves the dcm endpoints: connecting to a DCM server and reporting its connection details,
 * switching three background timers in DcmService on or off, and backing up or restoring the DCM
 * configuration. Backup reads global properties, entities with their child ids, predefined event
 * types, custom events and policies through the DCM interface. It turns each group into a Gson
 * JSON string and stores the groups as six keys of a Properties file at Utility.DCM_DB_FILE.
 * Restore reads that file and removes the entities it enumerates. It then recreates properties,
 * entities, associations, events and policies in that order, remapping stored entity ids to the
 * ids the server assigns, and finally reconnects.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.CustomEventData;
import com.intel.dcm.intf.wsdl.EntityDetailedInfo;
import com.intel.dcm.intf.wsdl.EntityPriority;
import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.GlobalProperty;
import com.intel.dcm.intf.wsdl.PolicyDataEx;
import com.intel.dcm.intf.wsdl.PredefinedEventType;
import com.intel.dcm.intf.wsdl.Property;
import com.velvera.jdcm.web.domain.DcmServer;
import com.velvera.jdcm.web.domain.TimerStatus;
import com.velvera.jutility.util.SecretUtility;
import com.velvera.spm.web.dcm.data.DCMCustomEventData;
import com.velvera.spm.web.dcm.data.DCMEntityData;
import com.velvera.spm.web.dcm.data.DCMGlobalProperty;
import com.velvera.spm.web.dcm.data.DCMPolicyData;
import com.velvera.spm.web.dcm.data.DCMPolicyDataEx;
import com.velvera.spm.web.service.DcmService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dcm")
public class DcmController extends SpmController {
	
    /**
     * Shared DCM access point. Every endpoint calls getDcm() on it for each use instead of keeping
     * the interface.
     */
    private DcmService dcmService;
    /**
     * Used both to write and to read the backup, so both directions share the settings from
     * getGson().
     */
    private Gson gson;
    
    @Autowired
    public DcmController(DcmService dcmService) {
    	this.dcmService = dcmService;
    	this.gson = getGson();
    }
    
	/**
	 * Any Exception_Exception from the DCM interface aborts the backup before the file is opened,
	 * because the file is written only at the very end, so an earlier backup survives a failed
	 * run.
	 */
	@RequestMapping(value = "/backupDcm", method = RequestMethod.PUT)
	@ResponseBody
	public void backupDcm() throws Exception_Exception, FileNotFoundException, IOException {
		/*Global Properties*/
		List<DCMGlobalProperty> globalPropertyList = new ArrayList<DCMGlobalProperty>();
		// One entry per constant the enum defines, each paired with the value the server reports
		// now.
		for (GlobalProperty globalProperty : GlobalProperty.values()) {
			DCMGlobalProperty dcmGlobalProperty = new DCMGlobalProperty();
			dcmGlobalProperty.setGlobalProperty(globalProperty);
			dcmGlobalProperty.setValue(dcmService.getDcm().getGlobalProperty(globalProperty));
			globalPropertyList.add(dcmGlobalProperty);
		}
		String strGlobalPropertyList = this.gson.toJson(globalPropertyList);
		
		/*Entities*/
		List<DCMEntityData> dcmEntityDataList = new ArrayList<DCMEntityData>();
		// Each entity's detailed info is stored whole. Its entity id is the old id, which restore
		// matches against to find the newly assigned id.
		List<EntityDetailedInfo> entityDetailedInfoList = dcmService.getDcm().enumerateEntitiesWithDetails(-1, null);
		for (EntityDetailedInfo entityDetailedInfo : entityDetailedInfoList){
			DCMEntityData dcmEntityData = new DCMEntityData();
			dcmEntityData.setEntityDetailedInfo(entityDetailedInfo);
			
			// The type is copied out of the ENTITY_TYPE property into its own field because
			// restore passes it to addEntity but strips ENTITY_TYPE from the property list it
			// sends.
			for (Property property : entityDetailedInfo.getEntityProperty()){
				if (property.getName().compareTo(EntityProperty.ENTITY_TYPE) == 0) {
					dcmEntityData.setEntityType(EntityType.fromValue(property.getValue()));
					// Child ids are fetched only for types other than NODE and ENCLOSURE. For
					// those two types setChildIds is never called here, so restore's association
					// passes skip them unless childIds already holds a list.
					if (!dcmEntityData.getEntityType().value().equals(EntityType.NODE.value()) &&
						!dcmEntityData.getEntityType().value().equals(EntityType.ENCLOSURE.value())) {
							/*Child Entity Ids*/
							dcmEntityData.setChildIds(dcmService.getDcm().enumerateEntities(entityDetailedInfo.getEntityId(), null));
					}		
				}
			}

			dcmEntityDataList.add(dcmEntityData);
		}
		String strDcmEntityDataList = this.gson.toJson(dcmEntityDataList);
		
		/*Predefined Event Types*/
		String strPredefinedEventTypeList = this.gson.toJson(dcmService.getDcm().getPredefinedEventTypes());
		
		/*Custom Event Datas*/
		List<DCMCustomEventData> dcmCustomEventDataList = new ArrayList<DCMCustomEventData>();
		
		// Each custom event keeps its id and its enabled state, so restore can recreate it in the
		// same state.
		List<Integer> eventIds = dcmService.getDcm().enumerateCustomEvents(-1);
		for (int eventId : eventIds) {
			DCMCustomEventData dcmCustomEventData = new DCMCustomEventData();
			dcmCustomEventData.setId(eventId);
			dcmCustomEventData.setCustomEventData(dcmService.getDcm().getCustomEventData(eventId));
			dcmCustomEventData.setState(dcmService.getDcm().getEventState(eventId));
			dcmCustomEventDataList.add(dcmCustomEventData);
		}
		String strCustomEventDataList = this.gson.toJson(dcmCustomEventDataList);
		
		/*Policy Datas*/
		List<DCMPolicyData> dcmPolicyDataList = new ArrayList<DCMPolicyData>();
		
		// policyIds is reused by the extended-policy loop below, so both policy lists cover the
		// same ids in the same order.
		List<Integer> policyIds = dcmService.getDcm().enumeratePolicies(-1);
		for (int policyId : policyIds) {
			DCMPolicyData dcmPolicyData = new DCMPolicyData();
			dcmPolicyData.setId(policyId);
			dcmPolicyData.setPolicydata(dcmService.getDcm().getPolicyData(policyId));
			dcmPolicyData.setState(dcmService.getDcm().getPolicyState(policyId));
			dcmPolicyDataList.add(dcmPolicyData);
		}
		
		String strPolicyDataList = this.gson.toJson(dcmPolicyDataList);
		
		/*Policy Data Exs*/
		List<DCMPolicyDataEx> dcmPolicyDataExList = new ArrayList<DCMPolicyDataEx>();
		
		// Second pass over the same ids for the extended policy form, which is the form restoreDcm
		// reads back. The policy state is fetched again for each policy.
		for (int policyId : policyIds) {
			DCMPolicyDataEx dcmPolicyDataEx = new DCMPolicyDataEx();
			dcmPolicyDataEx.setId(policyId);
			dcmPolicyDataEx.setPolicydataEx(dcmService.getDcm().getPolicyDataEx(policyId));
			dcmPolicyDataEx.setState(dcmService.getDcm().getPolicyState(policyId));
			dcmPolicyDataExList.add(dcmPolicyDataEx);
		}
		
		String strPolicyDataExList = this.gson.toJson(dcmPolicyDataExList);
		
		// Each group is a separate JSON string under a fixed key. restoreDcm reads these same key
		// names, so renaming one here breaks restore.
		Properties properties = new Properties();
		properties.setProperty("globalProperties", strGlobalPropertyList);
		properties.setProperty("entities", strDcmEntityDataList);
		properties.setProperty("predefinedEventTypes", strPredefinedEventTypeList);
		properties.setProperty("customEventDatas", strCustomEventDataList);
		properties.setProperty("policyDatas", strPolicyDataList);
		properties.setProperty("policyDataExs", strPolicyDataExList);
		// Opening the stream truncates any earlier backup. Try-with-resources closes it even if
		// store throws.
		try (FileOutputStream outputStream = new FileOutputStream(Utility.DCM_DB_FILE)) {
			properties.store(outputStream, "DCM Database file");
		}
	}
	
    /**
     * Reports whether the node-key check thread is running, wrapped in a TimerStatus.
     */
    @RequestMapping(value = "/checkNodeKeyTimer", method = RequestMethod.GET)
    @ResponseBody
    public TimerStatus checkNodeKeyTimer() {
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isCheckNodeKey());
    	return timerStatus;
    }
    
    @RequestMapping(value = "/checkNodeKeyTimer", method = RequestMethod.PUT)
    @ResponseBody
    public TimerStatus checkNodeKeyTimer(@RequestParam("status") String status) {
    	// A status other than enable or disable, in any letter case, changes nothing. The response
    	// then just reports the current state.
    	if (status.equalsIgnoreCase("enable")) {
    		dcmService.startCheckNodeKeyThread();
    	} else if (status.equalsIgnoreCase("disable")) {
    		dcmService.stopCheckNodeKeyThread();
    	}
    	
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isCheckNodeKey());
    	return timerStatus;
    }

	/**
	 * The defaults give a non-TLS connection to localhost on port 8688. The returned DcmServer is
	 * filled from DcmService after the connect call, so it shows whatever state that call left
	 * behind.
	 */
	@RequestMapping(value = "/connect", method = RequestMethod.PUT)
	@ResponseBody
	public DcmServer connect(
			@RequestParam(value = "ip", defaultValue = "localhost") String ip,
			@RequestParam(value = "port", defaultValue = "8688") int port,
			@RequestParam(value = "tls", defaultValue = "false") boolean tls) {
		
		dcmService.connect(ip, port, tls);
		
		DcmServer dcm = new DcmServer();
		dcm.setConnect(dcmService.isConnect());
		dcm.setVersion(dcmService.getVersion());
		dcm.setIp(dcmService.getIp());
		dcm.setPort(dcmService.getPort());
		dcm.setTls(dcmService.isTls());
		return dcm;
	}

	/**
	 * Returns the same kind of snapshot as connect, without touching the connection.
	 */
	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	public DcmServer dcm() {
		DcmServer dcm = new DcmServer();
		dcm.setConnect(dcmService.isConnect());
		dcm.setVersion(dcmService.getVersion());
		dcm.setIp(dcmService.getIp());
		dcm.setPort(dcmService.getPort());
		dcm.setTls(dcmService.isTls());
		return dcm;
	}
	
	/**
	 * Gets a BMC password from a CUSTOMIZED_INFO value. Only the text before the first comma is
	 * decrypted, using the BMC address bytes as key material.
	 */
	public String parseCustomizedInfo(String strCustomizedInfo, String strBmcAddress) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// A limit of 2 splits only at the first comma, so a value X,Y,Z gives X and Y,Z. A value
		// with no comma gives one element and falls back to the same default that restoreDcm
		// starts with.
		String[] splitString = strCustomizedInfo.split(",", 2);
	    if (splitString.length < 2) {
	    	return "ADMIN";
	    }
		return SecretUtility.aESDecrypt(strBmcAddress.getBytes(), splitString[0]);
	}
	
    /**
     * Reports whether the hierarchy refresh thread is running.
     */
    @RequestMapping(value = "/refreshHierarchyTimer", method = RequestMethod.GET)
    @ResponseBody
    public TimerStatus refreshHierarchyTimer() {
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isRefreshHierarchy());
    	return timerStatus;
    }
    
    @RequestMapping(value = "/refreshHierarchyTimer", method = RequestMethod.PUT)
    @ResponseBody
    public TimerStatus refreshHierarchyTimer(@RequestParam("status") String status) {
    	// Follows the same rule as the node-key timer: an unrecognised status only queries the
    	// state.
    	if (status.equalsIgnoreCase("enable")) {
    		dcmService.startRefreshHierarchyThread();
    	} else if (status.equalsIgnoreCase("disable")) {
    		dcmService.stopRefreshHierarchyThread();
    	}
    	
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isRefreshHierarchy());
    	return timerStatus;
    }
    
	/**
	 * Rebuilds the configuration from the backup file, then disconnects and reconnects with the
	 * service's current ip, port and TLS setting. The server assigns new entity ids, so every
	 * stored old id is translated through dcmEntityDataList. Each entry is matched by
	 * getEntityDetailedInfo().getEntityId(), and the new id is read from getId(), which addEntity
	 * filled in.
	 */
	@RequestMapping(value = "/restoreDcm", method = RequestMethod.PUT)
	@ResponseBody
	public void restoreDcm() throws Exception_Exception, FileNotFoundException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{		
		// The backup is read first: a missing or unreadable file leaves the entities in place.
		Properties properties = new Properties();
		try (FileInputStream inputStream = new FileInputStream(Utility.DCM_DB_FILE)) {
			properties.load(inputStream);
		}
		
		// The entities returned here are removed, with true passed to removeEntity, before
		// anything is recreated. A null result ends the restore with nothing applied.
		List<Integer> childIds = dcmService.getDcm().enumerateEntities(0, null);
		if (childIds==null){
			return;
		}
		if (childIds.size() > 0) {
			for (Integer childId : childIds){
				dcmService.getDcm().removeEntity(childId, true);
			}
		}
		
		/*Global Properties*/
		List<DCMGlobalProperty> globalPropertyList = this.gson.fromJson(properties.getProperty("globalProperties"), new TypeToken<List<DCMGlobalProperty>>() {}.getType());
		// Global properties are written first, before any entity is added.
		for (DCMGlobalProperty dcmGlobalProperty : globalPropertyList) {
			dcmService.getDcm().setGlobalProperty(dcmGlobalProperty.getGlobalProperty(), dcmGlobalProperty.getValue());
		}
		
		/*Entities*/
		List<DCMEntityData> dcmEntityDataList = this.gson.fromJson(properties.getProperty("entities"), new TypeToken<List<DCMEntityData>>() {}.getType());
		for (DCMEntityData dcmEntityData : dcmEntityDataList) {
			List<Property> entityProperties = new ArrayList<Property>();
			// Values gathered while scanning one entity's properties. strBmcPassword keeps its
			// initial value when there is no CUSTOMIZED_INFO property or it holds no comma.
			String strBmcAddress = "";
			String strBmcPassword = "ADMIN";
			String strConnectorName = "";
			for (Property property : dcmEntityData.getEntityDetailedInfo().getEntityProperty()) {
				if (property.getName().equals(EntityProperty.BMC_ADDRESS)) {
					strBmcAddress = property.getValue();
				}
				// parseCustomizedInfo gets the address read so far, so the decryption depends on
				// BMC_ADDRESS coming earlier in the list than CUSTOMIZED_INFO.
				if (property.getName().equals(EntityProperty.CUSTOMIZED_INFO)) {
					strBmcPassword = parseCustomizedInfo(property.getValue(), strBmcAddress);
				}
				if (property.getName().equals(EntityProperty.CONNECTOR_NAME)) {
					strConnectorName = property.getValue();
				}
				// The properties named here are left out of what addEntity receives. All others,
				// including BMC_ADDRESS, CUSTOMIZED_INFO and CONNECTOR_NAME, are passed back
				// unchanged.
				if (!property.getName().equals(EntityProperty.BMC_MAC_ADDRESS) &&
					!property.getName().equals(EntityProperty.CAPABILITIES) &&
					!property.getName().equals(EntityProperty.ENTITY_TYPE) &&
					!property.getName().equals(EntityProperty.NODE_STATUS) &&
					!property.getName().equals(EntityProperty.ENCLOSURE_STATUS) &&
					!property.getName().equals(EntityProperty.NODE_POLICY_STATUS) &&
					!property.getName().equals(EntityProperty.NODE_PWR_LIMIT) &&
					!property.getName().equals(EntityProperty.BLADE_FORM_FACTOR) &&
					!property.getName().equals(EntityProperty.PLATFORM_ID) &&
					!property.getName().equals(EntityProperty.DEVICE_TYPE) &&
					!property.getName().equals(EntityProperty.DEVICE_MODEL) &&
					!property.getName().equals(EntityProperty.MIN_POWER_DRAW) &&
					!property.getName().equals(EntityProperty.MAX_POWER_DRAW) &&
					!property.getName().equals(EntityProperty.ASSET_TAG) &&
					!property.getName().equals(EntityProperty.MGMT_CONSOLE_URL) &&
					!property.getName().equals(EntityProperty.FIRMWARE_VERSION) &&
					!property.getName().equals(EntityProperty.MGMT_PROCESSOR_TYPE) &&
					!property.getName().equals(EntityProperty.BMC_GUID)) {
					entityProperties.add(property);
				}
			}
			// Only entities whose connector is one of these six plugin names get an explicit
			// BMC_PASSWORD property. Other entities are recreated without one.
			if ( strConnectorName.equals("com.intel.dcm.plugin.smcNMPlugin") || 
				 strConnectorName.equals("com.intel.dcm.plugin.Nm15Plugin") ||
				 strConnectorName.equals("com.intel.dcm.plugin.Nm20Plugin") ||
				 strConnectorName.equals("com.intel.dcm.plugin.Nm30Plugin") ||
				 strConnectorName.equals("com.intel.dcm.plugin.Ipmi20Plugin") ||
				 strConnectorName.equals("com.intel.dcm.plugin.Dcmi10Plugin")) {
				Property p = new Property();
				p.setName(EntityProperty.BMC_PASSWORD);
				p.setValue(strBmcPassword);
				entityProperties.add(p);
			}
			
			// addEntity returns the new id, which is kept in the id field. The old id stays in
			// entityDetailedInfo for matching in the later passes.
			dcmEntityData.setId(dcmService.getDcm().addEntity(dcmEntityData.getEntityType(), entityProperties, false));
		}
		
		// Second pass rewrites old child ids as new ones. For example, a stored child id 12 whose
		// entity was recreated as 40 becomes 40. A child id with no matching stored entity is
		// dropped from the list.
		for (DCMEntityData dcmEntityData : dcmEntityDataList) {
			/*Child Entity Ids*/
			if (dcmEntityData.getChildIds()!=null){
				List<Integer> ids = new ArrayList<Integer>();
				int id = -1; 
				for (int childId : dcmEntityData.getChildIds()){
					id = -1; 
					for (DCMEntityData childEntityData : dcmEntityDataList) {
						if (childEntityData.getEntityDetailedInfo().getEntityId() == childId) {
							id = childEntityData.getId(); 
							break;
						}
					}
					if (id != -1){
						ids.add(id); 
					}
				}
				dcmEntityData.setChildIds(ids);
			}
		}
		
		// Associating parents with children needs every entity to exist already, which is why this
		// runs only after all addEntity calls.
		for (DCMEntityData dcmEntityData : dcmEntityDataList) {
			if (dcmEntityData.getChildIds()!=null){
				for (int childId : dcmEntityData.getChildIds()){
					dcmService.getDcm().associateEntity(dcmEntityData.getId(), childId);
				}
			}
		}
		
		/*Predefined Event Types*/
		List<PredefinedEventType> predefinedEventTypeList = this.gson.fromJson(properties.getProperty("predefinedEventTypes"), new TypeToken<List<PredefinedEventType>>() {}.getType());
		// The saved list of predefined event types is subscribed in a single call.
		dcmService.getDcm().subscribePredefinedEvent(predefinedEventTypeList);
		
		/*Custom Event Datas*/
		List<DCMCustomEventData> dcmCustomEventDataList = this.gson.fromJson(properties.getProperty("customEventDatas"), new TypeToken<List<DCMCustomEventData>>() {}.getType());
		// Each custom event is moved to its entity's new id before being defined. If no stored
		// entity matches, the old id is passed on unchanged.
		for (DCMCustomEventData dcmCustomEventData : dcmCustomEventDataList) {
			CustomEventData customEventData = dcmCustomEventData.getCustomEventData();
			
			for (DCMEntityData dcmEntityData : dcmEntityDataList) {
				if (dcmEntityData.getEntityDetailedInfo().getEntityId() == customEventData.getEntityId()) {
					customEventData.setEntityId(dcmEntityData.getId());
					break;
				}
			}
			
			dcmService.getDcm().defineCustomEvent(customEventData.getEntityId(), 
				customEventData.getEventType(), 
				customEventData.getConditionOperator(),
				customEventData.getThreshold(), 
				customEventData.getEvalPeriod(), 
				customEventData.getEventDescription(),
				dcmCustomEventData.isState());
		}
		
		/*Policy Data Exs*/
		List<DCMPolicyDataEx> dcmPolicyDataExList = this.gson.fromJson(properties.getProperty("policyDataExs"), new TypeToken<List<DCMPolicyDataEx>>() {}.getType());
		// Only the extended policy form is restored. The policy's entity id and each priority
		// entry's entity id are remapped the same way, and unmatched ids are left as they were.
		for (DCMPolicyDataEx dcmPolicyDataEx : dcmPolicyDataExList) {
			PolicyDataEx policyDataEx = dcmPolicyDataEx.getPolicydataEx();
			
			for (DCMEntityData dcmEntityData : dcmEntityDataList) {
				if (dcmEntityData.getEntityDetailedInfo().getEntityId() == policyDataEx.getEntityId()) {
					policyDataEx.setEntityId(dcmEntityData.getId());
					break;
				}
			}
			
			for (EntityPriority entityPriority : policyDataEx.getPriorityList()) {
				for (DCMEntityData dcmEntityData : dcmEntityDataList) {
					if (dcmEntityData.getEntityDetailedInfo().getEntityId() == entityPriority.getEntityId()) {
						entityPriority.setEntityId(dcmEntityData.getId());
						break;
					}
				}
			}
			
			// setPolicyEx returns a fresh policy id, which schedulePolicy needs. The stored policy
			// id is not reused.
			int id = dcmService.getDcm().setPolicyEx(policyDataEx.getEntityId(), 
				policyDataEx.getPolicyType(), 
				policyDataEx.getThreshold(),
				policyDataEx.getReserveBudget(),
				policyDataEx.getPolicyDescription(),
				dcmPolicyDataEx.isState(),
				policyDataEx.getPriorityList());
			
			// The saved schedule fields are applied to the new policy. After the loop the service
			// disconnects and then reconnects using its own ip, port and TLS values.
			dcmService.getDcm().schedulePolicy(id, 
				policyDataEx.getStartTime(), 
				policyDataEx.getEndTime(), 
				policyDataEx.getStartHour(), 
				policyDataEx.getEndHour(), 
				policyDataEx.getDays());
		}
		
		/*disconnect*/
		dcmService.disconnect();
		
		/*connect*/
		dcmService.connect(dcmService.getIp(), dcmService.getPort(), dcmService.isTls());
	}
    
    /**
     * Reports whether thermal polling is active.
     */
    @RequestMapping(value = "/thermalPolling", method = RequestMethod.GET)
    @ResponseBody
    public TimerStatus thermalPolling() {
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isThermalPolling());
    	return timerStatus;
    }
    
    @RequestMapping(value = "/thermalPolling", method = RequestMethod.PUT)
    @ResponseBody
    public TimerStatus thermalPolling(@RequestParam("status") String status) {
    	// The same enable or disable rule as the other timers applies. Any other text leaves
    	// polling as it is.
    	if (status.equalsIgnoreCase("enable")) {
    		dcmService.startCheckThermalPolling();
    	} else if (status.equalsIgnoreCase("disable")) {
    		dcmService.stopCheckThermalPolling();
    	}
    	
    	TimerStatus timerStatus = new TimerStatus();
    	timerStatus.setStatus(dcmService.isThermalPolling());
    	return timerStatus;
    }
}
