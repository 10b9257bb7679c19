/*
 * Drives the DCM event REST endpoints end to end. It creates a node and defines one custom event
 * and one notification on it. It then checks that reads, state switches, updates, handler
 * subscriptions, predefined event subscriptions and removals each show up in the next read. Every
 * step reuses ids returned by earlier calls, so the steps must run in this order. Each id is the
 * raw response body, spliced unquoted into later parameters and into expected JSON arrays.
 */
package com.velvera.spm.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Custom events, notifications, event handlers and predefined events. */
public class DcmEventTest extends DcmTestSupport {
	/**
	 * Prefix of every event endpoint; the node itself is made through the entity endpoint instead.
	 */
	private static final String E = "/dcm/event/";

	@Test
	public void eventsNotificationsAndHandlersAreDefinedReadSwitchedAndRemoved() throws Exception {
		// The returned body is the new entity id, used as a bare number in every later entityId
		// parameter; forceAddition is sent as true.
		String node = call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties",
				"[{\"name\":\"BMC_ADDRESS\",\"value\":\"10.111.0.1\"}]", "forceAddition", "true");
		// The event starts enabled and the notification disabled, so their state reads expect
		// opposite values, and the later switch reverses both.
		String event = call("POST", E + "defineCustomEvent", "entityId", node, "eventType", "\"AVG_PWR\"",
				"conditionOperator", "\"GREATER_THAN\"", "threshold", "100", "evalPeriod", "60", "description", "hot",
				"enabled", "true");
		String note = call("POST", E + "defineNotification", "entityId", node, "notificationType", "\"AVG_INLET_TEMP\"",
				"conditionOperator", "\"LESS_THAN\"", "threshold", "50", "evalPeriod", "30", "description", "cool",
				"enabled", "false");
		// Each enumeration must hold exactly the one id just made; the node is new, which keeps
		// each list at one entry.
		assertEquals("[" + event + "]", call("GET", E + "enumerateCustomEvents", "entityId", node));
		assertEquals("[" + note + "]", call("GET", E + "enumerateNotifications", "entityId", node));
		String data = call("GET", E + "getCustomEventData", "eventId", event);
		assertEquals("AVG_PWR", json(data, "$.eventType"));
		assertEquals("true", call("GET", E + "getEventState", "eventId", event));
		assertEquals("false", call("GET", E + "getNotificationState", "notificationId", note));

		call("PUT", E + "setEventState", "eventId", event, "enable", "false");
		call("PUT", E + "setNotificationState", "notificationId", note, "enable", "true");
		assertEquals("false", call("GET", E + "getEventState", "eventId", event));
		assertEquals("true", call("GET", E + "getNotificationState", "notificationId", note));
		call("PUT", E + "updateCustomEvent", "eventId", event, "threshold", "200", "evalPeriod", "120", "description", "hotter");
		call("PUT", E + "updateNotification", "notificationId", note, "threshold", "40", "evalPeriod", "10", "description", "cooler");
		data = call("GET", E + "getCustomEventData", "eventId", event);
		assertEquals(200, (int) json(data, "$.threshold"));
		assertEquals("hotter", json(data, "$.eventDescription"));
		assertEquals(40, (int) json(call("GET", E + "getNotificationData", "notificationId", note), "$.threshold"));

		String url = "http://127.0.0.1:1/eventTestHandler";
		String handler = call("PUT", E + "subscribeEventHandler", "handlerURL", url);
		// Word boundaries keep a handler id such as 1 from matching inside 12 or 21 among the
		// listed ids.
		assertTrue(call("GET", E + "enumerateEventHandlers").matches(".*\\b" + handler + "\\b.*"));
		assertEquals(url, call("GET", E + "getEventHandler", "handlerId", handler));
		// Only asserts that some key comes back for the handler, not its value.
		assertFalse(call("GET", E + "getEventMessageAuthenticationKey", "handlerId", handler).isEmpty());
		call("PUT", E + "unsubscribeEventHandler", "handlerId", handler);
		assertFalse(call("GET", E + "enumerateEventHandlers").matches(".*\\b" + handler + "\\b.*"));

		// Predefined types are subscribed without any entity id, so the unsubscribe below restores
		// the list for everything else using the app.
		call("PUT", E + "subscribePredefinedEvent", "eventTypes", "[\"COMMUNICATION_LOST\"]");
		assertTrue(call("GET", E + "getPredefinedEventTypes").contains("\"COMMUNICATION_LOST\""));
		call("PUT", E + "unsubscribePredefinedEvent", "eventTypes", "[\"COMMUNICATION_LOST\"]");
		assertFalse(call("GET", E + "getPredefinedEventTypes").contains("\"COMMUNICATION_LOST\""));

		// Removal by id must empty both lists, showing nothing else was left on the node.
		call("DELETE", E + "removeCustomEvent", "eventId", event);
		call("DELETE", E + "removeNotification", "notificationId", note);
		assertEquals("[]", call("GET", E + "enumerateCustomEvents", "entityId", node));
		assertEquals("[]", call("GET", E + "enumerateNotifications", "entityId", node));
	}
}
