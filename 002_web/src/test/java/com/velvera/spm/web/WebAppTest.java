/*
 * Drives the web app's REST endpoints through the MockMvc that DcmTestSupport sets up. Each test
 * first gets a bearer token with token() or signs its request with signed(). Both helpers add only
 * an Authorization header, so they work with whatever path and parameters a test adds. Some tests
 * reach past MockMvc: alertSettings inspects the process's open files under /proc, dcmServices
 * rewrites /etc/init.d/dcm-daemon and restores it in a finally block, and log changes a level that
 * it then sets back to INFO.
 */
package com.velvera.spm.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import com.jayway.jsonpath.JsonPath;

/**
 * The web app through its own Spring configuration and security filter chain: API access, response
 * handling, alert settings, host figures, log and node licence checks, as a REST caller uses them.
 */
public class WebAppTest extends DcmTestSupport {

	/** A token for the sample client, or an OAuth 1.0a two-legged signed request, opens the API. */
	@Test
	public void apiAccess() throws Exception {
		// With no Authorization header at all, the request must get 401 before any controller
		// runs.
		mvc.perform(get("/memory")).andExpect(status().isUnauthorized());
		// the container sends it to the error page, past the security filter (mapped to requests only)
		MockMvcBuilders.webAppContextSetup(context).build().perform(get("/error/401").requestAttr("javax.servlet.error.status_code", 401)
				.requestAttr("javax.servlet.error.message", "Full authentication is required"))
				.andExpect(jsonPath("$.status").value(401)).andExpect(jsonPath("$.message").exists());
		// A well-formed bearer header carrying a token the server never issued is refused like a
		// missing one.
		mvc.perform(get("/memory").header("Authorization", "Bearer no-such-token")).andExpect(status().isUnauthorized());
		// The token endpoint checks the client secret: the right key with a wrong secret gets no
		// token.
		mvc.perform(post("/oauth/token").param("grant_type", "client_credentials").header("Authorization", basic(KEY, "wrong")))
				.andExpect(status().isUnauthorized());
		// A token from token() opens the same endpoint that refused the calls above.
		mvc.perform(get("/memory").header("Authorization", "Bearer " + token())).andExpect(status().isOk());
		// An unknown client id is refused just as a wrong secret is.
		mvc.perform(post("/oauth/token").param("grant_type", "client_credentials").header("Authorization", basic("nobody", "x")))
				.andExpect(status().isUnauthorized());
		// Two-legged OAuth 1.0a has no token step: the consumer key and secret sign the request
		// directly. A wrong secret changes the HMAC, and an unknown key has no secret to check
		// against, so both of the next calls give 401.
		mvc.perform(signed(get("/memory"), "/memory", KEY, SECRET)).andExpect(status().isOk());
		mvc.perform(signed(get("/memory"), "/memory", KEY, "wrong")).andExpect(status().isUnauthorized());
		mvc.perform(signed(get("/memory"), "/memory", "nobody", "x")).andExpect(status().isUnauthorized());
	}

	/** The format=xml parameter, the version header and SpmResponse bodies for 400, 405 and 406. */
	@Test
	public void responseHandling() throws Exception {
		String token = "Bearer " + token();
		// format=xml overrides the default JSON. The body must be XML with a Memory root holding
		// heapUsed, and the API version header is set on success.
		mvc.perform(get("/memory").param("format", "xml").header("Authorization", token))
				.andExpect(content().contentTypeCompatibleWith("application/xml")).andExpect(xpath("/Memory/heapUsed").exists())
				.andExpect(header().string("X-SPM-API-Version", "1.5.0"));
		// Calling without the ip, id and password parameters that nodeLicenceChecks passes gives
		// 400, with the error as a JSON body and the same header.
		mvc.perform(get("/checkSWProductKey").header("Authorization", token)).andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.status").value(400)).andExpect(header().string("X-SPM-API-Version", "1.5.0"));
		// /memory answers GET only, so POST gives 405 with the same body shape.
		mvc.perform(post("/memory").header("Authorization", token)).andExpect(status().isMethodNotAllowed())
				.andExpect(jsonPath("$.status").value(405)).andExpect(header().string("X-SPM-API-Version", "1.5.0"));
		// An unsupported format value gives 406, yet the error body is still rendered as JSON.
		mvc.perform(get("/memory").param("format", "yaml").header("Authorization", token)).andExpect(status().isNotAcceptable())
				.andExpect(jsonPath("$.status").value(406));
		// The version header must be present even on this unauthenticated 401, so it has to be set
		// on responses the security filter rejects too.
		mvc.perform(get("/memory")).andExpect(header().string("X-SPM-API-Version", "1.5.0"));
	}

