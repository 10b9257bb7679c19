/*
 * Spring MVC controller that maps GET and PUT requests under "dcm/monitor" onto calls to the DCM
 * client returned by DcmService.getDcm(). Request parameters arrive as strings or ints. Structured
 * arguments such as metric, query, history and aggregation types, workload patterns and id lists
 * are decoded from JSON text with one shared Gson. Time bounds are turned into
 * XMLGregorianCalendar by Utility unless they are the literal word "null". Each handler returns
 * the client's result as the response body, and exceptions from parsing or from the DCM call are
 * declared and propagate out of the handler.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.AggregationLevel;
import com.intel.dcm.intf.wsdl.AggregationPeriod;
import com.intel.dcm.intf.wsdl.EnumerationData;
import com.intel.dcm.intf.wsdl.EnumerationRawData;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.HealthData;
import com.intel.dcm.intf.wsdl.HistoryType;
import com.intel.dcm.intf.wsdl.MeasurementDistributionInfo;
import com.intel.dcm.intf.wsdl.MetricType;
import com.intel.dcm.intf.wsdl.PowerDistributionInfo;
import com.intel.dcm.intf.wsdl.QueryType;
import com.intel.dcm.intf.wsdl.RawPtData;
import com.intel.dcm.intf.wsdl.ServerScore;
import com.intel.dcm.intf.wsdl.TelemetryData;
import com.intel.dcm.intf.wsdl.TemperatureHealthSensorData;
import com.intel.dcm.intf.wsdl.WorkloadPattern;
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

/**
<p>DCM Monitoring API Controller</p>
*/
@Controller
@RequestMapping("dcm/monitor")
public class DcmMonitorController extends SpmController {
	/**
	 * Comes from SpmController.getGson() and is used only to deserialize JSON-valued request
	 * parameters into DCM argument types.
	 */
	private Gson gson;
	/**
	 * Injected once; every handler calls getDcm() on it for each request instead of holding the
	 * client in a field.
	 */
	private DcmService dcmService;
	
	/**
	 * Constructor injection supplies the service; Gson is taken from the base class helper rather
	 * than built here.
	 */
	@Autowired
	public DcmMonitorController(DcmService dcmService) {
		this.dcmService = dcmService;
		this.gson = SpmController.getGson();
	}

	/**
	 * queryType must be JSON text that Gson can map to QueryType, and malformed JSON raises
	 * JsonSyntaxException. startTime and endTime are required parameters, but a value of "null"
	 * sends a null bound to the DCM call.
	 */
	@RequestMapping(value = "/dumpMeasurementData", method = RequestMethod.GET)
	public @ResponseBody EnumerationRawData dumpMeasurementData(@RequestParam("entityId") int entityId,@RequestParam("queryType") String queryType,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		// Stays null unless a real time string is given, so a request with startTime=NULL passes a
		// null start through.
		XMLGregorianCalendar start = null;
		// equalsIgnoreCase means "null", "NULL" and "Null" all skip conversion. Any other text
		// goes to Utility.toXMLGregorianCalendar, and its ParseException or
		// DatatypeConfigurationException leaves the handler unchanged.
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		// The end bound is resolved independently of the start, so either side of the range can be
		// left open while the other is set.
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().dumpMeasurementData(entityId, gson.fromJson(queryType, QueryType.class), start, end);
	}

	/**
	 * Follows the same time-bound handling as dumpMeasurementData, but decodes the type argument
	 * as MetricType instead of QueryType.
	 */
	@RequestMapping(value = "/dumpMetricData", method = RequestMethod.GET)
	public @ResponseBody EnumerationRawData dumpMetricData(@RequestParam("entityId") int entityId,@RequestParam("metricType") String metricType,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().dumpMetricData(entityId, gson.fromJson(metricType, MetricType.class), start, end);
	}

