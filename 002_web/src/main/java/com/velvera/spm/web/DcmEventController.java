/*
 * Exposes the dcm event and notification operations under dcm/event as HTTP endpoints, each
 * passing its request parameters on to the dcm client from the injected DcmService. Enum and list
 * parameters arrive as JSON strings and are parsed with the Gson instance taken from the base
 * class at construction. Ids, thresholds, periods and flags are bound directly by Spring. Custom
 * events and notifications are handled in parallel, each with define, enumerate, read, state,
 * update and remove endpoints taking the same kinds of arguments. Handler subscriptions and
 * predefined-event subscriptions form a separate pair of subscribe and unsubscribe calls.
 */
package com.velvera.spm.web;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.intel.dcm.intf.wsdl.ConditionOperator;
import com.intel.dcm.intf.wsdl.CustomEventData;
import com.intel.dcm.intf.wsdl.CustomEventType;
import com.intel.dcm.intf.wsdl.Exception_Exception;
import com.intel.dcm.intf.wsdl.PredefinedEventType;
import com.velvera.spm.web.service.DcmService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dcm/event")
public class DcmEventController extends SpmController {
	/**
	 * Set once in the constructor from getGson() and only read afterwards, so every handler parses
	 * with the same configuration.
	 */
	private Gson gson;
	private DcmService dcmService;
	@Autowired
	public DcmEventController(DcmService dcmService) {
		this.dcmService = dcmService;
		gson = getGson();
	}

	/**
	 * eventType and conditionOperator are JSON strings parsed into the CustomEventType and
	 * ConditionOperator enums; threshold and evalPeriod pass through with no range check here, and
	 * the int that the dcm call returns is the response body.
	 */
	@RequestMapping(value = "/defineCustomEvent", method = RequestMethod.POST)
	@ResponseBody
	public int defineCustomEvent(
			@RequestParam("entityId") int entityId,
			@RequestParam("eventType") String eventType,
			@RequestParam("conditionOperator") String conditionOperator,
			@RequestParam("threshold") int threshold,
			@RequestParam("evalPeriod") int evalPeriod,
			@RequestParam("description") String description,
			@RequestParam("enabled") boolean enabled) throws Exception_Exception {
		return dcmService.getDcm().defineCustomEvent(
				entityId,
				gson.fromJson(eventType, CustomEventType.class),
				gson.fromJson(conditionOperator, ConditionOperator.class),
				threshold,
				evalPeriod,
				description,
				enabled);
	}

	/**
	 * Mirrors defineCustomEvent argument for argument; notificationType is parsed into the same
	 * CustomEventType enum, so both endpoints accept the same type values.
	 */
	@RequestMapping(value = "/defineNotification", method = RequestMethod.POST)
	@ResponseBody
	public int defineNotification(@RequestParam("entityId") int entityId,
			@RequestParam("notificationType") String notificationType,
			@RequestParam("conditionOperator") String conditionOperator,
			@RequestParam("threshold") int threshold,
			@RequestParam("evalPeriod") int evalPeriod,
			@RequestParam("description") String description,
			@RequestParam("enabled") boolean enabled) throws Exception_Exception {
		return dcmService.getDcm().defineNotification(
				entityId,
				gson.fromJson(notificationType, CustomEventType.class),
				gson.fromJson(conditionOperator, ConditionOperator.class),
				threshold,
				evalPeriod,
				description,
				enabled);
	}

