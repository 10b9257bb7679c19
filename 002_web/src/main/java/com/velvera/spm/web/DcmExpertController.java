/*
 * Exposes a remote power-and-cooling management API over HTTP under dcm/expert, with one handler
 * per remote operation. Each handler decodes any JSON-string request parameters with the shared
 * Gson instance, gets the client from DcmService on that request, forwards the call and returns
 * the remote result for Spring to write as the response body. Adds use POST, updates and rebuilds
 * use PUT, removals use DELETE and reads use GET. Exception_Exception from the remote side and any
 * Gson parse failure are not caught here and propagate out of the handler.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.CoolingStatusInfo;
import com.intel.dcm.intf.wsdl.EvaluationResult;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.FanFailureModelStatus;
import com.intel.dcm.intf.wsdl.ModelInfo;
import com.intel.dcm.intf.wsdl.NetworkDevicePowerProfile;
import com.intel.dcm.intf.wsdl.PowerUtilizationData;
import com.intel.dcm.intf.wsdl.PredictiveFanFailureInfo;
import com.intel.dcm.intf.wsdl.ServerPowerProfile;
import com.intel.dcm.intf.wsdl.StorageDevicePowerProfile;
import com.intel.dcm.intf.wsdl.UtilizationMetric;
import com.velvera.spm.web.service.DcmService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapping below is relative to dcm/expert, so addPowerModel answers at
 * dcm/expert/addPowerModel.
 */
@Controller
@RequestMapping(value = "dcm/expert")
public class DcmExpertController extends SpmController {

	/**
	 * Taken from SpmController in the constructor and reused by every handler, so all JSON
	 * parameters are decoded with the same configuration.
	 */
	private Gson gson;

	/**
	 * The only source of the remote client; handlers call getDcm() on each request instead of
	 * keeping its result.
	 */
	private DcmService dcmService;

	/**
	 * Constructor injection: Spring supplies the service, and the Gson instance is fixed once at
	 * construction.
	 */
	@Autowired
	public DcmExpertController(DcmService dcmService) {
		this.dcmService = dcmService;
		this.gson = SpmController.getGson();
	}

	@RequestMapping(value = "/addNetworkDevicePowerProfile", method = RequestMethod.POST)
	@ResponseBody
	public int addNetworkDevicePowerProfile(@RequestParam("networkDevicePowerProfile") String networkDevicePowerProfile)
			throws Exception_Exception {
		// The profile arrives as a JSON string parameter rather than as a request body, so it is
		// decoded here; malformed JSON throws JsonSyntaxException before any remote call is made.
		// The int from the remote add is passed straight back as the response.
		return this.dcmService.getDcm().addNetworkDevicePowerProfile(
				this.gson.fromJson(networkDevicePowerProfile,
						NetworkDevicePowerProfile.class));
	}

	@RequestMapping(value = "/addPowerModel", method = RequestMethod.POST)
	@ResponseBody
	public int addPowerModel(@RequestParam("description") String description,
			@RequestParam("powerUtilizationData") String powerUtilizationData) throws Exception_Exception {

		// The anonymous TypeToken subclass keeps the element type that erasure would drop; with a
		// plain List.class Gson would build maps instead of PowerUtilizationData objects.
		java.lang.reflect.Type listType = new TypeToken<List<PowerUtilizationData>>() {
		}.getType();
		List<PowerUtilizationData> powerUtilizationDataList = this.gson.fromJson(
				powerUtilizationData, listType);
		// The description is forwarded as given, with no check on its content.
		return this.dcmService.getDcm().addPowerModel(description, powerUtilizationDataList);
	}

	@RequestMapping(value = "/addServerPowerProfile", method = RequestMethod.POST)
	@ResponseBody
	public int addServerPowerProfile(@RequestParam("serverPowerProfile") String serverPowerProfile)
			throws Exception_Exception {
		return this.dcmService.getDcm().addServerPowerProfile(
				this.gson.fromJson(serverPowerProfile, ServerPowerProfile.class));
	}

