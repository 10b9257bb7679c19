/*
 * Exposes general remote-service operations over HTTP under dcm/general: action log queries,
 * connector listing and properties, system time, version, and secret key submission and deletion.
 * Each handler gets the client from DcmService per request and returns its result as the response
 * body. Only the action log query converts its inputs before forwarding them.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.intel.dcm.intf.wsdl.ActionLogType;
import com.intel.dcm.intf.wsdl.ConnectorInfo;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.PropertyEx;
import com.velvera.spm.web.service.DcmService;

import java.text.ParseException;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "dcm/general")
public class DcmGeneralController extends SpmController {

	private Gson gson;

	private DcmService dcmService;

	@Autowired
	public DcmGeneralController(DcmService dcmService) {
		this.dcmService = dcmService;
		this.gson = SpmController.getGson();
	}

	/**
	 * Shares the /secretKey path with submitSecretKey; the HTTP method alone, DELETE here and PUT
	 * there, decides which handler runs.
	 */
	@RequestMapping(value = "/secretKey", method = RequestMethod.DELETE)
	@ResponseBody
	public void deleteSecretKey(@RequestParam("keyHandle") String keyHandle) throws Exception_Exception {
		this.dcmService.getDcm().deleteSecretKey(keyHandle);
	}

	@RequestMapping(value = "/actionLogRecords", method = RequestMethod.GET)
	@ResponseBody
	public List<String> getActionLogRecords(@RequestParam("logType") String logType,
			@RequestParam("startTime") String startTime, @RequestParam("endTime") String endTime)
			throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {

		// Both bounds start as null and stay null when the parameter is the literal text NULL in
		// any letter case, for example startTime=null, so a caller can leave either end of the
		// range open. Any other value goes through Utility.toXMLGregorianCalendar, and its checked
		// exceptions propagate from the handler.
		XMLGregorianCalendar startT = null;
		XMLGregorianCalendar endT = null;

		if (!startTime.equalsIgnoreCase("NULL")) {
			startT = Utility.toXMLGregorianCalendar(startTime);
		}
		if (!endTime.equalsIgnoreCase("NULL")) {
			endT = Utility.toXMLGregorianCalendar(endTime);
		}

		// logType is read as JSON, not as a plain name, so Gson decodes it into ActionLogType.
		return this.dcmService.getDcm().getActionLogRecords(
				this.gson.fromJson(logType, ActionLogType.class), startT, endT);
	}

	@RequestMapping(value = "/connectorList", method = RequestMethod.GET)
	@ResponseBody
	public List<ConnectorInfo> getConnectorList() throws Exception_Exception {
		return this.dcmService.getDcm().getConnectorList();
	}

	@RequestMapping(value = "/connectorPropertySet", method = RequestMethod.GET)
	@ResponseBody
	public List<PropertyEx> getConnectorPropertySet(@RequestParam("uname") String uname) throws Exception_Exception {
		return this.dcmService.getDcm().getConnectorPropertySet(uname);
	}

	@RequestMapping(value = "/systemTime", method = RequestMethod.GET)
	@ResponseBody
	public XMLGregorianCalendar getSystemTime() throws Exception_Exception {
		return this.dcmService.getDcm().getSystemTime();
	}

	@RequestMapping(value = "/version", method = RequestMethod.GET)
	@ResponseBody
	public String getVersion() throws Exception_Exception {
		return this.dcmService.getDcm().getVersion();
	}

	/**
	 * The key and algorithm strings are forwarded unchanged, and the remote reply string becomes
	 * the response body.
	 */
	@RequestMapping(value = "/secretKey", method = RequestMethod.PUT)
	@ResponseBody
	public String submitSecretKey(@RequestParam("base64key") String base64key,
			@RequestParam("algorithm") String algorithm) throws Exception_Exception {
		return this.dcmService.getDcm().submitSecretKey(base64key, algorithm);
	}

}