	/**
	 * Every argument is a plain int bound directly from the request, so no JSON or date parsing
	 * happens. The double result becomes the response body.
	 */
	@RequestMapping(value = "/evaluateServerForMigration", method = RequestMethod.GET)
	public @ResponseBody double evaluateServerForMigration(@RequestParam("src") int src,@RequestParam("dst") int dst,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception {
		return dcmService.getDcm().evaluateServerForMigration(src, dst, aggPeriod);
	}

	/**
	 * pattern is JSON text decoded into a WorkloadPattern object before the call. aggPeriod is
	 * passed through as an int.
	 */
	@RequestMapping(value = "/evaluateServerForWorkload", method = RequestMethod.GET)
	public @ResponseBody double evaluateServerForWorkload(@RequestParam("serverId") int serverId,@RequestParam("pattern") String pattern,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception {
		return dcmService.getDcm().evaluateServerForWorkload(serverId, gson.fromJson(pattern, WorkloadPattern.class), aggPeriod);
	}

	@RequestMapping(value = "/getActiveIdlePowerEstimation", method = RequestMethod.GET)
	public @ResponseBody int getActiveIdlePowerEstimation(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getActiveIdlePowerEstimation(entityId);
	}

	/**
	 * entityIds is a JSON array of numbers, while metricType is JSON for MetricType. Time bounds
	 * follow the "null" rule, and aggPeriod is passed unchanged.
	 */
	@RequestMapping(value = "/getBatchMetricData", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getBatchMetricData(@RequestParam("entityIds") String entityIds,@RequestParam("metricType") String metricType,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		// The anonymous TypeToken subclass keeps the generic type List<Integer>, which erasure
		// would otherwise lose. For example, "[3,7]" becomes a two-element list of 3 and 7, and
		// "[]" becomes an empty list passed through as is.
		List<Integer> ids = gson.fromJson(entityIds, new TypeToken<List<Integer>>(){}.getType());
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getBatchMetricData(ids, gson.fromJson(metricType, MetricType.class), start, end, aggPeriod);
	}

	/**
	 * Mirrors getBatchMetricData, but decodes the type argument as QueryType and calls the query
	 * variant of the batch call.
	 */
	@RequestMapping(value = "/getBatchQueryData", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getBatchQueryData(@RequestParam("entityIds") String entityIds,@RequestParam("queryType") String queryType,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		List<Integer> ids = gson.fromJson(entityIds, new TypeToken<List<Integer>>(){}.getType());
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getBatchQueryData(ids, gson.fromJson(queryType, QueryType.class), start, end, aggPeriod);
	}

	/**
	 * The group id and both temperatures are forwarded as ints without any range check here.
	 */
	@RequestMapping(value = "/getCoolingIndicator", method = RequestMethod.GET)
	public @ResponseBody int getCoolingIndicator(@RequestParam("groupId") int groupId,@RequestParam("allowedTemperature") int allowedTemperature,@RequestParam("recommendedTemperature") int recommendedTemperature) throws Exception_Exception {
		return dcmService.getDcm().getCoolingIndicator(groupId, allowedTemperature, recommendedTemperature);
	}

	@RequestMapping(value = "/getInletTemperatureDistribution", method = RequestMethod.GET)
	public @ResponseBody MeasurementDistributionInfo getInletTemperatureDistribution(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getInletTemperatureDistribution(entityId);
	}

	/**
	 * Unlike the typed parameters elsewhere, type is forwarded as a raw string and is not decoded
	 * from JSON.
	 */
	@RequestMapping(value = "/getLatestHealthDataById", method = RequestMethod.GET)
	public @ResponseBody List<HealthData> getLatestHealthDataById(@RequestParam("entityIds") String entityIds,@RequestParam("type") String type) throws Exception_Exception {
		// Same JSON list decoding as the batch endpoints. A non-numeric element causes Gson to
		// throw before the DCM client is reached.
		List<Integer> ids = gson.fromJson(entityIds, new TypeToken<List<Integer>>(){}.getType());
		return dcmService.getDcm().getLatestHealthDataById(ids, type);
	}

	/**
	 * Decodes metricType from JSON and returns a single RawPtData for the entity.
	 */
	@RequestMapping(value = "/getLatestMetricData", method = RequestMethod.GET)
	public @ResponseBody RawPtData getLatestMetricData(@RequestParam("entityId") int entityId,@RequestParam("metricType") String metricType) throws Exception_Exception {
		return dcmService.getDcm().getLatestMetricData(entityId, gson.fromJson(metricType, MetricType.class));
	}

	/**
	 * Query counterpart of getLatestMetricData, decoding QueryType instead of MetricType.
	 */
	@RequestMapping(value = "/getLatestQueryData", method = RequestMethod.GET)
	public @ResponseBody RawPtData getLatestQueryData(@RequestParam("entityId") int entityId,@RequestParam("queryType") String queryType) throws Exception_Exception {
		return dcmService.getDcm().getLatestQueryData(entityId, gson.fromJson(queryType, QueryType.class));
	}

	/**
	 * Forwards only the entity id and returns the client's list of telemetry records.
	 */
	@RequestMapping(value = "/getLatestTelemetry", method = RequestMethod.GET)
	public @ResponseBody List<TelemetryData> getLatestTelemetry(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getLatestTelemetry(entityId);
	}

	/**
	 * Takes no parameters and returns the client's list of ids.
	 */
	@RequestMapping(value = "/getLatestUnhealthyEntities", method = RequestMethod.GET)
	public @ResponseBody List<Integer> getLatestUnhealthyEntities() throws Exception_Exception {
		return dcmService.getDcm().getLatestUnhealthyEntities();
	}

	/**
	 * Takes no parameters. The body is the HealthData list, rather than only the ids returned by
	 * getLatestUnhealthyEntities.
	 */
	@RequestMapping(value = "/getLatestUnhealthyEntityData", method = RequestMethod.GET)
	public @ResponseBody List<HealthData> getLatestUnhealthyEntityData() throws Exception_Exception {
		return dcmService.getDcm().getLatestUnhealthyEntityData();
	}

	/**
	 * The client call takes the two time bounds first and the metric type last, the reverse of the
	 * argument order used by the data endpoints.
	 */
	@RequestMapping(value = "/getMetricAggregationPeriodList", method = RequestMethod.GET)
	public @ResponseBody List<AggregationPeriod> getMetricAggregationPeriodList(@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("metricType") String metricType) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getMetricAggregationPeriodList(start, end, gson.fromJson(metricType, MetricType.class));
	}

	/**
	 * Two JSON parameters are decoded here, metricType and aggregationLevel, and either one
	 * failing to parse aborts the request before the DCM call.
	 */
	@RequestMapping(value = "/getMetricData", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getMetricData(@RequestParam("entityId") int entityId,@RequestParam("metricType") String metricType,@RequestParam("aggregationLevel") String aggregationLevel,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		// Arguments go in the order entity, metric type, aggregation level, start, end, period,
		// which differs from the parameter order of the request.
		return dcmService.getDcm().getMetricData(entityId, gson.fromJson(metricType, MetricType.class), gson.fromJson(aggregationLevel, AggregationLevel.class), start, end, aggPeriod);
	}

	/**
	 * Takes only an int handle, which is forwarded without validation and returns aggregated
	 * EnumerationData.
	 */
	@RequestMapping(value = "/getNextData", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getNextData(@RequestParam("enumerationHandle") int enumerationHandle) throws Exception_Exception {
		return dcmService.getDcm().getNextData(enumerationHandle);
	}

	/**
	 * Raw counterpart of getNextData, returning EnumerationRawData, the same type the dump
	 * endpoints produce.
	 */
	@RequestMapping(value = "/getNextRawData", method = RequestMethod.GET)
	public @ResponseBody EnumerationRawData getNextRawData(@RequestParam("enumerationHandle") int enumerationHandle) throws Exception_Exception {
		return dcmService.getDcm().getNextRawData(enumerationHandle);
	}

	/**
	 * Forwards the entity id and returns the client's int result as the body.
	 */
	@RequestMapping(value = "/getObservedMaxPower", method = RequestMethod.GET)
	public @ResponseBody int getObservedMaxPower(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getObservedMaxPower(entityId);
	}

	/**
	 * Same parameters as getCoolingIndicator, forwarded to the over-cooling variant of the call.
	 */
	@RequestMapping(value = "/getOverCoolingIndicator", method = RequestMethod.GET)
	public @ResponseBody int getOverCoolingIndicator(@RequestParam("groupId") int groupId,@RequestParam("allowedTemperature") int allowedTemperature,@RequestParam("recommendedTemperature") int recommendedTemperature) throws Exception_Exception {
		return dcmService.getDcm().getOverCoolingIndicator(groupId, allowedTemperature, recommendedTemperature);
	}

	/**
	 * Unlike getMetricData and getQueryData, no aggPeriod is taken. historyType and
	 * aggregationLevel are both decoded from JSON.
	 */
	@RequestMapping(value = "/getPolicyHistory", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getPolicyHistory(@RequestParam("entityId") int entityId,@RequestParam("historyType") String historyType,@RequestParam("aggregationLevel") String aggregationLevel,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getPolicyHistory(entityId, gson.fromJson(historyType, HistoryType.class), gson.fromJson(aggregationLevel, AggregationLevel.class), start, end);
	}

	/**
	 * Returns the PowerDistributionInfo for the entity. The collection endpoints at the end of
	 * this class call the client's start and stop methods for power-distribution collection.
	 */
	@RequestMapping(value = "/getPowerDistribution", method = RequestMethod.GET)
	public @ResponseBody PowerDistributionInfo getPowerDistribution(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getPowerDistribution(entityId);
	}

	/**
	 * Same argument ordering as getMetricAggregationPeriodList, with the time bounds first and
	 * QueryType last.
	 */
	@RequestMapping(value = "/getQueryAggregationPeriodList", method = RequestMethod.GET)
	public @ResponseBody List<AggregationPeriod> getQueryAggregationPeriodList(@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("queryType") String queryType) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getQueryAggregationPeriodList(start, end, gson.fromJson(queryType, QueryType.class));
	}

	/**
	 * Query counterpart of getMetricData, with identical time handling and aggregation-level
	 * decoding.
	 */
	@RequestMapping(value = "/getQueryData", method = RequestMethod.GET)
	public @ResponseBody EnumerationData getQueryData(@RequestParam("entityId") int entityId,@RequestParam("queryType") String queryType,@RequestParam("aggregationLevel") String aggregationLevel,@RequestParam("startTime") String startTime,@RequestParam("endTime") String endTime,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception, JsonSyntaxException, ParseException, DatatypeConfigurationException {
		XMLGregorianCalendar start = null;
		if(!startTime.equalsIgnoreCase("null")) start = Utility.toXMLGregorianCalendar(startTime); 
		
		XMLGregorianCalendar end = null;
		if(!endTime.equalsIgnoreCase("null")) end = Utility.toXMLGregorianCalendar(endTime); 
		return dcmService.getDcm().getQueryData(entityId, gson.fromJson(queryType, QueryType.class), gson.fromJson(aggregationLevel, AggregationLevel.class), start, end, aggPeriod);
	}

	/**
	 * Forwards the entity id and returns the client's per-sensor temperature health list.
	 */
	@RequestMapping(value = "/getServerComponentTemperatureHealthStatus", method = RequestMethod.GET)
	public @ResponseBody List<TemperatureHealthSensorData> getServerComponentTemperatureHealthStatus(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().getServerComponentTemperatureHealthStatus(entityId);
	}

	/**
	 * Only a group id is forwarded, and the int result is returned directly.
	 */
	@RequestMapping(value = "/getTemperatureRise", method = RequestMethod.GET)
	public @ResponseBody int getTemperatureRise(@RequestParam("groupId") int groupId) throws Exception_Exception {
		return dcmService.getDcm().getTemperatureRise(groupId);
	}

	/**
	 * Returns the WorkloadPattern the client reports for the server over the given period.
	 */
	@RequestMapping(value = "/getWorkloadPattern", method = RequestMethod.GET)
	public @ResponseBody WorkloadPattern getWorkloadPattern(@RequestParam("serverId") int serverId,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception {
		return dcmService.getDcm().getWorkloadPattern(serverId, aggPeriod);
	}

	/**
	 * Only the source server and the period are given, and the ranked ServerScore list comes back
	 * as is.
	 */
	@RequestMapping(value = "/rankServersForMigration", method = RequestMethod.GET)
	public @ResponseBody List<ServerScore> rankServersForMigration(@RequestParam("src") int src,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception {
		return dcmService.getDcm().rankServersForMigration(src, aggPeriod);
	}

	/**
	 * pattern is decoded from JSON into WorkloadPattern exactly as in evaluateServerForWorkload.
	 */
	@RequestMapping(value = "/rankServersForWorkload", method = RequestMethod.GET)
	public @ResponseBody List<ServerScore> rankServersForWorkload(@RequestParam("pattern") String pattern,@RequestParam("aggPeriod") int aggPeriod) throws Exception_Exception {
		return dcmService.getDcm().rankServersForWorkload(gson.fromJson(pattern, WorkloadPattern.class), aggPeriod);
	}

	/**
	 * Mapped to PUT rather than GET, as are the other three handlers below, because they call
	 * client operations that return nothing. The handler produces no return value.
	 */
	@RequestMapping(value = "/resetActiveIdlePowerEstimation", method = RequestMethod.PUT)
	public @ResponseBody void resetActiveIdlePowerEstimation(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().resetActiveIdlePowerEstimation(entityId);
		return;
	}

	/**
	 * PUT operation that calls the client's reset of the observed maximum for the entity.
	 * getObservedMaxPower reads that value.
	 */
	@RequestMapping(value = "/resetObservedMaxPower", method = RequestMethod.PUT)
	public @ResponseBody void resetObservedMaxPower(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().resetObservedMaxPower(entityId);
		return;
	}

	/**
	 * Calls the client's start method for power-distribution collection on the entity. The data is
	 * read through getPowerDistribution.
	 */
	@RequestMapping(value = "/startCollectingPowerDistribution", method = RequestMethod.PUT)
	public @ResponseBody void startCollectingPowerDistribution(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().startCollectingPowerDistribution(entityId);
		return;
	}

	/**
	 * Paired with startCollectingPowerDistribution and forwards only the entity id to the client's
	 * stop call.
	 */
	@RequestMapping(value = "/stopCollectingPowerDistribution", method = RequestMethod.PUT)
	public @ResponseBody void stopCollectingPowerDistribution(@RequestParam("entityId") int entityId) throws Exception_Exception {
		dcmService.getDcm().stopCollectingPowerDistribution(entityId);
		return;
	}

}
