/*
 * Before each test, starts three receivers on free loopback ports: an SNMP listener, a small SMTP
 * server and a UDP syslog socket, each feeding its own queue. It then points the web app's trap,
 * mail and syslog settings at them through REST. The settings file is saved first and written back
 * afterwards, so these changes end with the test. Tests trigger alerts by REST or by posting an
 * event directly, then wait on the queues with await. Receiver threads are daemons that end when
 * their socket is closed.
 */
package com.velvera.spm.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.velvera.jdcm.data.DcmEvent;
import com.velvera.jdcm.events.handlers.DcmEventHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Alerts by SNMP trap, mail and syslog, caught by receivers on loopback. */
public class DcmAlertTest extends DcmTestSupport {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	/**
	 * The variable binding that holds the alert text; theTestAlertReachesAllThree also expects it
	 * as the trap OID of the test alert.
	 */
	private static final OID ALERT = new OID("1.3.6.1.4.1.10876.102.1");
	/**
	 * Filled by receiver threads and drained by the test thread, hence blocking queues.
	 */
	private final BlockingQueue<String> traps = new LinkedBlockingQueue<>(), mails = new LinkedBlockingQueue<>(),
			syslog = new LinkedBlockingQueue<>();
	private Snmp snmp;
	private ServerSocket smtp;
	private DatagramSocket syslogSocket;
	private byte[] settings;