	@RequestMapping(value = "/enumerateCustomEvents", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> enumerateCustomEvents(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().enumerateCustomEvents(entityId);
	}

	@RequestMapping(value = "/enumerateEventHandlers", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> enumerateEventHandlers() throws Exception_Exception {
		return dcmService.getDcm().enumerateEventHandlers();
	}

	@RequestMapping(value = "/enumerateNotifications", method = RequestMethod.GET)
	@ResponseBody
	public List<Integer> enumerateNotifications(@RequestParam("entityId") int entityId) throws Exception_Exception {
		return dcmService.getDcm().enumerateNotifications(entityId);
	}

	@RequestMapping(value = "/getCustomEventData", method = RequestMethod.GET)
	@ResponseBody
	public CustomEventData getCustomEventData(@RequestParam("eventId") int eventId) throws Exception_Exception {
		return dcmService.getDcm().getCustomEventData(eventId);
	}

	@RequestMapping(value = "/getEventHandler", method = RequestMethod.GET)
	@ResponseBody
	public String getEventHandler(@RequestParam("handlerId") int handlerId) throws Exception_Exception {
		// The handler entry comes back as a plain string body, not as a JSON object.
		return dcmService.getDcm().getEventHandler(handlerId);
	}

	@RequestMapping(value = "/getEventMessageAuthenticationKey", method = RequestMethod.GET)
	@ResponseBody
	public String getEventMessageAuthenticationKey(@RequestParam("handlerId") int handlerId) throws Exception_Exception {
		return dcmService.getDcm().getEventMessageAuthenticationKey(handlerId);
	}

	@RequestMapping(value = "/getEventState", method = RequestMethod.GET)
	@ResponseBody
	public boolean getEventState(@RequestParam("eventId") int eventId) throws Exception_Exception {
		return dcmService.getDcm().getEventState(eventId);
	}

	@RequestMapping(value = "/getNotificationData", method = RequestMethod.GET)
	@ResponseBody
	public CustomEventData getNotificationData(@RequestParam("notificationId") int notificationId) throws Exception_Exception {
		return dcmService.getDcm().getNotificationData(notificationId);
	}

	@RequestMapping(value = "/getNotificationState", method = RequestMethod.GET)
	@ResponseBody
	public boolean getNotificationState(@RequestParam("notificationId") int notificationId) throws Exception_Exception {
		return dcmService.getDcm().getNotificationState(notificationId);
	}

	@RequestMapping(value = "/getPredefinedEventTypes", method = RequestMethod.GET)
	@ResponseBody
	public List<PredefinedEventType> getPredefinedEventTypes() throws Exception_Exception {
		return dcmService.getDcm().getPredefinedEventTypes();
	}

	@RequestMapping(value = "/removeCustomEvent", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeCustomEvent(@RequestParam("eventId") int eventId) throws Exception_Exception {
		dcmService.getDcm().removeCustomEvent(eventId);
	}

	@RequestMapping(value = "/removeNotification", method = RequestMethod.DELETE)
	@ResponseBody
	public void removeNotification(@RequestParam("notificationId") int notificationId) throws Exception_Exception {
		dcmService.getDcm().removeNotification(notificationId);
	}

	@RequestMapping(value = "/setEventState", method = RequestMethod.PUT)
	@ResponseBody
	public void setEventState(@RequestParam("eventId") int eventId, @RequestParam("enable") boolean enable) throws Exception_Exception {
		// enable is bound by Spring's boolean conversion of the request parameter;
		// setNotificationState takes the flag in the same form.
		dcmService.getDcm().setEventState(eventId, enable);
	}

	@RequestMapping(value = "/setNotificationState", method = RequestMethod.PUT)
	@ResponseBody
	public void setNotificationState(@RequestParam("notificationId") int notificationId, @RequestParam("enable") boolean enable) throws Exception_Exception {
		dcmService.getDcm().setNotificationState(notificationId, enable);
	}

	@RequestMapping(value = "/subscribeEventHandler", method = RequestMethod.PUT)
	@ResponseBody
	public int subscribeEventHandler(@RequestParam("handlerURL") String handlerURL) throws Exception_Exception {
		return dcmService.getDcm().subscribeEventHandler(handlerURL);
	}

	@RequestMapping(value = "/subscribePredefinedEvent", method = RequestMethod.PUT)
	@ResponseBody
	public void subscribePredefinedEvent(@RequestParam("eventTypes") String eventTypes) throws Exception_Exception {
		// eventTypes must be a JSON array of PredefinedEventType values; an empty array passes an
		// empty list, while an empty string makes Gson yield null, which is then passed to the dcm
		// call.
		List<PredefinedEventType> predefinedEventTypeList = gson.fromJson(eventTypes, new TypeToken<List<PredefinedEventType>>(){}.getType());
		dcmService.getDcm().subscribePredefinedEvent(predefinedEventTypeList);
	}

	@RequestMapping(value = "/unsubscribeEventHandler", method = RequestMethod.PUT)
	@ResponseBody
	public void unsubscribeEventHandler(@RequestParam("handlerId") int handlerId) throws Exception_Exception {
		dcmService.getDcm().unsubscribeEventHandler(handlerId);
	}

	@RequestMapping(value = "/unsubscribePredefinedEvent", method = RequestMethod.PUT)
	@ResponseBody
	public void unsubscribePredefinedEvent(@RequestParam("eventTypes") String eventTypes) throws Exception_Exception {
		// Parsed exactly as in subscribePredefinedEvent, so the same array text can be sent to
		// either endpoint.
		List<PredefinedEventType> predefinedEventTypeList = gson.fromJson(eventTypes, new TypeToken<List<PredefinedEventType>>(){}.getType());
		dcmService.getDcm().unsubscribePredefinedEvent(predefinedEventTypeList);
	}

	@RequestMapping(value = "/updateCustomEvent", method = RequestMethod.PUT)
	@ResponseBody
	public void updateCustomEvent(@RequestParam("eventId") int eventId, @RequestParam("threshold") int threshold, @RequestParam("evalPeriod") int evalPeriod, @RequestParam("description") String description) throws Exception_Exception {
		dcmService.getDcm().updateCustomEvent(eventId, threshold, evalPeriod, description);
	}

	@RequestMapping(value = "/updateNotification", method = RequestMethod.PUT)
	@ResponseBody
	public void updateNotification(@RequestParam("notificationId") int notificationId, @RequestParam("threshold") int threshold, @RequestParam("evalPeriod") int evalPeriod, @RequestParam("description") String description) throws Exception_Exception {
		// Same update contract as updateCustomEvent, keyed by a notification id instead of an
		// event id.
		dcmService.getDcm().updateNotification(notificationId, threshold, evalPeriod, description);
	}

}
