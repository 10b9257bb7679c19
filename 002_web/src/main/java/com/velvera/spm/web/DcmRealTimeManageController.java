package com.velvera.spm.web;

import com.intel.dcm.intf.wsdl.ComponentFault;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.HealthData;
import com.intel.dcm.intf.wsdl.RealTimePduData;
import com.intel.dcm.intf.wsdl.RealTimeUpsData;
import com.intel.dcm.intf.wsdl.SnmpVariable;
import com.velvera.spm.web.service.DcmService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The Class DcmRealTimeManageController.
 */
@Controller
@RequestMapping("dcm/realTimeManage")
public class DcmRealTimeManageController extends SpmController {
	/**
	 * The only state this controller holds. Every endpoint reads or acts through this service and
	 * keeps nothing between calls.
	 */
	private DcmService dcmService;

	/**
	 * Instantiates a new dcm real time manage controller.
	 *
	 * @param dcmService the dcm service
	 */
	@Autowired
	public DcmRealTimeManageController(DcmService dcmService) {
		this.dcmService = dcmService;
	}

	/**
	 * Gets the outlet state.
	 *
	 * @param entityId the entity id
	 * @return the outlet state
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getOutletState", method = RequestMethod.GET)
	public @ResponseBody List<String> getOutletState(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		// Returns the service's list unchanged; Exception_Exception from the service reaches the
		// caller.
		return dcmService.getDcm().getOutletState(entityId);
	}

	/**
	 * Gets the real time component faults.
	 *
	 * @param entityId the entity id
	 * @return the real time component faults
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getRealTimeComponentFaults", method = RequestMethod.GET)
	public @ResponseBody List<ComponentFault> getRealTimeComponentFaults(
			@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getRealTimeComponentFaults(entityId);
	}

	/**
	 * Gets the real time health data by id.
	 *
	 * @param entityId the entity id
	 * @return the real time health data by id
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getRealTimeHealthDataById", method = RequestMethod.GET)
	public @ResponseBody HealthData getRealTimeHealthDataById(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		// The service method spells "Realtime" differently from this endpoint's name.
		return dcmService.getDcm().getRealtimeHealthDataById(entityId);
	}

	/**
	 * Gets the real time pdu data.
	 *
	 * @param entityId the entity id
	 * @return the real time pdu data
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getRealTimePduData", method = RequestMethod.GET)
	public @ResponseBody RealTimePduData getRealTimePduData(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		return dcmService.getDcm().getRealTimePduData(entityId);
	}

	/**
	 * Gets the real time snmp walk data.
	 *
	 * @param entityId the entity id
	 * @param oid the oid
	 * @return the real time snmp walk data
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getRealTimeSnmpWalkData", method = RequestMethod.GET)
	public @ResponseBody List<SnmpVariable> getRealTimeSnmpWalkData(@RequestParam("entityId") int entityId,
			@RequestParam("oid") String oid) throws Exception_Exception {
		// oid is forwarded as given, with no format check here, so a malformed value fails in the
		// service.
		return dcmService.getDcm().getRealTimeSnmpWalkData(entityId, oid);
	}

	/**
	 * Gets the real time ups data.
	 *
	 * @param entityId the entity id
	 * @return the real time ups data
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/getRealTimeUpsData", method = RequestMethod.GET)
	public @ResponseBody RealTimeUpsData getRealTimeUpsData(@RequestParam("entityId") int entityId)
			throws Exception_Exception {
		return dcmService.getDcm().getRealTimeUpsData(entityId);
	}

	/**
	 * Power off outlet.
	 *
	 * @param entityId the entity id
	 * @param port the port
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOffOutlet", method = RequestMethod.PUT)
	public @ResponseBody void powerOffOutlet(@RequestParam("entityId") int entityId,
			@RequestParam("port") int port) throws Exception_Exception {
		// entityId and port are forwarded without a range check; any limits are left to the
		// service.
		dcmService.getDcm().powerOffOutlet(entityId, port);
	}

	/**
	 * Power on outlet.
	 *
	 * @param entityId the entity id
	 * @param port the port
	 * @throws Exception_Exception the exception_ exception
	 */
	@RequestMapping(value = "/powerOnOutlet", method = RequestMethod.PUT)
	public @ResponseBody void powerOnOutlet(@RequestParam("entityId") int entityId,
			@RequestParam("port") int port) throws Exception_Exception {
		// Same pass-through as powerOffOutlet, with no check of the port number.
		dcmService.getDcm().powerOnOutlet(entityId, port);
	}
}