	@RequestMapping(value = "/addStorageDevicePowerProfile", method = RequestMethod.POST)
	@ResponseBody
	public int addStorageDevicePowerProfile(@RequestParam("storageDevicePowerProfile") String storageDevicePowerProfile)
			throws Exception_Exception {
		return this.dcmService.getDcm().addStorageDevicePowerProfile(
				this.gson.fromJson(storageDevicePowerProfile,
						StorageDevicePowerProfile.class));
	}

	/**
	 * Spring converts roomId to int before the handler runs, so a missing or non-numeric value is
	 * rejected without reaching the remote service.
	 */
	@RequestMapping(value = "/analyzeCoolingStatus", method = RequestMethod.GET)
	@ResponseBody
	public CoolingStatusInfo analyzeCoolingStatus(@RequestParam("roomId") int roomId) throws Exception_Exception {
		return this.dcmService.getDcm().analyzeCoolingStatus(roomId);
	}

	/**
	 * The enumerate handlers take no input and return the remote lists as they come, leaving
	 * serialization to Spring's message converter.
	 */
	@RequestMapping(value = "/enumerateNetworkDevicePowerProfiles", method = RequestMethod.GET)
	@ResponseBody
	public List<NetworkDevicePowerProfile> enumerateNetworkDevicePowerProfiles() throws Exception_Exception {
		return this.dcmService.getDcm().enumerateNetworkDevicePowerProfiles();
	}

	@RequestMapping(value = "/enumeratePowerModels", method = RequestMethod.GET)
	@ResponseBody
	public List<ModelInfo> enumeratePowerModels() throws Exception_Exception {
		return this.dcmService.getDcm().enumeratePowerModels();
	}

	@RequestMapping(value = "/enumerateServerPowerProfiles", method = RequestMethod.GET)
	@ResponseBody
	public List<ServerPowerProfile> enumerateServerPowerProfiles() throws Exception_Exception {
		return this.dcmService.getDcm().enumerateServerPowerProfiles();
	}

	@RequestMapping(value = "/enumerateStorageDevicePowerProfiles", method = RequestMethod.GET)
	@ResponseBody
	public List<StorageDevicePowerProfile> enumerateStorageDevicePowerProfiles() throws Exception_Exception {
		return this.dcmService.getDcm().enumerateStorageDevicePowerProfiles();
	}

	@RequestMapping(value = "/evaluateLowUtilizationServer", method = RequestMethod.GET)
	@ResponseBody
	public EvaluationResult evaluateLowUtilizationServer(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		return this.dcmService.getDcm().evaluateLowUtilizationServer(entityId);
	}

	@RequestMapping(value = "/getFanFailureModelStatus", method = RequestMethod.GET)
	@ResponseBody
	public FanFailureModelStatus getFanFailureModelStatus(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		return this.dcmService.getDcm().getFanFailureModelStatus(entityId);
	}

	@RequestMapping(value = "/getLatestPredictiveFanFailure", method = RequestMethod.GET)
	@ResponseBody
	public List<PredictiveFanFailureInfo> getLatestPredictiveFanFailure() throws Exception_Exception {
		return this.dcmService.getDcm().getLatestPredictiveFanFailure();
	}

	@RequestMapping(value = "/getUtilizationMetrics", method = RequestMethod.GET)
	@ResponseBody
	public List<UtilizationMetric> getUtilizationMetrics(@RequestParam("entityIds") String entityIds,
			@RequestParam("percentile") double percentile) throws Exception_Exception {

		// entityIds is a JSON array such as [3,7]; this token makes Gson produce the Integers 3
		// and 7, where an untyped parse would give the Doubles 3.0 and 7.0. The percentile is
		// passed on unchanged, with no range check.
		java.lang.reflect.Type listType = new TypeToken<List<Integer>>() {
		}.getType();
		List<Integer> ids = this.gson.fromJson(entityIds, listType);
		return this.dcmService.getDcm().getUtilizationMetrics(ids, percentile);
	}