	@Before
	public void receivers() throws Exception {
		settings = Files.readAllBytes(Paths.get(Utility.SPM_CONFIG_FILE));
		// Port 0 takes any free port; the port actually used is read back for the snmpPort
		// setting.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(LOOPBACK, 0));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(event -> {
			PDU pdu = event.getPDU();
			Variable text = pdu.getVariable(ALERT);
			// Each trap becomes one line: PDU type, trap OID, alert text decoded as UTF-8 when it
			// is an OctetString, and trap address, in the form the test alert check compares.
			traps.add(pdu.getType() + " " + pdu.getVariable(SnmpConstants.snmpTrapOID) + " "
					+ (text instanceof OctetString ? new String(((OctetString) text).getValue(), UTF_8) : text) + " "
					+ pdu.getVariable(SnmpConstants.snmpTrapAddress));
		});
		snmp.listen();
		smtp = new ServerSocket(0, 5, LOOPBACK);
		daemon(this::smtpServer);
		syslogSocket = new DatagramSocket(0, LOOPBACK);
		daemon(() -> {
			// One buffer serves every datagram; each is copied into a String of its received
			// length before the next receive overwrites it.
			byte[] buffer = new byte[8192];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				syslogSocket.receive(packet);
				syslog.add(new String(packet.getData(), 0, packet.getLength(), UTF_8));
			}
		});
		// Configured only after every receiver is listening, so no alert goes out before something
		// can catch it.
		call("POST", "/snmpTarget", "target", "127.0.0.1");
		call("PUT", "/snmpPort", "port", String.valueOf(transport.getListenAddress().getPort()));
		call("PUT", "/syslogConfig", "syslogServer", "127.0.0.1", "syslogProtocol", "UDP", "syslogPort",
				String.valueOf(syslogSocket.getLocalPort()));
	}

	@After
	public void restore() throws Exception {
		// Closing the sockets makes the blocking receive and accept throw, which ends the receiver
		// threads.
		snmp.close();
		smtp.close();
		syslogSocket.close();
		Files.write(Paths.get(Utility.SPM_CONFIG_FILE), settings);
	}

	@Test
	public void anEventOfAnEnabledSeverityIsSentNamingItsNodeAndGroup() throws Exception {
		// No user and no password, so the check below can require that no AUTH PLAIN was sent.
		mailTo("", "");
		call("PUT", "/snmpSeverityLevel", "levels", "Custom");
		// The nanoTime tag and random address keep this test's texts apart from anything left in
		// the queues by other tests or earlier runs.
		String tag = "b7-" + System.nanoTime(), ip = "10.77." + (int) (Math.random() * 250) + "." + (int) (Math.random() * 250);
		String rack = call("POST", "/dcm/entity", "entityType", "\"RACK\"", "properties", "[{\"name\":\"NAME\",\"value\":\"rack-" + tag
				+ "\"}]", "forceAddition", "false");
		String node = call("POST", "/dcm/entity", "entityType", "\"NODE\"", "properties", "[{\"name\":\"NAME\",\"value\":\"node-" + tag
				+ "\"},{\"name\":\"BMC_ADDRESS\",\"value\":\"" + ip + "\"}]", "forceAddition", "true");
		call("PUT", "/dcm/entity/associateEntity", "groupId", rack, "entityId", node);
		try {
			// an INFORMATIVE notification, then a CUSTOM event: both hold at once, posted in this order
			define("defineNotification", "notificationType", node, "quiet " + tag);
			// define returns the new event's id, which is part of the expected alert text.
			String information = "Custom event " + define("defineCustomEvent", "eventType", node, "loud " + tag) + ": loud " + tag;
			for (BlockingQueue<String> channel : Arrays.asList(traps, mails, syslog)) {
				// await returns every item up to the match, so the assertFalse checks below also
				// cover anything sent earlier on that channel.
				String received = await(channel, information);
				for (String text : new String[] { "node-" + tag, "rack-" + tag, ip, "CUSTOM" }) {
					assertTrue(text + " in " + received, received.contains(text));
				}
				// Only the Custom level is enabled, so the informative notification must not
				// appear, although it was posted first.
				assertFalse("a notification is not enabled: " + received, received.contains("quiet " + tag));
				assertFalse("no user, no authentication: " + received, received.contains("AUTH PLAIN"));
			}
		} finally {
			call("DELETE", "/dcm/entity", "entityId", node);
			call("DELETE", "/dcm/entity", "entityId", rack);
		}
	}

	@Test
	public void withNoLevelSetACriticalEventIsSent() throws Exception {
		mailTo("", "");
		Properties config = new Properties();
		Utility.loadConfig(config);
		// With the level key removed, the test expects a CRITICAL event to be sent anyway.
		config.remove(Utility.CONFIG_FILE_SNMPSEVERITYLEVEL);
		Utility.storeConfig(config);
		DcmEvent event = new DcmEvent();
		event.setSeverityLevel("CRITICAL");
		event.setEventTime("2026-12-15T10:00:00Z");
		event.setInformation("critical " + System.nanoTime());
		// Posts directly to the app's own event listening port, read from the stored config,
		// instead of going through REST.
		assertTrue(DcmEventHandler.postEvent("http://127.0.0.1:" + config.getProperty(Utility.CONFIG_FILE_DCMEVENTLISTENINGPORT)
				+ DcmEventHandler.EVENT_PATH, event));
		assertNotNull(await(traps, event.getInformation()));
	}

	@Test
	public void theTestAlertReachesAllThree() throws Exception {
		mailTo("alert-user", "alert-secret");
		call("GET", "/sendTestAlert");
		String trap = await(traps, "SPM Test Alert");
		// The newline comes from await, so the address must end the trap line.
		assertTrue(trap, trap.contains(PDU.TRAP + " " + ALERT + " SPM Test Alert 127.0.0.1\n"));
		String mail = await(mails, "SPM Test Alert");
		// Keeps only the token after AUTH PLAIN; (?s) lets .* run across the lines of the whole
		// session.
		String plain = mail.replaceAll("(?s).*AUTH PLAIN (\\S+).*", "$1");
		// PLAIN credentials are authzid, NUL, user, NUL, password, so the decoded text must end
		// with the configured user and password.
		assertTrue(mail, new String(Base64.getDecoder().decode(plain), UTF_8).endsWith("\0alert-user\0alert-secret"));
		// Both recipients are configured; the second must get its own RCPT TO.
		assertTrue(mail, mail.contains("RCPT TO:<b@example.com>"));
		assertNotNull(await(syslog, "SPM Test Alert"));
	}

	private void mailTo(String user, String password) throws Exception {
		call("PUT", "/emailConfig", "smtpServer", "127.0.0.1", "smtpPort", String.valueOf(smtp.getLocalPort()), "userName", user,
				"password", password, "from", "spm@example.com", "to", "a@example.com,b@example.com");
	}

	/** The items received until one holding the text, all in one string. */
	private static String await(BlockingQueue<String> channel, String text) throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		// One 40-second deadline for the whole wait, not for each item; once it has passed,
		// Math.max keeps each poll at 1 ms.
		long end = System.currentTimeMillis() + 40000;
		// poll returns null at the deadline, which ends the loop and fails with everything seen so
		// far.
		for (String item; (item = channel.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
			seen.append(item).append('\n');
			if (item.contains(text)) {
				return seen.toString();
			}
		}
		throw new AssertionError("nothing with " + text + " received, only: " + seen);
	}

	private String define(String path, String typeName, String node, String description) throws Exception {
		// Both definitions share the AVG_PWR condition and differ only in the type field named by
		// typeName.
		return call("POST", "/dcm/event/" + path, "entityId", node, typeName, "\"AVG_PWR\"", "conditionOperator", "\"GREATER_THAN\"",
				"threshold", "1", "evalPeriod", "60", "description", description, "enabled", "true");
	}

	/** One mail per connection: the client's lines, with the message itself, as a tiny SMTP server answers them. */
	private void smtpServer() throws Exception {
		while (true) {
			try (Socket client = smtp.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), UTF_8));
				Writer out = new OutputStreamWriter(client.getOutputStream(), UTF_8);
				StringBuilder mail = new StringBuilder();
				reply(out, "220 receiver");
				// Each client line is recorded until QUIT or end of stream; after DATA, the body
				// up to the lone dot is recorded as well.
				for (String line; (line = in.readLine()) != null && !line.equals("QUIT");) {
					mail.append(line).append('\n');
					if (line.equals("DATA")) {
						reply(out, "354 go on");
						while (!(line = in.readLine()).equals(".")) {
							mail.append(line).append('\n');
						}
					}
					// After DATA, line holds the dot, so the answer is 250 ok; EHLO gets a
					// two-line reply offering AUTH PLAIN so that the client can log in.
					reply(out, line.startsWith("EHLO") ? "250-receiver\r\n250 AUTH PLAIN" : line.startsWith("AUTH") ? "235 ok" : "250 ok");
				}
				reply(out, "221 bye");
				// Queued only after QUIT, so await sees a whole session at once.
				mails.add(mail.toString());
			}
		}
	}

	private static void reply(Writer out, String line) throws java.io.IOException {
		// SMTP lines end in CRLF; each reply is flushed at once so the client does not wait for
		// it.
		out.write(line + "\r\n");
		out.flush();
	}

	/**
	 * Like Runnable but allowed to throw, so receive and accept need no try blocks inside the
	 * lambdas.
	 */
	private interface Loop {
		void run() throws Exception;
	}

	private static void daemon(Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception closed) {
				// the receiver was closed
			}
		});
		// Daemon threads cannot keep the JVM running if a receiver is never closed.
		thread.setDaemon(true);
		thread.start();
	}
}
