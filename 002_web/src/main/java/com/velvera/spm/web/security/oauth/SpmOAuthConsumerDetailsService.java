/*
 * Serves OAuth consumer details read from a classpath properties file, rebuilding the in-memory
 * store whenever the file's modification time differs from the one last seen. The constructor
 * loads the file once, and each loadConsumerByConsumerKey call reloads it first, so edits take
 * effect without a restart. Each entry named consumerName.field sets one field of that consumer,
 * and the finished store is keyed by consumer key rather than by name.
 */
package com.velvera.spm.web.security.oauth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth.common.OAuthException;
import org.springframework.security.oauth.provider.InvalidOAuthParametersException;
import org.springframework.security.oauth.common.signature.SharedConsumerSecretImpl;
import org.springframework.security.oauth.provider.BaseConsumerDetails;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.InMemoryConsumerDetailsService;

public class SpmOAuthConsumerDetailsService extends InMemoryConsumerDetailsService {

    private static Logger logger = LoggerFactory.getLogger(SpmOAuthConsumerDetailsService.class);
    public static final String CONSUMER_DETAIL_PROPERTIES = "consumerDetail.properties";

    /**
     * Modification time of the last file read; it starts at 0.
     */
    private long mTime;

    public SpmOAuthConsumerDetailsService() {
	loadProperties();
    }

    /**
     * Re-keys consumers by their consumer key, the key the parent store looks them up by; a
     * consumer without a key entry lands under null, and two consumers sharing a key leave only
     * the one met last.
     */
    private Map<String, ? extends ConsumerDetails> convertKeys(Map<String, BaseConsumerDetails> src) {
	Map<String, ConsumerDetails> dest = new HashMap<String, ConsumerDetails>();
	for (ConsumerDetails cd : src.values()) {
	    dest.put(cd.getConsumerKey(), cd);
	}
	return dest;
    }

    @Override
    public ConsumerDetails loadConsumerByConsumerKey(String aConsumerKey) throws OAuthException {
	// Reloading first means a changed file is used on the next lookup; an unchanged file costs
	// only a modification time check.
	loadProperties();
	try {
	    return super.loadConsumerByConsumerKey(aConsumerKey);
	} catch (InvalidOAuthParametersException e) {
	    // An unknown consumer is refused with 401, like any other caller without valid credentials.
	    throw new OAuthException(e.getMessage());
	}
    }

    private void loadProperties() {
	// ClassPathResource.getFile works only when the resource is a plain file on disk, not inside a
	// jar; otherwise it throws an IOException, which is logged and leaves the store as it was.
	ClassPathResource res = new ClassPathResource(CONSUMER_DETAIL_PROPERTIES);

	Map<String, BaseConsumerDetails> details = new HashMap<String, BaseConsumerDetails>();

	try {
	    Properties prop = new Properties();
	    // Test if properties change.
	    if (mTime == res.getFile().lastModified()) {
		return;
	    } else {
		mTime = res.getFile().lastModified();
	    }

	    InputStream in = res.getInputStream();
	    prop.load(in);
	    in.close();
	    for (Map.Entry<Object, Object> entry : prop.entrySet()) {
		String key = entry.getKey().toString();
		// A key must hold exactly one dot: app.key splits into consumer app and field key, while
		// app.x.y or a key with no dot is skipped.
		String[] keyArr = key.split("\\.");
		if (keyArr.length != 2) {
		    continue;
		}

		String consumerName = keyArr[0];
		BaseConsumerDetails cd = details.get(consumerName);
		if (cd == null) {
		    // A consumer is created the first time any of its keys is met, so the order of entries
		    // in the file does not matter.
		    cd = new BaseConsumerDetails();
		    cd.setConsumerName(consumerName);
		    // Defaults, overridden by the consumer's own entries
		    List<GrantedAuthority> defaultAuthorities = new ArrayList<GrantedAuthority>();
		    defaultAuthorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
		    cd.setAuthorities(defaultAuthorities);
		    cd.setRequiredToObtainAuthenticatedToken(false);
		    details.put(consumerName, cd);
		}

		String field = keyArr[1];
		String value = entry.getValue().toString();
		// Fields other than key, secret, authorities and requiredToObtainAuthenticatedToken are
		// ignored, though the consumer is still created with its defaults.
		if (field.equals("key")) {
		    cd.setConsumerKey(value);
		}
		if (field.equals("secret")) {
		    cd.setSignatureSecret(new SharedConsumerSecretImpl(value));
		}
		if (field.equals("authorities")) {
		    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		    // Roles are split on commas without trimming, so "ROLE_A, ROLE_B" gives a second role
		    // that starts with a space.
		    for (String role : value.split(",")) {
			authorities.add(new SimpleGrantedAuthority(role));
		    }
		    if (authorities.size() == 0) {
			authorities.add(new SimpleGrantedAuthority("ROLE_ADMIN"));
		    }
		    cd.setAuthorities(authorities);
		}

		if (field.equals("requiredToObtainAuthenticatedToken")) {
		    // parseBoolean gives true only for "true" in any letter case; any other text gives
		    // false.
		    cd.setRequiredToObtainAuthenticatedToken(Boolean.parseBoolean(value));
		}
		// The store is replaced after each valid entry, so it holds every parsed consumer once the
		// loop ends; a file with no valid two-part key leaves the previous store in place.
		setConsumerDetailsStore(convertKeys(details));
	    }
	} catch (IOException ex) {
	    // The error is only logged, so a failed load in the constructor does not stop the service
	    // from being created.
	    logger.error("Load " + CONSUMER_DETAIL_PROPERTIES + " faile.", ex);
	}

    }
}