	@RequestMapping(value = "/predictPower", method = RequestMethod.GET)
	@ResponseBody
	public double predictPower(@RequestParam("modelId") int modelId,
			@RequestParam("utilizationData") String utilizationData) throws Exception_Exception {

		// utilizationData is a JSON array of numbers, such as [0.2,0.5], decoded to Doubles and
		// sent along with modelId; the remote prediction is returned as the response.
		java.lang.reflect.Type listType = new TypeToken<List<Double>>() {
		}.getType();
		List<Double> utilizationDataList = this.gson.fromJson(utilizationData, listType);
		return this.dcmService.getDcm().predictPower(modelId, utilizationDataList);
	}

	@RequestMapping(value = "/rebuildFanFailureModel", method = RequestMethod.PUT)
	@ResponseBody
	public void rebuildFanFailureModel(@RequestParam("entityId") int entityId) throws Exception_Exception {
		this.dcmService.getDcm().rebuildFanFailureModel(entityId);
	}

	/**
	 * The remove handlers pass the id through; whether it exists is left to the remote service,
	 * whose Exception_Exception propagates.
	 */
	@RequestMapping(value = "/removeNetworkDevicePowerProfile", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeNetworkDevicePowerProfile(@RequestParam("profileId") int profileId) throws Exception_Exception {
		this.dcmService.getDcm().removeNetworkDevicePowerProfile(profileId);
	}

	@RequestMapping(value = "/removePowerModel", method = RequestMethod.DELETE)
	@ResponseBody
	public void removePowerModel(@RequestParam("modelId") int modelId) throws Exception_Exception {
		this.dcmService.getDcm().removePowerModel(modelId);
	}

	@RequestMapping(value = "/removeServerPowerProfile", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeServerPowerProfile(@RequestParam("profileId") int profileId) throws Exception_Exception {
		this.dcmService.getDcm().removeServerPowerProfile(profileId);
	}

	@RequestMapping(value = "/removeStorageDevicePowerProfile", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeStorageDevicePowerProfile(@RequestParam("profileId") int profileId) throws Exception_Exception {
		this.dcmService.getDcm().removeStorageDevicePowerProfile(profileId);
	}

	/**
	 * Update handlers decode the full profile from JSON just as the matching add handlers do, but
	 * return nothing.
	 */
	@RequestMapping(value = "/updateNetworkDevicePowerProfile", method = RequestMethod.PUT)
	@ResponseBody
	public void updateNetworkDevicePowerProfile(@RequestParam("networkDevicePowerProfile") String networkDevicePowerProfile)
			throws Exception_Exception {
		this.dcmService.getDcm().updateNetworkDevicePowerProfile(
				this.gson.fromJson(networkDevicePowerProfile,
						NetworkDevicePowerProfile.class));
	}

	@RequestMapping(value = "/updateServerPowerProfile", method = RequestMethod.PUT)
	@ResponseBody
	public void updateServerPowerProfile(@RequestParam("serverPowerProfile") String serverPowerProfile)
			throws Exception_Exception {
		this.dcmService.getDcm().updateServerPowerProfile(
				this.gson.fromJson(serverPowerProfile, ServerPowerProfile.class));
	}

	@RequestMapping(value = "/updateStorageDevicePowerProfile", method = RequestMethod.PUT)
	@ResponseBody
	public void updateStorageDevicePowerProfile(@RequestParam("storageDevicePowerProfile") String storageDevicePowerProfile)
			throws Exception_Exception {
		this.dcmService.getDcm().updateStorageDevicePowerProfile(
				this.gson.fromJson(storageDevicePowerProfile,
						StorageDevicePowerProfile.class));
	}

}
