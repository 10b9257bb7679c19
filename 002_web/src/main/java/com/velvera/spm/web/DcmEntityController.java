/*
 * Exposes an HTTP API under dcm/entity that turns request parameters into calls on the dcm client
 * and the auto-discovery task manager, both reached through the injected DcmService. Enum values,
 * property lists and task objects arrive as JSON strings in request parameters and are parsed with
 * one shared Gson instance before the call is passed on. Ids and flags are bound directly by
 * Spring. Results go back through @ResponseBody, except the two task queries, which serialize
 * themselves with the same Gson. The only logic of its own is the product-key gate in addEntity
 * and the "null" handling of the two enumerate calls.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.EnclosureBladeInfo;
import com.intel.dcm.intf.wsdl.EntityDetailedInfo;
import com.intel.dcm.intf.wsdl.EntityDiscoverInfo;
import com.intel.dcm.intf.wsdl.EntityProperty;
import com.intel.dcm.intf.wsdl.EntityType;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.Property;
import com.intel.dcm.intf.wsdl.ProtocolType;
import com.velvera.jdcm.data.AutoDiscoveryForGroupTask;
import com.velvera.spm.web.service.DcmService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dcm/entity")
public class DcmEntityController extends SpmController {
	/**
	 * Taken from the base class's getGson() once in the constructor and then shared by every
	 * handler, so all parsing and the task-query output use one configuration; a Gson instance can
	 * be used by concurrent requests.
	 */
	private Gson gson;
	private DcmService dcmService;

	@Autowired
	public DcmEntityController(DcmService dcmService) {
		this.dcmService = dcmService;
		gson = getGson();
	}

	@RequestMapping(value = "/addAutoDiscoveryForGroupTask", method = RequestMethod.POST)
	@ResponseBody
	public void addAutoDiscoveryForGroupTask(@RequestParam("task")String task) throws Exception_Exception {
		AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = gson.fromJson(task, AutoDiscoveryForGroupTask.class);
		dcmService.getAutoDiscoveryForGroupTaskManager().addTask(autoDiscoveryForGroupTask);
	}

	/**
	 * The empty path maps the bare dcm/entity URL, and the HTTP method alone selects the
	 * operation: POST adds an entity here, GET reads its properties, PUT sets them and DELETE
	 * removes it.
	 */
	@RequestMapping(value = "", method = RequestMethod.POST)
	@ResponseBody
	public int addEntity(@RequestParam("entityType") String entityType,
			@RequestParam("properties") String properties,
			@RequestParam("forceAddition") boolean forceAddition) throws Exception {
		// properties must be a JSON array of Property objects; Gson yields null for an empty
		// string, and the loop below then throws a NullPointerException before anything is added.
		List<Property> propertyList = gson.fromJson(properties, new TypeToken<List<Property>>(){}.getType());
		// The three credentials stay empty strings unless the list carries the matching property;
		// if a name appears more than once, the last value wins.
		String bmcAddress = "";
		String bmcUser = "";
		String bmcPassword = "";
		// Scans the list once only to pick out the three credential values for the key check; the
		// full list, including these entries, is still passed unchanged to addEntity. A property
		// with a null name makes getName().equals throw.
		for (Property property : propertyList) {
			if (property.getName().equals(EntityProperty.BMC_ADDRESS)) {
				bmcAddress = property.getValue();
			}
			else if (property.getName().equals(EntityProperty.BMC_USER)) {
				bmcUser = property.getValue();
			}
			else if (property.getName().equals(EntityProperty.BMC_PASSWORD)) {
				bmcPassword = property.getValue();
			}
		}
		// The entity is rejected only when isSWFRUSupported returns true and checkSWProductKey
		// then returns false. For example, a target for which isSWFRUSupported returns false skips
		// the key check entirely, because && short-circuits, and is added; a supported target with
		// a valid key is added as well.
		if (Utility.isSWFRUSupported(bmcAddress, bmcUser, bmcPassword) && !Utility.checkSWProductKey(bmcAddress, bmcUser, bmcPassword)) {
			// Throwing here happens before any dcm call, so nothing is added when the key check
			// fails.
			throw new InvalidNodePorductKeyException("Invalid Node Product Key");
		}
		else {
			// entityType is parsed into the EntityType enum only at this point; the int that
			// addEntity returns becomes the response body.
			return dcmService.getDcm().addEntity(gson.fromJson(entityType, EntityType.class), propertyList, forceAddition);
		}
	}

	@RequestMapping(value = "/associateEntity", method = RequestMethod.PUT)
	@ResponseBody
	public void associateEntity(@RequestParam("groupId") int groupId, @RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().associateEntity(groupId, entityId);
	}

	@RequestMapping(value = "/clearNodePolicies", method = RequestMethod.PUT)
	@ResponseBody
	public void clearNodePolicies(@RequestParam("nodeId") int nodeId) throws Exception_Exception {
		dcmService.getDcm().clearNodePolicies(nodeId);
	}

	@RequestMapping(value = "/disassociateEntity", method = RequestMethod.PUT)
	@ResponseBody
	public void disassociateEntity(@RequestParam("groupId") int groupId, @RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().disassociateEntity(groupId, entityId);
	}

	@RequestMapping(value = "/discoverEntities", method = RequestMethod.GET)
	@ResponseBody
	public List<EntityDiscoverInfo> discoverEntities(@RequestParam("startIp") String startIp,
													@RequestParam("endIp") String endIp,
													@RequestParam("netMask") String netMask,
													@RequestParam("protocolType") String protocolType,
													@RequestParam("properties") String properties) throws Exception_Exception {
		// Same property-list contract as addEntity; protocolType is parsed into the ProtocolType
		// enum, while the address range and mask are forwarded as raw strings.
		List<Property> propertyList = gson.fromJson(properties, new TypeToken<List<Property>>(){}.getType());
		return dcmService.getDcm().discoverEntities(startIp, endIp, netMask, gson.fromJson(protocolType, ProtocolType.class), propertyList);
	}

	@RequestMapping(value = "/enumerateEntities", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> enumerateEntities(@RequestParam("entityId") int entityId, @RequestParam("entityType") String entityType) throws Exception_Exception {
		EntityType type = null;
		// The literal text "null", in any letter case, is turned into a null type here instead of
		// being handed to Gson; any other value must parse as an EntityType.
		if (!entityType.equalsIgnoreCase("null")) {
			type = gson.fromJson(entityType, EntityType.class);
		}
		return dcmService.getDcm().enumerateEntities(entityId, type);
	}

	@RequestMapping(value = "/enumerateEntitiesWithDetails", method = RequestMethod.GET)
	@ResponseBody
	public List<EntityDetailedInfo> enumerateEntitiesWithDetails(@RequestParam("entityId") int entityId, @RequestParam("entityType") String entityType) throws Exception_Exception {
		EntityType type = null;
		// Same "null" handling as enumerateEntities, so both endpoints accept the same entityType
		// values.
		if (!entityType.equalsIgnoreCase("null")) {
			type = gson.fromJson(entityType, EntityType.class);
		}
		return dcmService.getDcm().enumerateEntitiesWithDetails(entityId, type);
	}

	@RequestMapping(value = "/exportHierarchy", method = RequestMethod.PUT)
	@ResponseBody
	public void exportHierarchy(@RequestParam("fileName") String fileName) throws Exception_Exception {
		dcmService.getDcm().exportHierarchy(fileName);
	}

	@RequestMapping(value = "/findEntities", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> findEntities(@RequestParam("entityProperty") String entityProperty,
									@RequestParam("searchString") String searchString,
									@RequestParam("fullMatch") boolean fullMatch) throws Exception_Exception {
		// entityProperty is JSON parsed into the EntityProperty enum that selects the field to
		// search; searchString and fullMatch are forwarded unchanged.
		return dcmService.getDcm().findEntities(gson.fromJson(entityProperty, EntityProperty.class), searchString, fullMatch);
	}

	@RequestMapping(value = "/findEntitiesWithDetails", method = RequestMethod.GET)
	@ResponseBody
	public List<EntityDetailedInfo> findEntitiesWithDetails(@RequestParam("entityProperty") String entityProperty,
														@RequestParam("searchString") String searchString,
														@RequestParam("fullMatch") boolean fullMatch) throws Exception_Exception {
		return dcmService.getDcm().findEntitiesWithDetails(gson.fromJson(entityProperty, EntityProperty.class), searchString, fullMatch);
	}

	@RequestMapping(value = "/getAutoDiscoveryForGroupTask", method = RequestMethod.GET)
	@ResponseBody
	public String getAutoDiscoveryForGroupTask(@RequestParam("taskId")long taskId) throws Exception_Exception {
		// Serialized here with the shared Gson and returned as a plain string, so the client sees
		// the task in the same JSON shape that the add and update endpoints parse.
		return gson.toJson(dcmService.getAutoDiscoveryForGroupTaskManager().getTask(taskId));
	}

	@RequestMapping(value = "/getAutoDiscoveryForGroupTasks", method = RequestMethod.GET)
	@ResponseBody
	public String getAutoDiscoveryForGroupTasks() throws Exception_Exception {
		// Same manual Gson serialization, applied to the whole collection that the manager
		// returns.
		return gson.toJson(dcmService.getAutoDiscoveryForGroupTaskManager().getAutoDiscoveryForGroupTasks());
	}

	@RequestMapping(value = "/getEnclosureAndBladeInfo", method = RequestMethod.GET)
	@ResponseBody
	public EnclosureBladeInfo getEnclosureAndBladeInfo(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getEnclosureAndBladeInfo(entityId);
	}

	@RequestMapping(value = "", method = RequestMethod.GET)
	@ResponseBody
	public List<Property> getEntityProperties(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getEntityProperties(entityId);
	}

	@RequestMapping(value = "/getEntityProperty", method = RequestMethod.GET)
	@ResponseBody
	public String getEntityProperty(@RequestParam("entityId") int entityId, @RequestParam("propertyName") String propertyName) throws Exception_Exception {
		// propertyName is parsed as JSON into the EntityProperty enum, the same form that
		// findEntities takes, rather than used as a raw name.
		return dcmService.getDcm().getEntityProperty(entityId, gson.fromJson(propertyName, EntityProperty.class));
	}

	@RequestMapping(value = "/getImmediateLogicalPredecessors", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> getImmediateLogicalPredecessors(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getImmediateLogicalPredecessors(entityId);
	}

	@RequestMapping(value = "/getPhysicalParent", method = RequestMethod.GET)
	@ResponseBody
	public int getPhysicalParent(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getPhysicalParent(entityId);
	}

	@RequestMapping(value = "/identifyEntity", method = RequestMethod.GET)
	@ResponseBody
	public EntityDiscoverInfo identifyEntity(@RequestParam("connectorName") String connectorName,
											@RequestParam("properties") String properties) throws Exception_Exception {
		List<Property> propertyList = gson.fromJson(properties, new TypeToken<List<Property>>(){}.getType());
		return dcmService.getDcm().identifyEntity(connectorName, propertyList);
	}

	@RequestMapping(value = "/identifyEntityByProtocol", method = RequestMethod.GET)
	@ResponseBody
	public EntityDiscoverInfo identifyEntityByProtocol(@RequestParam("protocolType") String protocolType,
			@RequestParam("properties") String properties) throws Exception_Exception {
		List<Property> propertyList = gson.fromJson(properties, new TypeToken<List<Property>>(){}.getType());
		return dcmService.getDcm().identifyEntityByProtocol(gson.fromJson(protocolType, ProtocolType.class), propertyList);
	}

	@RequestMapping(value = "/importHierarchy", method = RequestMethod.PUT)
	@ResponseBody
	public void importHierarchy(@RequestParam("filePath") String filePath,
								@RequestParam("forceAddition") boolean forceAddition) throws Exception_Exception {
		dcmService.getDcm().importHierarchy(filePath, forceAddition);
	}

	@RequestMapping(value = "/launchPTU", method = RequestMethod.PUT)
	@ResponseBody
	public void launchPTU(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().launchPTU(entityId);
	}

	@RequestMapping(value = "/reconnectEntity", method = RequestMethod.PUT)
	@ResponseBody
	public void reconnectEntity(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().reconnectEntity(entityId);
	}

	@RequestMapping(value = "/rediscoverEntity", method = RequestMethod.PUT)
	@ResponseBody
	public void rediscoverEntity(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().rediscoverEntity(entityId);
	}

	@RequestMapping(value = "/rediscoverNodeCapabilities", method = RequestMethod.PUT)
	@ResponseBody
	public void rediscoverNodeCapabilities(@RequestParam("nodeId") int nodeId) throws Exception_Exception {
		dcmService.getDcm().rediscoverNodeCapabilities(nodeId);
	}

	@RequestMapping(value = "/removeAutoDiscoveryForGroupTask", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeAutoDiscoveryForGroupTask(@RequestParam("taskId") long taskId) throws Exception_Exception {
		dcmService.getAutoDiscoveryForGroupTaskManager().deleteTask(taskId);
	}

	@RequestMapping(value = "", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeEntity(@RequestParam("entityId") int entityId, @RequestParam(value="delCollectedData", defaultValue="true") boolean delCollectedData) throws Exception_Exception {
		dcmService.getDcm().removeEntity(entityId, delCollectedData);
	}

	@RequestMapping(value = "/restartAutoDiscoveryForGroupTask", method = RequestMethod.PUT)
	@ResponseBody
	public void restartAutoDiscoveryForGroupTask(@RequestParam("taskId") long taskId) throws Exception_Exception {
		dcmService.getAutoDiscoveryForGroupTaskManager().restartTask(taskId);
	}

	@RequestMapping(value = "", method = RequestMethod.PUT)
	@ResponseBody
	public void setEntityProperties(@RequestParam("entityId") int entityId,
									@RequestParam("properties") String properties,
									@RequestParam(value="forceSetting", defaultValue="false") boolean forceSetting) throws Exception_Exception {
		List<Property> propertyList = gson.fromJson(properties, new TypeToken<List<Property>>(){}.getType());
		dcmService.getDcm().setEntityProperties(entityId, propertyList, forceSetting);
	}

	@RequestMapping(value = "/stopAutoDiscoveryForGroupTask", method = RequestMethod.PUT)
	@ResponseBody
	public void stopAutoDiscoveryForGroupTask(@RequestParam("taskId") long taskId) throws Exception_Exception {
		dcmService.getAutoDiscoveryForGroupTaskManager().stopTask(taskId);
	}

	@RequestMapping(value = "/updateAutoDiscoveryForGroupTask", method = RequestMethod.POST)
	@ResponseBody
	public void updateAutoDiscoveryForGroupTask(@RequestParam("task") String task) throws Exception_Exception {
		// Parsed the same way as in addAutoDiscoveryForGroupTask; updateTask receives the whole
		// parsed object rather than an id and a set of changes.
		AutoDiscoveryForGroupTask autoDiscoveryForGroupTask = gson.fromJson(task, AutoDiscoveryForGroupTask.class);
		dcmService.getAutoDiscoveryForGroupTaskManager().updateTask(autoDiscoveryForGroupTask);
	}

}