	/** Alert settings kept in config.properties; an unknown host is left out of the SNMP targets. */
	@Test
	public void alertSettings() throws Exception {
		String token = "Bearer " + token();
		// The stored port comes back as a bare number, not as a JSON object.
		mvc.perform(get("/snmpPort").header("Authorization", token)).andExpect(content().string("162"));
		mvc.perform(get("/snmpSeverityLevel").header("Authorization", token)).andExpect(jsonPath("$[0]").value("Critical"));
		// Adding a target returns the whole target list, which must now hold the address.
		mvc.perform(post("/snmpTarget").param("target", "127.0.0.1").header("Authorization", token))
				.andExpect(jsonPath("$", hasItem("127.0.0.1")));
		// The .invalid domain is reserved and never resolves, so this name fails the lookup and is
		// left out of the returned list.
		mvc.perform(post("/snmpTarget").param("target", "no-such-host.invalid").header("Authorization", token))
				.andExpect(jsonPath("$", not(hasItem("no-such-host.invalid"))));
		// Deleting uses the plural targets parameter, and the returned list must no longer hold
		// the address.
		mvc.perform(delete("/snmpTarget").param("targets", "127.0.0.1").header("Authorization", token))
				.andExpect(jsonPath("$", not(hasItem("127.0.0.1"))));
		// This write's own response is not checked. The read below proves it was stored, with the
		// port coming back as the string 5514.
		mvc.perform(put("/syslogConfig").param("syslogServer", "127.0.0.1").param("syslogProtocol", "udp")
				.param("syslogPort", "5514").header("Authorization", token));
		mvc.perform(get("/syslogConfig").header("Authorization", token)).andExpect(jsonPath("$.syslogPort").value("5514"));
		mvc.perform(get("/emailConfig").header("Authorization", token)).andExpect(jsonPath("$.smtpPort").exists());
		// the settings file is closed after each read and write
		for (int i = 0; i < 10; i++) {
			// Ten writes are made so that a leak per write would pile up descriptors; even a
			// single leak makes the count below non-zero.
			mvc.perform(put("/snmpPort").param("port", "162").header("Authorization", token)).andExpect(status().isOk());
		}
		// toRealPath resolves symlinks, so this path matches what the kernel reports for an open
		// descriptor. Together with the /proc/self/fd scan, this ties the check to Linux.
		Path config = Paths.get(Utility.SPM_CONFIG_FILE).toRealPath();
		int open = 0;
		// Each entry under /proc/self/fd is a symlink from one of this JVM's descriptors to the
		// file it has open.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// An entry that vanishes between listing and readlink throws, and is counted as
				// not open. The descriptor of the directory listing itself is one such entry.
				open += Files.readSymbolicLink(fd.toPath()).equals(config) ? 1 : 0;
			} catch (IOException closed) {
				// closed while listed
			}
		}
		assertEquals(0, open);
	}

	/** Stop and start the DCM server through the init script the README installs (as root, CI's user). */
	@Test
	public void dcmServices() throws Exception {
		Path init = Paths.get("/etc/init.d/dcm-daemon");
		// The existing script, if there is one, is kept to be written back in the finally block;
		// null means the script must be deleted instead.
		byte[] before = Files.exists(init) ? Files.readAllBytes(init) : null;
		// This is resolved from the working directory, which must be the module folder beside
		// stubs.
		String stubs = Paths.get("../stubs").toAbsolutePath().normalize().toString();
		// (?m) lets ^ match at the start of every line, so the first line beginning with DCM_HOME=
		// is rewritten to point the script at the stubs folder.
		Files.write(init, new String(Files.readAllBytes(Paths.get(stubs, "dcm-daemon")), UTF_8)
				.replaceFirst("(?m)^DCM_HOME=.*", "DCM_HOME=" + stubs).getBytes(UTF_8));
		// The script must be executable for the service call to run it. Writing to /etc/init.d
		// already requires root.
		Files.setPosixFilePermissions(init, PosixFilePermissions.fromString("rwxr-xr-x"));
		// The starting state is recorded so the finally block can leave the server as it found it.
		boolean running = json(call("GET", "/dcmServices"), "$.dataCenterManagerServerRunning");
		try {
			call("PUT", "/dcmServices", "action", "stop");
			assertFalse(json(call("GET", "/dcmServices"), "$.dataCenterManagerServerRunning"));
			call("PUT", "/dcmServices", "action", "start");
			assertTrue(json(call("GET", "/dcmServices"), "$.dataCenterManagerServerRunning"));
		} finally {
			// The try block ends with the server started, so it is stopped again only if it was
			// not running before.
			if (!running) {
				call("PUT", "/dcmServices", "action", "stop");
			}
			// Write back the original script, or remove the one this test created.
			if (before == null) {
				Files.delete(init);
			} else {
				Files.write(init, before);
			}
		}
	}

	/** The DCM services' status commands: an output larger than the pipe holds is read to its end. */
	@Test(timeout = 30000)
	public void aCommandWithALongOutputEnds() throws Exception {
		// seq 100000 prints 588,895 bytes (9×2 + 90×3 + 900×4 + 9000×5 + 90000×6 + 7), several
		// times a 64 KiB Linux pipe buffer. If that output were not drained while waiting, the
		// command would block and the 30-second timeout would fail the test. split drops trailing
		// empty strings, so exactly 100000 lines are counted.
		assertEquals(100000, Utility.executeCommand("seq 100000").split("\n").length);
	}

	/** Disk and memory figures, non-heap under its own names. */
	@Test
	public void hostFigures() throws Exception {
		String token = "Bearer " + token();
		// Long.class converts the JSON number before matching, so not(0L) compares like with like.
		// Without it, a small value would read as an Integer, never equal 0L, and let a zero pass.
		mvc.perform(get("/memory").header("Authorization", token)).andExpect(jsonPath("$.heapUsed", not(0L), Long.class))
				.andExpect(jsonPath("$.nonHeapUsed", not(0L), Long.class));
		mvc.perform(get("/disk").header("Authorization", token)).andExpect(jsonPath("$[0].fileSystemRoot").exists());
		// The GC request only has to succeed; its effect is not checked.
		mvc.perform(put("/gc").header("Authorization", token)).andExpect(status().isOk());
	}

	/** The log file where Utility points, and the level of com.velvera.spm.web. */
	@Test
	public void log() throws Exception {
		String token = "Bearer " + token();
		// The level of com.velvera.spm.web starts at INFO, and setting DEBUG returns the new
		// level.
		mvc.perform(get("/spmLog/level").header("Authorization", token)).andExpect(content().string("INFO"));
		mvc.perform(put("/spmLog/level").param("level", "DEBUG").header("Authorization", token))
				.andExpect(content().string("DEBUG"));
		// The level is reset so that other tests, which JUnit runs in no guaranteed order, find
		// INFO again.
		mvc.perform(put("/spmLog/level").param("level", "INFO").header("Authorization", token));
		// Reading the log must succeed, and the file must sit at the path Utility names.
		mvc.perform(get("/spmLog").header("Authorization", token)).andExpect(status().isOk());
		assertTrue(new File(Utility.SPM_LOG_FILE).exists());
	}

	/** The licence stand-in refuses and no IPMI session opens. */
	@Test
	public void nodeLicenceChecks() throws Exception {
		String token = "Bearer " + token();
		// Both checks refuse the loopback address with these credentials, answering the bare
		// string false.
		for (String path : new String[] { "/checkSWProductKey", "/isSWFRUSupported" }) {
			mvc.perform(get(path).param("ip", "127.0.0.1").param("id", "admin").param("password", "x")
					.header("Authorization", token)).andExpect(content().string("false"));
		}
	}

	private String token() throws Exception {
		// Each call runs a fresh client-credentials grant with HTTP Basic KEY and SECRET. It
		// asserts 200 and a body containing access_token, then returns that token for a Bearer
		// header.
		String body = mvc.perform(post("/oauth/token").param("grant_type", "client_credentials")
				.header("Authorization", basic(KEY, SECRET))).andExpect(status().isOk())
				.andExpect(content().string(containsString("access_token"))).andReturn().getResponse().getContentAsString();
		return JsonPath.read(body, "$.access_token");
	}

	/** Signs a GET without parameters as an OAuth 1.0a consumer with no token (RFC 5849, HMAC-SHA1). */
	private static MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request, String path, String key, String secret)
			throws Exception {
		// A TreeMap keeps the parameters sorted by name, which the base string requires. These
		// names need no percent-encoding, so sorting the raw names gives the same order as sorting
		// the encoded ones.
		Map<String, String> oauth = new TreeMap<>();
		oauth.put("oauth_consumer_key", key);
		// A random nonce and the current second make each signed request distinct.
		oauth.put("oauth_nonce", UUID.randomUUID().toString());
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		// Only the oauth_ parameters enter the base string, because the request has no query or
		// form parameters. oauth_signature is added after signing, since it is never part of its
		// own input.
		String params = oauth.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(joining("&"));
		String base = "GET&" + enc("http://localhost" + path) + "&" + enc(params);
		Mac mac = Mac.getInstance("HmacSHA1");
		// With no token, the key is the encoded consumer secret followed by & and an empty token
		// secret; for example, secret abc gives the key abc&.
		mac.init(new SecretKeySpec((enc(secret) + "&").getBytes(UTF_8), "HmacSHA1"));
		oauth.put("oauth_signature", Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))));
		// Values are percent-encoded again inside the quoted header fields, which are joined with
		// a comma and a space.
		return request.header("Authorization",
				"OAuth " + oauth.entrySet().stream().map(e -> e.getKey() + "=\"" + enc(e.getValue()) + "\"").collect(joining(", ")));
	}

	private static String enc(String s) {
		// URLEncoder does HTML form encoding, and these replacements turn its output into the
		// percent-encoding OAuth signs. For example, "a b*~" becomes a+b*%7E, then a%20b%2A~. A
		// literal + in the input is already %2B, so only spaces become %20.
		return URLEncoder.encode(s, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
