package com.velvera.spm.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.velvera.spm.web.service.DcmService;
import com.velvera.standin.dcm.DcmStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.Filter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The web app through its own Spring configuration and security filter chain, as a REST caller uses
 * it, connected to a stand-in DCM server started once on a free loopback port.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration({ "file:src/main/webapp/WEB-INF/spm-servlet.xml", "file:src/main/webapp/WEB-INF/spm-security.xml" })
public abstract class DcmTestSupport {
	// Client id and secret sent with Basic auth to obtain the token.
	protected static final String KEY = "spm-sample";
	protected static final String SECRET = "spm-sample-secret";
	protected static int dcmPort;

	@Autowired
	protected WebApplicationContext context;
	@Autowired
	protected DcmService dcmService;
	protected MockMvc mvc;
	// Shared by all tests once obtained; the token request runs only while this is null.
	private static String token;

	/** The shipped settings in the WEB-INF that Utility resolves (catalina.home is set by the build). */
	@BeforeClass
	public static void settingsAndDcm() throws Exception {
		File webInf = new File(Utility.getSpmWebInfPath());
		// The config file is copied when the directory is newly made or the file is missing; an
		// existing file is kept.
		if (webInf.mkdirs() || !new File(Utility.SPM_CONFIG_FILE).exists()) {
			Files.copy(Paths.get("src/main/webapp/WEB-INF/config.properties"), Paths.get(Utility.SPM_CONFIG_FILE),
					StandardCopyOption.REPLACE_EXISTING);
		}
		if (dcmPort == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				dcmPort = socket.getLocalPort();
			}
			DcmStandIn.start("http://127.0.0.1:" + dcmPort + DcmStandIn.PATH);
			// the app's event listener on a free port too (DcmServiceImpl reads it when the context starts, after this)
			Properties config = new Properties();
			Utility.loadConfig(config);
			try (ServerSocket socket = new ServerSocket(0)) {
				config.setProperty(Utility.CONFIG_FILE_DCMEVENTLISTENINGPORT, String.valueOf(socket.getLocalPort()));
			}
			// Stored before the Spring context starts, so the service picks up the new listening
			// port.
			Utility.storeConfig(config);
		}
	}

	@Before
	public void setUp() throws Exception {
		// The security filter chain is added so requests pass through authentication as in the
		// deployed app.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
		if (token == null) {
			String body = mvc.perform(post("/oauth/token").param("grant_type", "client_credentials")
					.header("Authorization", basic(KEY, SECRET))).andExpect(status().isOk()).andReturn().getResponse()
					.getContentAsString();
			token = JsonPath.read(body, "$.access_token");
		}
		if (!dcmService.isConnect() || dcmService.getPort() != dcmPort) {
			call("PUT", "/dcm/connect", "ip", "127.0.0.1", "port", String.valueOf(dcmPort), "tls", "false");
		}
	}

	/** An authenticated call with name, value parameter pairs. */
	protected ResultActions perform(String method, String path, String... params) throws Exception {
		MockHttpServletRequestBuilder request = request(HttpMethod.valueOf(method), path).header("Authorization",
				"Bearer " + token);
		// Parameters come in name, value pairs; the i + 1 bound drops a trailing name that has no
		// value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	/** An authenticated call that must answer 200; its body. */
	protected String call(String method, String path, String... params) throws Exception {
		// Fails the test on any status other than 200; id bodies come back as their raw text.
		return perform(method, path, params).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	/** The value at a JSON path of a body. */
	protected static <T> T json(String body, String path) {
		// The result type is inferred from the caller, so a mismatched expected type fails with
		// ClassCastException there.
		return JsonPath.read(body, path);
	}

	protected static String basic(String user, String password) {
		// Encodes user:password in Base64 as the HTTP Basic scheme requires.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
	}
}
